/*
 * Shows the track-info dialog for an item that has no fetched metadata. It closes dialog 3 and
 * hides the loading indicator, takes only the title and description from the item, blanks the
 * other fields, refreshes the views and shows dialog 2.
 */
package com.mivorio.dev710560.app830307;

final class ShowEmptyTrackInfoRunnable implements Runnable {

    ShowEmptyTrackInfoRunnable(Audio364509 outer, AudioItem item) {
        super();

        this.outer = outer;
        this.item = item;
    }

    private final Audio364509 outer;
    private final AudioItem item;

    @Override
    public final void run() {
        outer.removeDialog(3);
        outer.hideTrackInfoLoading();

        outer.prepareTrackInfoDialog();

        outer.trackInfoTitle = item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;

        outer.updateTrackInfoViews();
        outer.trackInfoShowing = true;
        outer.showDialog(2);
    }
}
