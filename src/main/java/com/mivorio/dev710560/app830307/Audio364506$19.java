/*
 * Runnable that closes dialog 3 and shows the unable_to_get_track_info string in a long toast.
 */
package com.mivorio.dev710560.app830307;

import android.widget.Toast;

final class Audio364506$19 implements Runnable {
    final Audio364506 activity;

    Audio364506$19(final Audio364506 activity) {
        this.activity = activity;
    }
    
    @Override
    public final void run() {
        this.activity.removeDialog(3);
        // Dialog 3 is removed first.
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
