/*
 * Robolectric tests of the audio cache. Each test starts AudioCacheService or FileDownloader
 * through the Services helper, using prefixed actions and extras. It then waits on recorded local
 * broadcasts, or polls the service's CacheItem until it reaches a state. setUp builds a new
 * TestServer and recorder for each test, and tearDown closes that server.
 */
package com.mivorio.dev710560.app830307;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class CacheTest {

	/**
	 * Prefix of every action, extra and broadcast name below; each must match the services' own
	 * names.
	 */
	private static final String P = "com.mivorio.dev710560.app830307.";
	/**
	 * Only compared byte for byte after a download, so they need not decode as audio.
	 */
	private static final byte[] AUDIO = "OggS-not-really-audio".getBytes();

	private final Context app = RuntimeEnvironment.getApplication();
	private Services services;
	private AudioCacheService cache;
	private TestServer server;

	@Before
	public void setUp() throws IOException {
		// One path per outcome: /track.ogg succeeds and /missing.ogg answers 404. /page.ogg serves
		// HTML under an audio name. /slow.ogg is 3 MiB held back until release is counted down.
		server = new TestServer()
				.serve("/track.ogg", 200, "audio/ogg", AUDIO, false)
				.serve("/missing.ogg", 404, "text/plain", "not found".getBytes(), false)
				.serve("/page.ogg", 200, "text/html; charset=utf-8", "<html></html>".getBytes(), false)
				.serve("/slow.ogg", 200, "audio/ogg", new byte[3 * 1024 * 1024], true);
		// Only these broadcasts are recorded; a test that needs others adds them with record()
		// before they can arrive.
		services = new Services().record(P + "AudioCache.broadcast.DOWNLOADED", P + "AudioCache.broadcast.DELETED",
				P + "AudioCache.broadcast.ERROR", P + "AudioCache.broadcast.SAVED", P + "AudioCacheLoader.broadcast.LOADED",
				P + "FileDownloader.broadcast.ERROR", P + "FileDownloader.broadcast.CANCELLED");
		// The service instance the helper created; the tests read its items and paths directly.
		cache = services.get(AudioCacheService.class);
	}

	@After
	public void tearDown() {
		server.close();
	}

	/**
	 * For verb DOWNLOAD the action is P + "AudioCache.action.DOWNLOAD", with the source uri in
	 * FROM_URI.
	 */
	private void start(String action, String uri) {
		services.deliver(new Intent(app, AudioCacheService.class).setAction(P + "AudioCache.action." + action)
				.putExtra(P + "extra.FROM_URI", uri));
	}

	private String download(String path) {
		String uri = server.url(path);
		start("DOWNLOAD", uri);
		// Returns only after DOWNLOADED arrives, so callers can read the item and its path at
		// once.
		services.awaitBroadcast(P + "AudioCache.broadcast.DOWNLOADED");
		return uri;
	}

	/**
	 * Polls the item's state, for states the tests record no broadcast for.
	 */
	private void awaitState(final String uri, final CacheItem.CacheState state) {
		services.await(uri + " " + state, new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return cache.getItem(uri).state == state;
			}
		});
	}

	@Test
	public void downloadFetchesTheFileIntoTheCacheAndAutoplays() throws IOException {
		String uri = server.url("/track.ogg");
		Intent play = new Intent("test.AUTOPLAY");
		services.deliver(new Intent(app, AudioCacheService.class).setAction(P + "AudioCache.action.DOWNLOAD")
				.putExtra(P + "extra.FROM_URI", uri).putExtra(P + "extra.AUTOPLAY", true)
				.putExtra(P + "extra.AUTOPLAY_INTENT", PendingIntent.getBroadcast(app, 1, play, 0)));
		Intent done = services.awaitBroadcast(P + "AudioCache.broadcast.DOWNLOADED");

		CacheItem item = cache.getItem(uri);
		assertEquals(CacheItem.CacheState.DOWNLOADED, item.state);
		assertTrue(item.downloaded);
		assertTrue(item.fileName.endsWith("track.ogg"));
		String path = done.getStringExtra(P + "extra.TO_PATH");
		// TO_PATH in the broadcast must equal getPath, and the file there must hold the served
		// bytes.
		assertEquals(cache.getPath(uri), path);
		assertArrayEquals(AUDIO, Files.readAllBytes(new File(path).toPath()));
		// the autoplay PendingIntent was sent
		assertEquals("test.AUTOPLAY", shadowOf((android.app.Application) app).getBroadcastIntents().get(0).getAction());
	}

	@Test
	public void aDownloadedFileIsNotFetchedAgain() {
		// DOWNLOADING is recorded before the first download, so both requests' fetches would be
		// counted.
		services.record(P + "FileDownloader.broadcast.DOWNLOADING");
		String uri = download("/track.ogg");
		String path = cache.getPath(uri);
		services.record(P + "AudioCache.broadcast.ALREADY_IN_CACHE");
		// A second DOWNLOAD of the same uri must answer ALREADY_IN_CACHE with the existing path
		// and leave the item READY.
		start("DOWNLOAD", uri);
		assertEquals(path, services.awaitBroadcast(P + "AudioCache.broadcast.ALREADY_IN_CACHE").getStringExtra(P + "extra.TO_PATH"));
		assertEquals(CacheItem.CacheState.READY, cache.getItem(uri).state);
		// nothing is downloading, so the download notification is gone
		assertTrue(shadowOf(cache).isForegroundStopped());
		int fetches = 0;
		for (Intent i : services.broadcasts)
			fetches += i.getAction().equals(P + "FileDownloader.broadcast.DOWNLOADING") ? 1 : 0;
		// Exactly one DOWNLOADING broadcast means the second request fetched nothing.
		assertEquals(1, fetches);
	}

	@Test
	public void cancelStopsARunningDownloadAndKeepsNoFile() {
		final String uri = server.url("/slow.ogg");
		start("DOWNLOAD", uri);
		// Waiting for DOWNLOADING ensures the cancel hits a transfer in progress; the held
		// response keeps it there.
		awaitState(uri, CacheItem.CacheState.DOWNLOADING);
		String path = cache.getPath(uri);

		cache.cancelDownload(uri);
		services.await("cancel", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				// The downloader must exist and have stopped itself before the test destroys it by
				// hand.
				return services.live.get(FileDownloader.class.getName()) != null
						&& shadowOf(services.get(FileDownloader.class)).isStoppedBySelf();
			}
		});
		services.destroy(FileDownloader.class);
		// The held response is released only after the cancel is in place, so the blocked transfer
		// ends as cancelled.
		server.release.countDown();

		awaitState(uri, CacheItem.CacheState.CANCELLED);
		assertFalse(cache.isDownloaded(uri));
		// The partial file goes away asynchronously, so its absence is polled; the item's path
		// stays the same.
		services.await("the partial file to go", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return !new File(cache.getPath(uri)).exists();
			}
		});
		assertEquals(path, cache.getPath(uri));
	}

	@Test
	public void deleteRemovesTheFileAndResetsTheItem() {
		String uri = download("/track.ogg");
		String path = cache.getPath(uri);
		start("DELETE", uri);
		Intent deleted = services.awaitBroadcast(P + "AudioCache.broadcast.DELETED");
		assertEquals(path, deleted.getStringExtra(P + "extra.TO_PATH"));
		assertFalse(new File(path).exists());
		assertFalse(cache.isDownloaded(uri));
		assertEquals(CacheItem.CacheState.READY, cache.getItem(uri).state);
	}

	@Test
	public void aFileThatCannotBeDeletedIsReported() throws IOException {
		String uri = download("/track.ogg");
		// a folder with a file in it stands where the download was: File.delete() fails on it
		File path = new File(cache.getPath(uri));
		assertTrue(path.delete() && path.mkdir() && new File(path, "x").createNewFile());
		start("DELETE", uri);
		Intent error = services.awaitBroadcast(P + "AudioCache.broadcast.ERROR");
		// The error message names the path, and because the delete failed the item still counts as
		// downloaded.
		assertEquals(app.getString(R.string.unable_to_delete_file, path.getPath()), error.getStringExtra(P + "extra.ERROR_MESSAGE"));
		assertTrue(cache.isDownloaded(uri));
	}

	@Test
	public void savedCacheLoadsBackTheSame() {
		String uri = download("/track.ogg");
		services.deliver(new Intent(app, AudioCacheService.class).setAction(P + "AudioCache.action.SAVE_CACHE")
				.putExtra(P + "extra.FILENAME", "Audio364500_cache.dat"));
		services.awaitBroadcast(P + "AudioCache.broadcast.SAVED");
		AudioCacheMap saved = AudioCacheService.getCacheMap("Audio364500_cache.dat");
		// Dropping the in-memory map means LOAD_CACHE must rebuild it from what SAVE_CACHE wrote
		// under that name.
		AudioCacheService.putCacheMap("Audio364500_cache.dat", null);

		services.deliver(new Intent(app, AudioCacheService.class).setAction(P + "AudioCache.action.LOAD_CACHE")
				.putExtra(P + "extra.FILENAME", "Audio364500_cache.dat"));
		services.awaitBroadcast(P + "AudioCacheLoader.broadcast.LOADED");
		AudioCacheMap loaded = AudioCacheService.getCacheMap("Audio364500_cache.dat");
		// A different object shows the map was rebuilt; state, flag, file name and path must still
		// match the saved ones.
		assertNotSame(saved, loaded);
		CacheItem before = saved.getItem(uri);
		CacheItem after = loaded.getItem(uri);
		assertEquals(before.state, after.state);
		assertEquals(before.downloaded, after.downloaded);
		assertEquals(before.fileName, after.fileName);
		assertEquals(saved.getPath(uri), loaded.getPath(uri));
	}

	@Test
	public void failedDownloadsEndInError() {
		String missing = server.url("/missing.ogg");
		start("DOWNLOAD", missing);
		awaitState(missing, CacheItem.CacheState.ERROR);
		// The ERROR broadcast's FILE extra carries the 404, and no file is left at the item's
		// path.
		assertTrue(services.awaitBroadcast(P + "AudioCache.broadcast.ERROR").getStringExtra(P + "extra.FILE").contains("404"));
		assertFalse(new File(cache.getPath(missing)).exists());

		String page = server.url("/page.ogg");
		start("DOWNLOAD", page);
		// An HTML body under an audio name also ends in ERROR and never counts as downloaded.
		awaitState(page, CacheItem.CacheState.ERROR);
		assertFalse(cache.isDownloaded(page));

		// a cancel that matches no download is no request; a request without a destination is an error
		services.broadcasts.clear();
		// A CANCEL for a uri with no running download must send no ERROR.
		services.deliver(new Intent(FileDownloader.ACTION_CANCEL, null, app, FileDownloader.class).putExtra(P + "extra.FROM_URI", page));
		services.deliver(new Intent(app, FileDownloader.class).putExtra(P + "extra.FROM_URI", missing));
		assertEquals(app.getString(R.string.error_invalid_parameters),
				services.awaitBroadcast(P + "FileDownloader.broadcast.ERROR").getStringExtra(P + "extra.ERROR_MESSAGE"));
		// Exactly one ERROR, from the request without a destination, shows the unmatched cancel
		// sent none.
		int errors = 0;
		for (Intent i : services.broadcasts)
			errors += i.getAction().equals(P + "FileDownloader.broadcast.ERROR") ? 1 : 0;
		assertEquals(1, errors);
	}
}
