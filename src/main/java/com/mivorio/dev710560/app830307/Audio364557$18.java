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
        Audio364557.access$5300(audio);
        Audio364557.access$5500(audio);
        audio.infoTitle = item.title;
        audio.infoArtist = "";
        audio.infoAlbum = "";
        audio.infoGenre = "";
        audio.infoComment = "";
        audio.infoUrl = item.url;
        Audio364557.access$5100(audio);
        audio.trackInfoDialogShown = true;
        audio.showDialog(2);
    }
}
