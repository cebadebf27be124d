/*
 * Runnable that removes the owner's dialog 3 and shows a long toast using the
 * unable_to_get_track_info string, with the owner as context.
 */
package com.mivorio.dev710560.app830307;

import android.widget.Toast;

final class Audio364565$19 implements Runnable {
    final Audio364565 owner;

    Audio364565$19(Audio364565 audio364565) {
        super();
        this.owner = audio364565;
    }

    @Override
    public final void run() {
        this.owner.removeDialog(3);
        // Removes dialog 3 first.
        Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
