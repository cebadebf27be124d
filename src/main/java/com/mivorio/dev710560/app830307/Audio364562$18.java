/*
 * Shows dialog 2 with only the item's title and description and blank artist, album, year and
 * shoutcast fields, after closing dialog 3 and the loading indicator.
 */
package com.mivorio.dev710560.app830307;

final class Audio364562$18
  implements Runnable
{
  final Audio364562 audio;
  final AudioItem item;

  Audio364562$18(Audio364562 audio, AudioItem item)
  {
    this.audio = audio;
    this.item = item;
  }

  public final void run()
  {
    this.audio.removeDialog(3);
    this.audio.hideTrackInfoLoading();
    // Here the dialog is prepared before the fields are filled, whereas the info listener prepares
    // it after.
    this.audio.prepareTrackInfoDialog();
    this.audio.trackInfoTitle = this.item.title;
    this.audio.trackInfoArtist = "";
    this.audio.trackInfoAlbum = "";
    this.audio.trackInfoYear = "";
    this.audio.trackInfoShoutcast = "";
    this.audio.trackInfoDescription = this.item.description;
    this.audio.updateTrackInfoViews();
    this.audio.showingTrackInfo = true;
    this.audio.showDialog(2);
  }
}
