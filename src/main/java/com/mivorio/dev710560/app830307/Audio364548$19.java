package com.mivorio.dev710560.app830307;

import android.widget.Toast;

final class Audio364548$19 implements Runnable {
    final Audio364548 activity;

    Audio364548$19(Audio364548 audio364548) {
        this.activity = audio364548;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        // Dialog 3 is removed first, so it does not stay over the toast.
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
