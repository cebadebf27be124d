/*
 * Listener that hands fetched track metadata for one audio item to its owner, and on error keeps
 * the error text for two codes only.
 */
package com.mivorio.dev710560.app830307;

final class Audio364510$16 implements MetadataFetchTask.DownloadListener2 {

    final Audio364510 owner;

    final AudioItem audioItem;

    Audio364510$16(Audio364510 audio364510, AudioItem audioItem) {
        super();
        owner = audio364510;
        this.audioItem = audioItem;
    }

    @Override
    public final void onMetadataLoaded(TrackMetadata result) {
        owner.showTrackInfo(audioItem, result);
    }

    @Override
    public final void onError(String error, int code) {
        // Codes other than -3 and -1 are dropped; only those two store the error string in the
        // owner's lastBadHtml.
        if (code != -3 && code != -1) {
            return;
        }
        owner.lastBadHtml = error;
    }
}
