/*
 * Stand-in for the ad service's settings (see AdManager): the ad positions that the screens name.
 */
package com.mivorio.dev710560.app830307;

final class AdConfig {

	enum AdPosition {
		CONTENT
	}

	private AdConfig() {
	}
}
