/*
 * Listener for one AudioItem that passes fetched metadata to the owner's track info display, and
 * on fault -3 or -1 keeps the returned HTML in owner.lastBadHtml.
 */
package com.mivorio.dev710560.app830307;

final class Audio364549$16 implements MetadataFetchTask.DownloadListener2 {
    final Audio364549 owner;
    final AudioItem item;

    Audio364549$16(Audio364549 owner, AudioItem audioItem) {
        this.owner = owner;
        this.item = audioItem;
    }

    @Override
    public final void onMetadataLoaded(TrackMetadata result) {
        this.owner.showTrackInfo(this.item, result);
    }

    @Override
    public final void onError(String html, int fault) {
        switch (fault) {
            // Case -3 falls through to the same assignment as -1; every other fault is ignored.
            case -3:
            case -1:
                this.owner.lastBadHtml = html;
            default:
        }
    }
}
