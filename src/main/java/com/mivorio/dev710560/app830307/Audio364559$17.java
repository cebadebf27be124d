/*
 * Handles a track info lookup for one AudioItem by removing dialog 3 and the loading indicator,
 * filling the outer Audio364559's track info fields, and showing dialog 2.
 */
package com.mivorio.dev710560.app830307;

final class
Audio364559$17 implements TrackInfoListener
{
	final Audio364559 outer;
	final AudioItem item;
	
	Audio364559$17(final Audio364559 outer, final AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(final TrackInfo trackInfo) {
		outer.removeDialog(3);
		outer.hideTrackInfoLoading();
		outer.trackInfoTitle = item.title;
		if (trackInfo != null) {
			outer.trackInfoArtist = trackInfo.artist;
			outer.trackInfoAlbum = trackInfo.album;
			outer.trackInfoGenre = trackInfo.genre;
		}
		else {
			outer.trackInfoArtist = "";
			outer.trackInfoAlbum = "";
			outer.trackInfoGenre = "";
		}
		// Year is cleared even when trackInfo is present.
		outer.trackInfoYear = "";
		outer.trackInfoDescription = item.description;
		// Fields and views are updated before the dialog is prepared and shown.
		outer.updateTrackInfoViews();
		outer.showingTrackInfo = true;
		outer.prepareTrackInfoDialog();
		outer.showDialog(2);
	}
}
