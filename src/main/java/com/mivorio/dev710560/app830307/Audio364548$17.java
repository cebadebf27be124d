/*
 * When a track-info lookup for one audio item returns, this removes dialog 3 and the loading
 * indicator, copies the result and the item's text into the activity's track-info fields,
 * refreshes the views and then shows dialog 2.
 */
package com.mivorio.dev710560.app830307;

final class Audio364548$17 implements TrackInfoListener {
    final Audio364548 activity;
    final AudioItem item;

    Audio364548$17(Audio364548 audio364548, AudioItem audioItem) {
        this.activity = audio364548;
        this.item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.activity.removeDialog(3);
        this.activity.hideTrackInfoLoading();
        this.activity.trackInfoTitle = this.item.title;
        // A null result blanks artist, album and year, while title and description always come
        // from the item and the shoutcast field is always cleared.
        if (trackInfo == null) {
            this.activity.trackInfoArtist = "";
            this.activity.trackInfoAlbum = "";
            this.activity.trackInfoYear = "";
        } else {
            this.activity.trackInfoArtist = trackInfo.artist;
            this.activity.trackInfoAlbum = trackInfo.album;
            this.activity.trackInfoYear = trackInfo.year;
        }
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        this.activity.updateTrackInfoViews();
        // showingTrackInfo is set before prepareTrackInfoDialog and showDialog(2), so both see the filled
        // fields.
        this.activity.showingTrackInfo = true;
        this.activity.prepareTrackInfoDialog();
        this.activity.showDialog(2);
    }
}
