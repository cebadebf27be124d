package com.mivorio.dev710560.app830307;

import android.net.Uri;

/** The URIs that the web screen puts into the intents it hands to other apps. */
final class IntentFactory {

	private IntentFactory() {
	}

	/** The int is a code of the caller's that no intent reads; the URI goes on as it is. */
	static Uri withFlags(Uri uri, int flags) {
		return uri;
	}

	/** Another app's intent filter matches the scheme in lower case only. */
	static Uri toIntentUri(Uri uri) {
		return uri.normalizeScheme();
	}
}
