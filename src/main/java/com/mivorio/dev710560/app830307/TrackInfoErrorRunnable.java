package com.mivorio.dev710560.app830307;

import android.widget.Toast;

/**
 * Closes dialog 3 and shows a long toast instead of track info. Any screen (364509, 364564 and
 * 364566 wrote it) hands itself in.
 */
final class TrackInfoErrorRunnable implements Runnable {

    TrackInfoErrorRunnable(MivorioActivity outer) {
        super();

        this.outer = outer;
    }

    private final MivorioActivity outer;

    @Override
    public final void run() {
        outer.removeDialog(3);

        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
