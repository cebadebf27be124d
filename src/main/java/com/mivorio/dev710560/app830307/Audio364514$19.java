/*
 * Reports a failed track-info request by removing the owner's dialog 3 and showing a long toast,
 * with the owner as context.
 */
package com.mivorio.dev710560.app830307;

import android.widget.Toast;

final class Audio364514$19 implements Runnable {
    final /* synthetic */ Audio364514 owner;
    
    Audio364514$19(final Audio364514 owner) {
        this.owner = owner;
    }
    
    @Override
    public final void run() {
        this.owner.removeDialog(3);
        // Dialog 3 is closed first.
        Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
