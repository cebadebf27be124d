package com.mivorio.dev710560.app830307;

/**
 * A file that was read, with TrackMetadata.empty() as a file has no stream status; or why an asset
 * (with the track's title and artist) or a remote file could not be read.
 */
public interface TrackHeaderListener extends TrackInfoTask.Receiver {
	void trackHeaderRead(AudioItem item, TrackMetadata m);

	void fileErrorOccurred(String title, String artist, String message);

	void remoteErrorOccurred(String message);

	@Override
	default void deliver(TrackInfoTask.Outcome o) {
		if (o.kind == TrackInfoTask.Outcome.Kind.TAGS)
			trackHeaderRead(o.item, TrackMetadata.empty());
		else if (o.url == null)
			fileErrorOccurred(o.item.title, o.item.artist, o.message);
		else
			remoteErrorOccurred(o.message);
	}
}
