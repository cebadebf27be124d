package com.mivorio.dev710560.app830307;

/**
 * The track that was read with its stream status: TrackMetadata.empty() for a file or a failed
 * fetch, null when the server gave no usable page or the file could not be read.
 */
public interface AudioMetadataListener extends TrackInfoTask.Receiver {
	void onMetadataReady(AudioItem item, TrackMetadata m);

	@Override
	default void deliver(TrackInfoTask.Outcome o) {
		onMetadataReady(o.item, o.metadataOrNull());
	}
}
