package com.mivorio.dev710560.app830307;

/**
 * The track that was read with its stream status (TrackMetadata.empty() for a file), or the track
 * whose info could not be had.
 */
public interface OnTrackInfoReadyListener extends TrackInfoTask.Receiver {
	void onTrackInfoReady(AudioItem item, TrackMetadata m);

	void onTrackInfoFailed(AudioItem item);

	@Override
	default void deliver(TrackInfoTask.Outcome o) {
		if (o.kind == TrackInfoTask.Outcome.Kind.OK || o.kind == TrackInfoTask.Outcome.Kind.TAGS)
			onTrackInfoReady(o.item, o.metadataOrNull());
		else
			onTrackInfoFailed(o.item);
	}
}
