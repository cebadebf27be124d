/*
 * Removes dialog 3 from the activity and shows a long toast with the unable_to_get_track_info
 * string.
 */
package com.mivorio.dev710560.app830307;

import android.widget.Toast;

/* anonymous class */
final class Audio364563$19
	implements Runnable
{

	@Override
	public final void run()
	{
		activity.removeDialog(3);
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

	final Audio364563 activity;

	Audio364563$19(Audio364563 audio364563)
	{
		super();
		activity = audio364563;
	}
}
