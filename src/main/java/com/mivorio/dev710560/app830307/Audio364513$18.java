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
		Audio364513.access$5300(outer);
		Audio364513.access$5500(outer);
		outer.trackInfoTitle = item.title;
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		Audio364513.access$5100(outer);
		outer.showingTrackInfo = true;
		outer.showDialog(2);
	}
}
