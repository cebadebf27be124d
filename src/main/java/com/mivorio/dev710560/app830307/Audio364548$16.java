/*
 * Passes the result of a metadata fetch for one audio item to the activity: loaded metadata is
 * shown as track info, and the html from certain errors is kept on the activity.
 */
package com.mivorio.dev710560.app830307;

final class Audio364548$16 implements MetadataFetchTask.DownloadListener2 {
    final Audio364548 activity;
    final AudioItem item;

    Audio364548$16(Audio364548 audio364548, AudioItem audioItem) {
        this.activity = audio364548;
        this.item = audioItem;
    }

    @Override
    public final void onMetadataLoaded(TrackMetadata trackMetadata) {
        this.activity.showTrackInfo(this.item, trackMetadata);
    }

    @Override
    public final void onError(String html, int errCode) {
        // Only error codes -3 and -1 store the html; other codes leave lastBadHtml unchanged.
        if (errCode != -3 && errCode != -1) {
            return;
        }
        activity.lastBadHtml = html;
    }
}
