/*
 * Listener for one item's metadata fetch: a result is shown through showTrackInfo, and for error
 * codes -3 or -1 the returned text is kept in lastBadHtml.
 */
package com.mivorio.dev710560.app830307;

final class Audio364557$16 implements MetadataFetchTask.DownloadListener2 {
    final Audio364557 audio;
    final AudioItem item;

    Audio364557$16(Audio364557 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onMetadataLoaded(TrackMetadata trackMetadata) {
        audio.showTrackInfo(item, trackMetadata);
    }

    @Override
    public final void onError(String s, int i) {
        if ( i == -3  || i == -1 ) {
            audio.lastBadHtml = s;
        }
    }
}
