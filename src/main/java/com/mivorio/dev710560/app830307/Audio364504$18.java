package com.mivorio.dev710560.app830307;

/**
 * Fallback that shows only the item's own title and description.
 */
final class Audio364504$18 implements Runnable {
	final Audio364504 this$0;
	final AudioItem val$item;
	Audio364504$18(Audio364504 this$0,AudioItem audioItem) {
		this.this$0 = this$0;
		this.val$item = audioItem;
	}
	@Override
	public final void run() {
		this$0.removeDialog(3);
		this$0.stopBlinking();
		// Clearing comes before the fields are set, so the values below are kept.
		this$0.prepareTrackInfoDialog();
		//set ready to display info
		this$0.trackInfoTitle = val$item.title;
		this$0.trackInfoArtist = "";
		this$0.trackInfoAlbum = "";
		this$0.trackInfoYear = "";
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = val$item.description;
		this$0.updateTrackInfoViews();
		//show the track info popup
		this$0.showingTrackInfo = true;
		this$0.showDialog(2);
	}
}
