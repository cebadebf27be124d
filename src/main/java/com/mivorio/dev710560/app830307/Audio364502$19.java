package com.mivorio.dev710560.app830307;

import android.widget.Toast;

/**
 * Closes dialog 3 and shows a long toast with the unable_to_get_track_info string, using the owner
 * as context.
 */
final class Audio364502$19 implements Runnable {
    Audio364502$19(Audio364502 owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    final Audio364502 owner;
}
