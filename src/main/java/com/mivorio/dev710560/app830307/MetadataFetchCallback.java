package com.mivorio.dev710560.app830307;

/**
 * A stream's status with the URL that was asked: (url, status) when it was read, (url, null) when
 * the server gave no usable page, (null, TrackMetadata.empty()) when it could not be fetched.
 */
public interface MetadataFetchCallback extends TrackInfoTask.Receiver {
	void onMetadataFetched(String url, TrackMetadata m);

	@Override
	default void deliver(TrackInfoTask.Outcome o) {
		if (o.kind == TrackInfoTask.Outcome.Kind.OK)
			onMetadataFetched(o.url, o.metadata);
		else if (o.kind == TrackInfoTask.Outcome.Kind.BAD)
			onMetadataFetched(o.url, null);
		else
			onMetadataFetched(null, TrackMetadata.empty());
	}
}
