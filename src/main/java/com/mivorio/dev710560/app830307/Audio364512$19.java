/*
 * Runnable that removes dialog 3 from Audio364512 and shows a long toast saying track info could
 * not be obtained.
 */
package com.mivorio.dev710560.app830307;

import android.widget.Toast;

final class Audio364512$19 implements Runnable {

    final Audio364512 audio;

    Audio364512$19(Audio364512 audio) {
    	this.audio = audio;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
