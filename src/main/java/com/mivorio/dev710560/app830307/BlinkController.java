package com.mivorio.dev710560.app830307;

import android.os.Handler;
import android.os.Looper;

/** Runs a tick every half second on the main thread, e.g. to blink the time while paused. */
class BlinkController {

	private static final long INTERVAL_MS = 500;

	private final Handler handler = new Handler(Looper.getMainLooper());
	private final Runnable loop;

	BlinkController(final Runnable tick) {
		loop = new Runnable() {
			@Override
			public void run() {
				tick.run();
				handler.postDelayed(this, INTERVAL_MS);
			}
		};
	}

	/** Starts ticking; calling it again restarts the interval instead of adding a second loop. */
	void start() {
		handler.removeCallbacks(loop);
		handler.postDelayed(loop, INTERVAL_MS);
	}

	void stop() {
		handler.removeCallbacks(loop);
	}
}
