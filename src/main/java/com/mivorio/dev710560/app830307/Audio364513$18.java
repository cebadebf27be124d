/*
 * Shows dialog 2 for one AudioItem using only the item's title and description, with the other
 * fields blanked, after removing dialog 3. Unlike the TrackInfo listener, it calls
 * prepareTrackInfoDialog before the fields are set.
 */
package com.mivorio.dev710560.app830307;

final class Audio364513$18
	implements Runnable
{

	final Audio364513 outer;
	final AudioItem item;

	Audio364513$18(Audio364513 audio364513, AudioItem audioitem)
	{
		outer = audio364513;
		item = audioitem;
	}

	@Override
	public final void run()
	{
		outer.removeDialog(3);
		outer.hideTrackInfoLoading();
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
