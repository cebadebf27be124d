/*
 * Runnable that closes dialog 3 and shows dialog 2 with only the item's title and description,
 * clearing artist, album, year and shoutcast.
 */
package com.mivorio.dev710560.app830307;

final class Audio364510$18 implements Runnable {

    final Audio364510 owner;

    final AudioItem audioItem;

    Audio364510$18(Audio364510 audio364510, AudioItem audioItem) {
        super();
        owner = audio364510;
        this.audioItem = audioItem;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        owner.hideTrackInfoLoading();
        // Here the dialog is prepared before the fields are set, unlike the TrackInfo callback
        // path.
        owner.prepareTrackInfoDialog();
        owner.trackInfoTitle = audioItem.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = audioItem.description;
        owner.updateTrackInfoViews();
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
