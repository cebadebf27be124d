/*
 * Runnable that opens the track-info dialog for one AudioItem with only its title and description,
 * leaving every other track-info field empty.
 */
package com.mivorio.dev710560.app830307;

final class Audio364505$18 implements Runnable {

	final Audio364505	owner;
	final AudioItem		item;

	Audio364505$18(final Audio364505 audio, final AudioItem audioitem) {
		owner = audio;
		item = audioitem;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		owner.hideTrackInfoLoading();
		// Unlike the track-info listener, this prepares the dialog before the fields are set.
		owner.prepareTrackInfoDialog();
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.updateTrackInfoViews();
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
