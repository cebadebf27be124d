package com.mivorio.dev710560.app830307;

final class Audio364508$17 implements TrackInfoListener
{
    final  Audio364508 this$0;
    final  AudioItem val$item;

    Audio364508$17(Audio364508 audioactivity, AudioItem audioitem)
    {
        this.this$0 = audioactivity;
        this.val$item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        // Dialog 3 is removed before dialog 2 is shown.
        this$0.removeDialog(3);
        this$0.hideTrackInfoLoading();
        this$0.trackTitle = val$item.title;
        // With no track info, artist, album and year become empty strings, so no values from an
        // earlier track remain.
        if (trackinfo != null)
        {
            this$0.trackArtist = trackinfo.artist;
            this$0.trackAlbum = trackinfo.album;
            this$0.trackYear = trackinfo.year;
        } else
        {
            this$0.trackArtist = "";
            this$0.trackAlbum = "";
            this$0.trackYear = "";
        }
        // The shoutcast field is always cleared here.
        this$0.trackShoutcast = "";
        this$0.trackDescription = val$item.description;
        this$0.updateTrackInfoViews();
        this$0.showingTrackInfo = true;
        this$0.prepareTrackInfoDialog();
        this$0.showDialog(2);
    }
}
