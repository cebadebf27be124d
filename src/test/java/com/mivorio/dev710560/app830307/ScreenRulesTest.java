package com.mivorio.dev710560.app830307;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.util.concurrent.Callable;

/** The rules in which a playlist screen's own code differs from the others: its track info and its toasts. */
@RunWith(RobolectricTestRunner.class)
public class ScreenRulesTest extends ScreenTest {

	void awaitToast(final int text) {
		services.await(app.getString(text), new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return app.getString(text).equals(ShadowToast.getTextOfLatestToast());
			}
		});
	}

	@Test
	public void screen01SaysSoWhenAStreamHasNoTrackInfo() throws IOException {
		streamServer.close();
		open(Audio364501.class, 3);
		contextItem(1, 6);
		awaitToast(R.string.error_no_track_info);
	}
}
