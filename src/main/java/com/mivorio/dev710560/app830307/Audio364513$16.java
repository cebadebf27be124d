/*
 * Listens to a metadata fetch for one AudioItem: loaded metadata is shown for that item on the
 * outer screen, and error codes -3 or -1 record the failed URL.
 */
package com.mivorio.dev710560.app830307;

final class Audio364513$16 implements MetadataFetchTask.DownloadListener2
{

	final Audio364513 outer;
	final AudioItem item;

	Audio364513$16(Audio364513 audio364513, AudioItem audioitem)
	{
		outer = audio364513;
		item = audioitem;
	}

	@Override
	public final void onError(String url, int errorCode)
	{
		if (errorCode == -3 || errorCode == -1)
		{
			outer.lastFailedUrl = url;
		}
	}

	@Override
	public final void onMetadataLoaded(TrackMetadata trackmetadata)
	{
		outer.showTrackInfo(item, trackmetadata);
	}
}
