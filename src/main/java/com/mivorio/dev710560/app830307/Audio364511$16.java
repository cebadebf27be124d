/*
 * Callback for one item's metadata fetch. A loaded result is shown through the activity's
 * showTrackInfo. Error codes -1 and -3 store the URL in lastCheckedUrl, and any other code does
 * nothing.
 */
package com.mivorio.dev710560.app830307;

final class Audio364511$16 implements MetadataFetchTask.DownloadListener2 {
    final Audio364511 activity;
    final AudioItem item;

    Audio364511$16(final Audio364511 paudioActivity, final AudioItem paudioItem) {
        activity = paudioActivity;
        item = paudioItem;
    }

    @Override
    public final void onMetadataLoaded(final com.mivorio.dev710560.app830307.TrackMetadata ptrackMetadata) {
        activity.showTrackInfo(item, ptrackMetadata);
    }

    @Override
    public final void onError(final String purl, final int perror) {
        switch (perror) {
            case -1:
            case -3:
                activity.lastCheckedUrl = purl;
        }
    }
}
