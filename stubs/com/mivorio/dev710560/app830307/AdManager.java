/*
 * Stand-in for the app's ad service, which is not rebuilt here: it shows no ad and leaves the
 * ad layout empty. It holds only the calls that the screens make.
 */
package com.mivorio.dev710560.app830307;

import android.app.Activity;
import android.widget.LinearLayout;

final class AdManager {

	private AdManager() {
	}

	/** Would put the screen's content ad into container; the stand-in leaves it empty. */
	static void loadContentAd(Activity activity, LinearLayout container) {
		container.removeAllViews();
	}

	/** Would refresh the ads of a screen that comes back; the stand-in has none. */
	static void onActivityRestart() {
	}

	/** Would put an ad at position into container; the stand-in leaves it empty. */
	static void loadAd(Activity activity, LinearLayout container, AdConfig.AdPosition position) {
		container.removeAllViews();
	}
}
