package com.mivorio.dev710560.app830307;

final class Audio364558$18 implements Runnable {
        final Audio364558 this$0;
        final AudioItem val$audioItem;

        Audio364558$18(Audio364558 audio364558, AudioItem audioitem) {
            this.this$0 = audio364558;
            this.val$audioItem = audioitem;
        }

        /**
         * Shows the same dialog as the track-info listener, but with no fetched info. Artist,
         * album, year and Shoutcast are empty, and only title and description come from the item.
         */
        @Override
        public final void run() {
            this.this$0.removeDialog(3);
            this.this$0.hideTrackInfoLoading();
            this.this$0.prepareTrackInfoDialog();
            this.this$0.trackInfoTitle = this.val$audioItem.title;
            this.this$0.trackInfoArtist = "";
            this.this$0.trackInfoAlbum = "";
            this.this$0.trackInfoYear = "";
            this.this$0.trackInfoShoutcast = "";
            this.this$0.trackInfoDescription = this.val$audioItem.description;
            this.this$0.updateTrackInfoViews();
            this.this$0.showingTrackInfo = true;
            this.this$0.showDialog(2);
        }
    }
