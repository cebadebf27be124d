/*
 * When track info arrives for one item, this fills the owner's track-info fields from the item and
 * that info, removes dialog 3 and shows dialog 2.
 */
package com.mivorio.dev710560.app830307;

final class TrackInfoReadyListener implements TrackInfoListener
{
	final Audio364566 owner;
	final AudioItem item;

	TrackInfoReadyListener(Audio364566 owner, AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo)
	{
		owner.removeDialog(3);
		owner.setTrackInfo(item, TrackMetadata.empty());
		owner.trackInfoTitle = item.title;
		// A null trackInfo blanks artist, album and year, so values from an earlier item are not
		// shown.
		if (trackInfo != null)
		{
			owner.trackInfoArtist = trackInfo.artist;
			owner.trackInfoAlbum = trackInfo.album;
			owner.trackInfoYear = trackInfo.year;
		} else
		{
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		// The shoutcast field is cleared whether or not info arrived.
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.differsFromLastHtml(item.uri);
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
