package com.mivorio.dev710560.app830307;

final class Audio364508$18 implements Runnable
{
    final  Audio364508 owner;
    final  AudioItem item;

    Audio364508$18(Audio364508 audioactivity, AudioItem audioitem)
    {
        this.owner = audioactivity;
        this.item = audioitem;
    }

    @Override
    public final void run()
    {
        // Sets the same fields as the track-info listener does when there is no info. Here
        // prepareTrackInfoDialog runs before the fields are set, not after.
        owner.removeDialog(3);
        owner.hideTrackInfoLoading();
        owner.prepareTrackInfoDialog();
        owner.trackTitle = item.title;
        owner.trackArtist = "";
        owner.trackAlbum = "";
        owner.trackYear = "";
        owner.trackShoutcast = "";
        owner.trackDescription = item.description;
        owner.updateTrackInfoViews();
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
