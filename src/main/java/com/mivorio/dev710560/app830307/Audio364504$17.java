package com.mivorio.dev710560.app830307;

final class Audio364504$17 implements TrackInfoListener {
	final Audio364504 this$0;
	final AudioItem val$item;
	Audio364504$17(Audio364504 this$0,AudioItem audioItem) {
		this.this$0 = this$0;
		this.val$item = audioItem;
	}
	@Override
	public final void onTrackInfo(TrackInfo info) {
		// removeDialog drops dialog 3 entirely, so showing it again creates it anew.
		this$0.removeDialog(3);
		this$0.stopBlinking();
		//set ready to display info
		this$0.trackInfoTitle = val$item.title;
		// A null info shows empty artist, album and year instead of leaving earlier values.
		if(info!=null){
			this$0.trackInfoArtist = info.artist;
			this$0.trackInfoAlbum = info.album;
			this$0.trackInfoYear = info.year;
		} else {
			this$0.trackInfoArtist = "";
			this$0.trackInfoAlbum = "";
			this$0.trackInfoYear = "";
		}
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = val$item.description;
		this$0.updateTrackInfoViews();
		this$0.showingTrackInfo = true;
		// Called after the views are updated, unlike the fallback path, which clears first.
		this$0.prepareTrackInfoDialog();
		this$0.showDialog(2);
	}
}
