package com.mivorio.dev710560.app830307;

final class Audio364567$18 implements Runnable
{
	final com.mivorio.dev710560.app830307.Audio364567 owner;
	
	final AudioItem item;
	
	Audio364567$18(com.mivorio.dev710560.app830307.Audio364567 activity, AudioItem item)
	{
		super();
		owner = activity;
		this.item = item;
	}
	
	@Override
	public final void run()
	{
		owner.removeDialog(3);
		owner.hideTrackInfoLoading();
		// The dialog is prepared right after the request ends, before the item's title and
		// description are set.
		owner.prepareTrackInfoDialog();
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.updateTrackInfoViews();
		owner.showingTrackInfo = true;
		// Dialog 2 shows only the item's title and description. The other fields are empty
		// strings.
		owner.showDialog(2);
	}
}
