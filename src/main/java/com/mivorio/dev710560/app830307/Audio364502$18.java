package com.mivorio.dev710560.app830307;

/**
 * Shows the track-info dialog with only the item's title and description and every other field
 * empty: it closes dialog 3 and the loading indicator, fills the owner's fields, updates the views
 * and opens dialog 2.
 */
final class Audio364502$18 implements Runnable {
    Audio364502$18(Audio364502 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        owner.hideTrackInfoLoading();
        // Unlike the TrackInfoListener path, prepareTrackInfoDialog runs here before the fields
        // are filled.
        owner.prepareTrackInfoDialog();
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.updateTrackInfoViews();
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }

    final AudioItem item;
    final Audio364502 owner;
}
