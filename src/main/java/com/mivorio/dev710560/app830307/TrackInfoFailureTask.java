/*
 * Runnable for a failed track info lookup: removes dialog 3 and shows a long toast saying the info
 * is unavailable.
 */
package com.mivorio.dev710560.app830307;

import android.widget.Toast;

final class TrackInfoFailureTask implements Runnable {
	final Audio364503 owner;

	TrackInfoFailureTask(Audio364503 owner) {
		this.owner = owner;
	}
	@Override
	public final void run() {
			owner.removeDialog(3);
			Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
