/*
 * Robolectric tests of the Website618410 screen, which shows bundled HTML pages in a WebView.
 * Helpers open the screen with an optional NAVIGATION_PAGE extra and reach the WebView's shadow.
 * The tests cover opening it from the launcher list, keeping requested pages inside the asset
 * folder, refresh and back keys, handing tel, mailto and unknown links to other apps, downloads
 * and geolocation prompts.
 */
package com.mivorio.dev710560.app830307;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.view.KeyEvent;
import android.webkit.GeolocationPermissions;
import android.webkit.WebView;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class WebsiteTest {

	private static final String BASE = "file:///android_asset/Website618410";

	/** Opens the screen the way the launcher does, with an optional NAVIGATION_PAGE extra. */
	static Website618410 open(String page) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), Website618410.class);
		if (page != null)
			intent.putExtra("com.mivorio.dev710560.app830307.NAVIGATION_PAGE", page);
		// setup() takes the activity through create, start and resume, so the WebView has already
		// loaded its first page.
		return Robolectric.buildActivity(Website618410.class, intent).setup().get();
	}

	static ShadowWebView web(Website618410 a) {
		return shadowOf((WebView) a.findViewById(R.id.webView1));
	}

	@Test
	public void launcherListsWebsiteAndOpensIt() {
		Activity000 launcher = Robolectric.buildActivity(Activity000.class).setup().get();
		assertEquals("Mivorio", launcher.getTitle().toString());
		ListView list = (ListView) launcher.findViewById(R.id.screens);
		int row = -1;
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			if ("Website".equals(list.getAdapter().getItem(i).toString()))
				row = i;
		assertTrue(row >= 0);
		shadowOf(list).performItemClick(row);
		Intent started = shadowOf(launcher).getNextStartedActivity();
		assertEquals(Website618410.class.getName(), started.getComponent().getClassName());

		// The screen is built from the very intent the launcher started.
		Website618410 site = Robolectric.buildActivity(Website618410.class, started).setup().get();
		assertEquals("Website", site.getTitle().toString());
		// The home menu item must be handled, start the launcher and finish this screen.
		assertTrue(shadowOf(site).clickMenuItem(android.R.id.home));
		assertEquals(Activity000.class.getName(), shadowOf(site).getNextStartedActivity().getComponent().getClassName());
		assertTrue(site.isFinishing());
	}

	@Test
	public void navigationPageMustStayInsideTheAssetBase() {
		assertEquals(BASE + "/index.html", web(open(null)).getLastLoadedUrl());
		assertEquals(BASE + "/page2.html", web(open("/page2.html")).getLastLoadedUrl());
		// A ".." segment would climb out of the asset folder, so the default index.html is loaded
		// instead.
		assertEquals(BASE + "/index.html", web(open("/../secret.html")).getLastLoadedUrl());
		// A backslash is refused the same way and also lands on index.html.
		assertEquals(BASE + "/index.html", web(open("/sub\\page2.html")).getLastLoadedUrl());
	}

	@Test
	public void refreshReloadsAndBackWalksTheHistory() {
		Website618410 a = open(null);
		ShadowWebView web = web(a);
		assertTrue(shadowOf(a).clickMenuItem(R.id.refresh));
		assertEquals(1, web.getReloadInvocations());

		// With history available, back goes one page back and the screen stays open.
		web.setCanGoBack(true);
		a.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals(1, web.getGoBackInvocations());
		assertFalse(a.isFinishing());
		web.setCanGoBack(false);
		a.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		// With no history the count stays at 1: back is no longer passed to the WebView.
		assertEquals(1, web.getGoBackInvocations());
	}

	@Test
	public void linksLeaveForOtherAppsOrStayInTheWebView() {
		Website618410 a = open(null);
		WebView view = (WebView) a.findViewById(R.id.webView1);
		android.webkit.WebViewClient client = web(a).getWebViewClient();

		assertTrue(client.shouldOverrideUrlLoading(view, "tel:+1 555-0100"));
		Intent dial = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		// The spaces and dash are gone from the dialled number: +1 555-0100 becomes +15550100.
		assertEquals("tel:+15550100", dial.getData().toString());

		assertTrue(client.shouldOverrideUrlLoading(view, "mailto:someone@example.org"));
		Intent mail = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, mail.getAction());
		assertEquals("mailto:someone@example.org", mail.getData().toString());

		// false lets an ordinary http link load inside the WebView, and no activity is started.
		assertFalse(client.shouldOverrideUrlLoading(view, "http://127.0.0.1/page.html"));
		assertNull(shadowOf(a).getNextStartedActivity());

		// No app on this device takes the link: the screen says so.
		shadowOf((Application) RuntimeEnvironment.getApplication()).checkActivities(true);
		// After checkActivities(true), Robolectric refuses starts that no installed activity
		// resolves, so tel: and the mivorio scheme are still claimed (true) but end in a toast.
		assertTrue(client.shouldOverrideUrlLoading(view, "tel:5550100"));
		assertEquals(a.getString(R.string.dialer_not_available), ShadowToast.getTextOfLatestToast());
		assertTrue(client.shouldOverrideUrlLoading(view, "mivorio://screen"));
		assertEquals(a.getString(R.string.failed_to_open_url, "mivorio://screen"), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void downloadIsHandedToAViewIntent() {
		Website618410 a = open(null);
		// The arguments are the URL, a user agent, an empty content disposition, the MIME type and
		// a length of 10 bytes.
		web(a).getDownloadListener().onDownloadStart("http://127.0.0.1/file.pdf", "agent", "", "application/pdf", 10);
		Intent view = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("http://127.0.0.1/file.pdf", view.getDataString());
		assertEquals("application/pdf", view.getType());
	}

	@Test
	public void geolocationPromptIsAnsweredNo() {
		Website618410 a = open(null);
		// The one-element array lets the anonymous callback store its answer, and it stays null if
		// invoke is never called.
		final Boolean[] answer = new Boolean[1];
		web(a).getWebChromeClient().onGeolocationPermissionsShowPrompt("http://127.0.0.1", new GeolocationPermissions.Callback() {
			@Override
			public void invoke(String origin, boolean allow, boolean retain) {
				answer[0] = allow;
			}
		});
		// Comparing with Boolean.FALSE fails on null, so this checks both that the prompt was
		// answered and that it was denied.
		assertEquals(Boolean.FALSE, answer[0]);
	}
}
