package com.mivorio.dev710560.app830307;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/** Builds and starts the VIEW intents for links that leave the web screen. */
final class IntentLauncher {

	private IntentLauncher() {
	}

	/** A VIEW intent for uri; a uri with no scheme gets defaultScheme. */
	static Intent createIntent(Uri uri, String defaultScheme) {
		if (uri.getScheme() == null)
			uri = Uri.parse(defaultScheme + ":" + uri);
		return new Intent(Intent.ACTION_VIEW, uri);
	}

	/** Opens a link of the app's own scheme in the app; false if none of its screens takes it. */
	static boolean launch(Activity activity, Uri uri) {
		try {
			activity.startActivity(createIntent(uri, UriChecks.CUSTOM_SCHEME).setPackage(activity.getPackageName()));
			return true;
		} catch (ActivityNotFoundException e) {
			return false;
		}
	}

	/** Throws ActivityNotFoundException when no app takes the url. */
	static void openUrl(Context context, String url) {
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		if (!(context instanceof Activity))
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}
}
