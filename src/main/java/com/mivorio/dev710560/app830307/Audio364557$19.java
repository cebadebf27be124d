/*
 * Runnable that removes dialog 3 and shows a long toast with the unable_to_get_track_info message.
 */
package com.mivorio.dev710560.app830307;

import android.widget.Toast;

final class Audio364557$19 implements Runnable {
    final Audio364557 audio;

    Audio364557$19(Audio364557 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG)
        .show();
    }
}
