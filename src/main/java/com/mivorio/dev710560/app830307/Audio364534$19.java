/*
 * Removes dialog 3 and shows a long toast saying the track info could not be obtained.
 */
package com.mivorio.dev710560.app830307;

import android.widget.Toast;

final class Audio364534$19 implements Runnable
{
	final Audio364534 owner;
    Audio364534$19(Audio364534 audio364534) {
        super();
        owner = audio364534;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
