package com.mivorio.dev710560.app830307;

/* package */ final class Audio364552$18 implements Runnable {
	/* package */ Audio364552$18(Audio364552 activity, AudioItem audioItem) {
		outer = activity;
		item = audioItem;
	}

	@Override
	public final void run() {
		// Produces the same fields as a null TrackInfo; only title and description come from the
		// item.
		outer.removeDialog(3);
		Audio364552.access$5300(outer);
		// Called before the fields are set, unlike in the TrackInfo listener.
		Audio364552.access$5500(outer);
		outer.trackInfoTitle = item.title;
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		Audio364552.access$5100(outer);
		outer.showingTrackInfo = true;
		outer.showDialog(2);
	}
	final AudioItem item;
	final Audio364552 outer;

}
