package com.mivorio.dev710560.app830307;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;

/** Whether the device is online and its storage usable; the cache asks before it downloads or deletes. */
final class NetworkState {

	private static Context context;

	private NetworkState() {
	}

	/** Called by the components that ask, before they ask. */
	static void init(Context c) {
		context = c.getApplicationContext();
	}

	/** Cached files can be trusted: the shared storage is mounted. */
	static boolean isStorageAvailable() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/** Queued downloads may start now: online, on a network that is not metered. */
	static boolean isDownloadAllowed() {
		return isAvailable() && !connectivity().isActiveNetworkMetered();
	}

	static boolean isAvailable() {
		ConnectivityManager cm = connectivity();
		NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	private static ConnectivityManager connectivity() {
		return context == null ? null : (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
	}
}
