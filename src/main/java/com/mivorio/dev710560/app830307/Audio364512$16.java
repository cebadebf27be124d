package com.mivorio.dev710560.app830307;

final class Audio364512$16 implements TrackMetadataLoader.DownloadListener2 {

    final Audio364512 audio;
    final AudioItem item;

    Audio364512$16(Audio364512 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onPathResult(String path, int result) {
        // Only results -3 and -1 record the path in lastCheckedUrl; every other code leaves it
        // unchanged.
        if (result == -3 || result == -1)
            audio.lastCheckedUrl = path;
    }

    @Override
    public final void onTrackLoaded(TrackMetadata metadata) {
        Audio364512.showTrackInfo(audio, item, metadata);
    }

}
