package com.mivorio.dev710560.app830307;

import android.webkit.URLUtil;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The cache entries of one cache file, keyed by the track's URI. The downloaded files lie in one
 * folder, the app's cache folder (java.io.tmpdir on Android). Written to and read from its file as
 * JSON by AudioCacheSaver, AudioCacheUpdater and AudioCacheLoader.
 */
public class AudioCacheMap {

	public interface MapCallback {
		void onFileDeleted(String uri, String path, boolean result);
	}

	public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

	private static final File FOLDER = new File(System.getProperty("java.io.tmpdir"), "audio_cache");

	public MapCallback callback;
	public StatusListener statusListener;
	private final Map<String, CacheItem> items = new LinkedHashMap<>();

	public AudioCacheMap(MapCallback callback) {
		this.callback = callback;
	}

	/** Takes other's entries; where both hold a URI, other's entry wins. */
	public synchronized void merge(AudioCacheMap other) {
		synchronized (other) {
			items.putAll(other.items);
		}
	}

	public synchronized boolean contains(String uri) {
		return items.containsKey(uri);
	}

	public synchronized CacheItem getItem(String uri) {
		CacheItem item = items.get(uri);
		return item != null ? item : CacheItem.empty();
	}

	public synchronized CacheItem.CacheState getState(String uri) {
		return getItem(uri).state;
	}

	private CacheItem entry(String uri) {
		CacheItem item = items.get(uri);
		if (item == null) {
			item = new CacheItem();
			items.put(uri, item);
		}
		return item;
	}

	public void setState(String uri, CacheItem.CacheState state) {
		synchronized (this) {
			entry(uri).state = state;
		}
		if (statusListener != null)
			statusListener.onStatusChanged(uri, state);
	}

	public synchronized void setProgress(String uri, int percent) {
		entry(uri).progress = percent;
	}

	public synchronized void setPosition(String uri, int ms) {
		entry(uri).position = ms;
	}

	public synchronized void setDownloaded(String uri, boolean downloaded) {
		entry(uri).downloaded = downloaded;
	}

	public synchronized boolean isDownloaded(String uri) {
		return getItem(uri).downloaded;
	}

	/** The full path of the uri's file; "" when it has none. */
	public synchronized String getPath(String uri) {
		return resolve(getItem(uri).fileName);
	}

	/** The full path of a CacheItem's fileName. */
	static String resolve(String fileName) {
		return fileName.length() == 0 || new File(fileName).isAbsolute() ? fileName : new File(FOLDER, fileName).getPath();
	}

	/** Records the uri's file; a different file recorded before is deleted and the callback told. */
	public void setPath(String uri, String path) {
		String old = getPath(uri);
		File file = new File(path);
		synchronized (this) {
			entry(uri).fileName = FOLDER.equals(file.getParentFile()) ? file.getName() : path;
		}
		File oldFile = new File(old);
		if (old.length() > 0 && !old.equals(path) && oldFile.exists()) {
			boolean result = oldFile.delete();
			if (callback != null)
				callback.onFileDeleted(uri, old, result);
		}
	}

	/** A path in the folder, named after the uri, that no file has yet. */
	public String createPath(String uri) {
		String name = URLUtil.guessFileName(uri, null, null);
		File file = new File(FOLDER, name);
		for (int i = 1; file.exists(); i++)
			file = new File(FOLDER, i + "_" + name);
		return file.getPath();
	}

	public String getFolder() {
		return FOLDER.getPath();
	}

	/** Reads a map written by write(); JSONException for a file that holds none. */
	public static AudioCacheMap read(File file) throws IOException, JSONException {
		byte[] data;
		try (RandomAccessFile in = new RandomAccessFile(file, "r")) {
			data = new byte[(int) in.length()];
			in.readFully(data);
		}
		JSONObject json = new JSONObject(new String(data, StandardCharsets.UTF_8));
		AudioCacheMap map = new AudioCacheMap(null);
		for (Iterator<String> uris = json.keys(); uris.hasNext(); ) {
			String uri = uris.next();
			JSONObject o = json.getJSONObject(uri);
			CacheItem item = map.entry(uri);
			item.state = CacheItem.CacheState.valueOf(o.getString("state"));
			item.downloaded = o.getBoolean("downloaded");
			item.fileName = o.getString("fileName");
			item.progress = o.getInt("progress");
			item.position = o.getInt("position");
		}
		return map;
	}

	public synchronized void write(File file) throws IOException {
		JSONObject json = new JSONObject();
		try {
			for (Map.Entry<String, CacheItem> e : items.entrySet()) {
				CacheItem item = e.getValue();
				json.put(e.getKey(), new JSONObject().put("state", item.state.name()).put("downloaded", item.downloaded)
						.put("fileName", item.fileName).put("progress", item.progress).put("position", item.position));
			}
		} catch (JSONException e) {
			throw new IOException(e);
		}
		try (OutputStream out = new FileOutputStream(file)) {
			out.write(json.toString().getBytes(StandardCharsets.UTF_8));
		}
	}
}
