/*
 * Runnable that shows dialog 2 with only the item's title and description, leaving artist, album,
 * year and shoutcast empty.
 */
package com.mivorio.dev710560.app830307;

final class Audio364565$18 implements Runnable {
    final Audio364565 owner;
    final AudioItem item;

    Audio364565$18(Audio364565 audio364565, AudioItem audioitem) {
        super();
        this.owner = audio364565;
        item = audioitem;
    }

    @Override
    public final void run() {
        this.owner.removeDialog(3);
        this.owner.hideTrackInfoLoading();
        // Unlike the track info callback, this prepares the dialog before the fields are assigned
        // and the views updated.
        this.owner.prepareTrackInfoDialog();
        this.owner.trackInfoTitle = item.title;
        this.owner.trackInfoArtist = "";
        this.owner.trackInfoAlbum = "";
        this.owner.trackInfoYear = "";
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = item.description;
        this.owner.updateTrackInfoViews();
        this.owner.showingTrackInfo = true;
        this.owner.showDialog(2);
    }
}
