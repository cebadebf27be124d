package com.mivorio.dev710560.app830307;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable
{
	final Audio364564 activity;

	TrackInfoErrorRunnable(Audio364564 audio364564)
	{
		super();
		this.activity = audio364564;
	}

	@Override
	public final void run()
	{
		// On failure, the loading dialog is removed and a long toast is shown instead of the info
		// dialog.
		activity.removeDialog(3);
		Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
