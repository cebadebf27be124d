/*
 * Opens the track-info dialog without fetched info: it drops dialog 3 and the loading indicator,
 * then shows dialog 2 with only the item's title and description and the other fields blank.
 */
package com.mivorio.dev710560.app830307;

/**
 * Shows the track info dialog with only the item's own title and description
 */
final class Audio364507$18
    implements Runnable
{

    @Override
    public final void run()
    {
        outer.removeDialog(3);
        outer.hideTrackInfoLoading();
        // Unlike the TrackInfoListener path, prepareTrackInfoDialog runs here before the fields
        // are filled.
        outer.prepareTrackInfoDialog();

        // display the data
        outer.trackInfoTitle = audioItem.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = audioItem.description;
        outer.updateTrackInfoViews();

        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }

    final Audio364507 outer;
    final AudioItem audioItem; 

    Audio364507$18(Audio364507 audio364507, AudioItem audioitem1)
    {
        super();
        outer = audio364507;
        audioItem = audioitem1;
    }
}
