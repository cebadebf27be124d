/*
 * Metadata listener tied to an owner and an item: loaded metadata is handed to the owner to show
 * for that item, and an error records its string in the owner's lastBadUrl.
 */
package com.mivorio.dev710560.app830307;

final class Audio364565$16 implements MetadataFetchTask.DownloadListener2 {
    final Audio364565 owner;
    final AudioItem item;

    Audio364565$16(Audio364565 audio364565, AudioItem audioitem) {
        super();
        this.owner = audio364565;
        item = audioitem;
    }

    @Override
    public final void onMetadataLoaded(TrackMetadata trackmetadata) {
        owner.showTrackInfo(item, trackmetadata);
    }

    @Override
    public final void onError(String s, int i) {
        // Only codes -3 and -1 record the string; every other code is ignored.
        if (i != -3 && i != -1) {
            return;
        }
        owner.lastBadUrl = s;
    }
}
