package com.mivorio.dev710560.app830307;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/** Whether the device is online; the cache asks before it downloads or deletes. */
final class NetworkState {

	private static Context context;

	private NetworkState() {
	}

	/** Called by the components that ask, before they ask. */
	static void init(Context c) {
		context = c.getApplicationContext();
	}

	static boolean isAvailable() {
		ConnectivityManager cm = context == null ? null : (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}
}
