/*
 * Receives a metadata fetch result for one AudioItem on behalf of an Audio364567 activity, either
 * showing the metadata or recording the failing URL.
 */
package com.mivorio.dev710560.app830307;

final class Audio364567$16 implements MetadataFetchTask.DownloadListener2
{
	final com.mivorio.dev710560.app830307.Audio364567 owner;
	final AudioItem item;
	
	Audio364567$16(com.mivorio.dev710560.app830307.Audio364567 activity, AudioItem item)
	{
		super();
		owner = activity;
		this.item = item;
	}
	
	@Override
	public final void onError(String url, int code)
	{
		if (code == -3 || code == -1)
		{
			owner.lastBadUrl = url;
		}
	}
	
	@Override
	public final void onMetadataLoaded(TrackMetadata metadata)
	{
		owner.showTrackInfo(item, metadata);
	}
}
