/*
 * Metadata-fetch listener for one item: a success passes the item and metadata to
 * outer.showTrackInfo; an error with code -3 or -1 keeps the HTML in lastBadHtml, and other codes
 * are ignored.
 */
package com.mivorio.dev710560.app830307;

final class Audio364515$16 implements MetadataFetchTask.DownloadListener2 {
	final Audio364515 outer;
	final AudioItem item;

    Audio364515$16(final Audio364515 outer, final AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void onMetadataLoaded(final TrackMetadata md) {
        outer.showTrackInfo(item, md);
    }

	@Override
	public final void onError(final String html, final int httpStatusCode) {
	    if (httpStatusCode == -3 || httpStatusCode == -1) {
            outer.lastBadHtml = html;
		}
	}
}
