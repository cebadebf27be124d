/*
 * Callback that fills the owner's track info fields for one AudioItem, removes dialog 3 and then
 * shows dialog 2. Title and description always come from the item; a null TrackInfo blanks artist,
 * album and year, and the shoutcast field is always blanked.
 */
package com.mivorio.dev710560.app830307;

final class Audio364549$17 implements TrackInfoListener {
    final Audio364549 owner;
    final AudioItem item;

    Audio364549$17(Audio364549 owner, AudioItem audioItem) {
        this.owner = owner;
        this.item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.owner.removeDialog(3);
        Audio364549.clearTrackInfo(this.owner);
        this.owner.trackInfoTitle = this.item.title;
        if (trackInfo != null) {
            this.owner.trackInfoArtist = trackInfo.artist;
            this.owner.trackInfoAlbum = trackInfo.album;
            this.owner.trackInfoYear = trackInfo.year;
        } else {
            this.owner.trackInfoArtist = "";
            this.owner.trackInfoAlbum = "";
            this.owner.trackInfoYear = "";
        }
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.description;
        // The fields are applied before showingTrackInfo is set and the view is refreshed, and the
        // dialog is shown last.
        Audio364549.applyTrackInfoFields(this.owner);
        this.owner.showingTrackInfo = true;
        Audio364549.refreshTrackInfoView(this.owner);
        this.owner.showDialog(2);
    }
}
