package com.mivorio.dev710560.app830307;

/**
 * Whether a track's info was had, with the URL that was asked and the stream's status
 * (TrackMetadata.empty() for a file or a failure). A failed fetch gives no URL.
 */
public interface TrackMetadataListener extends TrackInfoTask.Receiver {
	void onTrackMetadata(String url, boolean success, TrackMetadata m);

	@Override
	default void deliver(TrackInfoTask.Outcome o) {
		if (o.kind == TrackInfoTask.Outcome.Kind.OK)
			onTrackMetadata(o.url, true, o.metadata);
		else if (o.kind == TrackInfoTask.Outcome.Kind.IO)
			onTrackMetadata(null, false, TrackMetadata.empty());
		else
			onTrackMetadata(o.url, o.kind != TrackInfoTask.Outcome.Kind.BAD && o.kind != TrackInfoTask.Outcome.Kind.FAIL, TrackMetadata.empty());
	}
}
