/*
 * Robolectric tests of screen 00 built on ScreenTest's helpers. Each test opens the screen, drives
 * it with clicks and context-menu items, and waits on the services helper for broadcasts or
 * conditions. The playlist and stream servers are closed or replaced to force each network
 * outcome.
 */
package com.mivorio.dev710560.app830307;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.app.Dialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.util.concurrent.Callable;

/** Screen 00's own rules: its playlist file expands, and its track-info fetch can be cancelled. */
@RunWith(RobolectricTestRunner.class)
public class Audio364500Test extends ScreenTest {

	@Test
	public void withNoPlaylistNextSaysSo() throws IOException {
		// Closing the playlist server before the screen starts makes the expansion fail; the wait
		// below detects this through the stored status.
		playlistServer.close();
		controller = Robolectric.buildActivity(Audio364500.class).setup().visible();
		screen = controller.get();
		services.await("the expansion to fail", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return Audio364500_PlaylistManager.readStatus(screen) == PlaylistStatus.ERROR_EXPANDING;
			}
		});
		// Next is pressed only once the status is ERROR_EXPANDING, so the toast concerns the
		// failed playlist and not one still loading.
		click(R.id.next);
		assertEquals(app.getString(R.string.error_no_playlist), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void cancellingTheProgressDialogStopsTheFetch() throws IOException {
		// a stream server that holds its status page back
		streamServer.close();
		// Serving with the last argument true holds the page back until release is counted down,
		// so the fetch is still running when the dialog is cancelled.
		try (TestServer slow = new TestServer(StreamServer.PORT).serve("/7.html", 200, "text/html",
				"<body>1,1,1,32,1,64,Held</body>".getBytes(), true)) {
			final Audio364500 screen = open(Audio364500.class, 3);
			contextItem(1, 6);
			// The task is kept before cancelling, because the cancel clears the screen's field.
			final TrackInfoTask task = screen.metadataTask;
			ShadowDialog.getLatestDialog().cancel();
			// Idling the main looper runs the dialog's cancel handling before the asserts.
			shadowOf(Looper.getMainLooper()).idle();
			assertNull(screen.metadataTask);
			assertTrue(task.isCancelled());
			// Releasing the page lets the cancelled background work finish; showingTrackInfo must
			// stay false, so its late result opens no info dialog.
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
	public void anExpandablePlaylistIsExpandedSavedLoadedAndRefreshed() throws IOException {
		String prefix = "com.mivorio.dev710560.app830307.Audio364500.PlaylistManager.broadcast.";
		services.record(prefix + "PLAYLIST_EXPANDED", prefix + "PLAYLIST_LOADED", prefix + "PLAYLIST_SAVED");
		open(Audio364500.class, 3);
		// The first open expands the playlist from the server and must leave it saved as
		// Audio364500_playlist.json in the app's files.
		services.awaitBroadcast(prefix + "PLAYLIST_SAVED");
		assertTrue(app.getFileStreamPath("Audio364500_playlist.json").exists());
		closeScreen();
		// Clearing the record lets the loop below see only the second open's broadcasts.
		services.broadcasts.clear();

		// the next open reads the saved file: the playlist file's server is not needed
		playlistServer.close();
		open(Audio364500.class, 3);
		services.awaitBroadcast(prefix + "PLAYLIST_LOADED");
		assertEquals("Track two", rowTitle(2));
		// No PLAYLIST_EXPANDED on the second open shows the rows came from the saved file.
		for (Intent i : services.broadcasts)
			assertFalse(i.getAction().endsWith("PLAYLIST_EXPANDED"));

		// The new server adds a Radio entry, so only a refresh that fetches again can show it as
		// the fourth row.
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
	public void turningTheScreenWhileAnAssetsInfoLoads() {
		open(Audio364500.class, 3);
		// The state is saved while the asset's info (item 6 on row 0) is still loading.
		contextItem(0, 6);
		// the restored progress dialog starts the fetch again before the playlist is back
		Bundle state = new Bundle();
		controller.saveInstanceState(state);
		closeScreen();
		controller = Robolectric.buildActivity(Audio364500.class).setup(state);
		screen = controller.get();
		// Android shows the saved dialog again; Robolectric's activity keeps no managed dialogs
		screen.showDialog(3);
		// The restarted fetch must still find the asset's title even though the playlist is being
		// loaded again.
		assertEquals("Track one", text(awaitInfoDialog(), R.id.title_text));
	}

	@Test
	public void trackInfoOfAnAssetShowsTitleAndDescription() {
		open(Audio364500.class, 3);
		contextItem(0, 6);
		Dialog info = awaitInfoDialog();
		assertEquals("Track one", text(info, R.id.title_text));
		assertEquals("First track", text(info, R.id.description_text));
		// An asset has no stream status, so the SHOUTcast line is hidden.
		assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
	}
}
