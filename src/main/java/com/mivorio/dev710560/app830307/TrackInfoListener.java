package com.mivorio.dev710560.app830307;

/** The tags of a file, or null when it could not be read. */
public interface TrackInfoListener extends TrackInfoTask.Receiver {
	void onTrackInfo(TrackInfo info);

	@Override
	default void deliver(TrackInfoTask.Outcome o) {
		onTrackInfo(o.kind == TrackInfoTask.Outcome.Kind.TAGS ? o.info : null);
	}
}
