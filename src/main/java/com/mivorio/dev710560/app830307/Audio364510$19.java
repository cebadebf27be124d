package com.mivorio.dev710560.app830307;

import android.widget.Toast;

final class Audio364510$19 implements Runnable {

    final Audio364510 owner;

    Audio364510$19(Audio364510 audio364510) {
        super();
        owner = audio364510;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        // Closes dialog 3, then reports failure with a long toast.
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
