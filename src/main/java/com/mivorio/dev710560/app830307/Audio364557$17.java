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
        Audio364557.access$5300(audio);

        audio.infoTitle = item.title;
        // When metadata is missing, artist, album and genre are blanked so values from an earlier
        // track never show.
        if (metaData != null) {
            audio.infoArtist = metaData.artist;
            audio.infoAlbum = metaData.album;
            audio.infoGenre = metaData.genre;
        } else {
            audio.infoArtist = "";
            audio.infoAlbum = "";
            audio.infoGenre = "";
        }
        audio.infoComment = "";
        audio.infoUrl = item.url;

        Audio364557.access$5100(audio);

        // The flag is set before dialog 2 is requested.
        audio.trackInfoDialogShown = true;

        Audio364557.access$5500(audio);

        audio.showDialog(2);
    }
}
