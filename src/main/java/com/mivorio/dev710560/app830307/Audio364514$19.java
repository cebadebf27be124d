package com.mivorio.dev710560.app830307;

import android.widget.Toast;

final class Audio364514$19 implements Runnable {
    final /* synthetic */ Audio364514 this$0;
    
    Audio364514$19(final Audio364514 this$0) {
        this.this$0 = this$0;
    }
    
    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        // Dialog 3 is closed first. Duration 1 equals Toast.LENGTH_LONG.
        Toast.makeText(this.this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
