/*
 * Receives track info for one item, closes dialog 3, hides the loading indicator and fills the
 * owner's track-info fields from the item and the result. It then refreshes the views and shows
 * dialog 2.
 */
package com.mivorio.dev710560.app830307;

final class Audio364514$17 implements TrackInfoListener {
    final /* synthetic */ Audio364514 owner;
    final /* synthetic */ AudioItem item;
    
    Audio364514$17(final Audio364514 owner, final AudioItem item) {
        this.owner = owner;
        this.item = item;
    }
    
    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        this.owner.removeDialog(3);
        this.owner.hideTrackInfoLoading();
        this.owner.trackInfoTitle = this.item.title;
        if (trackInfo != null) {
            this.owner.trackInfoArtist = trackInfo.artist;
            this.owner.trackInfoAlbum = trackInfo.album;
            this.owner.trackInfoYear = trackInfo.year;
        }
        else {
            // A null result blanks artist, album and year, so values from a previously shown track
            // do not carry over.
            final Audio364514 trackInfo2 = this.owner;
            final String s = "";
            trackInfo2.trackInfoArtist = s;
            this.owner.trackInfoAlbum = s;
            this.owner.trackInfoYear = s;
        }
        // Shoutcast is always blanked, and the description comes from the item, not the result.
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.description;
        this.owner.updateTrackInfoViews();
        this.owner.showingTrackInfo = true;
        this.owner.prepareTrackInfoDialog();
        this.owner.showDialog(2);
    }
}
