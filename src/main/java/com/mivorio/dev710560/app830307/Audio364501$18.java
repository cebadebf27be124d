/*
 * Opens dialog 2 for one item showing only its title and description, with every other field
 * blanked. Here prepareTrackInfoDialog runs before the fields are filled, unlike in the listener
 * path.
 */
package com.mivorio.dev710560.app830307;

final class Audio364501$18 implements Runnable {
	final Audio364501 owner;
	final AudioItem item;

	Audio364501$18(Audio364501 audio364501, AudioItem audioitem) {
		this.owner = audio364501;
		this.item = audioitem;
	}

	@Override
	public final void run() {
		this.owner.removeDialog(3);
		this.owner.hideTrackInfoLoading();
		this.owner.prepareTrackInfoDialog();
		this.owner.trackInfoTitle = this.item.title;
		this.owner.trackInfoArtist = "";
		this.owner.trackInfoAlbum = "";
		this.owner.trackInfoYear = "";
		this.owner.trackInfoShoutcast = "";
		this.owner.trackInfoDescription = this.item.description;
		this.owner.updateTrackInfoViews();
		this.owner.showingTrackInfo = true;
		this.owner.showDialog(2);
	}
}
