package com.mivorio.dev710560.app830307;

import java.util.Locale;

/**
 * The kind of a playlist row, as the track_types arrays name it: an asset packaged with the app, a
 * remote file, a live stream, or a playlist file that expands into rows of its own.
 */
public enum AudioType {
	ASSET, FILE, STREAM, PLAYLIST;

	/** The type of a track_types entry ("asset", "file", "stream", "playlist"). */
	static AudioType of(String name) {
		return valueOf(name.trim().toUpperCase(Locale.US));
	}

	public boolean isLiveStream() {
		return this == STREAM;
	}
}
