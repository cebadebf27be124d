package com.mivorio.dev710560.app830307;

import android.widget.Toast;

final class Audio364513$19
	implements Runnable
{

	final Audio364513 outer;

	Audio364513$19(Audio364513 audio364513)
	{
		outer = audio364513;
	}

	@Override
	public final void run()
	{
		outer.removeDialog(3);
		// Dialog 3 is dismissed before the toast is shown.
		Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
