/*
 * Track info callback for one item: it removes dialog 3, hides loading, takes title and
 * description from the item and artist, album and year from the result, refreshes the views and
 * shows dialog 2.
 */
package com.mivorio.dev710560.app830307;

final class TrackInfoCallback implements TrackInfoListener {
	final Audio364503 owner;

	final AudioItem item;

	TrackInfoCallback(Audio364503 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
			owner.removeDialog(3);
				
			owner.hideTrackInfoLoading();
			
			owner.trackInfoTitle = item.title;

			// A null result leaves artist, album and year as empty strings rather than null.
			if (trackInfo != null) {
				owner.trackInfoArtist = trackInfo.artist;

				owner.trackInfoAlbum = trackInfo.album;

				owner.trackInfoYear = trackInfo.year;
			}
			else {
				owner.trackInfoArtist = "";
				owner.trackInfoAlbum = "";
				owner.trackInfoYear = "";
			}

			owner.trackInfoShoutcast = "";
				
			owner.trackInfoDescription = item.description;
			
			owner.updateTrackInfoViews();

			owner.showingTrackInfo = true;
			owner.prepareTrackInfoDialog();
			owner.showDialog(2);
					
	}
}
