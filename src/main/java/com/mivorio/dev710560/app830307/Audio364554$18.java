/*
 * Shows the track-info dialog with only the item's title and description, setting artist, album,
 * year and shoutcast to empty strings, after removing dialog 3 and the loading indicator.
 */
package com.mivorio.dev710560.app830307;

final class Audio364554$18
  implements Runnable
{
  final Audio364554 audio;
  final AudioItem item;

  Audio364554$18(Audio364554 audio, AudioItem item)
  {
    this.audio = audio;
    this.item = item;
  }

  @Override
  public final void run()
  {
    this.audio.removeDialog(3);
    this.audio.hideTrackInfoLoading();
    // Here the dialog is prepared before the fields are filled, unlike the TrackInfo listener,
    // which prepares it after updating the views.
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
