package com.mivorio.dev710560.app830307;

import android.widget.Toast;

/**
 * Closes dialog 3 and shows a long toast instead of track info.
 */
final class TrackInfoErrorRunnable implements Runnable {

    TrackInfoErrorRunnable(Audio364509 outer) {
        super();

        this.outer = outer;
    }

    private final Audio364509 outer;

    @Override
    public final void run() {
        outer.removeDialog(3);

        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
