package com.mivorio.dev710560.app830307;

final class Audio364508$18 implements Runnable
{
    final  Audio364508 this$0;
    final  AudioItem val$item;

    Audio364508$18(Audio364508 audioactivity, AudioItem audioitem)
    {
        this.this$0 = audioactivity;
        this.val$item = audioitem;
    }

    @Override
    public final void run()
    {
        // Sets the same fields as the track-info listener does when there is no info. Here
        // prepareTrackInfoDialog runs before the fields are set, not after.
        this$0.removeDialog(3);
        this$0.hideTrackInfoLoading();
        this$0.prepareTrackInfoDialog();
        this$0.trackTitle = val$item.title;
        this$0.trackArtist = "";
        this$0.trackAlbum = "";
        this$0.trackYear = "";
        this$0.trackShoutcast = "";
        this$0.trackDescription = val$item.description;
        this$0.updateTrackInfoViews();
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }
}
