package com.mivorio.dev710560.app830307;

/**
 * Track info of a remote file: a file has no stream status, so its listener gets
 * TrackMetadata.empty() and the screen shows the playlist's title and description.
 */
public class RemoteMetadataTask extends TrackInfoTask<String> {

	public RemoteMetadataTask(TrackInfoTask.Listener listener) {
		super(listener);
	}

	@Override
	protected TrackMetadata doInBackground(String... urls) {
		return TrackMetadata.empty();
	}
}
