/*
 * Shows a web page in an embedded WebView, optionally after confirming the stored sign-in session.
 * onCreate either runs CheckSignInStatusTask, or clears all WebView cookies and loads the page at
 * once. The task calls the check URL through HttpManager and copies the saved cookies into the
 * WebView's cookie store. createView then loads the url extra with headers built by setHeaders.
 * When the check reports an expired session, Login is started for a result, and onActivityResult
 * relaunches this activity with the same url so the check runs again.
 */
package com.branofen.web;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Picture;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.branofen.BaseActivity;
import com.branofen.asynctask.AsyncTask;
import com.branofen.login.Login;
import com.branofen.manager.HttpManager;

import fenbevio.branofen.R;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class Web extends BaseActivity {
	private String url;
	private LinearLayout linearLayoutBack;
	private FrameLayout frameLayoutLoading;
	private WebView webView;
	/**
	 * Filled by setHeaders and sent along with the loadUrl call in createView.
	 */
	private Map<String, String> extraHeaders = new HashMap<String, String>();
	private CheckSignInStatusTask checkSignInStatusTask;

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.it_web);

		linearLayoutBack = (LinearLayout)findViewById(R.id.linearLayoutBack);
		if (linearLayoutBack != null) {
			linearLayoutBack.setOnClickListener(new View.OnClickListener() {
				public void onClick(View view) {
					finish();
				}
			});
		}

		// Both extras are read from the launching intent, so it must carry an extras bundle; a
		// missing checkSignInStatus reads as false.
		url = getIntent().getExtras().getString("url");

		// With the check, loading waits until the task finishes; without it, WebView cookies are
		// wiped first so the page loads with no session.
		if (getIntent().getExtras().getBoolean("checkSignInStatus")) {
			checkSignInStatusTask = new CheckSignInStatusTask();
			checkSignInStatusTask.execute();
		}
		else {
			CookieSyncManager cookieSyncManager = CookieSyncManager.createInstance(this.getApplicationContext());
        	CookieManager cookieManager = CookieManager.getInstance();
        	cookieManager.removeAllCookie();
        	cookieSyncManager.sync();
        	
        	createView();
		}
	}

	private class CheckSignInStatusTask extends AsyncTask<Void, Void, Integer> {
		protected Integer doInBackground(Void... params) {
			// 0 means the check returned data other than "401" and the saved cookies were copied.
			int result = 0;
			//1: Web page not available.
			//2: The session has expired.

			String baseUrl = getResources().getString(R.string.url_base) + getResources().getString(R.string.url_check);
			// A null reply is treated as an unreachable page, the text "401" as an expired
			// session, and anything else as a valid session.
			String data = HttpManager.getInstance(getApplicationContext()).httpGet(baseUrl, true);

			if (data == null) {
				result = 1;
			}
			else {
				//If the session has expired.
				if (data.compareToIgnoreCase("401") == 0) {
					result = 2;
				}
				else {
					//Loads the cookie.
					CookieSyncManager cookieSyncManager = CookieSyncManager.createInstance(getApplicationContext());
					CookieManager cookieManager = CookieManager.getInstance();
					cookieManager.setAcceptCookie(true);

					SharedPreferences settings = getSharedPreferences("sharedPreferences", Context.MODE_PRIVATE);
					// Cookies are stored as a count under cookieSize plus the strings cookie0 to
					// cookie(n-1). With a count of 3, the loop reads cookie0, cookie1 and cookie2;
					// a count of 0, or no count at all, copies nothing.
					int cookieSize = settings.getInt("cookieSize", 0);

					for (int index = 0; index < cookieSize; index++) {
						String cookie = settings.getString("cookie" + index, null);
						// Each saved cookie is set against the check URL, and the sync() after the
						// loop pushes them all to the WebView's store.
						cookieManager.setCookie(baseUrl, cookie);
					}
					cookieSyncManager.sync();
				}
			}

			return result;
		}

		protected void onPostExecute(Integer result) {
			// backPressed is inherited, and while it is set nothing is loaded or launched. Results
			// 0 and 1 both load the page, so an unreachable check still opens the WebView, where
			// onReceivedError can show the offline message; only result 2 goes to Login.
			if (backPressed == false) {
				if (result == 0 || result == 1) {
					createView();
				}
				else {
					Intent signInIntent = new Intent(getApplicationContext(), Login.class);
					signInIntent.putExtra("cookie", "doesn't work");
					startActivityForResult(signInIntent, 0);
				}
			}
		}
	}

	private void createView() {
		frameLayoutLoading = (FrameLayout)findViewById(R.id.frameLayoutLoading);
		webView = (WebView)findViewById(R.id.webView);
		// createView needs the layout set in onCreate, and it is also what assigns webView, which
		// onKeyDown checks for null while the task is still running.
		webView.getSettings().setBuiltInZoomControls(true);
		webView.getSettings().setJavaScriptEnabled(true);

		setHeaders();

		webView.loadUrl(url, extraHeaders);
		webView.setWebViewClient(new WebViewClient() {
			public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
				// Any load error replaces the page with a small inline HTML page showing the
				// localized not-available message.
				view.loadData("<meta http-equiv=\"content-type\" content=\"text/html; charset=utf-8\"/><html><body><h3>" + getResources().getString(R.string.it_web_page_not_available) + "</h3></body></html>", "text/html", "utf-8");
			}
		});

		webView.setPictureListener(new WebView.PictureListener() {
			public void onNewPicture(WebView view, Picture picture) {
				// The loading overlay is hidden on the first picture drawn and stays hidden for
				// later pages.
				frameLayoutLoading.setVisibility(View.GONE);
			}
		});
	}

	public boolean onKeyDown(int keyCode, KeyEvent keyEvent) {
		boolean handled = false;

		// Back walks the WebView history first; with no history, or before createView has run, it
		// falls through to the activity's default handling.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && (webView != null) && webView.canGoBack()) {
			webView.goBack();
			handled = true;
		}
		else {
			handled = super.onKeyDown(keyCode, keyEvent);
		}

		return handled;
	}

	private void setHeaders() {
		SharedPreferences settings = getSharedPreferences("sharedPreferences", Context.MODE_PRIVATE);
		extraHeaders.put("BF-appid", getResources().getString(R.string.app_id));
		extraHeaders.put("BF-language", Locale.getDefault().getLanguage());
		// For example, a default locale of English in the United States gives BF-language "en" and
		// BF-locale "en_US".
		extraHeaders.put("BF-locale", Locale.getDefault().getLanguage() + "_" + Locale.getDefault().getCountry());

		// Location is sent unless the preference has been set to false; an absent preference
		// counts as on.
		if (settings.getBoolean("sendLocation", true)) {
			Location lastKnownLocation = null;

			LocationManager locationManager = (LocationManager)getSystemService(Context.LOCATION_SERVICE);
			Location gpsLocation = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
			Location networkLocation = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);

			if (gpsLocation != null) {
				if (networkLocation != null) {
					// The fix with the later time wins, and on equal times the network fix is used
					// because the test is strictly greater. For example, GPS at 1000 ms and
					// network at 2000 ms picks network.
					if (gpsLocation.getTime() > networkLocation.getTime()) {
						lastKnownLocation = gpsLocation;
					}
					else {
						lastKnownLocation = networkLocation;
					}
				}
				else {
					lastKnownLocation = gpsLocation;
				}
			}
			else {
				if (networkLocation != null) {
					lastKnownLocation = networkLocation;
				}
			}

			// When neither provider has a fix, no latitude or longitude headers are added.
			if (lastKnownLocation != null) {
				extraHeaders.put("BF-latitude", String.valueOf(lastKnownLocation.getLatitude()));
				extraHeaders.put("BF-longitude", String.valueOf(lastKnownLocation.getLongitude()));
			}
		}
	}
	
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Whatever Login returns, this activity is replaced by a new one for the same url with the
		// check turned on, so the session check and the cookie copy run again.
		Intent intent = new Intent(getApplicationContext(), Web.class);
		intent.putExtra("url", url);
		intent.putExtra("checkSignInStatus", true);
		startActivity(intent);
		finish();
	}
}
