package com.mivorio.dev710560.app830307;

import android.widget.Toast;

final class Audio364565$19 implements Runnable {
    final Audio364565 this$0;

    Audio364565$19(Audio364565 audio364565) {
        super();
        this.this$0 = audio364565;
    }

    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        // Removes dialog 3 first. Duration 1 is Toast.LENGTH_LONG.
        Toast.makeText(this.this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
