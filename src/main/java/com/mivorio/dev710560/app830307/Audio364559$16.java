/*
 * Listener for a metadata fetch of one AudioItem: on success it shows that item's track info in
 * the outer Audio364559, and on error codes -3 or -1 it stores the returned text in
 * outer.lastBadHtml.
 */
package com.mivorio.dev710560.app830307;

final class
Audio364559$16 implements MetadataFetchTask.DownloadListener2
{
	final Audio364559 outer;
	final AudioItem item;
	
	Audio364559$16(final Audio364559 outer, final AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void onMetadataLoaded(final TrackMetadata trackMetadata) {
		outer.showTrackInfo(item, trackMetadata);
	}
	
	@Override
	public final void onError(final String text, final int n) {
		// Any other error code leaves lastBadHtml unchanged.
		if (n == -3 || n == -1) {
			outer.lastBadHtml = text;
		}
	}
}
