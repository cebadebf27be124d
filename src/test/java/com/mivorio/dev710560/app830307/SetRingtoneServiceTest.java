/*
 * Robolectric checks that the ringtone service installs a bundled asset as the default
 * notification sound and refuses a live stream. Each test builds a request intent and hands it to
 * a Services helper set up with the service's success and error actions. It waits for one of those
 * broadcasts, then reads the default sound back through RingtoneManager.
 */
package com.mivorio.dev710560.app830307;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {

	/**
	 * Extras and broadcast actions are named by this prefix plus a suffix, as in P + "ERROR".
	 */
	private static final String P = "com.mivorio.dev710560.app830307.SetRingtoneService.";
	/**
	 * The service is told to use this asset folder, and the asset test opens track1.ogg under the
	 * same path to compare.
	 */
	private static final String FOLDER = "Audio364500/playlist_830307_710560_364500";

	private final Context app = RuntimeEnvironment.getApplication();

	private Intent request(AudioItem item) {
		return new Intent(app, SetRingtoneService.class).putExtra(P + "AUDIO_ITEM", item)
				.putExtra(P + "AUDIO_FOLDER", FOLDER).putExtra(P + "RINGTONE_TYPE", RingtoneManager.TYPE_NOTIFICATION);
	}

	@Test
	public void anAssetBecomesTheDefaultSound() throws IOException {
		Services services = new Services().record(P + "RINGTONE_SET", P + "ERROR");
		services.deliver(request(new AudioItem("Track one", "", "track1.ogg", AudioType.ASSET)));
		// Waiting for RINGTONE_SET first means the default URI is read only after the service
		// reports success.
		services.awaitBroadcast(P + "RINGTONE_SET");

		Uri sound = RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION);
		try (InputStream asset = app.getAssets().open(FOLDER + "/track1.ogg");
		     InputStream set = app.getContentResolver().openInputStream(sound)) {
			// Equal arrays show that the sound behind the default URI has exactly the asset's
			// bytes.
			assertArrayEquals(readAll(asset), readAll(set));
		}
	}

	private static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		// Reads 4096-byte chunks until read returns -1, so an empty stream gives an empty array.
		for (int n; (n = in.read(buffer)) != -1; )
			out.write(buffer, 0, n);
		return out.toByteArray();
	}

	@Test
	public void aLiveStreamIsRefused() {
		Services services = new Services().record(P + "RINGTONE_SET", P + "ERROR");
		services.deliver(request(new AudioItem("Live stream", "", "http://127.0.0.1:8765/stream", AudioType.STREAM)));
		services.awaitBroadcast(P + "ERROR");
		// A null default shows that the refused stream was never installed as the notification
		// sound.
		assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION));
	}
}
