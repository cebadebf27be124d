package com.mivorio.dev710560.app830307;

final class Audio364549$16 implements MetadataFetchTask.DownloadListener2 {
    final Audio364549 this$0;
    final AudioItem val$item;

    Audio364549$16(Audio364549 this$0, AudioItem audioItem) {
        this.this$0 = this$0;
        this.val$item = audioItem;
    }

    @Override
    public final void onMetadataLoaded(TrackMetadata result) {
        this.this$0.showTrackInfo(this.val$item, result);
    }

    @Override
    public final void onError(String html, int fault) {
        // Only faults -3 and -1 keep the HTML on the activity. -3 falls through to -1, and all
        // other faults are ignored.
        switch (fault) {
            case -3:
            case -1:
                this.this$0.lastBadHtml = html;
            default:
        }
    }
}
