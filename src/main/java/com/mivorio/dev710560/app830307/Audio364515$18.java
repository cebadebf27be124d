package com.mivorio.dev710560.app830307;

final class Audio364515$18 implements Runnable {
	final Audio364515 outer;
    final AudioItem item;

    Audio364515$18(final Audio364515 outer, final AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        outer.hideTrackInfoLoading();
        // Unlike the listener path, prepareTrackInfoDialog runs here before the fields are set.
        // Only the title and description are known.
        outer.prepareTrackInfoDialog();
		outer.trackInfoTitle = item.title;
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";
		outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
		outer.updateTrackInfoViews();
		outer.showingTrackInfo = true;
        outer.showDialog(2);
    }
}
