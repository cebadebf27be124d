package com.mivorio.dev710560.app830307;

final class Audio364565$18 implements Runnable {
    final Audio364565 owner;
    final AudioItem item;

    Audio364565$18(Audio364565 audio364565, AudioItem audioitem) {
        super();
        this.owner = audio364565;
        item = audioitem;
    }

    @Override
    public final void run() {
        this.owner.removeDialog(3);
        Audio364565.access$5300(this.owner);
        Audio364565.access$5500(this.owner);
        this.owner.trackInfoTitle = item.title;
        this.owner.trackInfoArtist = "";
        this.owner.trackInfoAlbum = "";
        this.owner.trackInfoYear = "";
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = item.description;
        Audio364565.access$5100(this.owner);
        this.owner.showingTrackInfo = true;
        // Shown after the fields are filled, which the dialog reads.
        this.owner.showDialog(2);
    }
}
