package com.mivorio.dev710560.app830307;

import java.util.Locale;

/** Playback times as the player bar shows them. */
final class TimeFormatter {

	private TimeFormatter() {
	}

	/** 65000 ms gives "1:05", 3725000 ms "1:02:05"; below 0, "0:00". */
	static String format(int ms) {
		int seconds = Math.max(ms, 0) / 1000;
		int hours = seconds / 3600;
		if (hours > 0)
			return String.format(Locale.US, "%d:%02d:%02d", hours, seconds / 60 % 60, seconds % 60);
		return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
	}
}
