/*
 * Closes dialog 3 and shows a long toast saying the track info could not be fetched.
 */
package com.mivorio.dev710560.app830307;

import android.widget.Toast;

final class Audio364567$19 implements Runnable
{
	final com.mivorio.dev710560.app830307.Audio364567 owner;

	Audio364567$19(com.mivorio.dev710560.app830307.Audio364567 activity)
	{
		super();
		owner = activity;
	}

	@Override
	public final void run()
	{
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
