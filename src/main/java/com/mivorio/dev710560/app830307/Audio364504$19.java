/*
 * Removes dialog 3 and shows a long toast that track info could not be obtained.
 */
package com.mivorio.dev710560.app830307;

import android.widget.Toast;

final class Audio364504$19 implements Runnable {
	final Audio364504 owner;
	Audio364504$19(Audio364504 owner) {
		this.owner = owner;
	}
	@Override
	public final void run() {
		owner.removeDialog(3);
		Toast.makeText(owner,R.string.unable_to_get_track_info,Toast.LENGTH_LONG).show();
	}
}
