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
        // access$5500 runs before the fields are set, not after.
        this$0.removeDialog(3);
        Audio364508.access$5300(this$0);
        Audio364508.access$5500(this$0);
        this$0.trackTitle = val$item.title;
        this$0.trackArtist = "";
        this$0.trackAlbum = "";
        this$0.trackYear = "";
        this$0.trackShoutcast = "";
        this$0.trackDescription = val$item.description;
        Audio364508.access$5100(this$0);
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }
}
