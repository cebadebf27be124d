/*
 * Passes a metadata download for one AudioItem back to its Audio364505 owner: loaded metadata is
 * shown for that item, and some errors keep the title on the owner.
 */
package com.mivorio.dev710560.app830307;

final class Audio364505$16
		implements
			MetadataFetchTask.DownloadListener2 {

	final Audio364505	owner;
	final AudioItem		item;

	Audio364505$16(final Audio364505 audio, final AudioItem audioitem) {
		owner = audio;
		item = audioitem;
	}

	@Override
	public final void onMetadataLoaded(final TrackMetadata metadata) {
		owner.showTrackInfo(item, metadata);
	}

	@Override
	public final void onError(final String title, final int httpErrorCode) {
		switch (httpErrorCode) {
			// Only codes -3 and -1 store the title in lastBadHtml; any other code is ignored.
			case -3 :
			case -1 :
				owner.lastBadHtml = title;
				break;
		}
	}
}
