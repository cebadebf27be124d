/*
 * Fills the owner's track-info fields for one AudioItem from a TrackInfo result, removing dialog 3
 * first and then showing dialog 2.
 */
package com.mivorio.dev710560.app830307;

final class Audio364534$17 implements TrackInfoListener
{
	final Audio364534 owner;
	final AudioItem item;
    Audio364534$17(Audio364534 audio364534, AudioItem audioitem) {
        super();
        owner = audio364534;
        item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo) {
        owner.removeDialog(3);
        owner.hideTrackInfoLoading();
        owner.trackInfoTitle = item.title;
        // A null result still shows the dialog, with artist, album and year blanked so that no
        // values from an earlier track remain.
        if (trackinfo != null) {
            owner.trackInfoArtist = trackinfo.artist;
            owner.trackInfoAlbum = trackinfo.album;
            owner.trackInfoYear = trackinfo.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.updateTrackInfoViews();
        owner.showingTrackInfo = true;
        owner.prepareTrackInfoDialog();
        owner.showDialog(2);
    }
}
