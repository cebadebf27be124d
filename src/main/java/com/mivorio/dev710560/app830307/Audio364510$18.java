package com.mivorio.dev710560.app830307;

final class Audio364510$18 implements Runnable {

    final Audio364510 this$0;

    final AudioItem val$audioItem;

    Audio364510$18(Audio364510 audio364510, AudioItem audioItem) {
        super();
        this$0 = audio364510;
        val$audioItem = audioItem;
    }

    @Override
    public final void run() {
        this$0.removeDialog(3);
        Audio364510.access$5300(this$0);
        Audio364510.access$5500(this$0);
        this$0.trackInfoTitle = val$audioItem.title;
        this$0.trackInfoArtist = "";
        this$0.trackInfoAlbum = "";
        this$0.trackInfoYear = "";
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$audioItem.description;
        Audio364510.access$5100(this$0);
        this$0.trackInfoShowing = true;
        this$0.showDialog(2);
    }
}
