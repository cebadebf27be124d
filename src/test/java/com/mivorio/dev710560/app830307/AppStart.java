/*
 * Resolves the launcher activity through the package manager and drives it with Robolectric until
 * it is visible. It then lays its content out at a fixed 480 by 2400 pixels and prints every
 * visible text in tree order.
 */
package com.mivorio.dev710560.app830307;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The README's start command: starts the activity that the manifest names MAIN/LAUNCHER, as
 * Android does, and prints what its screen shows. Not one of the tests (surefire skips the name).
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

	@Test
	@SuppressWarnings("unchecked")
	public void start() throws Exception {
		Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setPackage(RuntimeEnvironment.getApplication().getPackageName());
		// get(0) takes the first match; with no launcher activity it throws
		// IndexOutOfBoundsException.
		ResolveInfo launcher = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(main, 0).get(0);
		Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(launcher.activityInfo.name);
		// The MAIN intent is passed on, so the activity receives the same intent a launcher would
		// give it.
		Activity activity = Robolectric.buildActivity(type, main).setup().visible().get();
		View content = activity.findViewById(android.R.id.content);
		// Measuring and laying out with EXACTLY specs gives the content a fixed size before its
		// text is read.
		content.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(2400, View.MeasureSpec.EXACTLY));
		content.layout(0, 0, 480, 2400);
		System.out.println("== " + activity.getTitle() + " (" + type.getSimpleName() + ")");
		print(content);
	}

	private static void print(View view) {
		// A hidden or gone view skips its whole subtree, so no text inside it is printed.
		if (view.getVisibility() != View.VISIBLE)
			return;
		if (view instanceof TextView)
			System.out.println("  " + ((TextView) view).getText());
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				print(((ViewGroup) view).getChildAt(i));
	}
}
