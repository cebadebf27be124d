/*
 * Fills the outer screen's track-info fields from a TrackInfo result for one AudioItem, then
 * replaces dialog 3 with dialog 2. The title and description always come from the item, and a null
 * result blanks the artist, album and year.
 */
package com.mivorio.dev710560.app830307;

final class Audio364513$17
	implements TrackInfoListener
{

	final Audio364513 outer;
	final AudioItem item;

	Audio364513$17(Audio364513 audio364513, AudioItem audioitem)
	{
		outer = audio364513;
		item = audioitem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackinfo)
	{
		outer.removeDialog(3);
		outer.hideTrackInfoLoading();
		outer.trackInfoTitle = item.title;
		if (trackinfo != null)
		{
			outer.trackInfoArtist = trackinfo.artist;
			outer.trackInfoAlbum = trackinfo.album;
			outer.trackInfoYear = trackinfo.year;
		} else
		{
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
