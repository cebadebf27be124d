package com.mivorio.dev710560.app830307;

import android.widget.Toast;

final class Audio364510$19 implements Runnable {

    final Audio364510 this$0;

    Audio364510$19(Audio364510 audio364510) {
        super();
        this$0 = audio364510;
    }

    @Override
    public final void run() {
        this$0.removeDialog(3);
        // Closes dialog 3, then reports failure with a long toast; 1 is Toast.LENGTH_LONG.
        Toast.makeText(this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
