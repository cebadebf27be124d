/*
 * Shows dialog 2 for an item that has no fetched track info. Only the item's title and description
 * are filled, and the other fields are blanked. Unlike Audio364511$17, it calls
 * prepareTrackInfoDialog before the fields are set.
 */
package com.mivorio.dev710560.app830307;

final class Audio364511$18 implements Runnable {
    final Audio364511 activity;
    final AudioItem item;

    Audio364511$18(final Audio364511 paudioActivity, final AudioItem paudioItem) {
        activity = paudioActivity;
        item = paudioItem;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        activity.hideTrackInfoLoading();
        activity.prepareTrackInfoDialog();
        activity.trackInfoTitle = item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.updateTrackInfoViews();
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }
}
