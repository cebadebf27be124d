/*
 * Listener that shows track info for the held item once its metadata loads, and on error codes -3
 * or -1 only records the failing URL on audio.
 */
package com.mivorio.dev710560.app830307;

final class Audio364562$16
  implements MetadataFetchTask.DownloadListener2
{
  final Audio364562 audio;
  final AudioItem item;

  Audio364562$16(Audio364562 audio, AudioItem item)
  {
    this.audio = audio;
    this.item = item;
  }

  public final void onMetadataLoaded(TrackMetadata metadata)
  {
    this.audio.showTrackInfo(this.item, metadata);
  }

  public final void onError(String url, int code)
  {
    if ((-3 == code) || (-1 == code))
      this.audio.lastUrl = url;
  }
}
