package com.mivorio.dev710560.app830307;

import android.app.IntentService;
import android.app.Notification;
import android.app.Service;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the map that AudioCacheService registered under FILENAME to that file, in the
 * foreground, and broadcasts SAVED or ERROR with the FILENAME.
 */
public class AudioCacheSaver extends IntentService {

	public AudioCacheSaver() {
		super("AudioCacheSaver");
	}

	/** Started with startForegroundService, so a cache writer must go to the foreground at once. */
	static void goForeground(Service service) {
		Notification n = new NotificationCompat.Builder(service, "audio_cache")
				.setSmallIcon(android.R.drawable.stat_sys_download)
				.setContentTitle(service.getString(R.string.status_saving_cache))
				.build();
		service.startForeground(R.id.audio_cache_save_notification, n);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		goForeground(this);
		String filename = intent.getStringExtra(AudioCacheLoader.EXTRA_FILENAME);
		AudioCacheMap map = AudioCacheService.getCacheMap(filename);
		String result = "ERROR";
		if (map != null) {
			try {
				map.write(getFileStreamPath(filename));
				result = "SAVED";
			} catch (IOException e) {
				// reported as ERROR
			}
		}
		stopForeground(true);
		LocalBroadcastManager.getInstance(this).sendBroadcast(
				new Intent("com.mivorio.dev710560.app830307.AudioCacheSaver.broadcast." + result)
						.addCategory(Intent.CATEGORY_DEFAULT)
						.putExtra(AudioCacheLoader.EXTRA_FILENAME, filename));
	}
}
