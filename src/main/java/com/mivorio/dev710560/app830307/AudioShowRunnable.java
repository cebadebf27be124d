/*
 * Shows the track info dialog for an item with only its title and description, leaving artist,
 * album, year and shoutcast blank; unlike AudioInfoCallback, it prepares the dialog before filling
 * the fields.
 */
package com.mivorio.dev710560.app830307;

final class AudioShowRunnable implements Runnable
{
	final Audio364564 activity;
	final AudioItem item;

	AudioShowRunnable(Audio364564 audio364564, AudioItem audioitem)
	{
		super();
		this.activity = audio364564;
		this.item = audioitem;
	}

	@Override
	public final void run()
	{
		activity.removeDialog(3);
		activity.hideTrackInfoLoading();
		activity.prepareTrackInfoDialog();
		this.activity.trackInfoTitle = item.title;
		this.activity.trackInfoArtist = "";
		this.activity.trackInfoAlbum = "";
		this.activity.trackInfoYear = "";
		this.activity.trackInfoShoutcast = "";
		this.activity.trackInfoDescription = item.description;
		activity.updateTrackInfoViews();
		this.activity.showingTrackInfo = true;
		this.activity.showDialog(2);
	}
}
