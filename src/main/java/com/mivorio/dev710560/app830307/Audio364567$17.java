package com.mivorio.dev710560.app830307;

final class Audio364567$17 implements TrackInfoListener
{
	final com.mivorio.dev710560.app830307.Audio364567 this$0;
	
	final AudioItem val$item;
	
	Audio364567$17(com.mivorio.dev710560.app830307.Audio364567 activity, AudioItem item)
	{
		super();
		this$0 = activity;
		val$item = item;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo trackinfo)
	{
		// Dialog 3 is removed before dialog 2 is shown. Title and description always come from the
		// item.
		this$0.removeDialog(3);
		this$0.hideTrackInfoLoading();
		this$0.trackInfoTitle = val$item.title;
		if (trackinfo != null)
		{
			this$0.trackInfoArtist = trackinfo.artist;
			this$0.trackInfoAlbum = trackinfo.album;
			this$0.trackInfoYear = trackinfo.year;
		}
		else
		{
			// A null trackinfo leaves artist, album and year as empty strings rather than values
			// kept from before.
			this$0.trackInfoYear = this$0.trackInfoAlbum = this$0.trackInfoArtist = "";
		}
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = val$item.description;
		this$0.updateTrackInfoViews();
		this$0.showingTrackInfo = true;
		this$0.prepareTrackInfoDialog();
		this$0.showDialog(2);
	}
}
