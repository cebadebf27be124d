/*
 * Ends a track-info request in failure: it removes dialog 3, then shows a long toast with the
 * unable_to_get_track_info string.
 */
package com.mivorio.dev710560.app830307;

import android.widget.Toast;

final class Audio364516$19
implements Runnable {
    final Audio364516 activity;

    Audio364516$19(Audio364516 audio364516Activity) {
        this.activity = audio364516Activity;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
