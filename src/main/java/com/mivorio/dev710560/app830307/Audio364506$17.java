/*
 * Handles a track-info lookup for one item by closing dialog 3 and the loading indicator, filling
 * the activity's track-info fields and then showing dialog 2.
 */
package com.mivorio.dev710560.app830307;

final class Audio364506$17 implements TrackInfoListener {
    final Audio364506 activity;
    final AudioItem item;

    Audio364506$17(final Audio364506 activity, final AudioItem item) {
        this.activity = activity;
        this.item = item;
    }
    
    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        this.activity.removeDialog(3);
        this.activity.hideTrackInfoLoading();
        this.activity.trackInfoTitle = this.item.title;
        // A null result leaves artist, album and year as empty strings; the title and description
        // always come from the item, and the shoutcast field is always cleared.
        if (trackInfo != null) {
            this.activity.trackInfoArtist = trackInfo.artist;
            this.activity.trackInfoAlbum = trackInfo.album;
            this.activity.trackInfoYear = trackInfo.year;
        }
        else {
            this.activity.trackInfoArtist = "";
            this.activity.trackInfoAlbum = "";
            this.activity.trackInfoYear = "";
        }
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        this.activity.updateTrackInfoViews();
        this.activity.showingTrackInfo = true;
        // prepareTrackInfoDialog runs after the fields and views are updated, just before dialog 2
        // is shown.
        this.activity.prepareTrackInfoDialog();
        this.activity.showDialog(2);
    }
}
