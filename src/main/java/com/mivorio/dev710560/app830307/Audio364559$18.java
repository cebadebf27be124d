/*
 * Shows dialog 2 for one AudioItem using only its title and description, with artist, album, genre
 * and year blank.
 */
package com.mivorio.dev710560.app830307;

final class
Audio364559$18 implements Runnable
{
	final Audio364559 outer;
	final AudioItem item;
	
	Audio364559$18(final Audio364559 outer, final AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void run() {
		outer.removeDialog(3);
		outer.hideTrackInfoLoading();
		// Unlike the listener in Audio364559$17, this prepares the dialog before setting the
		// fields.
		outer.prepareTrackInfoDialog();
		outer.trackInfoTitle = item.title;
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoGenre = "";
		outer.trackInfoYear = "";
		outer.trackInfoDescription = item.description;
		outer.updateTrackInfoViews();
		outer.showingTrackInfo = true;
		outer.showDialog(2);
	}
}
