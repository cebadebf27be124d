/*
 * Receives the outcome of a metadata download for one captured item and passes it back to the
 * activity. A loaded result is shown through showTrackInfo, and some error messages are stored in
 * the activity's lastBadHtml field.
 */
package com.mivorio.dev710560.app830307;

final class Audio364516$16
implements MetadataFetchTask.DownloadListener2 {
    final Audio364516 activity;
    final AudioItem item;

    Audio364516$16(Audio364516 audio364516Activity, AudioItem audioItem) {
        this.activity = audio364516Activity;
        this.item = audioItem;
    }

    @Override
    public final void onMetadataLoaded(TrackMetadata downloadResult) {
        this.activity.showTrackInfo(this.item, downloadResult);
    }

    @Override
    public final void onError(String string, int n) {
        // Only the message for codes -3 and -1 is kept
        if (n != -3 && n != -1) {
            return;
        }
        // Each accepted error replaces any earlier message, so lastBadHtml keeps only the latest
        // one.
        this.activity.lastBadHtml = string;
    }
}
