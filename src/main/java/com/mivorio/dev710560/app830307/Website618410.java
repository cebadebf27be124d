/*
 * Runs one WebView screen that opens a page named by an intent extra under the bundled asset
 * folder, a restored saved state, or a URL from a string resource, in that order of preference.
 * Link taps go through LinkWebViewClient: it hands tel, sms, mailto, geo, market and vnd.youtube
 * links and custom intent URIs to other apps by intent and lets the WebView load the rest, keeping
 * lastUrl so an about:blank navigation can replay the last target. ChromeClient answers page
 * geolocation prompts; when runtime permission is missing it parks the WebView callback in
 * geoCallback and geoOrigin until onRequestPermissionsResult answers it. Page start and finish
 * events set pageLoading and expand or collapse the refresh menu item's action view.
 */
package com.mivorio.dev710560.app830307;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.DownloadListener;
import android.webkit.GeolocationPermissions;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URI;
import java.net.URISyntaxException;

public class Website618410 extends MivorioActivity {

	/**
	 * Requested together with request code 1, which onRequestPermissionsResult matches to find the
	 * pending geolocation prompt.
	 */
	private static String[] locationPermissions = new String[]{
			Manifest.permission.ACCESS_FINE_LOCATION,
			Manifest.permission.ACCESS_COARSE_LOCATION};

	private static MivorioActivity.ActivityHelper activityHelper = new MivorioActivity.ActivityHelper();
	/**
	 * -1 means not yet set; onCreate reads it from AppStrings only in that case.
	 */
	int navigationMode = -1;
	MenuItem refreshItem;
	WebView webView;
	private int pendingValue = -1;
	/**
	 * When false, sms and smsto links go to openExternalUri; when true they instead reach the
	 * branch that converts every non-special link with IntentFactory.toIntentUri.
	 */
	private boolean useCustomIntents = false;
	private boolean pageLoading = false;
	/**
	 * Gates both the WebView geolocation setting and ChromeClient's prompt handling; while it is
	 * false every prompt is denied.
	 */
	private boolean geolocationEnabled = false;
	/**
	 * Drives built-in zoom, zoom support, overview mode and wide viewport together in onCreate.
	 */
	private boolean zoomEnabled = true;
	/**
	 * geoCallback and geoOrigin hold one geolocation prompt between the permission request and its
	 * result; onRequestPermissionsResult clears both after answering.
	 */
	private GeolocationPermissions.Callback geoCallback = null;
	private String geoOrigin = null;

	/**
	 * Normalizes the URL path so "." and ".." segments are resolved before the prefix test. For
	 * example, navigationPage "/../x.html" gives path "/android_asset/Website618410/../x.html",
	 * which normalizes to "/android_asset/x.html" and does not start with
	 * "/android_asset/Website618410", so the result is false.
	 */
	private static boolean isWithinAssetBase(String base, String url) {
		// Any backslash rejects the URL before parsing, so only '/'-separated paths reach
		// normalization.
		if (url.indexOf('\\') >= 0)
			return false;
		String basePath = Uri.parse(base).getPath();
		String path = Uri.parse(url).getPath();
		if (basePath == null || path == null)
			return false;
		try {
			// A URI built from the path alone; if it cannot be built, the URL counts as outside
			// the base.
			String normalized = new URI(null, null, path, null).normalize().getPath();
			return normalized != null && normalized.startsWith(basePath);
		} catch (URISyntaxException e) {
			return false;
		}
	}

	/**
	 * Calls a no-argument WebView method by name through reflection; a missing or failing method
	 * is silently skipped.
	 */
	private void invokeWebViewMethod(String methodName) {
		if (webView != null) {
			try {
				Method method = WebView.class.getMethod(methodName);
				method.invoke(webView);
			} catch (NoSuchMethodException | IllegalAccessException | InvocationTargetException e) {
				// the WebView lacks the method or it cannot be called; ignore
			}
		}
	}

	/**
	 * No-op until onCreateOptionsMenu has set refreshItem.
	 */
	protected final void showRefreshProgress() {
		if (refreshItem != null)
			android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Website618410_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Website";
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		return activityHelper.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		if (navigationMode == -1)
			navigationMode = AppStrings.getNavigationMode(this);

		setToolbarTitle(R.string.Website618410_activity_title);

		// Must run before the CookieSyncManager.getInstance calls in onPause, onResume and
		// onPageFinished, which need an existing instance.
		CookieSyncManager.createInstance(this);
		webView = (WebView) findViewById(R.id.webView1);
		webView.setWebChromeClient(new ChromeClient());
		if (geolocationEnabled)
			webView.getSettings().setGeolocationEnabled(true);

		webView.setWebViewClient(new LinkWebViewClient());

		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		webView.getSettings().setLightTouchEnabled(true);
		webView.getSettings().setDatabaseEnabled(true);
		webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
		webView.getSettings().setDomStorageEnabled(true);
		// Mixed-content mode and third-party cookie acceptance exist only from API 21.
		if (Build.VERSION.SDK_INT >= 21) {
			webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
			CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
		}

		if (Build.VERSION.SDK_INT > 7)
			webView.getSettings().setPluginState(WebSettings.PluginState.ON);

		webView.getSettings().setBuiltInZoomControls(zoomEnabled);
		webView.getSettings().setDisplayZoomControls(false);
		webView.getSettings().setSupportZoom(zoomEnabled);
		webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
		webView.getSettings().setUseWideViewPort(zoomEnabled);

		// Downloads are handed to another app as ACTION_VIEW with the server's MIME type; if no
		// activity matches, IntentLauncher.openUrl gets the plain URL instead.
		webView.setDownloadListener(new DownloadListener() {

			@Override
			public void onDownloadStart(String url, String userAgent, String contentDisposition,
			                            String mimetype, long contentLength) {

				Intent i = new Intent(Intent.ACTION_VIEW);
				i.setDataAndType(Uri.parse(url), mimetype);
				try {
					startActivity(i);
				} catch (ActivityNotFoundException e) {
					IntentLauncher.openUrl(webView.getContext(), url);
				}
			}
		});

		String navigationPage = "";
		{
			Intent intent = getIntent();
			if (intent != null)
				navigationPage = intent.getStringExtra("com.mivorio.dev710560.app830307.NAVIGATION_PAGE");
		}

		// A non-empty navigation extra wins over a saved state, but is loaded only if its path
		// stays under this asset base; otherwise a saved state is restored, and with none the
		// default URL from resources loads.
		String pageBase = "file:///android_asset/Website618410";
		if (navigationPage != null && !navigationPage.equals("")
				&& isWithinAssetBase(pageBase, pageBase + navigationPage)) {
			String url = pageBase + navigationPage;
			webView.loadUrl(url);
		} else {

			if (savedInstanceState != null) {
				webView.restoreState(savedInstanceState);
			} else {

				String url = getString(R.string.Website618410_webview_content);
				webView.loadUrl(url);
			}
		}

		// onDelayedAdLoad repeats this call into the same layout.
		AdManager.loadAd(
				this,
				(LinearLayout) findViewById(R.id.contentAdLayout),
				AdConfig.AdPosition.CONTENT);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		getMenuInflater().inflate(R.menu.webview_options_menu, menu);
		refreshItem = menu.findItem(R.id.refresh);
		// The menu can be built after onPageStarted already fired, so the progress view is
		// expanded here too.
		if (pageLoading)
			showRefreshProgress();

		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdManager.loadAd(
				this,
				(LinearLayout) findViewById(R.id.contentAdLayout),
				AdConfig.AdPosition.CONTENT);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back first walks the WebView history and leaves the activity only when there is nothing
		// to go back to.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack()) {
			webView.goBack();
			return true;
		} else
			return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int i = item.getItemId();
		// The refresh item is consumed even when there is no WebView to reload.
		if (i == R.id.refresh) {
			if (webView != null) {
				webView.reload();
			}
			return true;
		} else
			return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Pauses the WebView and stops cookie syncing; onResume undoes both in reverse order.
		invokeWebViewMethod("onPause");
		CookieSyncManager.getInstance().stopSync();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

		// Anything other than request code 1 with a pending prompt goes to the superclass
		// unchanged.
		if (requestCode != 1 || geoCallback == null || geoOrigin == null) {
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			return;
		}

		{
			boolean success = true;
			// Access is granted only when results are non-empty and every entry is granted; an
			// empty array counts as denied.
			if (grantResults.length > 0) {
				for (int i : grantResults)
					if (i != PackageManager.PERMISSION_GRANTED) {
						success = false;
						break;
					}
			} else
				success = false;

			// The last argument false asks the WebView not to retain the decision for the origin.
			geoCallback.invoke(geoOrigin, success, false);
			geoCallback = null;
			geoOrigin = null;
		}
	}

	@Override
	protected void onResume() {
		super.onResume();

		invokeWebViewMethod("onResume");
		CookieSyncManager.getInstance().startSync();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Pairs with restoreState in onCreate, which uses this bundle when no navigation extra
		// applies.
		webView.saveState(outState);
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.webview_main);
	}

	private final class ChromeClient extends WebChromeClient {

		@Override
		public void onExceededDatabaseQuota(String url, String databaseIdentifier,
		                                    long currentQuota, long estimatedSize, long totalUsedQuota,
		                                    WebStorage.QuotaUpdater quotaUpdater) {
			// Grants twice the page's estimate; an estimate of 5 MB yields a 10 MB quota.
			quotaUpdater.updateQuota(2 * estimatedSize);
		}

		@Override
		public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
			if (geolocationEnabled) {
				// With both permissions already granted the page is allowed at once and nothing is
				// stored.
				if (android.support.v4.content.ContextCompat.checkSelfPermission(Website618410.this, Manifest.permission.ACCESS_FINE_LOCATION)
						== PackageManager.PERMISSION_GRANTED &&
						android.support.v4.content.ContextCompat.checkSelfPermission(Website618410.this, Manifest.permission.ACCESS_COARSE_LOCATION)
								== PackageManager.PERMISSION_GRANTED) {
					callback.invoke(origin, true, false);
					return;
				} else {
					// Stored before any request so the result callback or the dialog listeners can
					// answer the page later.
					geoCallback = callback;
					geoOrigin = origin;

					// The explanatory dialog appears only when the system says a rationale should
					// be shown for either permission; otherwise the request goes straight out.
					if (!ActivityCompat.shouldShowRequestPermissionRationale(Website618410.this, Manifest.permission.ACCESS_FINE_LOCATION) &&
							!ActivityCompat.shouldShowRequestPermissionRationale(Website618410.this, Manifest.permission.ACCESS_COARSE_LOCATION)) {
						ActivityCompat.requestPermissions(Website618410.this, locationPermissions, 1);
						return;
					} else {
						String message = getString(R.string.location_permission_request);
						DialogInterface.OnClickListener btnListener = new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								switch (which) {
									case DialogInterface.BUTTON_POSITIVE:
										ActivityCompat.requestPermissions(Website618410.this, locationPermissions, 1);
										break;
									case DialogInterface.BUTTON_NEGATIVE:
										// Cancel and dismissing the dialog both deny the pending
										// origin.
										geoCallback.invoke(geoOrigin, false, false);
										break;
								}
							}
						};
						DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								geoCallback.invoke(geoOrigin, false, false);
							}
						};
						new android.support.v7.app.AlertDialog.Builder(
								Website618410.this).setMessage(message).setPositiveButton(android.R.string.ok,
								btnListener).setNegativeButton(android.R.string.cancel, btnListener).setOnCancelListener(cancelListener)
								.
										create().show();
						return;
					}
				}
			}

			// Reached only when geolocation is disabled, so the page is refused.
			callback.invoke(origin, false, false);
		}

	}

	private final class LinkWebViewClient extends WebViewClient {

		/**
		 * Last target handled or loaded; the about:blank case in shouldOverrideUri replays it.
		 */
		String lastUrl = "";

		/**
		 * Records lastUrl before trying, so a failed launch is still what about:blank replays; any
		 * exception becomes a toast and a false result.
		 */
		private boolean openExternalUri(Uri uri, String defaultScheme) {
			lastUrl = uri.toString();
			try {
				Intent intent = IntentLauncher.createIntent(uri, defaultScheme);
				startActivity(intent);
				return true;
			} catch (Exception e) {
				Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
				return false;
			}
		}

		/**
		 * Returns true when the app dealt with the link itself and false to let the WebView load
		 * it. Order matters: custom intent URIs first, then the fixed schemes, then the
		 * useCustomIntents branch, then the about:blank replay.
		 */
		private boolean shouldOverrideUri(WebView view, Uri uri) {
			String scheme = uri.getScheme();
			String url = uri.toString();

			// Custom intent URIs are always consumed, whether or not IntentLauncher.launch
			// succeeds; failure only shows a toast.
			boolean customIntent = UriChecks.isCustomIntentUri(uri);
			if (customIntent) {
				if (!IntentLauncher.launch(Website618410.this, uri)) {
					String s = UriChecks.toDisplayString(uri);
					Toast.makeText(
							getApplicationContext(),
							getString(R.string.failed_to_open_url,
									s),
							Toast.LENGTH_SHORT).show();
				}
				lastUrl = uri.toString();
				return true;
			} else {

				// tel links are rewritten by UriChecks.toDialUri and opened in the dialer rather
				// than called directly.
				if ("tel".equals(scheme)) {
					startIntentWithFallback(
							Intent.ACTION_DIAL,
							IntentFactory.withFlags(UriChecks.toDialUri(uri),
									5432),
							R.string.dialer_not_available);
					return true;
				}

				if (!useCustomIntents && ("sms".equals(scheme) || "smsto".equals(scheme))) {
					openExternalUri(IntentFactory.withFlags(
							uri, 5432), scheme);
					return true;
				}

				if ("mailto".equals(scheme)) {

					startIntentWithFallback(
							Intent.ACTION_VIEW,
							IntentFactory.withFlags(uri, 5418),
							R.string.no_email_clients_configured);
					return true;
				}

				if ("geo".equals(scheme)) {
					startIntentWithFallback(
							Intent.ACTION_VIEW,
							IntentFactory.withFlags(uri, 5418),
							R.string.no_app_found_to_open_map_location);
					return true;
				}

				if ("market".equals(scheme)) {
					startIntentWithFallback(
							Intent.ACTION_VIEW,
							IntentFactory.withFlags(uri, 5432),
							R.string.no_app_found_to_open_market_link);
					return true;
				}

				if ("vnd.youtube".equals(scheme)) {
					startIntentWithFallback(
							Intent.ACTION_VIEW,
							IntentFactory.withFlags(uri, 5383),
							R.string.no_app_found_to_open_url);
					return true;
				}

				// URIs accepted by UriChecks.isHttpUri stay in the WebView; any other is converted
				// with IntentFactory.toIntentUri and opened outside, and a missing app gives a
				// toast but still consumes the link.
				if (useCustomIntents) {
					Uri outUri = null;
					String outUrl = null;

					try {
						if (UriChecks.isHttpUri(uri)) {
							lastUrl = url;
							return false;
						}

						outUri = IntentFactory.toIntentUri(uri);
						outUrl = outUri.toString();

						try {
							IntentLauncher.openUrl(view.getContext(), outUrl);
						} catch (ActivityNotFoundException e) {
							Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
						}
						lastUrl = outUrl;
						return true;
					} catch (Exception e) {
						// fall through to the error message below
					}

					// The failure toast shows the abbreviated URI for ones isHttpUri accepts, the
					// converted URI once conversion succeeded, and the raw URI otherwise.
					String s;
					if (UriChecks.isHttpUri(uri)) {
						s = getString(R.string.failed_to_open_url, UriChecks.abbreviate(UriChecks.toDisplayString(uri)));
					} else if (outUri != null) {
						Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriChecks.toDisplayString(outUri)), Toast.LENGTH_SHORT).show();
						lastUrl = outUrl;
						return true;
					} else {
						s = getString(R.string.failed_to_open_url, UriChecks.toDisplayString(uri));
					}
					Toast.makeText(getApplicationContext(), s, Toast.LENGTH_SHORT).show();
					lastUrl = url;
					return true;
				}

				// This asset URL is left to the WebView without updating lastUrl.
				if ("file:///android_asset/webkit/".equals(url))
					return false;

				// about:blank replays the previous target: a last scheme from the list below goes
				// back through shouldOverrideUri so the external app opens again, and anything
				// else is reloaded in the WebView. After a mailto tap, for example, lastUrl holds
				// that mailto URI and about:blank reopens the mail app.
				if ("about:blank".equalsIgnoreCase(url)) {
					Uri uri2 = Uri.parse(lastUrl);
					boolean b = false;
					if (uri2 != null) {
						String lastScheme = uri2.getScheme();
						b = "mivorio".equals(lastScheme);
						b = b || "tel".equals(lastScheme);
						b = b || "mailto".equals(lastScheme);
						b = b || "geo".equals(lastScheme);
						b = b || "market".equals(lastScheme);
						b = b || "vnd.youtube".equals(lastScheme);
						b = b || "sms".equals(lastScheme);
						b = b || "smsto".equals(lastScheme);
					}
					if (b) {
						shouldOverrideUri(view, uri2);
						return true;
					}

					view.loadUrl(lastUrl);
					return true;
				}
				// Ordinary page loads are recorded here and then left to the WebView by the false
				// below.
				lastUrl = url;

			}

			return false;
		}

		/**
		 * Records the target before launching; any failure shows the given message unless its id
		 * is 0, and returns false.
		 */
		private boolean startIntentWithFallback(String action, Uri uri, int fallbackMessageId) {
			lastUrl = uri.toString();
			try {
				Intent intent = new Intent(action, uri);
				startActivity(intent);
				return true;
			} catch (Exception e) {
				if (fallbackMessageId != 0)
					Toast.makeText(getApplicationContext(), fallbackMessageId, Toast.LENGTH_SHORT).show();
				return false;
			}
		}

		@Override
		public void onLoadResource(WebView view, String url) {
		}

		@Override
		public void onPageFinished(WebView view, String url) {

			// Clears the loading state, hides the refresh progress and flushes cookies to storage
			// once the page is done.
			pageLoading = false;
			if (refreshItem != null)
				android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);

			CookieSyncManager.getInstance().sync();
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			pageLoading = true;
			showRefreshProgress();
		}

		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {

		}

		@Override
		public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
			return super.shouldInterceptRequest(view, url);
		}

		/**
		 * The request-based overload and the string one both route to shouldOverrideUri, so link
		 * handling is the same on every API level.
		 */
		@Override
		@TargetApi(Build.VERSION_CODES.N)
		public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
			return shouldOverrideUri(view, request.getUrl());
		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// A null or empty URL is consumed and stored as lastUrl instead of being loaded.
			if (url != null && !url.equals(""))
				return shouldOverrideUri(view, Uri.parse(url));

			lastUrl = url;
			return true;
		}
	}
}
