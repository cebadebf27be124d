package com.mivorio.dev710560.app830307;

/**
 * Shows dialog 2 with only the item's title and URL, clearing the other track fields.
 */
final class Audio364516$18
implements Runnable {
    final Audio364516 activity;
    final AudioItem item;

    Audio364516$18(Audio364516 audio364516Activity, AudioItem audioItem) {
        this.activity = audio364516Activity;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        this.activity.clearTrackInfoRequest();
        // Unlike the track info listener, this resets the dialog before the fields are filled.
        this.activity.resetTrackInfoDialog();
        this.activity.trackTitle = this.item.title;
        this.activity.trackArtist = "";
        this.activity.trackAlbum = "";
        this.activity.trackYear = "";
        this.activity.trackComment = "";
        this.activity.trackUrl = this.item.url;
        this.activity.updateTrackInfoText();
        this.activity.trackInfoReady = true;
        this.activity.showDialog(2);
    }
}
