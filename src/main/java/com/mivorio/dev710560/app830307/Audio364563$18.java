/*
 * Shows the track info dialog for one AudioItem with only the title and description filled,
 * clearing artist, album, year and the shoutcast field. It calls prepareTrackInfoDialog before
 * setting the fields.
 */
package com.mivorio.dev710560.app830307;

/* anonymous class */
final class Audio364563$18
	implements Runnable
{

	@Override
	public final void run()
	{
		activity.removeDialog(3);
		activity.hideTrackInfoLoading();
		activity.prepareTrackInfoDialog();
		activity.trackInfoTitle = item.title;
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.updateTrackInfoViews();
		activity.showingTrackInfo = true;
		activity.showDialog(2);
	}

	final AudioItem item;
	final Audio364563 activity;

	Audio364563$18(Audio364563 audio364563, AudioItem audioitem)
	{
		super();
		activity = audio364563;
		item = audioitem;
	}
}
