/*
 * Closes dialog 3 and shows the unable_to_get_track_info string as a long toast.
 */
package com.mivorio.dev710560.app830307;

import android.widget.Toast;

final class Audio364511$19 implements Runnable {
    final Audio364511 activity;

    Audio364511$19(final com.mivorio.dev710560.app830307.Audio364511 paudioActivity) {
        activity = paudioActivity;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        Toast.makeText(activity, com.mivorio.dev710560.app830307.R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
