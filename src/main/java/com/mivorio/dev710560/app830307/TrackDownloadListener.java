/*
 * Metadata callback for one item: loaded metadata goes to the owner's showTrackInfo, and error
 * text is kept on the owner as lastBadHtml for the two codes checked, while other errors are
 * ignored.
 */
package com.mivorio.dev710560.app830307;

final class TrackDownloadListener implements MetadataFetchTask.DownloadListener2 {
	final Audio364503 owner;

	final AudioItem item;
	
	TrackDownloadListener(Audio364503 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	@Override
	public final void onMetadataLoaded(TrackMetadata trackInfo) {
		owner.showTrackInfo(item, trackInfo);
	}
	@Override
	public final void onError(String value, int errorcode) {
		// only the error codes -3 and -1 keep the returned text
		if (errorcode == -3 
			|| errorcode == -1
		) {
			owner.lastBadHtml = value;
		}
	}
}
