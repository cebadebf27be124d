package com.mivorio.dev710560.app830307;

/**
 * Listener that passes fetched metadata for one item back to the activity.
 */
final class Audio364554$16
  implements MetadataFetchTask.DownloadListener2
{
  final Audio364554 audio;
  final AudioItem item;

  Audio364554$16(Audio364554 paramAudio364554, AudioItem paramAudioItem)
  {
    this.audio = paramAudio364554;
    this.item = paramAudioItem;
  }

  @Override
  public final void onMetadataLoaded(TrackMetadata paramTrackMetadata)
  {
    this.audio.showTrackInfo(this.item, paramTrackMetadata);
  }

  @Override
  public final void onError(String paramString, int paramInt)
  {
    // Only codes -3 and -1 store the string as lastBadHtml; every other code is ignored.
    if ((paramInt != -3) && (paramInt != -1))
      return;
    this.audio.lastBadHtml = paramString;
  }
}
