/*
 * Receives the outcome of a metadata fetch for one item: error codes -1 and -3 store the returned
 * HTML in the activity's lastBadHtml, other codes are ignored, and loaded metadata is passed to
 * showTrackInfo.
 */
package com.mivorio.dev710560.app830307;

final class Audio364506$16 implements MetadataFetchTask.DownloadListener2 {
    final Audio364506 activity;
    final AudioItem item;

    Audio364506$16(final Audio364506 activity, final AudioItem item) {
        this.activity = activity;
        this.item = item;
    }
    
    @Override
    public final void onError(final String html, final int error) {
        switch (error) {
            case -3:
            case -1: {
                this.activity.lastBadHtml = html;
            }
        }
    }
    
    @Override
    public final void onMetadataLoaded(final TrackMetadata metadata) {
        this.activity.showTrackInfo(this.item, metadata);
    }
}
