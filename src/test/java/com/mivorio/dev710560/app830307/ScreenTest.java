/*
 * Prepares for each test media that is ready at once and lasts 3000 ms, the StreamServer, a
 * TestServer serving the M3U text, and one AudioService built through Services and bound for any
 * screen that binds to it. open goes through the real launcher list, so each screen starts from
 * the intent the launcher sends, then polls until the RecyclerView holds the expected number of
 * rows. The other helpers lay out, click, read views and poll the player, all on the screen field
 * that open sets; closeScreen runs the lifecycle down, and tearDown does so for a screen left
 * open.
 */
package com.mivorio.dev710560.app830307;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.util.concurrent.Callable;

/**
 * What the playlist screen tests share: the player, the stand-in stream server and the playlist
 * file's server, and the steps of a user: open a screen from the launcher, tap, long-press, read.
 */
abstract class ScreenTest {

	/**
	 * Served at /playlist.m3u: one entry, 3 seconds long, titled Track two, with the file
	 * track2.ogg.
	 */
	static final String M3U = "#EXTM3U\n#EXTINF:3,Track two\ntrack2.ogg\n";

	final Context app = RuntimeEnvironment.getApplication();
	Services services;
	AudioService player;
	TestServer playlistServer;
	StreamServer streamServer;
	ActivityController<? extends Activity> controller;
	Activity screen;

	@Before
	public void setUp() throws IOException {
		// the media that the player plays: 3 s each, prepared at once
		ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
			@Override
			public ShadowMediaPlayer.MediaInfo get(DataSource source) {
				return new ShadowMediaPlayer.MediaInfo(3000, 0);
			}
		});
		streamServer = new StreamServer(StreamServer.PORT, "Test tone", 32);
		playlistServer = new TestServer(8766).serve("/playlist.m3u", 200, "audio/x-mpegurl", M3U.getBytes(), false);
		services = new Services();
		// The screens bind to this same instance, so tests read playback state directly through
		// player.
		player = services.get(AudioService.class);
		// Binding by AudioService's component name returns the binder of the instance held in
		// player.
		shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
				new ComponentName(app, AudioService.class), player.onBind(null));
	}

	@After
	public void tearDown() throws IOException {
		// a screen left running would go on receiving the next test's broadcasts
		if (controller != null)
			closeScreen();
		playlistServer.close();
		streamServer.close();
	}

	/** Opens the screen from the launcher by its title and waits for its rows. */
	<T extends Activity> T open(Class<T> type, final int rows) {
		Activity000 launcher = Robolectric.buildActivity(Activity000.class).setup().get();
		ListView list = (ListView) launcher.findViewById(R.id.screens);
		// Same title rule as the screen's own: for Audio364505 this gives Playlist 05.
		String title = "Playlist " + type.getSimpleName().substring(9);
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			if (list.getAdapter().getItem(i).toString().equals(title))
				shadowOf(list).performItemClick(i);
		// The launcher's item click starts the screen; its intent is taken here and given to
		// buildActivity.
		Intent intent = shadowOf(launcher).getNextStartedActivity();
		// setup runs create, start and resume, and visible attaches the window so views can be
		// clicked.
		ActivityController<T> c = Robolectric.buildActivity(type, intent).setup().visible();
		controller = c;
		screen = c.get();
		// The adapter can still be null right after setup, so the check handles null and retries
		// until it holds exactly rows items.
		services.await(rows + " rows", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return recycler().getAdapter() != null && recycler().getAdapter().getItemCount() == rows;
			}
		});
		return c.get();
	}

	/** Leaves the open screen as the user does: pause, stop, destroy. */
	void closeScreen() {
		// Clearing controller tells tearDown that the screen is already closed.
		controller.pause().stop().destroy();
		controller = null;
	}

	RecyclerView recycler() {
		return (RecyclerView) screen.findViewById(R.id.recycler);
	}

	View row(int position) {
		RecyclerView list = recycler();
		// A RecyclerView binds rows only after measure and layout, and
		// findViewHolderForAdapterPosition returns null for a row that is not laid out; 480 by
		// 1600 is the fixed size given for that.
		list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 480, 1600);
		return list.findViewHolderForAdapterPosition(position).itemView;
	}

	String rowTitle(int position) {
		return ((TextView) row(position).findViewById(R.id.row_title)).getText().toString();
	}

	String text(int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	void click(int id) {
		screen.findViewById(id).performClick();
	}

	void awaitState(final AudioService.PlaybackState state) {
		services.await(state.name(), new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return player.getState() == state;
			}
		});
	}

	void awaitPlaying(final int position) {
		services.await("row " + position + " playing", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				// A row that is current but not yet playing does not pass; both conditions must
				// hold.
				return player.isPlaying() && player.getPlaylist().getCurrentIndex() == position;
			}
		});
	}

	/** Long-presses a row and picks the context-menu entry of the group. */
	void contextItem(int position, int group) {
		// Builds the menu a long-press would show by letting the row fill it, then passes each
		// entry of the group to the screen as a selection.
		ContextMenuBuilder menu = new ContextMenuBuilder(screen);
		row(position).createContextMenu(menu);
		for (int i = 0; i < menu.size(); i++)
			if (menu.getItem(i).getGroupId() == group)
				screen.onContextItemSelected(menu.getItem(i));
	}

	Menu optionsMenu() {
		Menu menu = shadowOf(screen).getOptionsMenu();
		// Runs onPrepareOptionsMenu so that checked states reflect the screen's current modes
		// before they are read.
		screen.onPrepareOptionsMenu(menu);
		return menu;
	}

	/** Waits for the track-info dialog and returns it. */
	Dialog awaitInfoDialog() {
		services.await("the track info", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				Dialog d = ShadowDialog.getLatestDialog();
				// Requires title_text in the dialog, so a progress dialog shown first does not
				// count.
				return d != null && d.isShowing() && d.findViewById(R.id.title_text) != null;
			}
		});
		return ShadowDialog.getLatestDialog();
	}

	static String text(Dialog dialog, int id) {
		return ((TextView) dialog.findViewById(id)).getText().toString();
	}
}
