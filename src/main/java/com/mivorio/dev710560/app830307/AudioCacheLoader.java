package com.mivorio.dev710560.app830307;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.File;
import java.io.IOException;

/**
 * Reads a cache file into a new map, registers it with AudioCacheService under the file's name and
 * broadcasts LOADED, FILE_NOT_FOUND or ERROR, each with the request's FILENAME and
 * MERGE_AND_DELETE.
 */
public class AudioCacheLoader extends IntentService {

	static final String EXTRA_FILENAME = "com.mivorio.dev710560.app830307.extra.FILENAME";
	static final String EXTRA_MERGE_AND_DELETE = "com.mivorio.dev710560.app830307.extra.MERGE_AND_DELETE";

	public AudioCacheLoader() {
		super("AudioCacheLoader");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String filename = intent.getStringExtra(EXTRA_FILENAME);
		File file = getFileStreamPath(filename);
		String result;
		if (!file.exists()) {
			result = "FILE_NOT_FOUND";
		} else {
			try {
				AudioCacheService.putCacheMap(filename, AudioCacheMap.read(file));
				result = "LOADED";
			} catch (IOException | JSONException e) {
				result = "ERROR";
			}
		}
		Intent done = new Intent("com.mivorio.dev710560.app830307.AudioCacheLoader.broadcast." + result)
				.addCategory(Intent.CATEGORY_DEFAULT)
				.putExtra(EXTRA_FILENAME, filename)
				.putExtra(EXTRA_MERGE_AND_DELETE, intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false));
		LocalBroadcastManager.getInstance(this).sendBroadcast(done);
	}
}
