package com.mivorio.dev710560.app830307;

import android.net.Uri;
import android.telephony.PhoneNumberUtils;

/** Tests and display forms of the URIs that the web screen hands on. */
final class UriChecks {

	/** The app's own scheme for links that start one of its screens. */
	static final String CUSTOM_SCHEME = "mivorio";

	private static final int DISPLAY_LENGTH = 60;

	private UriChecks() {
	}

	static boolean isCustomIntentUri(Uri uri) {
		return CUSTOM_SCHEME.equalsIgnoreCase(uri.getScheme());
	}

	static boolean isHttpUri(Uri uri) {
		String scheme = uri.getScheme();
		return "http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme);
	}

	static String toDisplayString(Uri uri) {
		return Uri.decode(uri.toString());
	}

	static String abbreviate(String text) {
		return text.length() <= DISPLAY_LENGTH ? text : text.substring(0, DISPLAY_LENGTH - 1) + "\u2026";
	}

	/** tel:+1 (555) 010-99 becomes tel:+155501099, the form the dialer takes. */
	static Uri toDialUri(Uri uri) {
		return Uri.parse("tel:" + PhoneNumberUtils.stripSeparators(uri.getSchemeSpecificPart()));
	}
}
