/*
 * Handles arriving track info: it drops dialog 3 and the loading indicator, fills the activity's
 * track-info fields from the item and the info, refreshes the views, then prepares and shows
 * dialog 2.
 */
package com.mivorio.dev710560.app830307;

/**
 * Fills in and shows the track info dialog once the track info has arrived
 */
final class Audio364507$17
    implements TrackInfoListener
{

    @Override
    public final void onTrackInfo(TrackInfo trackInfo)
    {

        outer.removeDialog(3);
        outer.hideTrackInfoLoading();

        // display the data
        outer.trackInfoTitle = audioItem.title;
        // A null result still opens the dialog, with artist, album and year left blank.
        if (trackInfo != null) {
            outer.trackInfoArtist = trackInfo.artist;
            outer.trackInfoAlbum = trackInfo.album;
            outer.trackInfoYear = trackInfo.year;
        } else {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }
        // The shoutcast field is cleared on both branches, since TrackInfo supplies nothing for
        // it.
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = audioItem.description;

        outer.updateTrackInfoViews();

        outer.showingTrackInfo = true;
        outer.prepareTrackInfoDialog();
        outer.showDialog(2);
    }

    final Audio364507 outer;
    final AudioItem audioItem; 

    Audio364507$17(Audio364507 audio364507, AudioItem audioitem1)
    {
        super();
        outer = audio364507;
        audioItem = audioitem1;
    }
}
