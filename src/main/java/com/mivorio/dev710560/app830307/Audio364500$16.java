package com.mivorio.dev710560.app830307;

final class Audio364500$16 implements MetadataFetchTask.DownloadListener2 {
	final Audio364500 this$0;

	final AudioItem val$item;

	Audio364500$16(Audio364500 audio364500, AudioItem audioitem) {
		this.this$0 = audio364500;
		this.val$item = audioitem;
	}

	@Override
	public final void onMetadataLoaded(TrackMetadata metadata) {
		this.this$0.showTrackInfo(this.val$item, metadata);
	}

	@Override
	public final void onError(String html, int errorCode) {
		// Only codes -1 and -3 keep the returned HTML in lastBadHtml. All other error codes are
		// ignored.
		switch (errorCode) {
		case -1: 
			this.this$0.lastBadHtml = html;
			break;

		case -3: 
			this.this$0.lastBadHtml = html;
			break;
		}
	}
}
