/*
 * When track info arrives for one AudioItem, it removes dialog 3, hides the loading indicator,
 * fills the activity's track info fields and shows dialog 2.
 */
package com.mivorio.dev710560.app830307;

/* anonymous class */
final class Audio364563$17
	implements TrackInfoListener
{

	@Override
	public final void onTrackInfo(TrackInfo trackinfo)
	{
		activity.removeDialog(3);
		activity.hideTrackInfoLoading();
		activity.trackInfoTitle = item.title;
		if (trackinfo != null) {
			activity.trackInfoArtist = trackinfo.artist;
			activity.trackInfoAlbum = trackinfo.album;
			activity.trackInfoYear = trackinfo.year;
		} else {
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		// The fields are set before the views are updated, so the views show the new values.
		activity.updateTrackInfoViews();
		activity.showingTrackInfo = true;
		activity.prepareTrackInfoDialog();
		activity.showDialog(2);
	}

	final AudioItem item;
	final Audio364563 activity;

	Audio364563$17(Audio364563 audio364563, AudioItem audioitem)
	{
		super();
		activity = audio364563;
		item = audioitem;
	}
}
