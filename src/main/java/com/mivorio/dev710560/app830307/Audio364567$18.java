package com.mivorio.dev710560.app830307;

final class Audio364567$18 implements Runnable
{
	final com.mivorio.dev710560.app830307.Audio364567 this$0;
	
	final AudioItem val$item;
	
	Audio364567$18(com.mivorio.dev710560.app830307.Audio364567 activity, AudioItem item)
	{
		super();
		this$0 = activity;
		val$item = item;
	}
	
	@Override
	public final void run()
	{
		this$0.removeDialog(3);
		this$0.hideTrackInfoLoading();
		// The dialog is prepared right after the request ends, before the item's title and
		// description are set.
		this$0.prepareTrackInfoDialog();
		this$0.trackInfoTitle = val$item.title;
		this$0.trackInfoArtist = "";
		this$0.trackInfoAlbum = "";
		this$0.trackInfoYear = "";
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = val$item.description;
		this$0.updateTrackInfoViews();
		this$0.showingTrackInfo = true;
		// Dialog 2 shows only the item's title and description. The other fields are empty
		// strings.
		this$0.showDialog(2);
	}
}
