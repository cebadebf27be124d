/*
 * Fills the owner's track-info fields for one AudioItem from a TrackInfo, clearing artist, album
 * and year when it is null, then refreshes the views and swaps dialog 3 for dialog 2.
 */
package com.mivorio.dev710560.app830307;

final class Audio364567$17 implements TrackInfoListener
{
	final com.mivorio.dev710560.app830307.Audio364567 owner;
	
	final AudioItem item;
	
	Audio364567$17(com.mivorio.dev710560.app830307.Audio364567 activity, AudioItem item)
	{
		super();
		owner = activity;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo trackinfo)
	{
		owner.removeDialog(3);
		owner.hideTrackInfoLoading();
		owner.trackInfoTitle = item.title;
		if (trackinfo != null)
		{
			owner.trackInfoArtist = trackinfo.artist;
			owner.trackInfoAlbum = trackinfo.album;
			owner.trackInfoYear = trackinfo.year;
		}
		else
		{
			owner.trackInfoYear = owner.trackInfoAlbum = owner.trackInfoArtist = "";
		}
		// The shoutcast field is cleared in both cases.
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.updateTrackInfoViews();
		owner.showingTrackInfo = true;
		owner.prepareTrackInfoDialog();
		owner.showDialog(2);
	}
}
