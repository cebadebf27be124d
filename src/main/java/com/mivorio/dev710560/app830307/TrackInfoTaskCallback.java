package com.mivorio.dev710560.app830307;

/** A stream's status, or TrackMetadata.empty() for a file that was read; else that there is none. */
public interface TrackInfoTaskCallback extends TrackInfoTask.Receiver {
	void onTrackInfoTaskComplete(TrackMetadata m);

	void onNoMetadata();

	@Override
	default void deliver(TrackInfoTask.Outcome o) {
		if (o.kind == TrackInfoTask.Outcome.Kind.OK || o.kind == TrackInfoTask.Outcome.Kind.TAGS)
			onTrackInfoTaskComplete(o.metadataOrNull());
		else
			onNoMetadata();
	}
}
