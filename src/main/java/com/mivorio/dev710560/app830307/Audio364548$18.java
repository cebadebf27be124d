package com.mivorio.dev710560.app830307;

final class Audio364548$18 implements Runnable {
    final Audio364548 activity;
    final AudioItem item;

    Audio364548$18(Audio364548 audio364548, AudioItem audioItem) {
        this.activity = audio364548;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        this.activity.hideTrackInfoLoading();
        // Here prepareTrackInfoDialog runs right after hideTrackInfoLoading and before the fields
        // are filled; only updateTrackInfoViews and dialog 2 see the new values.
        this.activity.prepareTrackInfoDialog();
        // Only the item's title and description are shown, and the other fields stay blank.
        this.activity.trackInfoTitle = this.item.title;
        this.activity.trackInfoArtist = "";
        this.activity.trackInfoAlbum = "";
        this.activity.trackInfoYear = "";
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        this.activity.updateTrackInfoViews();
        this.activity.showingTrackInfo = true;
        this.activity.showDialog(2);
    }
}
