package com.mivorio.dev710560.app830307;

/**
 * A stream's status, or why it could not be had: a page that the server gave but that is no status
 * page (a file format error), or a failed fetch (an I/O error).
 */
public interface MetadataFetchErrorListener extends TrackInfoTask.Receiver {
	void remoteMetadataFetched(TrackMetadata m);

	void ioErrorOccurred(String message);

	void fileFormatErrorOccurred(String message);

	@Override
	default void deliver(TrackInfoTask.Outcome o) {
		if (o.kind == TrackInfoTask.Outcome.Kind.OK)
			remoteMetadataFetched(o.metadata);
		else if (o.kind == TrackInfoTask.Outcome.Kind.BAD)
			fileFormatErrorOccurred(o.message);
		else
			ioErrorOccurred(o.message);
	}
}
