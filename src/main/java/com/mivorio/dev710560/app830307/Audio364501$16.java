/*
 * Metadata download callback for one audio item. A successful load shows that item's track info,
 * error codes -3 and -1 store the html on the owner, and other codes are ignored.
 */
package com.mivorio.dev710560.app830307;

final class Audio364501$16 implements MetadataFetchTask.DownloadListener2 {
	final Audio364501 owner;
	final AudioItem item;

	Audio364501$16(Audio364501 audio364501, AudioItem audioitem) {
		this.owner = audio364501;
		this.item = audioitem;
	}

	@Override
	public final void onMetadataLoaded(TrackMetadata metadata) {
		this.owner.showTrackInfo(this.item, metadata);
	}

	@Override
	public final void onError(String html, int errorCode) {
		switch (errorCode) {
		case -3: 
		case -1: 
			this.owner.lastBadHtml = html;
			break;
		}
	}
}
