/*
 * Track info callback that fills the owner's track info fields from the item and the result,
 * refreshes the views and shows dialog 2.
 */
package com.mivorio.dev710560.app830307;

final class Audio364565$17
    implements TrackInfoListener {

    final Audio364565 owner;
    final AudioItem item;

    Audio364565$17(Audio364565 audio364565, AudioItem audioitem) {
        super();
        owner = audio364565;
        item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo) {
        // Dialog 3 is removed and loading is hidden before the fields are filled and dialog 2 is
        // shown.
        owner.removeDialog(3);
        owner.hideTrackInfoLoading();
        owner.trackInfoTitle = item.title;
        // A null result leaves artist, album and year as empty strings, while the title and
        // description still come from the item.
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
        // Prepared only after the fields are set and the views updated, just before showDialog(2).
        owner.prepareTrackInfoDialog();
        owner.showDialog(2);
    }
}
