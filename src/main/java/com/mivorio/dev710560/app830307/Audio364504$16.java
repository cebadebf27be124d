/*
 * Forwards a metadata fetch outcome for one audio item to its owning Audio364504.
 */
package com.mivorio.dev710560.app830307;

final class Audio364504$16 implements MetadataFetchTask.DownloadListener2 {
	final Audio364504 owner;
	final AudioItem item;
	Audio364504$16(Audio364504 owner,AudioItem audioItem) {
		this.owner = owner;
		this.item = audioItem;
	}
	@Override
	public final void onMetadataLoaded(TrackMetadata result) {
		owner.showTrackInfo(item,result);
	}
	@Override
	public final void onError(String html,int result) {
		// Only codes -3 and -1 store the html; other codes leave lastBadHtml as it was.
		if((result == -3)||(result == -1)){
			owner.lastBadHtml = html;
		}
	}
}
