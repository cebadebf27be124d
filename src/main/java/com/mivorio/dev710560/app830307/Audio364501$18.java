package com.mivorio.dev710560.app830307;

final class Audio364501$18 implements Runnable {
	final Audio364501 this$0;
	final AudioItem val$item;

	Audio364501$18(Audio364501 audio364501, AudioItem audioitem) {
		this.this$0 = audio364501;
		this.val$item = audioitem;
	}

	@Override
	public final void run() {
		// This fills the dialog as if no track info came back. Only the title and description come
		// from the item, and every other field is empty.
		this.this$0.removeDialog(3);
		this.this$0.hideTrackInfoLoading();
		this.this$0.prepareTrackInfoDialog();
		this.this$0.trackInfoTitle = this.val$item.title;
		this.this$0.trackInfoArtist = "";
		this.this$0.trackInfoAlbum = "";
		this.this$0.trackInfoYear = "";
		this.this$0.trackInfoShoutcast = "";
		this.this$0.trackInfoDescription = this.val$item.description;
		this.this$0.updateTrackInfoViews();
		this.this$0.showingTrackInfo = true;
		this.this$0.showDialog(2);
	}
}
