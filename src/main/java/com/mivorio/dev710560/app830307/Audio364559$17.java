package com.mivorio.dev710560.app830307;

/**
 * Dismisses dialog 3 and fills the info fields from the fetched track info, using empty strings
 * when it is null. Then shows dialog 2.
 */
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
		outer.clearInfo();
		outer.infoTitle = item.title;
		if (trackInfo != null) {
			outer.infoArtist = trackInfo.artist;
			outer.infoAlbum = trackInfo.album;
			outer.infoGenre = trackInfo.genre;
		}
		else {
			outer.infoArtist = "";
			outer.infoAlbum = "";
			outer.infoGenre = "";
		}
		// The year is always cleared, even when track info arrived.
		outer.infoYear = "";
		outer.infoDescription = item.description;
		outer.updateInfo();
		outer.showingInfo = true;
		outer.prepareInfoDialog();
		outer.showDialog(2);
	}
}
