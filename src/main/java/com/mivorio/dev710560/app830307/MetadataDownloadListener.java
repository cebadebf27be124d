/*
 * Passes the result of a metadata fetch for one audio item to its owner: loaded metadata is shown
 * as track info, and some error text is kept on the owner.
 */
package com.mivorio.dev710560.app830307;

final class MetadataDownloadListener implements MetadataFetchTask.DownloadListener2
{
	final Audio364566 owner;
	final AudioItem item;

	MetadataDownloadListener(Audio364566 owner, AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onMetadataLoaded(TrackMetadata metadata)
	{
		owner.showTrackInfo(item, metadata);
	}

	@Override
	public final void onError(String result, int errorCode)
	{
		// Only these two error codes keep the returned text
		if ((errorCode == -3) ||
				(errorCode == -1))
		{

			// For any other error code, lastBadHtml keeps whatever text it held before.
			owner.lastBadHtml = result;
		}
	}
}
