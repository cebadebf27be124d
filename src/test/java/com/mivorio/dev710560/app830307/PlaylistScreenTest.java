package com.mivorio.dev710560.app830307;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.time.Duration;
import java.util.concurrent.Callable;

/** The jobs of a playlist screen, run through the screen as the launcher opens it. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistScreenTest {

	static final String M3U = "#EXTM3U\n#EXTINF:3,Track two\ntrack2.ogg\n";

	final Context app = RuntimeEnvironment.getApplication();
	Services services;
	AudioService player;
	TestServer playlistServer;
	StreamServer streamServer;
	ActivityController<Audio364500> controller;
	Audio364500 screen;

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
		player = services.get(AudioService.class);
		shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
				new ComponentName(app, AudioService.class), player.onBind(null));
	}

	@After
	public void tearDown() throws IOException {
		playlistServer.close();
		streamServer.close();
	}

	/** Opens the screen from the launcher and waits for its rows. */
	Audio364500 open(final int rows) {
		Activity000 launcher = Robolectric.buildActivity(Activity000.class).setup().get();
		ListView list = (ListView) launcher.findViewById(R.id.screens);
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			if (list.getAdapter().getItem(i).toString().equals(app.getString(R.string.Audio364500_activity_title)))
				shadowOf(list).performItemClick(i);
		Intent intent = shadowOf(launcher).getNextStartedActivity();
		controller = Robolectric.buildActivity(Audio364500.class, intent).setup().visible();
		screen = controller.get();
		services.await(rows + " rows", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				if (rows == 0)
					return Audio364500_PlaylistManager.readStatus(screen) == PlaylistStatus.ERROR_EXPANDING;
				return recycler().getAdapter() != null && recycler().getAdapter().getItemCount() == rows;
			}
		});
		return screen;
	}

	RecyclerView recycler() {
		return (RecyclerView) screen.findViewById(R.id.recycler);
	}

	View row(int position) {
		RecyclerView list = recycler();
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

	/** Long-presses a row and picks the context-menu entry of the group. */
	void contextItem(int position, int group) {
		ContextMenuBuilder menu = new ContextMenuBuilder(screen);
		row(position).createContextMenu(menu);
		for (int i = 0; i < menu.size(); i++)
			if (menu.getItem(i).getGroupId() == group)
				screen.onContextItemSelected(menu.getItem(i));
	}

	Menu optionsMenu() {
		Menu menu = shadowOf(screen).getOptionsMenu();
		screen.onPrepareOptionsMenu(menu);
		return menu;
	}

	@Test
	public void opensFromTheLauncherWithItsTitleAndTracks() {
		open(3);
		assertEquals("Playlist 00", screen.getTitle().toString());
		assertEquals("Track one", rowTitle(0));
		assertEquals("Live stream", rowTitle(1));
		assertEquals("Track two", rowTitle(2));
		assertEquals(app.getString(R.string.no_track), text(R.id.track_title));
	}

	@Test
	public void tappingARowPlaysItAndTheButtonsDriveThePlayer() {
		open(3);
		row(0).performClick();
		awaitState(AudioService.PlaybackState.Playing);
		assertEquals("Track one", text(R.id.track_title));
		assertEquals("\u25B6 Track one", rowTitle(0));
		assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());
		assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
		assertEquals("0:03", text(R.id.time_total));

		click(R.id.pause);
		awaitState(AudioService.PlaybackState.Paused);
		assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
		click(R.id.play);
		awaitState(AudioService.PlaybackState.Playing);
		assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());

		assertTrue(shadowOf(screen).clickMenuItem(R.id.stop));
		awaitState(AudioService.PlaybackState.Stopped);
		assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
		assertEquals("0:00", text(R.id.time_current));
	}

	@Test
	public void nextAndPreviousMoveThePlayingRow() {
		open(3);
		row(0).performClick();
		awaitState(AudioService.PlaybackState.Playing);
		click(R.id.next);
		services.await("row 1", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return player.isPlaying() && "\u25B6 Live stream".equals(rowTitle(1));
			}
		});
		assertEquals("Live stream", text(R.id.track_title));
		click(R.id.prev);
		services.await("row 0", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return player.isPlaying() && "\u25B6 Track one".equals(rowTitle(0));
			}
		});
		assertEquals("Live stream", rowTitle(1));
	}

	@Test
	public void withNoPlaylistNextSaysSo() throws IOException {
		playlistServer.close();
		open(0);
		click(R.id.next);
		assertEquals(app.getString(R.string.error_no_playlist), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void draggingTheSeekBarSeeks() {
		open(3);
		row(0).performClick();
		awaitState(AudioService.PlaybackState.Playing);
		SeekBar bar = (SeekBar) screen.findViewById(R.id.seekbar);
		assertEquals(3000, bar.getMax());
		shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 2000, true);
		shadowOf(Looper.getMainLooper()).idle();
		// the player goes on from where it was sent
		assertTrue(player.getCurrentPosition() >= 2000 && player.getCurrentPosition() < 3000);
		assertEquals("0:02", text(R.id.time_current));
	}

	@Test
	public void shuffleAndRepeatAreSetAndKeptAcrossARestart() {
		open(3);
		click(R.id.indicator_shuffle);
		assertEquals(app.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
		click(R.id.indicator_repeat);
		assertEquals(app.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
		click(R.id.indicator_repeat);
		assertEquals(app.getString(R.string.repeating_all_songs), ShadowToast.getTextOfLatestToast());
		controller.pause().stop().destroy();

		open(3);
		assertTrue(optionsMenu().findItem(R.id.shuffle_mode_on).isChecked());
		assertTrue(optionsMenu().findItem(R.id.repeat_mode_all).isChecked());
		click(R.id.indicator_repeat);
		assertEquals(app.getString(R.string.repeat_is_off), ShadowToast.getTextOfLatestToast());
		// the shuffle items leave the selection to the superclass as well
		assertFalse(shadowOf(screen).clickMenuItem(R.id.shuffle_mode_off));
		assertTrue(optionsMenu().findItem(R.id.shuffle_mode_off).isChecked());
		assertEquals(Playlist.RepeatMode.OFF, player.getRepeatMode());
	}

	@Test
	public void goToCurrentTrackShowsItsToast() {
		open(3);
		assertTrue(shadowOf(screen).clickMenuItem(R.id.goto_current_track));
		assertEquals(app.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
	}

	Dialog awaitInfoDialog() {
		services.await("the track info", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				Dialog d = ShadowDialog.getLatestDialog();
				return d != null && d.isShowing() && d.findViewById(R.id.title_text) != null;
			}
		});
		return ShadowDialog.getLatestDialog();
	}

	@Test
	public void trackInfoOfTheStreamShowsItsServerStatus() {
		open(3);
		contextItem(1, 6);
		Dialog info = awaitInfoDialog();
		String status = ((TextView) info.findViewById(R.id.shoutcast_text)).getText().toString();
		assertTrue(status, status.startsWith("Status: online"));
		assertTrue(status, status.contains("Max listeners: 32"));
		assertTrue(status, status.contains("Bitrate: 64 kbps"));
		assertEquals("Live stream\n\nTest tone", ((TextView) info.findViewById(R.id.title_text)).getText().toString());
	}

	@Test
	public void trackInfoOfAnAssetShowsTitleAndDescription() {
		open(3);
		contextItem(0, 6);
		Dialog info = awaitInfoDialog();
		assertEquals("Track one", ((TextView) info.findViewById(R.id.title_text)).getText().toString());
		assertEquals("First track", ((TextView) info.findViewById(R.id.description_text)).getText().toString());
		assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
	}

	@Test
	public void cancellingTheProgressDialogStopsTheFetch() throws IOException {
		// a stream server that holds its status page back
		streamServer.close();
		try (TestServer slow = new TestServer(StreamServer.PORT).serve("/7.html", 200, "text/html",
				"<body>1,1,1,32,1,64,Held</body>".getBytes(), true)) {
			open(3);
			contextItem(1, 6);
			final TrackInfoTask task = screen.metadataTask;
			ShadowDialog.getLatestDialog().cancel();
			shadowOf(Looper.getMainLooper()).idle();
			assertNull(screen.metadataTask);
			assertTrue(task.isCancelled());
			slow.release.countDown();
			services.await("the fetch to end", new Callable<Boolean>() {
				@Override
				public Boolean call() {
					return task.getStatus() == AsyncTask.Status.FINISHED;
				}
			});
			assertFalse(screen.showingTrackInfo);
		}
	}

	@Test
	public void sharingATrackAndTheNowPlayingText() {
		open(3);
		contextItem(1, 4);
		Intent share = shadowOf(screen).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, share.getAction());
		assertEquals("Listening to Live stream http://127.0.0.1:8765/stream", share.getStringExtra(Intent.EXTRA_TEXT));

		row(0).performClick();
		awaitState(AudioService.PlaybackState.Playing);
		assertTrue(shadowOf(screen).clickMenuItem(R.id.share));
		assertEquals("Listening to Track one", shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void anExpandablePlaylistIsExpandedSavedLoadedAndRefreshed() throws IOException {
		String prefix = "com.mivorio.dev710560.app830307.Audio364500.PlaylistManager.broadcast.";
		services.record(prefix + "PLAYLIST_EXPANDED", prefix + "PLAYLIST_LOADED", prefix + "PLAYLIST_SAVED");
		open(3);
		services.awaitBroadcast(prefix + "PLAYLIST_SAVED");
		assertTrue(app.getFileStreamPath("Audio364500_playlist.json").exists());
		controller.pause().stop().destroy();
		services.broadcasts.clear();

		// the next open reads the saved file: the playlist file's server is not needed
		playlistServer.close();
		open(3);
		services.awaitBroadcast(prefix + "PLAYLIST_LOADED");
		assertEquals("Track two", rowTitle(2));
		for (Intent i : services.broadcasts)
			assertFalse(i.getAction().endsWith("PLAYLIST_EXPANDED"));

		playlistServer = new TestServer(8766).serve("/playlist.m3u", 200, "audio/x-mpegurl",
				(M3U + "#EXTINF:-1,Radio\nhttp://127.0.0.1:8765/stream\n").getBytes(), false);
		assertTrue(shadowOf(screen).clickMenuItem(R.id.refresh));
		services.awaitBroadcast(prefix + "PLAYLIST_EXPANDED");
		services.await("4 rows", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return recycler().getAdapter().getItemCount() == 4;
			}
		});
		assertEquals("Radio", rowTitle(3));
	}

	@Test
	public void completionMovesOnByTheRepeatMode() {
		open(3);
		click(R.id.indicator_repeat);
		row(0).performClick();
		awaitPlaying(0);
		// ONE_TRACK plays the track again
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3100));
		awaitPlaying(0);

		click(R.id.indicator_repeat);
		row(2).performClick();
		awaitPlaying(2);
		// ALL_TRACKS wraps to the first
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3100));
		awaitPlaying(0);

		click(R.id.indicator_repeat);
		row(2).performClick();
		awaitPlaying(2);
		// OFF stops after the last
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3100));
		awaitState(AudioService.PlaybackState.Stopped);
		assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
	}

	void awaitPlaying(final int position) {
		services.await("row " + position + " playing", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return player.isPlaying() && player.getPlaylist().getCurrentIndex() == position;
			}
		});
	}
}
