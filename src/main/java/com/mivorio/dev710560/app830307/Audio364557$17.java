/*
 * Fills the host's track info fields for one item from a TrackInfo result, then removes dialog 3,
 * hides the loading indicator and shows dialog 2. The title and description always come from the
 * item, a null result blanks artist, album and genre, and the shoutcast field is always blanked.
 */
package com.mivorio.dev710560.app830307;

final class Audio364557$17 implements TrackInfoListener {
    final Audio364557 audio;
    final AudioItem item;

    Audio364557$17(Audio364557 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo metaData) {
        audio.removeDialog(3);
        audio.hideTrackInfoLoading();

        audio.trackInfoTitle = item.title;
        if (metaData != null) {
            audio.trackInfoArtist = metaData.artist;
            audio.trackInfoAlbum = metaData.album;
            audio.trackInfoGenre = metaData.genre;
        } else {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoGenre = "";
        }
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;

        audio.updateTrackInfoViews();

        audio.showingTrackInfo = true;

        audio.prepareTrackInfoDialog();

        audio.showDialog(2);
    }
}
