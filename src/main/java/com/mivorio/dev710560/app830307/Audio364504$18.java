/*
 * Shows the info dialog for one item using only its title and description, leaving artist, album,
 * year and shoutcast empty.
 */
package com.mivorio.dev710560.app830307;

final class Audio364504$18 implements Runnable {
	final Audio364504 owner;
	final AudioItem item;
	Audio364504$18(Audio364504 owner,AudioItem audioItem) {
		this.owner = owner;
		this.item = audioItem;
	}
	@Override
	public final void run() {
		owner.removeDialog(3);
		owner.stopBlinking();
		// Here prepareTrackInfoDialog runs before the fields are set, whereas the
		// TrackInfoListener path sets them first.
		owner.prepareTrackInfoDialog();
		//set ready to display info
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.updateTrackInfoViews();
		//show the track info popup
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
