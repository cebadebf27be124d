/*
 * Copies a track-info lookup result for one item into the activity's track-info fields, then shows
 * dialog 2.
 */
package com.mivorio.dev710560.app830307;

/* package */ final class Audio364552$17 implements TrackInfoListener {
	/* package */ Audio364552$17(Audio364552 activity, AudioItem audioItem) {
		outer = activity;
		item = audioItem;
	}

	@Override
	public final void onTrackInfo(TrackInfo info) {
		outer.removeDialog(3);
		outer.hideTrackInfoLoading();
		outer.trackInfoTitle = item.title;
		// A null result sets artist, album and year to empty strings, so values from an earlier
		// item never carry over.
		if (info != null) {
			outer.trackInfoArtist = info.artist;
			outer.trackInfoAlbum = info.album;
			outer.trackInfoYear = info.year;
		} else {
			outer.trackInfoArtist = "";
			outer.trackInfoAlbum = "";
			outer.trackInfoYear = "";
		}
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		// Every field is assigned before the views are updated and the dialog is prepared, so both
		// read this item's values.
		outer.updateTrackInfoViews();
		outer.showingTrackInfo = true;
		outer.prepareTrackInfoDialog();
		outer.showDialog(2);
	}
	final AudioItem item;
	final Audio364552 outer;
}
