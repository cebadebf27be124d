/*
 * Shows the track-info dialog for one audio item without lookup data: it closes dialog 3 and the
 * loading indicator, takes the title and description from the item and blanks every other field.
 */
package com.mivorio.dev710560.app830307;

final class Audio364561$18 implements Runnable {
	final Audio364561 audio;
	final AudioItem audioItem;

	Audio364561$18(Audio364561 audio, AudioItem audioItem) {
		this.audio = audio;
		this.audioItem = audioItem;
	}

	@Override
	public final void run() {
		audio.removeDialog(3);
		audio.hideTrackInfoLoading();
		audio.prepareTrackInfoDialog();
		audio.infoTitle = audioItem.title;
		audio.infoArtist = "";
		audio.infoAlbum = "";
		audio.infoGenre = "";
		audio.infoComment = "";
		audio.infoDescription = audioItem.description;
		audio.updateTrackInfoViews();
		audio.showingTrackInfo = true;
		audio.showDialog(2);
	}
}
