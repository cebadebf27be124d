package com.mivorio.dev710560.app830307;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A screen's list of tracks with its current row, its modes and the service's playback state. Built
 * by a PlaylistExpander or read back by a PlaylistLoader.
 */
public class Playlist {

	public enum RepeatMode {OFF, ONE_TRACK, ALL_TRACKS}

	public enum ShuffleMode {SEQUENTIAL, SHUFFLE}

	public enum ExpandMode {AUTOMATIC}

	/** Why the player moves on: the user asked, or a track played to its end. */
	public enum AdvanceReason {MANUAL, COMPLETED}

	/** The owner screen's class name. */
	public String id;
	/** The playlist's asset path; also the folder of its asset tracks. */
	public String name;
	public String folder;
	public RepeatMode repeatMode = RepeatMode.OFF;
	public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
	public AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;
	public String description = "";
	public String author = "";
	public String imageUrl = "";
	public String link = "";
	private final List<AudioItem> items = new ArrayList<>();
	/** The current row; a manager carries it, with the position in its track, over to an expanded list. */
	int currentIndex = -1;
	/** Where in the current track playback stood, in ms. */
	int startPosition;

	/** True when a row of the screen's arrays names a playlist file that must be expanded. */
	public static boolean isExpandable(Context context, int trackTypesResId, int trackFilesResId) {
		String[] types = context.getResources().getStringArray(trackTypesResId);
		String[] files = context.getResources().getStringArray(trackFilesResId);
		for (int i = 0; i < types.length; i++)
			if (AudioType.of(types[i]) == AudioType.PLAYLIST && files[i].length() > 0)
				return true;
		return false;
	}

	/** Nothing to check: a playlist keeps its index inside its rows itself. */
	public static void checkConsistency() {
	}

	public synchronized int size() {
		return items.size();
	}

	public synchronized AudioItem getItem(int index) {
		return isValidIndex(index) ? items.get(index) : null;
	}

	public synchronized AudioItem getCurrentItem() {
		return getItem(currentIndex);
	}

	public synchronized int getCurrentIndex() {
		return currentIndex;
	}

	public synchronized void setCurrentIndex(int index) {
		currentIndex = index;
	}

	public synchronized boolean isValidIndex(int index) {
		return index >= 0 && index < items.size();
	}

	public synchronized boolean isCurrentIndex(int index) {
		return index == currentIndex;
	}

	public synchronized int indexOf(AudioItem item) {
		return items.indexOf(item);
	}

	public synchronized int indexOfUri(String uri) {
		for (int i = 0; i < items.size(); i++)
			if (items.get(i).uri.equals(uri))
				return i;
		return -1;
	}

	public synchronized String getUri(int index) {
		AudioItem item = getItem(index);
		return item != null ? item.uri : null;
	}

	/** Puts the rows in a random order; the current track stays current. */
	public synchronized void shuffle() {
		AudioItem current = getCurrentItem();
		Collections.shuffle(items);
		if (current != null)
			currentIndex = items.indexOf(current);
	}

	public synchronized boolean hasSameOrder(Playlist other) {
		return other == this || other != null && items.equals(other.items);
	}

	/** The same playlist, possibly another object. */
	public boolean isSamePlaylist(Playlist other) {
		return other != null && id != null && id.equals(other.id);
	}

	/** This very object. */
	public boolean isEqualTo(Object other) {
		return other == this;
	}

	/** One row back; before the first row only ALL_TRACKS wraps to the last. */
	public synchronized void previous() {
		if (currentIndex > 0)
			currentIndex--;
		else if (repeatMode == RepeatMode.ALL_TRACKS && !items.isEmpty())
			currentIndex = items.size() - 1;
		else if (!items.isEmpty())
			currentIndex = 0;
	}

	/**
	 * One row on. A completed track repeats under ONE_TRACK; past the last row ALL_TRACKS wraps to
	 * the first, otherwise the index stays. False when there is no next track.
	 */
	public synchronized boolean next(AdvanceReason reason) {
		if (reason == AdvanceReason.COMPLETED && repeatMode == RepeatMode.ONE_TRACK)
			return isValidIndex(currentIndex);
		if (currentIndex + 1 < items.size()) {
			currentIndex++;
			return true;
		}
		if (repeatMode == RepeatMode.ALL_TRACKS && !items.isEmpty()) {
			currentIndex = 0;
			return true;
		}
		return false;
	}

	/** Builds a playlist from a screen's arrays, expanding its playlist files. */
	public static class PlaylistExpander {

		private enum State {PENDING, RUNNING, FINISHED, FAILED, CANCELLED}

		public String path;
		public String ownerClassName;
		public ExpandMode expandMode = ExpandMode.AUTOMATIC;
		public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
		public RepeatMode repeatMode = RepeatMode.OFF;
		public String description = "";
		public String author = "";
		public String imageUrl = "";
		public String link = "";
		/** The current row and the position in its track that the built list takes over. */
		public int currentIndex = -1;
		public int startPosition;
		private final List<AudioItem> items = new ArrayList<>();
		private volatile State state = State.PENDING;

		/** For a screen: set path and ownerClassName, then fromResources or build. */
		public PlaylistExpander(Context context) {
		}

		/** For a manager: the id and name of the playlist to rebuild. */
		public PlaylistExpander(String id, String name) {
			ownerClassName = id;
			path = name;
		}

		/** Adds one row for each entry of the four arrays, as they stand. */
		public PlaylistExpander fromResources(Context context, int filesResId, int titlesResId, int descriptionsResId, int typesResId) {
			String[] files = context.getResources().getStringArray(filesResId);
			String[] titles = context.getResources().getStringArray(titlesResId);
			String[] descriptions = context.getResources().getStringArray(descriptionsResId);
			String[] types = context.getResources().getStringArray(typesResId);
			for (int i = 0; i < files.length; i++)
				items.add(new AudioItem(titles[i], descriptions[i], files[i], AudioType.of(types[i])));
			return this;
		}

		/**
		 * Adds the rows, each playlist file replaced by its entries (M3U: "#EXTINF:seconds,title"
		 * then the URL; -1 seconds marks a live stream). A file that cannot be read fails the build.
		 */
		public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
			state = State.RUNNING;
			try {
				for (int i = 0; i < files.length && state == State.RUNNING; i++) {
					AudioType type = AudioType.of(trackTypes[i]);
					if (type == AudioType.PLAYLIST)
						items.addAll(readPlaylistFile(files[i]));
					else
						items.add(new AudioItem(titles[i], descriptions[i], files[i], type));
				}
				if (state == State.RUNNING)
					state = State.FINISHED;
			} catch (IOException e) {
				state = State.FAILED;
			}
			return this;
		}

		private List<AudioItem> readPlaylistFile(String url) throws IOException {
			List<AudioItem> entries = new ArrayList<>();
			HttpURLConnection connection = HttpUtils.openConnection(url, "audio/x-mpegurl", null, 30 * 1000, 60 * 1000);
			try (BufferedReader in = new BufferedReader(new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8))) {
				String title = null;
				boolean live = false;
				for (String line; (line = in.readLine()) != null && state == State.RUNNING; ) {
					line = line.trim();
					if (line.startsWith("#EXTINF:")) {
						int comma = line.indexOf(',');
						live = line.substring(8, comma < 0 ? line.length() : comma).trim().startsWith("-");
						title = comma < 0 ? null : line.substring(comma + 1).trim();
					} else if (line.length() > 0 && !line.startsWith("#")) {
						String entry = new URL(new URL(url), line).toString();
						if (title == null || title.length() == 0)
							title = entry.substring(entry.lastIndexOf('/') + 1);
						entries.add(new AudioItem(title, "", entry, live ? AudioType.STREAM : AudioType.FILE));
						title = null;
						live = false;
					}
				}
			} finally {
				connection.disconnect();
			}
			return entries;
		}

		/** The playlist; null when an expansion failed or was cancelled. */
		public Playlist build() {
			if (state == State.FAILED || state == State.CANCELLED)
				return null;
			Playlist playlist = new Playlist();
			playlist.id = ownerClassName;
			playlist.name = path;
			playlist.folder = path;
			playlist.shuffleMode = shuffleMode;
			playlist.repeatMode = repeatMode;
			playlist.description = description;
			playlist.author = author;
			playlist.imageUrl = imageUrl;
			playlist.link = link;
			playlist.items.addAll(items);
			playlist.currentIndex = currentIndex;
			playlist.startPosition = startPosition;
			return playlist;
		}

		public void cancel() {
			state = State.CANCELLED;
		}

		public boolean isCancelled() {
			return state == State.CANCELLED;
		}

		public boolean isPending() {
			return state == State.PENDING;
		}

		public boolean isRunning() {
			return state == State.RUNNING;
		}
	}

	/** Reads and writes a playlist file (JSON) in the app's files folder. */
	public static class PlaylistLoader {

		public enum LoaderState {PENDING, RUNNING, FINISHED, FAILED, CANCELLED}

		public volatile LoaderState state = LoaderState.PENDING;
		/** When the loaded file was saved, in ms. */
		public long timestamp;
		private final Playlist playlist;
		private JSONObject json;

		public PlaylistLoader() {
			this(null);
		}

		public PlaylistLoader(Playlist playlist) {
			this.playlist = playlist;
		}

		/**
		 * FileNotFoundException when there is no such file. A file that holds no playlist fails
		 * without throwing (hasFailed), and a cancel ends the read early (isCancelled).
		 */
		public void load(Context context, String filename) throws IOException {
			state = LoaderState.RUNNING;
			StringBuilder text = new StringBuilder();
			try (Reader in = new InputStreamReader(context.openFileInput(filename), StandardCharsets.UTF_8)) {
				char[] buffer = new char[4096];
				for (int n; (n = in.read(buffer)) != -1; ) {
					if (state == LoaderState.CANCELLED)
						return;
					text.append(buffer, 0, n);
				}
			}
			try {
				json = new JSONObject(text.toString());
				timestamp = json.getLong("timestamp");
				state = LoaderState.FINISHED;
			} catch (JSONException e) {
				state = LoaderState.FAILED;
			}
		}

		/** Writes the playlist given to the constructor, stamped with the time of saving. */
		public void save(Context context, String filename) throws IOException {
			state = LoaderState.RUNNING;
			JSONObject out = new JSONObject();
			try {
				JSONArray rows = new JSONArray();
				synchronized (playlist) {
					for (AudioItem item : playlist.items)
						rows.put(new JSONObject().put("title", item.title).put("description", item.description)
								.put("artist", item.artist).put("album", item.album).put("year", item.year)
								.put("uri", item.uri).put("type", item.type.name()));
					out.put("currentIndex", playlist.currentIndex);
				}
				out.put("timestamp", System.currentTimeMillis()).put("id", playlist.id).put("name", playlist.name)
						.put("folder", playlist.folder).put("repeatMode", playlist.repeatMode.name())
						.put("shuffleMode", playlist.shuffleMode.name()).put("description", playlist.description)
						.put("author", playlist.author).put("imageUrl", playlist.imageUrl).put("link", playlist.link)
						.put("items", rows);
			} catch (JSONException e) {
				state = LoaderState.FAILED;
				throw new IOException(e);
			}
			try (OutputStream file = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
				file.write(out.toString().getBytes(StandardCharsets.UTF_8));
			}
			state = LoaderState.FINISHED;
		}

		/** The playlist read by load; null when it holds none. */
		public Playlist getPlaylist(Context context) {
			try {
				Playlist p = new Playlist();
				p.id = json.getString("id");
				p.name = json.getString("name");
				p.folder = json.getString("folder");
				p.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
				p.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
				p.description = json.getString("description");
				p.author = json.getString("author");
				p.imageUrl = json.getString("imageUrl");
				p.link = json.getString("link");
				JSONArray rows = json.getJSONArray("items");
				for (int i = 0; i < rows.length(); i++) {
					JSONObject row = rows.getJSONObject(i);
					AudioItem item = new AudioItem(row.getString("title"), row.getString("description"),
							row.getString("uri"), AudioType.valueOf(row.getString("type")));
					item.artist = row.getString("artist");
					item.album = row.getString("album");
					item.year = row.getString("year");
					p.items.add(item);
				}
				p.currentIndex = json.getInt("currentIndex");
				return p;
			} catch (JSONException | IllegalArgumentException e) {
				state = LoaderState.FAILED;
				return null;
			}
		}

		public boolean isCancelled() {
			return state == LoaderState.CANCELLED;
		}

		public boolean hasFailed() {
			return state == LoaderState.FAILED;
		}

		public boolean isPending() {
			return state == LoaderState.PENDING;
		}

		public boolean isRunning() {
			return state == LoaderState.RUNNING;
		}
	}
}
