package com.mivorio.dev710560.app830307;

import android.widget.Toast;

/**
 * Reports that the track info could not be fetched
 */
final class Audio364507$19
    implements Runnable
{

    @Override
    public final void run()
    {
        outer.removeDialog(3);
        // Only the toast appears; no dialog is opened on this path.
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    final Audio364507 outer;

    Audio364507$19(Audio364507 audio364507)
    {
        super();
        outer = audio364507;
    }
}
