/*
 * Runs on the activity to remove dialog 3, hide the loading indicator and then open the track-info
 * dialog.
 */
package com.mivorio.dev710560.app830307;

/**
 * Shows dialog 2 with only the item's title and description, clearing the other track fields.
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
        this.activity.hideTrackInfoLoading();
        // Unlike Audio364516$17, this calls prepareTrackInfoDialog before the fields are set, and
        // updateTrackInfoViews refreshes the views afterwards.
        this.activity.prepareTrackInfoDialog();
        this.activity.trackInfoTitle = this.item.title;
        this.activity.trackInfoArtist = "";
        this.activity.trackInfoAlbum = "";
        this.activity.trackInfoYear = "";
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        this.activity.updateTrackInfoViews();
        // The flag is already true by the time showDialog(2) runs.
        this.activity.showingTrackInfo = true;
        this.activity.showDialog(2);
    }
}
