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

/** The manager's load, save and cancel rules, started by its intents as the screen starts them. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {

	private static final String A = "com.mivorio.dev710560.app830307.Audio364500.PlaylistManager.";
	private static final String X = "com.mivorio.dev710560.app830307.PlaylistManager.extra.";
	private static final String FILE = "Audio364500_playlist.json";

	private final Context app = RuntimeEnvironment.getApplication();
	private final Services services = new Services().record(A + "broadcast.PLAYLIST_LOADED",
			A + "broadcast.PLAYLIST_NOT_LOADED", A + "broadcast.PLAYLIST_SAVED", A + "broadcast.ERROR");

	private Intent run(String action, long maxAge, String expected) {
		services.broadcasts.clear();
		services.deliver(new Intent(A + "action." + action, null, app, Audio364500_PlaylistManager.class)
				.putExtra(X + "FILENAME", FILE).putExtra(X + "MAX_AGE_MILLISECS", maxAge));
		return services.awaitBroadcast(A + "broadcast." + expected);
	}

	private Playlist playlist() {
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(app);
		expander.path = "Audio364500/playlist_830307_710560_364500";
		expander.ownerClassName = Audio364500.class.getName();
		return expander.fromResources(app, R.array.Audio364500_track_files, R.array.Audio364500_track_titles,
				R.array.Audio364500_track_descriptions, R.array.Audio364500_track_types).build();
	}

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

		Thread.sleep(20);
		assertEquals("STALE", run("LOAD", 10, "PLAYLIST_NOT_LOADED").getStringExtra(X + "STATUS"));

		// a file that holds no playlist fails without an error of its own: the status stays LOADING
		try (FileOutputStream out = app.openFileOutput(FILE, Context.MODE_PRIVATE)) {
			out.write("not json".getBytes());
		}
		assertEquals("LOADING", run("LOAD", 0, "PLAYLIST_NOT_LOADED").getStringExtra(X + "STATUS"));
	}

	@Test
	public void afterACancelEveryLoadReportsCancelled() throws IOException {
		Audio364500_PlaylistManager.setCurrentPlaylist(playlist());
		run("SAVE", 0, "PLAYLIST_SAVED");
		services.deliver(new Intent(A + "action.CANCEL", null, app, Audio364500_PlaylistManager.class));
		assertEquals("CANCELLED_LOADING", run("LOAD", 0, "ERROR").getStringExtra(X + "STATUS"));
	}
}
