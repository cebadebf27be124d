package com.mivorio.dev710560.app830307;

final class Audio364514$17 implements TrackInfoListener {
    final /* synthetic */ Audio364514 this$0;
    final /* synthetic */ AudioItem item;
    
    Audio364514$17(final Audio364514 this$0, final AudioItem item) {
        this.this$0 = this$0;
        this.item = item;
    }
    
    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        // Dialog 3 is removed before the track-info fields are filled and dialog 2 is shown.
        this.this$0.removeDialog(3);
        this.this$0.hideTrackInfoLoading();
        this.this$0.trackInfoTitle = this.item.title;
        if (trackInfo != null) {
            this.this$0.trackInfoArtist = trackInfo.artist;
            this.this$0.trackInfoAlbum = trackInfo.album;
            this.this$0.trackInfoYear = trackInfo.year;
        }
        else {
            final Audio364514 trackInfo2 = this.this$0;
            final String s = "";
            trackInfo2.trackInfoArtist = s;
            this.this$0.trackInfoAlbum = s;
            this.this$0.trackInfoYear = s;
        }
        // The shoutcast field is always cleared for these items.
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.item.description;
        this.this$0.updateTrackInfoViews();
        // The flag is set before dialog 2 is shown.
        this.this$0.showingTrackInfo = true;
        this.this$0.prepareTrackInfoDialog();
        this.this$0.showDialog(2);
    }
}
