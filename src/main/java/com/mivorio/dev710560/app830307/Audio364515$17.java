/*
 * Closes dialog 3, hides the loading indicator and fills outer's track-info fields from trackInfo,
 * with blanks for artist, album and year when it is null. Then it refreshes the views, sets
 * showingTrackInfo and runs prepareTrackInfoDialog after the fields are set, before showing dialog
 * 2.
 */
package com.mivorio.dev710560.app830307;

final class Audio364515$17 implements TrackInfoListener {
	final Audio364515 outer;

	final AudioItem item;

    Audio364515$17(final Audio364515 outer, final AudioItem item) {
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
			outer.trackInfoYear = trackInfo.year;

		} else {
			outer.trackInfoArtist = "";
			outer.trackInfoAlbum = "";
			outer.trackInfoYear = "";
		}
		outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
		outer.updateTrackInfoViews();
		outer.showingTrackInfo = true;


		outer.prepareTrackInfoDialog();

		outer.showDialog(2);
	}
}
