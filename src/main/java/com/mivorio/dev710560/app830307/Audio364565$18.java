package com.mivorio.dev710560.app830307;

final class Audio364565$18 implements Runnable {
    final Audio364565 this$0;
    final AudioItem val$item;

    Audio364565$18(Audio364565 audio364565, AudioItem audioitem) {
        super();
        this.this$0 = audio364565;
        val$item = audioitem;
    }

    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        Audio364565.access$5300(this.this$0);
        Audio364565.access$5500(this.this$0);
        this.this$0.trackInfoTitle = val$item.title;
        this.this$0.trackInfoArtist = "";
        this.this$0.trackInfoAlbum = "";
        this.this$0.trackInfoYear = "";
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = val$item.description;
        Audio364565.access$5100(this.this$0);
        this.this$0.showingTrackInfo = true;
        // Shown after the fields are filled, which the dialog reads.
        this.this$0.showDialog(2);
    }
}
