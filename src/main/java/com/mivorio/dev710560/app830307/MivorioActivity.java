package com.mivorio.dev710560.app830307;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of every screen: it lays out the screen through the {@link #setContentView()} hook, owns
 * the action bar title and leads Up to the first class of {@link #getParentClassNamesArray()}.
 */
public abstract class MivorioActivity extends AppCompatActivity {

	/** Tells whether a screen may navigate Up for a UI style; the screens ask for "material". */
	public static class ActivityHelper {
		public boolean isReachable(Activity activity, String style) {
			return "material".equals(style);
		}
	}

	protected String getActivityTitleForAnalytics() {
		return "";
	}

	protected String getActivityTypeForAnalytics() {
		return "";
	}

	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	public String[] getParentClassNamesArray() {
		return new String[0];
	}

	protected boolean isDetailActivity() {
		return false;
	}

	protected boolean isParentReachable() {
		return false;
	}

	protected boolean isToolbarEnabled() {
		return true;
	}

	/** Sets the screen's layout; called by onCreate right after the support library's. */
	protected abstract void setContentView();

	public void onDelayedAdLoad() {
	}

	protected void onToolbarSwatchReady(int color, int textColor) {
	}

	protected void setToolbarTitle(int stringRes) {
		setTitle(stringRes);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView();
		ActionBar bar = getSupportActionBar();
		if (bar != null && isParentReachable())
			bar.setDisplayHomeAsUpEnabled(true);
	}

	/** The screens end their onCreateOptionsMenu(Menu) here; true shows the menu. */
	protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean flag) {
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		String[] parents = getParentClassNamesArray();
		if (item.getItemId() == android.R.id.home && isParentReachable() && parents.length > 0) {
			Intent up = new Intent().setClassName(this, parents[0]).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(up);
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
