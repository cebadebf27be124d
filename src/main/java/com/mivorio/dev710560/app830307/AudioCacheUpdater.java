package com.mivorio.dev710560.app830307;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.File;
import java.io.IOException;

/**
 * SET_DOWNLOADED: marks KEY as downloaded at PATH in the cache file AUDIO_CACHE_FILENAME, which is
 * not the open one, and saves that file. Broadcasts SAVED with all the request's extras, or ERROR
 * with KEY.
 */
public class AudioCacheUpdater extends IntentService {

	private static final String PREFIX = "com.mivorio.dev710560.app830307.";

	public AudioCacheUpdater() {
		super("AudioCacheUpdater");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		AudioCacheSaver.goForeground(this);
		String filename = intent.getStringExtra(PREFIX + "extra.AUDIO_CACHE_FILENAME");
		String key = intent.getStringExtra(PREFIX + "extra.KEY");
		Intent done = new Intent(PREFIX + "AudioCacheUpdater.broadcast.ERROR").putExtra(PREFIX + "extra.KEY", key);
		if ((PREFIX + "AudioCacheUpdater.action.SET_DOWNLOADED").equals(intent.getAction())) {
			try {
				File file = getFileStreamPath(filename);
				AudioCacheMap map = AudioCacheService.getCacheMap(filename);
				if (map == null)
					map = file.exists() ? AudioCacheMap.read(file) : new AudioCacheMap(null);
				map.setPath(key, intent.getStringExtra(PREFIX + "extra.PATH"));
				map.setDownloaded(key, true);
				map.setState(key, CacheItem.CacheState.DOWNLOADED);
				map.write(file);
				done = new Intent(intent).setComponent(null).setAction(PREFIX + "AudioCacheUpdater.broadcast.SAVED");
			} catch (IOException | JSONException e) {
				// reported as ERROR
			}
		}
		stopForeground(true);
		LocalBroadcastManager.getInstance(this).sendBroadcast(done.addCategory(Intent.CATEGORY_DEFAULT));
	}
}
