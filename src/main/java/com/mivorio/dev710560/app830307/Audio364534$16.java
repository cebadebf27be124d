/*
 * Forwards metadata fetch results for one AudioItem to its owner: success shows the track info,
 * and error codes -3 and -1 keep the text in lastBadHtml.
 */
package com.mivorio.dev710560.app830307;

final class Audio364534$16 implements MetadataFetchTask.DownloadListener2
{
	final Audio364534 owner;
	final AudioItem item;
    Audio364534$16(Audio364534 audio364534, AudioItem audioitem) {
        super();
        owner = audio364534;
        item = audioitem;
    }

    @Override
    public final void onMetadataLoaded(TrackMetadata downloadresult) {
        owner.showTrackInfo(item, downloadresult);
    }

    @Override
    public final void onError(String s, int i) {
        switch (i) {
        // Any other error code is ignored.
        default:
            return;

        case -3:
        case -1:
            owner.lastBadHtml = s;
            break;
        }
    }
}
