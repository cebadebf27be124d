package com.mivorio.dev710560.app830307;

/**
 * The description that a file's tags give ("artist, album, year", of those that it has), or null
 * when the file could not be read.
 */
public interface PlaylistInfoCallback extends TrackInfoTask.Receiver {
	void onInfoLoaded(String description);

	@Override
	default void deliver(TrackInfoTask.Outcome o) {
		if (o.kind != TrackInfoTask.Outcome.Kind.TAGS) {
			onInfoLoaded(null);
			return;
		}
		StringBuilder text = new StringBuilder();
		for (String tag : new String[]{o.info.artist, o.info.album, o.info.year})
			if (tag.length() > 0)
				text.append(text.length() > 0 ? ", " : "").append(tag);
		onInfoLoaded(text.toString());
	}
}
