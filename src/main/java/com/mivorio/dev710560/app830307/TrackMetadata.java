package com.mivorio.dev710560.app830307;

/** A live stream's status as its SHOUTcast server's /7.html page gives it. */
public class TrackMetadata {

	/** A stream's status with its URL (empty when its server gave no usable page), or why it could not be fetched. */
	public interface MetadataRequestListener extends TrackInfoTask.Receiver {
		void onDone(String url, TrackMetadata m);

		void onError(String url, String msg);

		@Override
		default void deliver(TrackInfoTask.Outcome o) {
			if (o.kind == TrackInfoTask.Outcome.Kind.OK || o.kind == TrackInfoTask.Outcome.Kind.BAD)
				onDone(o.url, o.kind == TrackInfoTask.Outcome.Kind.OK ? o.metadata : empty());
			else
				onError(o.url, o.message);
		}
	}

	private static final TrackMetadata EMPTY = new TrackMetadata(new int[6], "");

	public final int currentListeners;
	/** 0 when the stream's source is offline. */
	public final int status;
	public final int peakListeners;
	public final int maxListeners;
	public final int uniqueListeners;
	/** kbit/s */
	public final int bitrate;
	private final String songTitle;

	private TrackMetadata(int[] fields, String songTitle) {
		currentListeners = fields[0];
		status = fields[1];
		peakListeners = fields[2];
		maxListeners = fields[3];
		uniqueListeners = fields[4];
		bitrate = fields[5];
		this.songTitle = songTitle;
	}

	/** The one "no data" value; callers compare with ==. */
	public static TrackMetadata empty() {
		return EMPTY;
	}

	/**
	 * Parses the text of a 7.html body: "current,status,peak,max,unique,bitrate,song title" (the
	 * title may hold commas). Throws NumberFormatException for anything else.
	 */
	static TrackMetadata parse(String body) {
		String[] parts = body.trim().split(",", 7);
		if (parts.length < 7)
			throw new NumberFormatException("7 fields expected: " + body);
		int[] fields = new int[6];
		for (int i = 0; i < 6; i++)
			fields[i] = Integer.parseInt(parts[i].trim());
		return new TrackMetadata(fields, parts[6]);
	}

	/** Never null. */
	public String getSongTitle() {
		return songTitle;
	}
}
