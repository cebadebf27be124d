package com.mivorio.dev710560.app830307;

import android.os.AsyncTask;

/**
 * The base of the track-info tasks: each reads what it can of one track in the background and hands
 * its outcome to its receiver on the main thread, unless it was cancelled. Each listener contract
 * turns the outcome into calls of its own methods.
 */
public abstract class TrackInfoTask<P> extends AsyncTask<P, Void, TrackInfoTask.Outcome> {

	/** What a task found out about one track. */
	public static final class Outcome {

		enum Kind {
			/** A stream's status page was read. */
			OK,
			/** The stream's server gave no usable status page (code -1) or one that could not be parsed (-3). */
			BAD,
			/** The status page could not be fetched (code -2). */
			IO,
			/** A file's tags were read; they may be blank. */
			TAGS,
			/** The file could not be read. */
			FAIL
		}

		final Kind kind;
		/** The track that the task read, where the screen named it. */
		AudioItem item;
		/** The URL that the task was given, unchanged; null for an asset. */
		final String url;
		final TrackMetadata metadata;
		final TrackInfo info;
		final int code;
		final String message;

		private Outcome(Kind kind, String url, TrackMetadata metadata, TrackInfo info, int code, String message) {
			this.kind = kind;
			this.url = url;
			this.metadata = metadata;
			this.info = info;
			this.code = code;
			this.message = message;
		}

		static Outcome ok(String url, TrackMetadata metadata) {
			return new Outcome(Kind.OK, url, metadata, null, 0, null);
		}

		static Outcome bad(String url, int code, String message) {
			return new Outcome(Kind.BAD, url, null, null, code, message);
		}

		static Outcome io(String url, String message) {
			return new Outcome(Kind.IO, url, null, null, -2, message);
		}

		static Outcome tags(String url, TrackInfo info) {
			return new Outcome(Kind.TAGS, url, null, info, 0, null);
		}

		static Outcome fail(String url, String message) {
			return new Outcome(Kind.FAIL, url, null, null, 0, message);
		}

		/** The stream's status when it was read, null when it was bad or the file failed, else empty. */
		TrackMetadata metadataOrNull() {
			return kind == Kind.OK ? metadata : kind == Kind.BAD || kind == Kind.FAIL ? null : TrackMetadata.empty();
		}
	}

	/** Receives a task's outcome; every listener contract maps it to its own methods. */
	public interface Receiver {
		void deliver(Outcome outcome);
	}

	/** The stream status, or TrackMetadata.empty() for a file; null when nothing could be read. */
	public interface Listener extends Receiver {
		void onTrackInfo(TrackMetadata m);

		@Override
		default void deliver(Outcome o) {
			onTrackInfo(o.metadataOrNull());
		}
	}

	/** Success with the status or the tags (the latter flagged when the stream's page was bad), or failure. */
	public interface SuccessListener extends Receiver {
		void onSuccess(TrackMetadata m);

		void onSuccess(TrackInfo info, boolean bad);

		void onFailure();

		@Override
		default void deliver(Outcome o) {
			if (o.kind == Outcome.Kind.OK)
				onSuccess(o.metadata);
			else if (o.kind == Outcome.Kind.BAD)
				onSuccess(new TrackInfo(TrackMetadata.empty()), true);
			else if (o.kind == Outcome.Kind.TAGS)
				onSuccess(o.info, false);
			else
				onFailure();
		}
	}

	/** The tags of a file; (null, "", "", "") when it could not be read. */
	public interface TagListener extends Receiver {
		void onTrackInfo(String title, String artist, String album, String year);

		@Override
		default void deliver(Outcome o) {
			if (o.kind == Outcome.Kind.TAGS)
				onTrackInfo(o.info.title, o.info.artist, o.info.album, o.info.year);
			else
				onTrackInfo(null, "", "", "");
		}
	}

	/** The tags of a file, or failure. */
	public interface TagResultListener extends Receiver {
		void onTrackInfo(String title, String artist, String album, String year);

		void onTrackInfoFailed();

		@Override
		default void deliver(Outcome o) {
			if (o.kind == Outcome.Kind.TAGS)
				onTrackInfo(o.info.title, o.info.artist, o.info.album, o.info.year);
			else
				onTrackInfoFailed();
		}
	}

	private final Receiver receiver;
	/** The track that the task reads, for the listeners that are handed it back; set by the screen. */
	AudioItem item;

	TrackInfoTask(Receiver receiver) {
		this.receiver = receiver;
	}

	@Override
	protected void onPostExecute(Outcome outcome) {
		outcome.item = item;
		receiver.deliver(outcome);
	}
}
