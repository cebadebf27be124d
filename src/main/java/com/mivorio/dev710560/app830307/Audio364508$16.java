/*
 * Metadata-download callback bound to one activity and item: a loaded result goes to the
 * activity's showTrackInfo, and an error with code -3 or -1 stores its text in lastBadHtml.
 */
package com.mivorio.dev710560.app830307;

final class Audio364508$16 implements MetadataFetchTask.DownloadListener2
{
    final  Audio364508 owner;
    final  AudioItem item;

    Audio364508$16(Audio364508 audioactivity, AudioItem audioitem)
    {
        this.owner = audioactivity;
        this.item = audioitem;
    }

    @Override
    public final void onMetadataLoaded(TrackMetadata trackmetadata)
    {
        this.owner.showTrackInfo(item, trackmetadata);
    }

    @Override
    public final void onError(String s, int i)
    {
        // only the error codes -3 and -1 keep the received text
        switch (i)
        {
            case -2:
            default:
                return;

            case -3:
            case -1:
                break;
        }
        // This replaces any text kept from an earlier error.
        owner.lastBadHtml = s;
    }
}
