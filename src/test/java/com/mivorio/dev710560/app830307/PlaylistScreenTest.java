/*
 * Runs the same user steps on each listed screen class, opening it through ScreenTest.open from
 * the launcher and expecting three rows. Playback goes through the shared AudioService, so after
 * each tap the tests poll with awaitState, awaitPlaying or services.await until the player and the
 * rows agree. Checks cover both sides: the player's state, position and repeat mode, and the
 * screen's views, toasts, menu checks and started intents.
 */
package com.mivorio.dev710560.app830307;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.SeekBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Arrays;
import java.util.Collection;
import java.util.concurrent.Callable;

/**
 * The jobs of every playlist screen, each screen being its own code, run through the screen as the
 * launcher opens it. Each lists "Track one" (an asset), "Live stream" and "Track two".
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaylistScreenTest extends ScreenTest {

	/**
	 * Each row is one run of every test: the first value only names the run, and the second is the
	 * screen class opened.
	 */
	@ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
	public static Collection<Object[]> screens() {
		return Arrays.asList(new Object[][]{{"Audio364500", Audio364500.class}, {"Audio364501", Audio364501.class},
				{"Audio364502", Audio364502.class}, {"Audio364503", Audio364503.class},
				{"Audio364504", Audio364504.class}, {"Audio364505", Audio364505.class},
				{"Audio364506", Audio364506.class},
				{"Audio364507", Audio364507.class}, {"Audio364508", Audio364508.class},
				{"Audio364509", Audio364509.class}, {"Audio364510", Audio364510.class},
				{"Audio364511", Audio364511.class}, {"Audio364512", Audio364512.class},
				{"Audio364513", Audio364513.class}, {"Audio364514", Audio364514.class}, {"Audio364515", Audio364515.class},
				{"Audio364516", Audio364516.class}, {"Audio364534", Audio364534.class}, {"Audio364548", Audio364548.class},
				{"Audio364552", Audio364552.class}, {"Audio364554", Audio364554.class}, {"Audio364557", Audio364557.class},
				{"Audio364558", Audio364558.class}, {"Audio364559", Audio364559.class}, {"Audio364562", Audio364562.class},
				{"Audio364563", Audio364563.class}, {"Audio364564", Audio364564.class}, {"Audio364566", Audio364566.class},
				{"Audio364567", Audio364567.class}});
	}

	private final Class<? extends Activity> type;

	public PlaylistScreenTest(String name, Class<? extends Activity> type) {
		this.type = type;
	}

	@Test
	public void opensFromTheLauncherWithItsTitleAndTracks() {
		open(type, 3);
		// substring(9) drops the first nine characters of the simple name, so Audio364500 gives
		// the title Playlist 00.
		assertEquals("Playlist " + type.getSimpleName().substring(9), screen.getTitle().toString());
		assertEquals("Track one", rowTitle(0));
		assertEquals("Live stream", rowTitle(1));
		assertEquals("Track two", rowTitle(2));
		// Before any row plays, the track title shows the no_track string.
		assertEquals(app.getString(R.string.no_track), text(R.id.track_title));
	}

	@Test
	public void tappingARowPlaysItAndTheButtonsDriveThePlayer() {
		open(type, 3);
		row(0).performClick();
		awaitState(AudioService.PlaybackState.Playing);
		assertEquals("Track one", text(R.id.track_title));
		// The playing row's title gets a leading ▶ and a space; other tests strip that prefix
		// before comparing titles.
		assertEquals("\u25B6 Track one", rowTitle(0));
		assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());
		assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
		// The total comes from the 3000 ms length set in setUp, shown as minutes and seconds,
		// 0:03.
		assertEquals("0:03", text(R.id.time_total));

		click(R.id.pause);
		awaitState(AudioService.PlaybackState.Paused);
		assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
		click(R.id.play);
		awaitState(AudioService.PlaybackState.Playing);
		assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());

		// stop is an options-menu item rather than a view, so it is clicked through the shadow;
		// true means the screen handled it.
		assertTrue(shadowOf(screen).clickMenuItem(R.id.stop));
		awaitState(AudioService.PlaybackState.Stopped);
		assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
		// Stopping returns the current time to the start.
		assertEquals("0:00", text(R.id.time_current));
	}

	@Test
	public void nextAndPreviousMoveThePlayingRow() {
		open(type, 3);
		row(0).performClick();
		awaitState(AudioService.PlaybackState.Playing);
		click(R.id.next);
		// The wait retries until both the player is playing and row 1 carries the marker, or until
		// the 10 s limit of Services.await.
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
		// Going back also removes the marker from row 1.
		assertEquals("Live stream", rowTitle(1));
	}

	@Test
	public void draggingTheSeekBarSeeks() {
		open(type, 3);
		row(0).performClick();
		awaitState(AudioService.PlaybackState.Playing);
		SeekBar bar = (SeekBar) screen.findViewById(R.id.seekbar);
		// The maximum equals the 3000 ms track length, so progress counts milliseconds.
		assertEquals(3000, bar.getMax());
		// Calls the listener as a user drag would (fromUser true) at 2000 ms, then idles the main
		// looper before the position is read.
		shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 2000, true);
		shadowOf(Looper.getMainLooper()).idle();
		// the player goes on from where it was sent
		assertTrue(player.getCurrentPosition() >= 2000 && player.getCurrentPosition() < 3000);
		// 2000 ms is shown as 0:02.
		assertEquals("0:02", text(R.id.time_current));
	}

	@Test
	public void shuffleAndRepeatAreSetAndKeptAcrossARestart() {
		// The toasts show that each repeat click steps the mode: off, then current song, then all
		// songs, then off again.
		open(type, 3);
		click(R.id.indicator_shuffle);
		assertEquals(app.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
		click(R.id.indicator_repeat);
		assertEquals(app.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
		click(R.id.indicator_repeat);
		assertEquals(app.getString(R.string.repeating_all_songs), ShadowToast.getTextOfLatestToast());
		// Reopening checks that shuffle and repeat outlive the screen; optionsMenu prepares the
		// menu before its checks are read.
		closeScreen();

		open(type, 3);
		assertTrue(optionsMenu().findItem(R.id.shuffle_mode_on).isChecked());
		assertTrue(optionsMenu().findItem(R.id.repeat_mode_all).isChecked());
		click(R.id.indicator_repeat);
		assertEquals(app.getString(R.string.repeat_is_off), ShadowToast.getTextOfLatestToast());
		// the shuffle items leave the selection to the superclass as well
		assertFalse(shadowOf(screen).clickMenuItem(R.id.shuffle_mode_off));
		assertTrue(optionsMenu().findItem(R.id.shuffle_mode_off).isChecked());
		// The player's repeat mode follows the screen's toggle back to OFF.
		assertEquals(Playlist.RepeatMode.OFF, player.getRepeatMode());
	}

	@Test
	public void shuffledRowsShowTheTracksThatTheyPlay() {
		open(type, 3);
		// each switch to shuffle reorders the list: the rows must follow
		for (int i = 0; i < 4; i++) {
			// Each round turns shuffle on, checks all three rows and turns it off, so four rounds
			// see four fresh orders.
			click(R.id.indicator_shuffle);
			for (int row = 0; row < 3; row++) {
				// The title is read before the tap, without the ▶ marker the row gains once it
				// plays.
				String shown = rowTitle(row).replace("\u25B6 ", "");
				row(row).performClick();
				// awaitPlaying matches the playlist's current index to the row position, so the
				// row at that position must hold the track the player reports.
				awaitPlaying(row);
				assertEquals(shown, player.getCurrentItem().title);
			}
			click(R.id.indicator_shuffle);
		}
	}

	@Test
	public void goToCurrentTrackShowsItsToast() {
		open(type, 3);
		// With nothing played yet the item is handled but only shows the no_current_track toast.
		assertTrue(shadowOf(screen).clickMenuItem(R.id.goto_current_track));
		assertEquals(app.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void trackInfoOfTheStreamShowsItsServerStatus() {
		open(type, 3);
		// Group 6 of row 1, the stream, opens track info; its status comes from the StreamServer
		// that setUp starts with Test tone and 32 listeners.
		contextItem(1, 6);
		Dialog info = awaitInfoDialog();
		String status = text(info, R.id.shoutcast_text);
		assertTrue(status, status.startsWith("Status: online"));
		assertTrue(status, status.contains("Max listeners: 32"));
		assertTrue(status, status.contains("Bitrate: 64 kbps"));
		// The title text joins the row title and the stream's name with a blank line.
		assertEquals("Live stream\n\nTest tone", text(info, R.id.title_text));
		assertEquals(app.getString(R.string.track_info_dialog_title), text(info, R.id.alertTitle));
	}


	@Test
	public void sharingATrackAndTheNowPlayingText() {
		open(type, 3);
		// Group 4 shares the long-pressed row. For the stream the text ends with its URL, while
		// the menu's share for the playing asset gives only the title.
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
	public void completionMovesOnByTheRepeatMode() {
		open(type, 3);
		click(R.id.indicator_repeat);
		row(0).performClick();
		awaitPlaying(0);
		// ONE_TRACK plays the track again
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3100));
		awaitPlaying(0);

		// The second click sets all tracks; from row 2, the last of three, completion wraps to row
		// 0.
		click(R.id.indicator_repeat);
		row(2).performClick();
		awaitPlaying(2);
		// ALL_TRACKS wraps to the first
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3100));
		awaitPlaying(0);

		// The third click turns repeat off, so completing the last row stops the player.
		click(R.id.indicator_repeat);
		row(2).performClick();
		awaitPlaying(2);
		// OFF stops after the last
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3100));
		awaitState(AudioService.PlaybackState.Stopped);
		assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
	}
}
