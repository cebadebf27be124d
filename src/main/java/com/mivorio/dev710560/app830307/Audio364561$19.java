/*
 * Closes dialog 3 and shows a long toast saying the track info could not be fetched.
 */
package com.mivorio.dev710560.app830307;

import android.widget.Toast;

final class Audio364561$19 implements Runnable {
	final Audio364561 audio;

	Audio364561$19(Audio364561 audio) {
		this.audio = audio;
	}

	@Override
	public final void run() {
		audio.removeDialog(3);
		Toast.makeText(audio, R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
	}
}
