/*
 * Closes a failed track-info request on the owner by removing its dialog and showing a long error
 * toast.
 */
package com.mivorio.dev710560.app830307;

import android.widget.Toast;

final class Audio364501$19 implements Runnable {
	final Audio364501 owner;

	Audio364501$19(Audio364501 audio364501) {
		this.owner = audio364501;
	}

	@Override
	public final void run() {
		this.owner.removeDialog(3);
		// Dialog 3 is removed first.
		Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
