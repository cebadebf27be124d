/*
 * Listener that shows track info on the Audio364554 screen once metadata arrives, and keeps the
 * HTML of an error only for codes -3 and -1.
 */
package com.mivorio.dev710560.app830307;

final class Audio364554$16
  implements MetadataFetchTask.DownloadListener2
{
  final Audio364554 audio;
  final AudioItem item;

  Audio364554$16(Audio364554 audio, AudioItem item)
  {
    this.audio = audio;
    this.item = item;
  }

  @Override
  public final void onMetadataLoaded(TrackMetadata metadata)
  {
    this.audio.showTrackInfo(this.item, metadata);
  }

  @Override
  public final void onError(String html, int code)
  {
    // Other codes are ignored, leaving lastBadHtml as it was.
    if ((code != -3) && (code != -1))
      return;
    this.audio.lastBadHtml = html;
  }
}
