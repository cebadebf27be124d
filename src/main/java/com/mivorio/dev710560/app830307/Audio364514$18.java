/*
 * Shows the track-info dialog for one item using only its title and description, with artist,
 * album, year and shoutcast left empty.
 */
package com.mivorio.dev710560.app830307;

final class Audio364514$18 implements Runnable {
    final /* synthetic */ Audio364514 owner;
    final /* synthetic */ AudioItem item;
    
    Audio364514$18(final Audio364514 owner, final AudioItem item) {
        this.owner = owner;
        this.item = item;
    }
    
    @Override
    public final void run() {
        this.owner.removeDialog(3);
        this.owner.hideTrackInfoLoading();
        // Unlike the listener path, the dialog is prepared before the fields are set; the views
        // are still refreshed after them, before dialog 2 is shown.
        this.owner.prepareTrackInfoDialog();
        this.owner.trackInfoTitle = this.item.title;
        final Audio364514 outer = this.owner;
        final String s = "";
        outer.trackInfoArtist = s;
        this.owner.trackInfoAlbum = s;
        this.owner.trackInfoYear = s;
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.description;
        this.owner.updateTrackInfoViews();
        this.owner.showingTrackInfo = true;
        this.owner.showDialog(2);
    }
}
