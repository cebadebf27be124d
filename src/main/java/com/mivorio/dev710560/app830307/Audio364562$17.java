/*
 * Closes dialog 3 and the loading indicator, then fills audio's track-info fields from info, or
 * with empty strings when info is null, always taking title and description from the item, before
 * refreshing the views and showing dialog 2.
 */
package com.mivorio.dev710560.app830307;

final class Audio364562$17
  implements TrackInfoListener
{
  final Audio364562 audio;
  final AudioItem item;

  Audio364562$17(Audio364562 audio, AudioItem item)
  {
    this.audio = audio;
    this.item = item;
  }

  public final void onTrackInfo(TrackInfo info)
  {
    this.audio.removeDialog(3);
    this.audio.hideTrackInfoLoading();
    this.audio.trackInfoTitle = this.item.title;
    if (info != null)
    {
      this.audio.trackInfoArtist = info.artist;
      this.audio.trackInfoAlbum = info.album;
      this.audio.trackInfoYear = info.year;
    }
    else
    {
      this.audio.trackInfoArtist = "";
      this.audio.trackInfoAlbum = "";
      this.audio.trackInfoYear = "";
    }
    this.audio.trackInfoShoutcast = "";
    this.audio.trackInfoDescription = this.item.description;
    this.audio.updateTrackInfoViews();
    this.audio.showingTrackInfo = true;
    this.audio.prepareTrackInfoDialog();
    this.audio.showDialog(2);
  }
}
