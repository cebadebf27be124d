package com.mivorio.dev710560.app830307;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable
{
	final Audio364566 owner;

	TrackInfoErrorRunnable(Audio364566 owner)
	{
		this.owner = owner;
	}

	@Override
	public final void run()
	{
		// Removes dialog 3 and shows a long toast instead of the info dialog.
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
