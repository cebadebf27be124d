package com.mivorio.dev710560.app830307;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/** Reads the tags of a packaged asset. Closes the descriptor that it is given. */
public class AssetInfoTask extends TrackInfoTask<AssetFileDescriptor> {

	public AssetInfoTask(TrackInfoTask.Receiver receiver) {
		super(receiver);
	}

	@Override
	protected Outcome doInBackground(AssetFileDescriptor... assets) {
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			retriever.setDataSource(assets[0].getFileDescriptor(), assets[0].getStartOffset(), assets[0].getLength());
			return Outcome.tags(null, new TrackInfo(retriever));
		} catch (RuntimeException e) {
			return Outcome.fail(null, String.valueOf(e.getMessage()));
		} finally {
			try {
				retriever.release();
				assets[0].close();
			} catch (IOException e) {
				// nothing more to read from it
			}
		}
	}
}
