/*
 * Shows dialog 2 for one item with only its title and description filled in.
 */
package com.mivorio.dev710560.app830307;

/* package */ final class Audio364552$18 implements Runnable {
	/* package */ Audio364552$18(Audio364552 activity, AudioItem audioItem) {
		outer = activity;
		item = audioItem;
	}

	@Override
	public final void run() {
		outer.removeDialog(3);
		outer.hideTrackInfoLoading();
		outer.prepareTrackInfoDialog();
		outer.trackInfoTitle = item.title;
		// Empty strings, not nulls, as in the listener's null-result case, so nothing from an
		// earlier item remains.
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		outer.updateTrackInfoViews();
		outer.showingTrackInfo = true;
		outer.showDialog(2);
	}
	final AudioItem item;
	final Audio364552 outer;

}
