/*
 * Handles a track-info lookup for one audio item by closing dialog 3 and the loading indicator,
 * filling the screen's info fields, then showing dialog 2.
 */
package com.mivorio.dev710560.app830307;

final class Audio364561$17 implements TrackInfoListener {
	final Audio364561 audio;
	final AudioItem audioItem;

	Audio364561$17(Audio364561 audio, AudioItem audioItem) {
		this.audio = audio;
		this.audioItem = audioItem;
	}

	@Override
	public final void onTrackInfo(TrackInfo info) {
		audio.removeDialog(3);
		audio.hideTrackInfoLoading();
		audio.infoTitle = audioItem.title;
		// A null result still opens the dialog, with artist, album and genre blank while the title
		// and description come from the audio item.
		if (info != null) {
			audio.infoArtist = info.artist;
			audio.infoAlbum = info.album;
			audio.infoGenre = info.genre;
		} else {
			audio.infoArtist = "";
			audio.infoAlbum = "";
			audio.infoGenre = "";
		}
		audio.infoComment = "";
		audio.infoDescription = audioItem.description;
		audio.updateTrackInfoViews();
		audio.showingTrackInfo = true;
		audio.prepareTrackInfoDialog();
		audio.showDialog(2);
	}
}
