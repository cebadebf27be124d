package com.mivorio.dev710560.app830307;

import android.content.res.AssetFileDescriptor;

import java.io.IOException;

/**
 * Track info of a packaged asset: an asset has no stream status, so its listener gets
 * TrackMetadata.empty() and the screen shows the playlist's title and description. Closes the
 * descriptor that it is given.
 */
public class AssetInfoTask extends TrackInfoTask<AssetFileDescriptor> {

	public AssetInfoTask(TrackInfoTask.Listener listener) {
		super(listener);
	}

	@Override
	protected TrackMetadata doInBackground(AssetFileDescriptor... assets) {
		try {
			assets[0].close();
		} catch (IOException e) {
			// nothing was read from it
		}
		return TrackMetadata.empty();
	}
}
