/*
 * Forwards fetched track metadata to the activity's track info display, and on error codes -3 or
 * -1 keeps the error text in lastBadHtml; other codes are ignored.
 */
package com.mivorio.dev710560.app830307;

final class AudioDetailListener implements MetadataFetchTask.DownloadListener2
{
	final Audio364564 activity;
	final AudioItem item;

	AudioDetailListener(Audio364564 audio364564, AudioItem audioitem)
	{
		super();
		this.activity = audio364564;
		this.item = audioitem;
	}

	@Override
	public final void onMetadataLoaded(TrackMetadata metadata)
	{
		activity.showTrackInfo(item, metadata);
	}

	@Override
	public final void onError(String s, int i)
	{
		if (i == -3 || i == -1)
        {
			activity.lastBadHtml = s;
        }
	}
}
