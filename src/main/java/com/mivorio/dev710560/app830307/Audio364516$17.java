/*
 * Fills the activity's track-info fields from a track lookup result and then opens dialog 2.
 * Dialog 3 is removed and the loading indicator is hidden before the fields change.
 */
package com.mivorio.dev710560.app830307;

final class Audio364516$17
implements TrackInfoListener {
    final Audio364516 activity;
    final AudioItem item;

    Audio364516$17(Audio364516 audio364516Activity, AudioItem audioItem) {
        this.activity = audio364516Activity;
        this.item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.activity.removeDialog(3);
        this.activity.hideTrackInfoLoading();
        this.activity.trackInfoTitle = this.item.title;
        // A null result still opens the dialog: artist, album and year become empty strings, while
        // the title and description always come from the captured item.
        if (trackInfo != null) {
            this.activity.trackInfoArtist = trackInfo.artist;
            this.activity.trackInfoAlbum = trackInfo.album;
            this.activity.trackInfoYear = trackInfo.year;
        } else {
            this.activity.trackInfoArtist = "";
            this.activity.trackInfoAlbum = "";
            this.activity.trackInfoYear = "";
        }
        // The shoutcast field is cleared whether or not a result arrived.
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        this.activity.updateTrackInfoViews();
        // Marked as showing only after the text is updated and before the dialog is shown.
        this.activity.showingTrackInfo = true;
        this.activity.prepareTrackInfoDialog();
        this.activity.showDialog(2);
    }
}
