/*
 * Metadata callback tied to one Audio364512 and AudioItem. It shows loaded metadata for that item,
 * and for error results -3 or -1 it records the failing path in lastBadHtml.
 */
package com.mivorio.dev710560.app830307;

final class Audio364512$16 implements MetadataFetchTask.DownloadListener2 {

    final Audio364512 audio;
    final AudioItem item;

    Audio364512$16(Audio364512 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onError(String path, int result) {
        if (result == -3 || result == -1)
            audio.lastBadHtml = path;
    }

    @Override
    public final void onMetadataLoaded(TrackMetadata metadata) {
        audio.showTrackInfo(item, metadata);
    }

}
