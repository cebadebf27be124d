package com.mivorio.dev710560.app830307;

/** Told of every change of a cached track's state. */
public interface StatusListener {
	void onStatusChanged(String uri, CacheItem.CacheState state);
}
