package com.mivorio.dev710560.app830307;

/**
 * Shows dialog 2 with only the item's title and description. Artist, album and year are blanked so
 * values from an earlier item do not remain.
 */
final class Audio364514$18 implements Runnable {
    final /* synthetic */ Audio364514 this$0;
    final /* synthetic */ AudioItem item;
    
    Audio364514$18(final Audio364514 this$0, final AudioItem item) {
        this.this$0 = this$0;
        this.item = item;
    }
    
    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        this.this$0.hideTrackInfoLoading();
        this.this$0.prepareTrackInfoDialog();
        this.this$0.trackInfoTitle = this.item.title;
        final Audio364514 outer = this.this$0;
        final String s = "";
        outer.trackInfoArtist = s;
        this.this$0.trackInfoAlbum = s;
        this.this$0.trackInfoYear = s;
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.item.description;
        this.this$0.updateTrackInfoViews();
        this.this$0.showingTrackInfo = true;
        this.this$0.showDialog(2);
    }
}
