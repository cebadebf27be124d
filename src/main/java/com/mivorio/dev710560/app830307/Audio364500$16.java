/*
 * Metadata download callback bound to one audio item. Loaded metadata is shown for that item,
 * error codes -1 and -3 store the returned html on the owner, and other codes are ignored.
 */
package com.mivorio.dev710560.app830307;

final class Audio364500$16 implements MetadataFetchTask.DownloadListener2 {
	final Audio364500 owner;

	final AudioItem item;

	Audio364500$16(Audio364500 audio364500, AudioItem audioitem) {
		this.owner = audio364500;
		this.item = audioitem;
	}

	@Override
	public final void onMetadataLoaded(TrackMetadata metadata) {
		this.owner.showTrackInfo(this.item, metadata);
	}

	@Override
	public final void onError(String html, int errorCode) {
		switch (errorCode) {
		case -1: 
			this.owner.lastBadHtml = html;
			break;

		case -3: 
			this.owner.lastBadHtml = html;
			break;
		}
	}
}
