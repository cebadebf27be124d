package com.mivorio.dev710560.app830307;

/**
 * Fills the owner's track-info fields from a TrackInfo result, then closes dialog 3 and the
 * loading indicator and opens dialog 2 with the new values.
 */
final class Audio364502$17 implements TrackInfoListener {
    Audio364502$17(Audio364502 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        owner.removeDialog(3);
        owner.hideTrackInfoLoading();
        owner.trackInfoTitle = item.title;
        // A null result still shows the dialog, with empty artist, album and year; the title and
        // description always come from the AudioItem.
        if (trackInfo == null) {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        } else {
            owner.trackInfoArtist = trackInfo.artist;
            owner.trackInfoAlbum = trackInfo.album;
            owner.trackInfoYear = trackInfo.year;
        }

        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        // The fields are set and the views updated before the dialog is prepared and shown.
        owner.updateTrackInfoViews();
        owner.showingTrackInfo = true;
        owner.prepareTrackInfoDialog();
        owner.showDialog(2);
    }

    final AudioItem item;
    final Audio364502 owner;
}
