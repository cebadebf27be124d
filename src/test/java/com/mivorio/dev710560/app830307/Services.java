package com.mivorio.dev710560.app830307;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

/**
 * Runs the app's services the way Android does under Robolectric: each intent that the app starts
 * goes to the running instance of its service (created on first use), IntentServices work on their
 * own threads, and local broadcasts are recorded.
 */
final class Services {

	final Map<String, ServiceController<? extends Service>> live = new HashMap<>();
	final List<Intent> broadcasts = new ArrayList<>();
	private int startId;

	/** Records every local broadcast with one of these actions. */
	Services record(String... actions) {
		IntentFilter filter = new IntentFilter();
		for (String action : actions)
			filter.addAction(action);
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				broadcasts.add(intent);
			}
		}, filter);
		return this;
	}

	@SuppressWarnings("unchecked")
	<T extends Service> T get(Class<T> type) {
		ServiceController<? extends Service> c = live.get(type.getName());
		if (c == null) {
			c = Robolectric.buildService(type).create();
			live.put(type.getName(), c);
		}
		return (T) c.get();
	}

	/** Hands the intent to its service, as startService does. */
	@SuppressWarnings("unchecked")
	void deliver(Intent intent) {
		try {
			get((Class<? extends Service>) Class.forName(intent.getComponent().getClassName())).onStartCommand(intent, 0, ++startId);
		} catch (ClassNotFoundException e) {
			throw new AssertionError(e);
		}
	}

	/** The system's part: destroys a service that stopped itself. */
	void destroy(Class<? extends Service> type) {
		live.remove(type.getName()).destroy();
	}

	/** Delivers what was started and runs the main looper until cond holds (10 s at most). */
	void await(String what, Callable<Boolean> cond) {
		long end = System.currentTimeMillis() + 10000;
		try {
			while (true) {
				shadowOf(Looper.getMainLooper()).idle();
				Intent next;
				while ((next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null)
					deliver(next);
				shadowOf(Looper.getMainLooper()).idle();
				if (cond.call())
					return;
				if (System.currentTimeMillis() > end)
					fail("timed out waiting for " + what);
				Thread.sleep(10);
			}
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}

	/** Waits for a recorded broadcast with this action and returns it. */
	Intent awaitBroadcast(final String action) {
		final Intent[] found = new Intent[1];
		await(action, new Callable<Boolean>() {
			@Override
			public Boolean call() {
				for (Intent i : broadcasts)
					if (action.equals(i.getAction()))
						found[0] = i;
				return found[0] != null;
			}
		});
		return found[0];
	}
}
