/*
 * Removes dialog 3 from the outer Audio364559 and shows a long toast with the
 * unable_to_get_track_info message.
 */
package com.mivorio.dev710560.app830307;

import android.widget.Toast;

final class
Audio364559$19 implements Runnable
{
	final Audio364559 outer;
	
	Audio364559$19(final Audio364559 outer) {
		this.outer = outer;
	}

	@Override
	public final void run() {
		outer.removeDialog(3);
		// The outer Audio364559 serves as the Context for the toast.
		Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
