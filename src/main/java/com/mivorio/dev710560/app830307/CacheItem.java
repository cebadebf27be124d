package com.mivorio.dev710560.app830307;

/** What the cache knows of one track: its state, whether its file is kept, and that file's name. */
public class CacheItem {

	public enum CacheState {
		NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED
	}

	private static final CacheItem EMPTY = new CacheItem();

	public CacheState state = CacheState.NONE;
	public boolean downloaded;
	/** The file's name inside the cache folder, or a full path outside it; "" for none. */
	public String fileName = "";
	/** Download progress in percent. */
	public int progress;
	/** Where playback of the track last stood, in ms. */
	public int position;

	/** The item of a track that the cache does not hold. */
	public static CacheItem empty() {
		return EMPTY;
	}
}
