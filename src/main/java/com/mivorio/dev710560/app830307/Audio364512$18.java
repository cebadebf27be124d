/*
 * Runnable that shows the track-info dialog for an AudioItem using only its title and description,
 * with artist, album, year and shoutcast left empty.
 */
package com.mivorio.dev710560.app830307;

final class Audio364512$18 implements Runnable {

    final Audio364512 audio;
    final AudioItem item;

    Audio364512$18(Audio364512 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        audio.hideTrackInfoLoading();
        // These are the same steps as the TrackInfo callback with null info, except that stopBlink
        // runs before the fields are filled.
        audio.stopBlink();
        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.updateTrackInfoViews();
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }
}
