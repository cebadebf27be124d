package com.mivorio.dev710560.app830307;

import android.widget.Toast;

final class Audio364549$19 implements Runnable {
    final Audio364549 this$0;

    Audio364549$19(Audio364549 this$0) {
        this.this$0 = this$0;
    }

    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        // The duration 1 equals Toast.LENGTH_LONG. Dialog 3 is removed first.
        Toast.makeText(this.this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
