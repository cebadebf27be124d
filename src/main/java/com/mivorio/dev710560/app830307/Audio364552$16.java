/*
 * Passes the result of a metadata fetch for one audio item back to the activity: loaded metadata
 * goes to showTrackInfo with that item, and some errors keep their message.
 */
package com.mivorio.dev710560.app830307;

/* package */ final class Audio364552$16 implements MetadataFetchTask.DownloadListener2 {

	/* package */ Audio364552$16(Audio364552 activity, AudioItem audioItem) {
		outer = activity;
		item = audioItem;
	}

	@Override
	public final void onMetadataLoaded(TrackMetadata result) {
		outer.showTrackInfo(item, result);
	}
	
	@Override
	public final void onError(String message, int code) {
		// Only these error codes keep their message
		if ((code == -3) || (code == -1)) {
			// Each matching error overwrites any message stored earlier.
			outer.lastBadHtml = message;
		}
	}

	final AudioItem item;
	final Audio364552 outer;

}
