package com.mivorio.dev710560.app830307;

import android.content.Context;
import android.graphics.Color;
import android.support.v4.content.ContextCompat;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/** Colours of the player controls, read from the screen's theme and its toolbar theme. */
final class ThemeUtils {

	private ThemeUtils() {
	}

	/** The resource that a theme attribute points at; 0 when the theme does not set it. */
	static int themeAttrResId(Context context, int attr) {
		TypedValue value = new TypedValue();
		return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
	}

	/** The colour that a theme attribute holds. */
	static int themeAttrColor(Context context, int attr) {
		TypedValue value = new TypedValue();
		context.getTheme().resolveAttribute(attr, value, true);
		return value.resourceId != 0 ? ContextCompat.getColor(context, value.resourceId) : value.data;
	}

	/** The context with a theme (the toolbar's) laid over it. */
	static Context themed(Context context, int themeResId) {
		return new ContextThemeWrapper(context, themeResId);
	}

	/** The theme's primary text colour. */
	static int textColor(Context themed) {
		return themeAttrColor(themed, android.R.attr.textColorPrimary);
	}

	/** The theme's secondary text colour, or the active colour at half its alpha. */
	static int inactiveColor(Context themed, int active) {
		TypedValue value = new TypedValue();
		if (themed.getTheme().resolveAttribute(android.R.attr.textColorSecondary, value, true))
			return themeAttrColor(themed, android.R.attr.textColorSecondary);
		return Color.argb(Color.alpha(active) / 2, Color.red(active), Color.green(active), Color.blue(active));
	}
}
