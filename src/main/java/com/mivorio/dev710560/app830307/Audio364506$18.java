/*
 * Shows the track-info dialog for one item with only its title and description, leaving artist,
 * album, year and shoutcast empty; prepareTrackInfoDialog runs here before the fields are set.
 */
package com.mivorio.dev710560.app830307;

final class Audio364506$18 implements Runnable {
    final Audio364506 activity;
    final AudioItem item;

    Audio364506$18(final Audio364506 activity, final AudioItem item) {
        this.activity = activity;
        this.item = item;
    }
    
    @Override
    public final void run() {
        this.activity.removeDialog(3);
        this.activity.hideTrackInfoLoading();
        this.activity.prepareTrackInfoDialog();
        this.activity.trackInfoTitle = this.item.title;
        this.activity.trackInfoArtist = "";
        this.activity.trackInfoAlbum = "";
        this.activity.trackInfoYear = "";
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        this.activity.updateTrackInfoViews();
        this.activity.showingTrackInfo = true;
        this.activity.showDialog(2);
    }
}
