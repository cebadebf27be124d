/*
 * Handles a track info lookup result by closing dialog 3 and the loading indicator and filling the
 * activity's track info fields from the result and the item. It then refreshes the views and shows
 * dialog 2.
 */
package com.mivorio.dev710560.app830307;

final class AudioInfoCallback implements TrackInfoListener
{
	final Audio364564 activity;
	final AudioItem item;

	AudioInfoCallback(Audio364564 audio364564, AudioItem audioitem)
	{
		super();
		this.activity = audio364564;
		this.item = audioitem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackinfo)
	{
		activity.removeDialog(3);
		activity.hideTrackInfoLoading();
		this.activity.trackInfoTitle = item.title;
		if (trackinfo != null)
		{
			this.activity.trackInfoArtist = ((TrackInfo) (trackinfo)).artist;
			this.activity.trackInfoAlbum = ((TrackInfo) (trackinfo)).album;
			this.activity.trackInfoYear = ((TrackInfo) (trackinfo)).year;
		} else
		{
			// A null result still shows the dialog, with artist, album and year left blank.
			this.activity.trackInfoArtist = "";
			this.activity.trackInfoAlbum = "";
			this.activity.trackInfoYear = "";
		}
		this.activity.trackInfoShoutcast = "";
		this.activity.trackInfoDescription = item.description;
		activity.updateTrackInfoViews();
		this.activity.showingTrackInfo = true;
		activity.prepareTrackInfoDialog();
		this.activity.showDialog(2);
	}
}
