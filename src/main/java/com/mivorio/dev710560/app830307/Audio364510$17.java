/*
 * Callback that closes dialog 3, fills the owner's track-info fields for one audio item from a
 * TrackInfo result, and then shows dialog 2.
 */
package com.mivorio.dev710560.app830307;

final class Audio364510$17 implements TrackInfoListener {

    final Audio364510 owner;

    final AudioItem audioItem;

    Audio364510$17(Audio364510 audio364510, AudioItem audioItem) {
        super();
        owner = audio364510;
        this.audioItem = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        owner.removeDialog(3);
        owner.hideTrackInfoLoading();
        owner.trackInfoTitle = audioItem.title;
        // A null result still opens the dialog, with artist, album and year set to empty strings.
        if (info != null) {
            owner.trackInfoArtist = info.artist;
            owner.trackInfoAlbum = info.album;
            owner.trackInfoYear = info.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = audioItem.description;
        owner.updateTrackInfoViews();
        // The flag and dialog preparation follow the field updates, so showDialog(2) is the last
        // step.
        owner.showingTrackInfo = true;
        owner.prepareTrackInfoDialog();
        owner.showDialog(2);
    }
}
