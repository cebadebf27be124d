/*
 * Runnable that shows the track info dialog for one item with only its title and description,
 * blanking every other field. Unlike the TrackInfo listener, it calls prepareTrackInfoDialog
 * before setting the fields.
 */
package com.mivorio.dev710560.app830307;

final class Audio364557$18 implements Runnable {
    final Audio364557 audio;
    final AudioItem item;

    Audio364557$18(Audio364557 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        audio.hideTrackInfoLoading();
        audio.prepareTrackInfoDialog();
        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoGenre = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.updateTrackInfoViews();
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }
}
