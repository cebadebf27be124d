/*
 * Shows the track-info dialog for one audio item with no fetched details: it closes dialog 3 and
 * the loading indicator, takes title and description from the item, empties artist, album, year
 * and shoutcast, refreshes the views and opens dialog 2. Unlike the listener that handles fetched
 * info, it prepares the dialog before filling the fields.
 */
package com.mivorio.dev710560.app830307;

final class Audio364558$18 implements Runnable {
        final Audio364558 owner;
        final AudioItem audioItem;

        Audio364558$18(Audio364558 audio364558, AudioItem audioitem) {
            this.owner = audio364558;
            this.audioItem = audioitem;
        }

        @Override
        public final void run() {
            this.owner.removeDialog(3);
            this.owner.hideTrackInfoLoading();
            this.owner.prepareTrackInfoDialog();
            this.owner.trackInfoTitle = this.audioItem.title;
            this.owner.trackInfoArtist = "";
            this.owner.trackInfoAlbum = "";
            this.owner.trackInfoYear = "";
            this.owner.trackInfoShoutcast = "";
            this.owner.trackInfoDescription = this.audioItem.description;
            this.owner.updateTrackInfoViews();
            this.owner.showingTrackInfo = true;
            this.owner.showDialog(2);
        }
    }
