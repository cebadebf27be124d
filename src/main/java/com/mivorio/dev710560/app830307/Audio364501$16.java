package com.mivorio.dev710560.app830307;

final class Audio364501$16 implements MetadataFetchTask.DownloadListener2 {
	final Audio364501 this$0;
	final AudioItem val$item;

	Audio364501$16(Audio364501 audio364501, AudioItem audioitem) {
		this.this$0 = audio364501;
		this.val$item = audioitem;
	}

	@Override
	public final void onMetadataLoaded(TrackMetadata metadata) {
		this.this$0.showTrackInfo(this.val$item, metadata);
	}

	@Override
	public final void onError(String html, int errorCode) {
		// Codes -3 and -1 keep the returned HTML in lastBadHtml. Any other error code is ignored.
		switch (errorCode) {
		case -3: 
		case -1: 
			this.this$0.lastBadHtml = html;
			break;
		}
	}
}
