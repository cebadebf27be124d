/*
 * Copies track info for one item into the owner's fields and shows dialog 2. A null info blanks
 * artist, album and year, while title and description come from the item in both cases.
 */
package com.mivorio.dev710560.app830307;

final class Audio364501$17 implements TrackInfoListener {
	final Audio364501 owner;
	final AudioItem item;

	Audio364501$17(Audio364501 audio364501, AudioItem audioitem) {
		this.owner = audio364501;
		this.item = audioitem;
	}

	@Override
	public final void onTrackInfo(TrackInfo info) {
		this.owner.removeDialog(3);
		this.owner.hideTrackInfoLoading();
		this.owner.trackInfoTitle = this.item.title;
		if (info != null) {
			this.owner.trackInfoArtist = info.artist;
			this.owner.trackInfoAlbum = info.album;
			this.owner.trackInfoYear = info.year;
		} else {
			this.owner.trackInfoArtist = "";
			this.owner.trackInfoAlbum = "";
			this.owner.trackInfoYear = "";
		}
		this.owner.trackInfoShoutcast = "";
		this.owner.trackInfoDescription = this.item.description;
		this.owner.updateTrackInfoViews();
		this.owner.showingTrackInfo = true;
		// Called after the fields and views are updated, so the dialog reflects the new values.
		this.owner.prepareTrackInfoDialog();
		this.owner.showDialog(2);
	}
}
