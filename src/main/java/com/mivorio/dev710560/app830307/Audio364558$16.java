/*
 * Listener for one audio item's metadata fetch: a successful fetch goes to the owner's
 * showTrackInfo, error codes -3 and -1 store the returned HTML in the owner's lastBadHtml, and any
 * other error code is ignored.
 */
package com.mivorio.dev710560.app830307;

final class Audio364558$16 implements MetadataFetchTask.DownloadListener2 {
        final Audio364558 owner;
        final AudioItem audioItem;

        Audio364558$16(Audio364558 audio364558, AudioItem audioitem) {
            this.owner = audio364558;
            this.audioItem = audioitem;
        }

        @Override
        public final void onMetadataLoaded(TrackMetadata trackMetadata) {
            this.owner.showTrackInfo(this.audioItem, trackMetadata);
        }

        @Override
        public final void onError(String html, int errCode) {
            if (errCode == -3 || errCode == -1) {
                this.owner.lastBadHtml = html;
            }
        }
    }
