package com.mivorio.dev710560.app830307;

/**
 * A stream's status and, when its server gave no usable page, the URL that was asked:
 * (status, null), (TrackMetadata.empty(), url) or, when it could not be fetched, (empty, null).
 */
public interface MetadataFetchListener extends TrackInfoTask.Receiver {
	void onFetchMetadataComplete(TrackMetadata m, String html);

	@Override
	default void deliver(TrackInfoTask.Outcome o) {
		if (o.kind == TrackInfoTask.Outcome.Kind.OK)
			onFetchMetadataComplete(o.metadata, null);
		else
			onFetchMetadataComplete(TrackMetadata.empty(), o.kind == TrackInfoTask.Outcome.Kind.BAD ? o.url : null);
	}
}
