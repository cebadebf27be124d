/*
 * Closes dialog 3 and shows a long toast saying that track info could not be obtained.
 */
package com.mivorio.dev710560.app830307;

import android.widget.Toast;

/* package */ final class Audio364552$19 implements Runnable {
	/* package */ Audio364552$19(Audio364552 activity) {
		outer = activity;
	}
	@Override
	public final void run() {
		outer.removeDialog(3);
		Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
	final Audio364552 outer;
}
