package com.mivorio.dev710560.app830307;

final class Audio364500$17 implements TrackInfoListener {
	final Audio364500 this$0;

	final AudioItem val$item;

	Audio364500$17(Audio364500 audio364500, AudioItem audioitem) {
		this.this$0 = audio364500;
		this.val$item = audioitem;
	}

	@Override
	public final void onTrackInfo(TrackInfo info) {
		// Dialog 3 is removed before dialog 2 is shown. A null info sets artist, album and year to
		// empty strings, so earlier values are not kept.
		this.this$0.removeDialog(3);
		this.this$0.hideTrackInfoLoading();
		this.this$0.trackInfoTitle = this.val$item.title;
		if (info != null) {
			this.this$0.trackInfoArtist = info.artist;
			this.this$0.trackInfoAlbum = info.album;
			this.this$0.trackInfoYear = info.year;
		} else {
			this.this$0.trackInfoArtist = "";
			this.this$0.trackInfoAlbum = "";
			this.this$0.trackInfoYear = "";
		}
		this.this$0.trackInfoShoutcast = "";
		this.this$0.trackInfoDescription = this.val$item.description;
		this.this$0.updateTrackInfoViews();
		this.this$0.showingTrackInfo = true;
		this.this$0.prepareTrackInfoDialog();
		this.this$0.showDialog(2);
	}
}
