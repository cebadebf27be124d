/*
 * Fills the owner's track info fields from a lookup result, then removes dialog 3 and shows dialog
 * 2 with them.
 */
package com.mivorio.dev710560.app830307;

final class Audio364504$17 implements TrackInfoListener {
	final Audio364504 owner;
	final AudioItem item;
	Audio364504$17(Audio364504 owner,AudioItem audioItem) {
		this.owner = owner;
		this.item = audioItem;
	}
	@Override
	public final void onTrackInfo(TrackInfo info) {
		owner.removeDialog(3);
		owner.stopBlinking();
		//set ready to display info
		owner.trackInfoTitle = item.title;
		// Null info blanks artist, album and year rather than keeping the previous track's values.
		if(info!=null){
			owner.trackInfoArtist = info.artist;
			owner.trackInfoAlbum = info.album;
			owner.trackInfoYear = info.year;
		} else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.updateTrackInfoViews();
		// All fields are set before showDialog(2) opens the dialog.
		owner.showingTrackInfo = true;
		owner.prepareTrackInfoDialog();
		owner.showDialog(2);
	}
}
