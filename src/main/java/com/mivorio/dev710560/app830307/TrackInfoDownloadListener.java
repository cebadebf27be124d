/*
 * Passes one item's metadata fetch results to the outer screen. Loaded metadata goes to
 * showTrackInfo, error codes -3 and -1 store the failed HTML in lastBadHtml, and any other error
 * code is ignored.
 */
package com.mivorio.dev710560.app830307;

final class TrackInfoDownloadListener implements MetadataFetchTask.DownloadListener2 {

    TrackInfoDownloadListener(Audio364509 outer, AudioItem item) {
        super();

        this.outer = outer;
        this.item = item;
    }

    private final Audio364509 outer;
    private final AudioItem item;

    @Override
    public final void onMetadataLoaded(TrackMetadata trackMetadata) {
        outer.showTrackInfo(item, trackMetadata);
    }

    @Override
    public final void onError(String html, int errorId) {
        switch (errorId) {
            case -3: // Fall through
            case -1:
                // Keep the html of the failed response
                outer.lastBadHtml = html;
                break;
        }
    }
}
