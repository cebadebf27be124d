package com.mivorio.dev710560.app830307;

final class Audio364510$17 implements TrackInfoListener {

    final Audio364510 this$0;

    final AudioItem val$audioItem;

    Audio364510$17(Audio364510 audio364510, AudioItem audioItem) {
        super();
        this$0 = audio364510;
        val$audioItem = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        this$0.removeDialog(3);
        this$0.hideTrackInfoLoading();
        this$0.trackInfoTitle = val$audioItem.title;
        if (info != null) {
            this$0.trackInfoArtist = info.artist;
            this$0.trackInfoAlbum = info.album;
            this$0.trackInfoYear = info.year;
        } else {
            this$0.trackInfoArtist = "";
            this$0.trackInfoAlbum = "";
            this$0.trackInfoYear = "";
        }
        this$0.trackInfoShoutcast = "";
        // Title and description always come from the audio item, not from the info result.
        this$0.trackInfoDescription = val$audioItem.description;
        this$0.updateTrackInfoViews();
        this$0.showingTrackInfo = true;
        this$0.prepareTrackInfoDialog();
        this$0.showDialog(2);
    }
}
