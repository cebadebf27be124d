package com.mivorio.dev710560.app830307;

/**
 * Listener bound to one AudioItem; ready items are passed on together with that item.
 */
final class Audio364514$16 implements MetadataFetchTask.DownloadListener2 {
    final /* synthetic */ Audio364514 this$0;
    final /* synthetic */ AudioItem item;
    
    Audio364514$16(final Audio364514 this$0, final AudioItem item) {
        this.this$0 = this$0;
        this.item = item;
    }
    
    @Override
    public final void onMetadataLoaded(final TrackMetadata trackMetadata) {
        this.this$0.showTrackInfo(this.item, trackMetadata);
    }
    
    @Override
    public final void onError(final String s, final int n) {
        // Codes -3 and -1 record the reported string as lastFailedUrl; any other code is ignored.
        switch (n) {
            default: {
                break;
            }
            case -3:
            case -1: {
                this.this$0.lastBadHtml = s;
            }
        }
    }
}
