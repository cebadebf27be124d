/*
 * Fills the outer screen's track-info fields once track info arrives for one item, then shows
 * dialog 2. The title and description always come from the item. Artist, album and year come from
 * trackInfo, or are blank when it is null.
 */
package com.mivorio.dev710560.app830307;

final class TrackInfoLoadedListener implements TrackInfoListener {

    TrackInfoLoadedListener(Audio364509 outer, AudioItem item) {
        super();

        this.outer = outer;
        this.item = item;
    }

    private final Audio364509 outer;
    private final AudioItem item;

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        outer.removeDialog(3);
        outer.hideTrackInfoLoading();

        outer.trackInfoTitle = item.title;
        if (trackInfo != null) {
            outer.trackInfoArtist = trackInfo.artist;
            outer.trackInfoAlbum = trackInfo.album;
            outer.trackInfoYear = trackInfo.year;
        } else {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.updateTrackInfoViews();
        outer.trackInfoShowing = true;
        // Here the dialog is prepared after the views are updated, whereas
        // ShowEmptyTrackInfoRunnable prepares it before setting the fields.
        outer.prepareTrackInfoDialog();
        outer.showDialog(2);
    }
}
