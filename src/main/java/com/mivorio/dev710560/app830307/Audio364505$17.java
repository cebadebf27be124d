/*
 * Fills the owner's track-info fields from a lookup result for one AudioItem, then opens the
 * track-info dialog with them.
 */
package com.mivorio.dev710560.app830307;

final class Audio364505$17 implements TrackInfoListener {

	final Audio364505	owner;
	final AudioItem		item;

	Audio364505$17(final Audio364505 audio, final AudioItem audioitem) {
		owner = audio;
		item = audioitem;
	}

	@Override
	public final void onTrackInfo(final TrackInfo trackInfo) {
		owner.removeDialog(3);
		owner.hideTrackInfoLoading();
		owner.trackInfoTitle = item.title;
		// A null result still opens the dialog, with title and description taken from the item and
		// artist, album and year left empty.
		if (null != trackInfo) {
			owner.trackInfoArtist = trackInfo.artist;
			owner.trackInfoAlbum = trackInfo.album;
			owner.trackInfoYear = trackInfo.year;
		} else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		// Shoutcast text is always cleared, whatever the result holds.
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.updateTrackInfoViews();
		owner.showingTrackInfo = true;
		// The request ends before the fields change, and the dialog is prepared before it
		// opens.
		owner.prepareTrackInfoDialog();
		owner.showDialog(2);
	}
}
