package com.mivorio.dev710560.app830307;

final class Audio364549$18 implements Runnable {
    final Audio364549 this$0;
    final AudioItem val$item;

    Audio364549$18(Audio364549 this$0, AudioItem audioItem) {
        this.this$0 = this$0;
        this.val$item = audioItem;
    }

    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        Audio364549.clearTrackInfo(this.this$0);
        // Unlike the track-info callback, the view is refreshed before the fields are filled and
        // not again afterwards. Artist, album and year are always blank here.
        Audio364549.refreshTrackInfoView(this.this$0);
        this.this$0.trackInfoTitle = this.val$item.title;
        this.this$0.trackInfoArtist = "";
        this.this$0.trackInfoAlbum = "";
        this.this$0.trackInfoYear = "";
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$item.description;
        Audio364549.applyTrackInfoFields(this.this$0);
        this.this$0.showingTrackInfo = true;
        this.this$0.showDialog(2);
    }
}
