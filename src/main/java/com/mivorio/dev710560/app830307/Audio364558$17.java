package com.mivorio.dev710560.app830307;

final class Audio364558$17 implements TrackInfoListener {
        final Audio364558 this$0;
        final AudioItem val$audioItem;

        Audio364558$17(Audio364558 audio364558, AudioItem audioitem) {
            this.this$0 = audio364558;
            this.val$audioItem = audioitem;
        }

        /**
         * Closes dialog 3 and opens dialog 2. A null trackInfo leaves artist, album and year empty
         * rather than null. Title and description always come from the item.
         */
        @Override
        public final void onTrackInfo(TrackInfo trackInfo) {
            this.this$0.removeDialog(3);
            this.this$0.hideTrackInfoLoading();
            this.this$0.trackInfoTitle = this.val$audioItem.title;
            if (trackInfo != null) {
                this.this$0.trackInfoArtist = trackInfo.artist;
                this.this$0.trackInfoAlbum = trackInfo.album;
                this.this$0.trackInfoYear = trackInfo.year;
            } else {
                this.this$0.trackInfoArtist = "";
                this.this$0.trackInfoAlbum = "";
                this.this$0.trackInfoYear = "";
            }
            // This path always clears the Shoutcast field.
            this.this$0.trackInfoShoutcast = "";
            this.this$0.trackInfoDescription = this.val$audioItem.description;
            this.this$0.updateTrackInfoViews();
            this.this$0.showingTrackInfo = true;
            this.this$0.prepareTrackInfoDialog();
            this.this$0.showDialog(2);
        }
    }
