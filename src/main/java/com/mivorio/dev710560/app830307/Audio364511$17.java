/*
 * Fills the activity's track info fields for one item and opens dialog 2. Title and description
 * always come from the item, while artist, album and year come from the result; the shoutcast
 * field is always blank.
 */
package com.mivorio.dev710560.app830307;

final class Audio364511$17 implements TrackInfoListener {
    final Audio364511 activity;
    final AudioItem item;

    Audio364511$17(final Audio364511 paudioActivity, final AudioItem paudioItem) {
        activity = paudioActivity;
        item = paudioItem;
    }

    @Override
    public final void onTrackInfo(final com.mivorio.dev710560.app830307.TrackInfo ptrackInfo) {
        // Dialog 3 is removed and the request ended first; every field is then set, so no values
        // from an earlier track remain.
        activity.removeDialog(3);
        activity.hideTrackInfoLoading();
        activity.trackInfoTitle = item.title;
        // A null result leaves artist, album and year as empty strings rather than null.
        if (ptrackInfo != null) {
            final com.mivorio.dev710560.app830307.TrackInfo tagTrackInfo = ptrackInfo;
            activity.trackInfoArtist = tagTrackInfo.artist;
            activity.trackInfoAlbum = tagTrackInfo.album;
            activity.trackInfoYear = tagTrackInfo.year;
        } else {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }

        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.updateTrackInfoViews();
        // The views are updated and the flag set before the dialog is prepared and dialog 2 is
        // shown.
        activity.showingTrackInfo = true;
        activity.prepareTrackInfoDialog();
        activity.showDialog(2);

    }

}
