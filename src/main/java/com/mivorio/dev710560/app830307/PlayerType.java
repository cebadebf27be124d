package com.mivorio.dev710560.app830307;

/** How the player gets its audio; the screens read it in onStart. */
public enum PlayerType {
	STREAM
}
