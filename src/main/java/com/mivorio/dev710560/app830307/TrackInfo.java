package com.mivorio.dev710560.app830307;

import android.media.MediaMetadataRetriever;

/** The tags of a file or an asset; "" for each that it lacks. */
public class TrackInfo {

	/** A file's tags with its URL (null for an asset), or why it could not be read. */
	public interface MetadataRequestListener extends TrackInfoTask.Receiver {
		void onDone(String url, TrackInfo info);

		void onError(String url, String msg);

		@Override
		default void deliver(TrackInfoTask.Outcome o) {
			if (o.kind == TrackInfoTask.Outcome.Kind.TAGS)
				onDone(o.url, o.info);
			else
				onError(o.url, o.message);
		}
	}

	public String title = "";
	public String artist = "";
	public String album = "";
	public String year = "";
	public String genre = "";
	private final TrackMetadata metadata;

	TrackInfo(TrackMetadata metadata) {
		this.metadata = metadata;
	}

	/** Reads the tags from a retriever that has its data source. */
	TrackInfo(MediaMetadataRetriever retriever) {
		this(TrackMetadata.empty());
		title = tag(retriever, MediaMetadataRetriever.METADATA_KEY_TITLE);
		artist = tag(retriever, MediaMetadataRetriever.METADATA_KEY_ARTIST);
		album = tag(retriever, MediaMetadataRetriever.METADATA_KEY_ALBUM);
		year = tag(retriever, MediaMetadataRetriever.METADATA_KEY_YEAR);
		if (year.length() == 0)
			year = tag(retriever, MediaMetadataRetriever.METADATA_KEY_DATE);
		genre = tag(retriever, MediaMetadataRetriever.METADATA_KEY_GENRE);
	}

	private static String tag(MediaMetadataRetriever retriever, int key) {
		String value = retriever.extractMetadata(key);
		return value != null ? value : "";
	}

	/** True when the file had none of these tags. */
	public boolean isEmpty() {
		return (title + artist + album + year + genre).length() == 0;
	}

	/** The stream status that came with these tags: TrackMetadata.empty() for a file. */
	public TrackMetadata getMetadata() {
		return metadata;
	}
}
