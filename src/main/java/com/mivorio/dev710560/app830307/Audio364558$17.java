/*
 * Handles track info for one audio item: it closes dialog 3 and the loading indicator, fills the
 * owner's track-info fields and shows dialog 2. Title and description always come from the audio
 * item; artist, album and year come from trackInfo, or become empty strings when it is null; the
 * shoutcast field is always cleared.
 */
package com.mivorio.dev710560.app830307;

final class Audio364558$17 implements TrackInfoListener {
        final Audio364558 owner;
        final AudioItem audioItem;

        Audio364558$17(Audio364558 audio364558, AudioItem audioitem) {
            this.owner = audio364558;
            this.audioItem = audioitem;
        }

        @Override
        public final void onTrackInfo(TrackInfo trackInfo) {
            this.owner.removeDialog(3);
            this.owner.hideTrackInfoLoading();
            this.owner.trackInfoTitle = this.audioItem.title;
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
            this.owner.trackInfoDescription = this.audioItem.description;
            // The fields are set before the views refresh and dialog 2 opens, so the dialog shows
            // this item's values.
            this.owner.updateTrackInfoViews();
            this.owner.showingTrackInfo = true;
            this.owner.prepareTrackInfoDialog();
            this.owner.showDialog(2);
        }
    }
