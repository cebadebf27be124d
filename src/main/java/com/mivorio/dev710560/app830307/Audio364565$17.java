package com.mivorio.dev710560.app830307;

final class Audio364565$17
    implements TrackInfoListener {

    final Audio364565 this$0;
    final AudioItem val$item;

    Audio364565$17(Audio364565 audio364565, AudioItem audioitem) {
        super();
        this$0 = audio364565;
        val$item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo) {
        // Dialog 3 is removed before dialog 2 is shown.
        this$0.removeDialog(3);
        Audio364565.access$5300(this$0);
        this$0.trackInfoTitle = val$item.title;
        // A null trackinfo blanks artist, album and year.
        if (trackinfo != null) {
            this$0.trackInfoArtist = trackinfo.artist;
            this$0.trackInfoAlbum = trackinfo.album;
            this$0.trackInfoYear = trackinfo.year;
        } else {
            this$0.trackInfoArtist = "";
            this$0.trackInfoAlbum = "";
            this$0.trackInfoYear = "";
        }
        // The Shoutcast field is always cleared. All fields are set before showDialog(2), which
        // displays them.
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$item.description;
        Audio364565.access$5100(this$0);
        this$0.showingTrackInfo = true;
        Audio364565.access$5500(this$0);
        this$0.showDialog(2);
    }
}
