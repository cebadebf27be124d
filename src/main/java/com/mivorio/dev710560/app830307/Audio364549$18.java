/*
 * Fallback that shows track info for one AudioItem with no fetched details: it removes dialog 3,
 * clears and refreshes the view, fills title and description from the item and blanks the other
 * fields, then shows dialog 2.
 */
package com.mivorio.dev710560.app830307;

final class Audio364549$18 implements Runnable {
    final Audio364549 owner;
    final AudioItem item;

    Audio364549$18(Audio364549 owner, AudioItem audioItem) {
        this.owner = owner;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        this.owner.removeDialog(3);
        Audio364549.clearTrackInfo(this.owner);
        Audio364549.refreshTrackInfoView(this.owner);
        // Unlike the TrackInfoListener path, the view here is refreshed before the fields are set
        // and applied.
        this.owner.trackInfoTitle = this.item.title;
        this.owner.trackInfoArtist = "";
        this.owner.trackInfoAlbum = "";
        this.owner.trackInfoYear = "";
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.description;
        Audio364549.applyTrackInfoFields(this.owner);
        this.owner.showingTrackInfo = true;
        this.owner.showDialog(2);
    }
}
