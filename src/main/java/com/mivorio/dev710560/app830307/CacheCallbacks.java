package com.mivorio.dev710560.app830307;

/** The changes that a cache's owner makes to the entries of its open cache. */
public interface CacheCallbacks {
	void setProgress(String uri, int percent);

	void setState(String uri, CacheItem.CacheState state);

	void setDownloaded(String uri, boolean downloaded);
}
