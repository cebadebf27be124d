package com.mivorio.dev710560.app830307;

/**
 * Forwards loaded track metadata to the owning Audio364502 for display, and keeps the HTML from
 * some failed fetches in the owner's lastBadHtml.
 */
final class Audio364502$16 implements MetadataFetchTask.DownloadListener2 {
    Audio364502$16(Audio364502 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onError(String html, int errorType) {
        // Only error types -3 and -1 store the HTML; -2, 0 and any other value leave lastBadHtml
        // as it was.
        switch (errorType) {
            case -3:
            case -1:
                owner.lastBadHtml = html;
                break;
            case -2:
            case 0:
            default:
                break;
        }

        return;
    }

    @Override
    public final void onMetadataLoaded(TrackMetadata trackMetadata) {
        owner.showTrackInfo(item, trackMetadata);
    }

    final AudioItem item;
    final Audio364502 owner;
}
