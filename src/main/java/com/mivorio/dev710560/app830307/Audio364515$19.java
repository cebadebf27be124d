/*
 * Failure path for track info: closes dialog 3 and shows a long toast with the
 * unable_to_get_track_info string.
 */
package com.mivorio.dev710560.app830307;

import android.widget.Toast;

final class Audio364515$19 implements Runnable {
	final Audio364515 outer;

    Audio364515$19(final Audio364515 outer) {
        this.outer = outer;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
