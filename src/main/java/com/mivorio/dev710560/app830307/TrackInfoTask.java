package com.mivorio.dev710560.app830307;

import android.os.AsyncTask;

/**
 * The base of the track-info tasks: each reads what it can of one track in the background and hands
 * the result to its listener on the main thread, unless it was cancelled.
 */
public abstract class TrackInfoTask<P> extends AsyncTask<P, Void, TrackMetadata> {

	public interface Listener {
		void onTrackInfo(TrackMetadata m);
	}

	private final Listener listener;

	TrackInfoTask(Listener listener) {
		this.listener = listener;
	}

	@Override
	protected void onPostExecute(TrackMetadata result) {
		listener.onTrackInfo(result);
	}
}
