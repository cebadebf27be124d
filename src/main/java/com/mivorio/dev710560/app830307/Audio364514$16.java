/*
 * Listens for a metadata fetch for one item and passes a successful result, with the item, to the
 * owner's showTrackInfo.
 */
package com.mivorio.dev710560.app830307;

final class Audio364514$16 implements MetadataFetchTask.DownloadListener2 {
    final /* synthetic */ Audio364514 owner;
    final /* synthetic */ AudioItem item;
    
    Audio364514$16(final Audio364514 owner, final AudioItem item) {
        this.owner = owner;
        this.item = item;
    }
    
    @Override
    public final void onMetadataLoaded(final TrackMetadata trackMetadata) {
        this.owner.showTrackInfo(this.item, trackMetadata);
    }
    
    @Override
    public final void onError(final String s, final int n) {
        // Only codes -3 and -1 keep the error string, in the owner's lastBadHtml; every other code
        // is ignored.
        switch (n) {
            default: {
                break;
            }
            case -3:
            case -1: {
                this.owner.lastBadHtml = s;
            }
        }
    }
}
