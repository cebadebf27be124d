package com.mivorio.dev710560.app830307;

import android.widget.Toast;

final class Audio364504$19 implements Runnable {
	final Audio364504 this$0;
	Audio364504$19(Audio364504 this$0) {
		this.this$0 = this$0;
	}
	@Override
	public final void run() {
		// Dialog 3 is removed before the toast so it does not stay on screen.
		this$0.removeDialog(3);
		Toast.makeText(this$0,R.string.unable_to_get_track_info,Toast.LENGTH_LONG).show();
	}
}
