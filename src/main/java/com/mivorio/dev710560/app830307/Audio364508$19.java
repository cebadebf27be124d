/*
 * Runnable that closes dialog 3 on the activity and shows a long toast saying track info could not
 * be fetched.
 */
package com.mivorio.dev710560.app830307;

import android.widget.Toast;

final class Audio364508$19 implements Runnable
{
    final  Audio364508 owner;

    Audio364508$19(Audio364508 audioactivity)
    {
        this.owner = audioactivity;
    }

    @Override
    public final void run()
    {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
