/*
 * Runnable that removes dialog 3 and shows a long toast saying track info could not be fetched.
 */
package com.mivorio.dev710560.app830307;

import android.widget.Toast;

final class Audio364505$19 implements Runnable {

	final Audio364505 owner;

	Audio364505$19(final Audio364505 audio) {
		owner = audio;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
