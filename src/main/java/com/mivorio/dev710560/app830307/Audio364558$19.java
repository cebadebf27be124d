/*
 * Uses the owner as the toast's context and shows the unable_to_get_track_info text when no track
 * info can be obtained.
 */
package com.mivorio.dev710560.app830307;

import android.widget.Toast;

final class Audio364558$19 implements Runnable {
        final Audio364558 owner;

        Audio364558$19(Audio364558 audio364558) {
            this.owner = audio364558;
        }

        /**
         * Closes dialog 3 and shows a long toast.
         */
        @Override
        public final void run() {
            this.owner.removeDialog(3);
            Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }
    }
