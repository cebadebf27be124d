/*
 * Handles the result of a metadata fetch for one AudioItem: loaded metadata goes with the item to
 * showTrackInfo, and error codes -1 and -3 store the URL in lastBadHtml.
 */
package com.mivorio.dev710560.app830307;

final class Audio364563$16
	implements MetadataFetchTask.DownloadListener2
{

	@Override
	public final void onMetadataLoaded(TrackMetadata trackmetadata)
	{
		activity.showTrackInfo(item, trackmetadata);
	}

	@Override
	public final void onError(String url, int code)
	{
		// Code -2 and any unlisted code are ignored.
		switch (code)
		{
		default:
			break;

		case -3: 
		case -1: 
			activity.lastBadHtml = url;
			break;

		case -2: 
			break;
		}
	}

	final Audio364563 activity;
	final AudioItem item;

	Audio364563$16(Audio364563 audio364563, AudioItem audioitem)
	{
		super();
		activity = audio364563;
		item = audioitem;
	}
}
