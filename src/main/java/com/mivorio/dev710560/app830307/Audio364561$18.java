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
		// Same display as the track-info callback, with every metadata field blank; only title and
		// description come from the item.
		audio.removeDialog(3);
		Audio364561.access$5300(audio);
		Audio364561.access$5500(audio);
		audio.infoTitle = audioItem.title;
		audio.infoArtist = "";
		audio.infoAlbum = "";
		audio.infoGenre = "";
		audio.infoComment = "";
		audio.infoDescription = audioItem.description;
		Audio364561.access$5100(audio);
		audio.showingTrackInfo = true;
		audio.showDialog(2);
	}
}
