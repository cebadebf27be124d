/*
 * Shows dialog 2 for one item using only its title and description, the same steps
 * TrackInfoReadyListener takes when its info is null.
 */
package com.mivorio.dev710560.app830307;

final class TrackInfoRunnable implements Runnable
{
	final Audio364566 owner;
	final AudioItem item;

	TrackInfoRunnable(Audio364566 owner, AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void run()
	{
		owner.removeDialog(3);
		owner.setTrackInfo(item, TrackMetadata.empty());
		owner.trackInfoTitle = item.title;
		// No track info is looked up here, so these fields are always blank.
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.differsFromLastHtml(item.uri);
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
