/*
 * Track-info callback: it closes dialog 3 and the loading indicator, fills the activity's track
 * fields from the item and the received info, then refreshes the views, prepares the dialog and
 * shows dialog 2.
 */
package com.mivorio.dev710560.app830307;

final class Audio364508$17 implements TrackInfoListener
{
    final  Audio364508 owner;
    final  AudioItem item;

    Audio364508$17(Audio364508 audioactivity, AudioItem audioitem)
    {
        this.owner = audioactivity;
        this.item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        owner.removeDialog(3);
        owner.hideTrackInfoLoading();
        owner.trackTitle = item.title;
        // Null info blanks artist, album and year, so values from an earlier track don't stay on
        // screen.
        if (trackinfo != null)
        {
            owner.trackArtist = trackinfo.artist;
            owner.trackAlbum = trackinfo.album;
            owner.trackYear = trackinfo.year;
        } else
        {
            owner.trackArtist = "";
            owner.trackAlbum = "";
            owner.trackYear = "";
        }
        owner.trackShoutcast = "";
        owner.trackDescription = item.description;
        owner.updateTrackInfoViews();
        owner.showingTrackInfo = true;
        // The dialog is prepared only after every field is set.
        owner.prepareTrackInfoDialog();
        owner.showDialog(2);
    }
}
