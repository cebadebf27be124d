package com.mivorio.dev710560.app830307;

final class Audio364549$17 implements TrackInfoListener {
    final Audio364549 this$0;
    final AudioItem val$item;

    Audio364549$17(Audio364549 this$0, AudioItem audioItem) {
        this.this$0 = this$0;
        this.val$item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.this$0.removeDialog(3);
        Audio364549.clearTrackInfo(this.this$0);
        this.this$0.trackInfoTitle = this.val$item.title;
        // A null trackInfo gives empty strings, not nulls, for artist, album and year. Title and
        // description always come from the item.
        if (trackInfo != null) {
            this.this$0.trackInfoArtist = trackInfo.artist;
            this.this$0.trackInfoAlbum = trackInfo.album;
            this.this$0.trackInfoYear = trackInfo.year;
        } else {
            this.this$0.trackInfoArtist = "";
            this.this$0.trackInfoAlbum = "";
            this.this$0.trackInfoYear = "";
        }
        // Always blanked here, whatever trackInfo holds.
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$item.description;
        Audio364549.applyTrackInfoFields(this.this$0);
        this.this$0.showingTrackInfo = true;
        Audio364549.refreshTrackInfoView(this.this$0);
        this.this$0.showDialog(2);
    }
}
