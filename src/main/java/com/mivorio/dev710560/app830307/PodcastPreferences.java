package com.mivorio.dev710560.app830307;

import android.content.Context;

/** The player settings that the screens read. */
final class PodcastPreferences {

	private PodcastPreferences() {
	}

	/** The player type stored under PLAYER_TYPE in the audio preferences; STREAM by default. */
	static PlayerType getPlayerType(Context context) {
		String name = context.getSharedPreferences("com.mivorio.dev710560.app830307.AudioActivity", Context.MODE_PRIVATE)
				.getString("PLAYER_TYPE", PlayerType.STREAM.name());
		return PlayerType.valueOf(name);
	}
}
