package com.mivorio.dev710560.app830307;

/** The tags of a file, album before artist; (null, "", "", "") when it could not be read. */
public interface AudioInfoListener extends TrackInfoTask.Receiver {
	void onTagsRead(String title, String album, String artist, String year);

	@Override
	default void deliver(TrackInfoTask.Outcome o) {
		if (o.kind == TrackInfoTask.Outcome.Kind.TAGS)
			onTagsRead(o.info.title, o.info.album, o.info.artist, o.info.year);
		else
			onTagsRead(null, "", "", "");
	}
}
