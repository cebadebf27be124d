package com.mivorio.dev710560.app830307;

import android.widget.Toast;

final class Audio364508$19 implements Runnable
{
    final  Audio364508 this$0;

    Audio364508$19(Audio364508 audioactivity)
    {
        this.this$0 = audioactivity;
    }

    @Override
    public final void run()
    {
        this$0.removeDialog(3);
        // Duration 1 equals Toast.LENGTH_LONG.
        Toast.makeText(this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
