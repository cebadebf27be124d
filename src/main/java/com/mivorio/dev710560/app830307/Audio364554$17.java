/*
 * Fills the screen's track-info fields from a TrackInfo result and shows dialog 2, after removing
 * dialog 3 and the loading indicator. A null result sets artist, album and year to empty strings,
 * while the title and description always come from the item.
 */
package com.mivorio.dev710560.app830307;

final class Audio364554$17
  implements TrackInfoListener
{
  final Audio364554 audio;
  final AudioItem item;

  Audio364554$17(Audio364554 audio, AudioItem item)
  {
    this.audio = audio;
    this.item = item;
  }

  @Override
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
    // The shoutcast field is always cleared, whatever the result.
    this.audio.trackInfoShoutcast = "";
    this.audio.trackInfoDescription = this.item.description;
    this.audio.updateTrackInfoViews();
    this.audio.showingTrackInfo = true;
    // showingTrackInfo is set and the dialog prepared before showDialog(2), once the views hold
    // the new values.
    this.audio.prepareTrackInfoDialog();
    this.audio.showDialog(2);
  }
}
