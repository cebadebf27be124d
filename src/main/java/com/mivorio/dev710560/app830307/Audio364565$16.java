package com.mivorio.dev710560.app830307;

final class Audio364565$16 implements MetadataFetchTask.DownloadListener2 {
    final Audio364565 this$0;
    final AudioItem val$item;

    Audio364565$16(Audio364565 audio364565, AudioItem audioitem) {
        super();
        this.this$0 = audio364565;
        val$item = audioitem;
    }

    @Override
    public final void onMetadataLoaded(TrackMetadata trackmetadata) {
        this$0.showTrackInfo(val$item, trackmetadata);
    }

    @Override
    public final void onError(String s, int i) {
        // Only error codes -3 and -1 record the URL in lastBadUrl. Every other code is ignored.
        if (i != -3 && i != -1) {
            return;
        }
        this$0.lastBadUrl = s;
    }
}
