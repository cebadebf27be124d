package com.mivorio.dev710560.app830307;

/**
 * Closes dialog 3, fills the activity's track fields for one item, then shows dialog 2.
 */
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
        this.activity.clearTrackInfoRequest();
        this.activity.trackTitle = this.item.title;
        if (trackInfo != null) {
            this.activity.trackArtist = trackInfo.artist;
            this.activity.trackAlbum = trackInfo.album;
            this.activity.trackYear = trackInfo.year;
        } else {
            // Without track info these fields are cleared so that no values from an earlier track
            // remain.
            this.activity.trackArtist = "";
            this.activity.trackAlbum = "";
            this.activity.trackYear = "";
        }
        this.activity.trackComment = "";
        this.activity.trackUrl = this.item.url;
        this.activity.updateTrackInfoText();
        // Marked ready only after the text is updated and before the dialog is shown.
        this.activity.trackInfoReady = true;
        this.activity.resetTrackInfoDialog();
        this.activity.showDialog(2);
    }
}
