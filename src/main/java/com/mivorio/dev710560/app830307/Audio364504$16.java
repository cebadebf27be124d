package com.mivorio.dev710560.app830307;

final class Audio364504$16 implements MetadataFetchTask.DownloadListener2 {
	final Audio364504 this$0;
	final AudioItem val$item;
	Audio364504$16(Audio364504 this$0,AudioItem audioItem) {
		this.this$0 = this$0;
		this.val$item = audioItem;
	}
	@Override
	public final void onMetadataLoaded(TrackMetadata result) {
		// Uses the item captured when this listener was created, not the one currently shown.
		this$0.showTrackInfo(val$item,result);
	}
	@Override
	public final void onError(String html,int result) {
		// Only results -3 and -1 store the html; other results leave lastBadHtml unchanged.
		if((result == -3)||(result == -1)){
			this$0.lastBadHtml = html;
		}
	}
}
