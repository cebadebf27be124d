/*
 * Relays a metadata fetch result for one audio item to its owning screen, which shows the track
 * info on success.
 */
package com.mivorio.dev710560.app830307;

final class Audio364561$16 implements MetadataFetchTask.DownloadListener2 {
	final Audio364561 audio;
	final AudioItem audioItem;

	Audio364561$16(Audio364561 audio, AudioItem audioItem) {
		this.audio = audio;
		this.audioItem = audioItem;
	}

	@Override
	public final void onMetadataLoaded(TrackMetadata metadata) {
		audio.showTrackInfo(audioItem, metadata);
	}

	@Override
	public final void onError(String errorText, int errorCode) {
		// Only codes -3 and -1 store the error text on the screen; any other code is dropped
		// silently.
		switch (errorCode) {
			case -3:
				//Fall through
			case -1:
				audio.metadataErrorMessage = errorText;
				break;
		}
	}
}
