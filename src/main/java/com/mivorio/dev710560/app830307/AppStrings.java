package com.mivorio.dev710560.app830307;

import android.content.Context;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;

/** Texts and modes that the screens ask for by index. */
final class AppStrings {

	private AppStrings() {
	}

	/** The text to share when a track has none: the string at index, or the app's name below 0. */
	static String appName(Context context, int index) {
		if (index < 0)
			return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
		return context.getString(index);
	}

	/** The screen's action bar navigation mode (standard where it has no action bar). */
	static int getNavigationMode(Context context) {
		ActionBar bar = context instanceof AppCompatActivity ? ((AppCompatActivity) context).getSupportActionBar() : null;
		return bar != null ? bar.getNavigationMode() : ActionBar.NAVIGATION_MODE_STANDARD;
	}
}
