package com.mivorio.dev710560.app830307;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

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

	/**
	 * Sets a track-info view's title, artist, album, year, status and description texts, as the
	 * screens' onPrepareDialog(2) does: an empty title reads track_has_no_title.
	 */
	void setTrackInfoTexts(View view, String title, String artist, String album, String year, String status,
			String description) {
		if (view == null)
			return;
		int[] ids = {R.id.title_text, R.id.artist_text, R.id.album_text, R.id.year_text, R.id.shoutcast_text,
				R.id.description_text};
		String[] texts = {title != null && title.length() > 0 ? title : getString(R.string.track_has_no_title),
				artist, album, year, status, description};
		for (int i = 0; i < ids.length; i++) {
			TextView text = (TextView) view.findViewById(ids[i]);
			if (text != null)
				text.setText(texts[i]);
		}
	}
}
