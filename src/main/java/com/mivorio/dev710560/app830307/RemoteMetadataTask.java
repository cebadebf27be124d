package com.mivorio.dev710560.app830307;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/** Reads the tags of a remote file over HTTP. Not for live streams: reading one may never end. */
public class RemoteMetadataTask extends TrackInfoTask<String> {

	public RemoteMetadataTask(TrackInfoTask.Receiver receiver) {
		super(receiver);
	}

	@Override
	protected Outcome doInBackground(String... urls) {
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			retriever.setDataSource(urls[0], new HashMap<String, String>());
			return Outcome.tags(urls[0], new TrackInfo(retriever));
		} catch (RuntimeException e) {
			return Outcome.fail(urls[0], String.valueOf(e.getMessage()));
		} finally {
			try {
				retriever.release();
			} catch (IOException e) {
				// nothing more to read from it
			}
		}
	}
}
