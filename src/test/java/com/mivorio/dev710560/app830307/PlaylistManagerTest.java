/*
 * Drives Audio364500_PlaylistManager and Audio364565_PlaylistManager by handing their action
 * intents to Services.deliver, then reads back the local broadcasts they send, which the services
 * field records. Each run call clears the recorded broadcasts first, so the broadcast it waits for
 * can only come from the intent it just sent. The static current playlist is set before a SAVE and
 * cleared before a LOAD, so a playlist present afterwards can only have come from the file. The
 * third test follows the same pattern with Audio364565's own prefix, expanding from resource
 * arrays with no screen involved.
 */
package com.mivorio.dev710560.app830307;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** The manager's load, save and cancel rules, started by its intents as the screen starts them. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {

	/**
	 * Prefix of the manager's action and broadcast names; run appends "action." or "broadcast."
	 * and a name to it.
	 */
	private static final String A = "com.mivorio.dev710560.app830307.Audio364500.PlaylistManager.";
	/**
	 * Prefix of every extra name, used both for request values and for the STATUS and PLAYLIST_ID
	 * of replies.
	 */
	private static final String X = "com.mivorio.dev710560.app830307.PlaylistManager.extra.";
	/**
	 * App-private file that SAVE writes and LOAD reads; the first test also overwrites it through
	 * openFileOutput.
	 */
	private static final String FILE = "Audio364500_playlist.json";

	private final Context app = RuntimeEnvironment.getApplication();
	/**
	 * Registered when each test instance is built, so result broadcasts are recorded from the
	 * first run on.
	 */
	private final Services services = new Services().record(A + "broadcast.PLAYLIST_LOADED",
			A + "broadcast.PLAYLIST_NOT_LOADED", A + "broadcast.PLAYLIST_SAVED", A + "broadcast.ERROR");

	/**
	 * Sends one action with the file name and a maximum age in milliseconds, then waits for the
	 * named broadcast and returns it so the caller can read its STATUS.
	 */
	private Intent run(String action, long maxAge, String expected) {
		services.broadcasts.clear();
		services.deliver(new Intent(A + "action." + action, null, app, Audio364500_PlaylistManager.class)
				.putExtra(X + "FILENAME", FILE).putExtra(X + "MAX_AGE_MILLISECS", maxAge));
		return services.awaitBroadcast(A + "broadcast." + expected);
	}

	/**
	 * Builds the playlist from the four Audio364500 resource arrays; its first item is titled
	 * Track one.
	 */
	private Playlist playlist() {
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(app);
		expander.path = "Audio364500/playlist_830307_710560_364500";
		expander.ownerClassName = Audio364500.class.getName();
		return expander.fromResources(app, R.array.Audio364500_track_files, R.array.Audio364500_track_titles,
				R.array.Audio364500_track_descriptions, R.array.Audio364500_track_types).build();
	}

	/**
	 * With no current playlist, SAVE fails with ERROR_SAVING and LOAD finds no file (NOT_FOUND);
	 * after a real save, a one-day limit (86400000 ms) loads it.
	 */
	@Test
	public void savedPlaylistsLoadOnlyWhileFreshAndReadable() throws Exception {
		Audio364500_PlaylistManager.setCurrentPlaylist(null);
		assertEquals("ERROR_SAVING", run("SAVE", 0, "ERROR").getStringExtra(X + "STATUS"));
		assertEquals("NOT_FOUND", run("LOAD", 0, "PLAYLIST_NOT_LOADED").getStringExtra(X + "STATUS"));

		Audio364500_PlaylistManager.setCurrentPlaylist(playlist());
		run("SAVE", 0, "PLAYLIST_SAVED");
		Audio364500_PlaylistManager.setCurrentPlaylist(null);
		run("LOAD", 86400000L, "PLAYLIST_LOADED");
		assertEquals("Track one", Audio364500_PlaylistManager.getCurrentPlaylist().getItem(0).title);

		// Sleeping 20 ms pushes the file's age past the 10 ms limit of the next LOAD, which
		// reports STALE. The later garbage file, loaded with age 0, gets ERROR_LOADING rather than
		// STALE, so 0 does not reject a file for its age.
		Thread.sleep(20);
		assertEquals("STALE", run("LOAD", 10, "PLAYLIST_NOT_LOADED").getStringExtra(X + "STATUS"));

		// a file that holds no playlist fails without an error of its own: the status is ERROR_LOADING
		try (FileOutputStream out = app.openFileOutput(FILE, Context.MODE_PRIVATE)) {
			out.write("not json".getBytes());
		}
		assertEquals("ERROR_LOADING", run("LOAD", 0, "PLAYLIST_NOT_LOADED").getStringExtra(X + "STATUS"));
	}

	/**
	 * After CANCEL, LOAD ends in an ERROR broadcast with CANCELLED_LOADING, not in
	 * PLAYLIST_NOT_LOADED.
	 */
	@Test
	public void afterACancelEveryLoadAndExpansionReportsCancelled() throws IOException {
		Audio364500_PlaylistManager.setCurrentPlaylist(playlist());
		run("SAVE", 0, "PLAYLIST_SAVED");
		// CANCEL carries no extras and gets no reply to wait for, so it is delivered directly
		// rather than through run.
		services.deliver(new Intent(A + "action.CANCEL", null, app, Audio364500_PlaylistManager.class));
		assertEquals("CANCELLED_LOADING", run("LOAD", 0, "ERROR").getStringExtra(X + "STATUS"));

		// the expansion is reported once, as cancelled; the save behind it marks its end
		services.broadcasts.clear();
		services.deliver(new Intent(A + "action.EXPAND", null, app, Audio364500_PlaylistManager.class));
		services.deliver(new Intent(A + "action.SAVE", null, app, Audio364500_PlaylistManager.class).putExtra(X + "FILENAME", FILE));
		services.awaitBroadcast(A + "broadcast.PLAYLIST_SAVED");
		// Collects the STATUS of every ERROR broadcast. A list holding only CANCELLED_EXPANDING
		// means EXPAND was cancelled too and the SAVE raised no error.
		List<String> errors = new ArrayList<>();
		for (Intent i : services.broadcasts)
			if (i.getAction().equals(A + "broadcast.ERROR"))
				errors.add(i.getStringExtra(X + "STATUS"));
		assertEquals(Collections.singletonList("CANCELLED_EXPANDING"), errors);
	}

	/**
	 * SAVE_AFTER_EXPANDING makes one EXPAND intent produce both PLAYLIST_EXPANDED and
	 * PLAYLIST_SAVED.
	 */
	@Test
	public void aManagerWithoutAScreenExpandsSavesAndLoads() {
		String m = "com.mivorio.dev710560.app830307.Audio364565.PlaylistManager.";
		services.record(m + "broadcast.PLAYLIST_EXPANDED", m + "broadcast.PLAYLIST_SAVED", m + "broadcast.PLAYLIST_LOADED");
		// The base playlist holds only an id and a path; the id comes back as PLAYLIST_ID of the
		// expanded broadcast.
		Playlist.PlaylistExpander base = new Playlist.PlaylistExpander("a.Screen", "Audio364565/playlist");
		Audio364565_PlaylistManager.setCurrentPlaylist(base.build());
		services.deliver(new Intent(m + "action.EXPAND", null, app, Audio364565_PlaylistManager.class)
				.putExtra(X + "FILENAME", "Audio364565_playlist.json").putExtra(X + "SAVE_AFTER_EXPANDING", true)
				.putExtra(X + "FILES_RES_ID", R.array.Audio364501_track_files)
				.putExtra(X + "TITLES_RES_ID", R.array.Audio364501_track_titles)
				.putExtra(X + "DESCRIPTIONS_RES_ID", R.array.Audio364501_track_descriptions)
				.putExtra(X + "TRACK_TYPES_RES_ID", R.array.Audio364501_track_types));
		assertEquals("a.Screen", services.awaitBroadcast(m + "broadcast.PLAYLIST_EXPANDED").getStringExtra(X + "PLAYLIST_ID"));
		services.awaitBroadcast(m + "broadcast.PLAYLIST_SAVED");

		// Clearing the current playlist makes the three items and the title at index 1 proof that
		// they were read from the saved file.
		Audio364565_PlaylistManager.setCurrentPlaylist(null);
		services.deliver(new Intent(m + "action.LOAD", null, app, Audio364565_PlaylistManager.class)
				.putExtra(X + "FILENAME", "Audio364565_playlist.json"));
		services.awaitBroadcast(m + "broadcast.PLAYLIST_LOADED");
		Playlist loaded = Audio364565_PlaylistManager.getCurrentPlaylist();
		assertEquals(3, loaded.size());
		assertEquals("Live stream", loaded.getItem(1).title);
	}
}
