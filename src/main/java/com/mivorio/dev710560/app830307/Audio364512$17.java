/*
 * Callback that fills Audio364512's track-info fields for one AudioItem from a TrackInfo, then
 * replaces dialog 3 with dialog 2.
 */
package com.mivorio.dev710560.app830307;

final class Audio364512$17 implements TrackInfoListener {

    final Audio364512 audio;
    final AudioItem item;

    Audio364512$17(Audio364512 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        audio.removeDialog(3);
        audio.hideTrackInfoLoading();
        audio.trackInfoTitle = item.title;
        // A null info sets artist, album and year to empty strings, so values from a previously
        // shown track do not carry over.
        if (info != null) {
            audio.trackInfoArtist = info.artist;
            audio.trackInfoAlbum = info.album;
            audio.trackInfoYear = info.year;
        } else {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        // All fields are set before updateTrackInfoViews and showDialog(2), so the views show this
        // item's values.
        audio.updateTrackInfoViews();
        audio.showingTrackInfo = true;
        audio.stopBlink();
        audio.showDialog(2);
    }
}
