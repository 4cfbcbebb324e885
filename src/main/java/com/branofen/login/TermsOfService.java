/*
 * Shows the server's terms page in a WebView and requires the user to tick an accept box before
 * continuing. The page is loaded with headers built by setHeaders: app id, language, locale and,
 * unless disabled, the last known position. The Next button and accept row appear once the WebView
 * draws. Without Intent extras Next opens sign-up in Web; with extras CheckAgbTask calls the
 * accept endpoint and returns RESULT_OK. In the extras mode, back clears stored credentials and
 * cookies and broadcasts a finish action instead of closing.
 */
package com.branofen.login;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.graphics.Picture;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.branofen.BaseActivity;
import com.branofen.asynctask.AsyncTask;
import com.branofen.dialog.ProgressDialogCustom;
import com.branofen.manager.HttpManager;
import com.branofen.web.Web;

import fenbevio.branofen.R;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class TermsOfService extends BaseActivity {

	private WebView webView;
	private View layoutToast;
	private ProgressBar progressBar;
	private Button buttonNext;
	private CheckAgbTask checkAgbTask;
	private ProgressDialogCustom progressDialogCustom;
	private Map<String, String> extraHeaders = new HashMap<String, String>();
	private LinearLayout linearLayoutAccept;
	private ImageButton imageButtonAccept;
	/**
	 * Starts false, so Next refuses until the accept button has been tapped an odd number of
	 * times.
	 */
	private boolean accept = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.it_terms_of_service);

		findViewsById();
		createView();
	}

	private void findViewsById() {
		webView = (WebView) findViewById(R.id.webView);
		progressBar = (ProgressBar) findViewById(R.id.progressBar);
		buttonNext = (Button) findViewById(R.id.buttonNext);
		layoutToast = getLayoutInflater().inflate(R.layout.it_layout_toast, (ViewGroup) findViewById(R.id.frameLayoutRoot));
		linearLayoutAccept = (LinearLayout) findViewById(R.id.linearLayoutAccept);
		imageButtonAccept = (ImageButton) findViewById(R.id.imageButtonAccept);
	}

	private void createView() {
		buttonNext.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) { 
				if(accept){
					// Sign-up path: url_base_no_versioning plus url_sign_up opens in Web, and this
					// screen closes.
					if(getIntent().getExtras() == null){
						Intent intent = new Intent(getApplicationContext(), Web.class);
						intent.putExtra("url", getResources().getString(R.string.url_base_no_versioning) + getResources().getString(R.string.url_sign_up));
						startActivity(intent);
						finish();
					}else{
						// Each tap starts a new task.
						checkAgbTask = new CheckAgbTask();
						checkAgbTask.execute();
					}
				}else{
					showToast(getResources().getString(R.string.it_you_must_accept_the_terms_and_conditions));
				}
			}
		});
		
		imageButtonAccept.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(accept){
					// The check icon mirrors the flag: cleared when unaccepted, icon_ok when
					// accepted.
					imageButtonAccept.setImageDrawable(null);
					accept = false;
				}else{
					imageButtonAccept.setImageResource(R.drawable.icon_ok);
					accept = true;
				}
			}
		});

		// extraHeaders is passed to loadUrl on the next line, so it must be filled first.
		setHeaders();
		webView.loadUrl(getResources().getString(R.string.url_base) + getResources().getString(R.string.url_show_agb), extraHeaders);
		webView.setWebViewClient(new WebViewClient() {

			@Override
			public void onReceivedError(WebView view, int errorCode,
					String description, String failingUrl) {
				// Any reported load error shows the no-connection toast and closes the screen.
				showToast(getResources().getString(R.string.it_no_internet_connection_available));
				finish();
			}
		});
		webView.setPictureListener(new WebView.PictureListener() {

			@Override
			public void onNewPicture(WebView view, Picture picture) {
				// Each new picture hides the progress bar and shows the Next button and accept
				// row.
				progressBar.setVisibility(View.GONE);
				buttonNext.setVisibility(View.VISIBLE);
				linearLayoutAccept.setVisibility(View.VISIBLE);
			}
		});
	}

	private void setHeaders(){
		SharedPreferences sharedPreferences = getSharedPreferences("sharedPreferences", Context.MODE_PRIVATE);
		extraHeaders.put("BF-appid", getResources().getString(R.string.app_id));
		extraHeaders.put("BF-language", Locale.getDefault().getLanguage());
		// Language and country joined by an underscore, e.g. "de" and "AT" give "de_AT"; an empty
		// country gives "de_".
		extraHeaders.put("BF-locale", Locale.getDefault().getLanguage() + "_" + Locale.getDefault().getCountry());

		// get position for the headers
		if (sharedPreferences.getBoolean("sendLocation", true)) {
			Location location = null;
			LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
			Location locationGps = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
			Location locationNetwork = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
			// use the more recent of both last known locations
			if (locationGps != null) {
				if (locationNetwork != null) {
					// The newer fix wins and a tie goes to the network fix; GPS at 1000 ms and
					// network at 1000 ms gives network.
					if (locationGps.getTime() > locationNetwork.getTime()) {
						location = locationGps;
					} else {
						location = locationNetwork;
					}
				} else {
					location = locationGps;
				}
			} else if (locationNetwork != null) {
				location = locationNetwork;
			}
			// With no last known fix from either provider, no position headers are sent.
			if (location != null) {
				extraHeaders.put("BF-latitude", String.valueOf(location.getLatitude()));
				extraHeaders.put("BF-longitude", String.valueOf(location.getLongitude()));
			}
		}
	}

	private void showToast(String text){
		TextView textViewToast = (TextView) layoutToast.findViewById(R.id.textView);
		textViewToast.setText(text);

		Toast toast = new Toast(getApplicationContext());
		toast.setDuration(Toast.LENGTH_LONG);
		toast.setView(layoutToast);
		toast.show();
	}

	@Override
	public void onBackPressed() {
		// Unlike Login, the extras mode here clears credentials and cookies without checking
		// used_as_library or whether a user name is stored.
		if(getIntent().getExtras() == null){
			super.onBackPressed();
		}else{
			SharedPreferences sharedPreferences = getSharedPreferences("sharedPreferences", Activity.MODE_PRIVATE);
			Editor editor = sharedPreferences.edit();
			editor.remove("emailUsername");
			editor.remove("password");
			// Cookies are removed as cookie0 to cookieN-1, with N under cookieSize, defaulting to
			// 0.
			int cookieSize = sharedPreferences.getInt("cookieSize", 0);
			for(int i = 0; i < cookieSize; i++){
				editor.remove("cookie" + i);
			}
			editor.remove("cookieSize");
			editor.commit();
			HttpManager.getInstance(getApplicationContext()).clearPersistentCookieStore();
			// For one specific app id the editor is reused after its first commit, so the refresh
			// flag needs its own commit.
			if(getResources().getString(R.string.app_id).compareToIgnoreCase("2901") == 0){
				editor.putBoolean("mainMenuRefresh", true);
				editor.commit();
			}
			Intent intent = new Intent();
			intent.setAction(getPackageName() + ".FINISH_ACTION");
			sendBroadcast(intent);
		}
	}

	private class CheckAgbTask extends AsyncTask<Void, Void, Integer> {

		@Override
		protected void onPreExecute() {
			progressDialogCustom = new ProgressDialogCustom(TermsOfService.this);
			progressDialogCustom.setCancelable(false);
			progressDialogCustom.show();
		}

		@Override
		protected Integer doInBackground(Void... params) {
			// Accepting is a GET; any non-null response counts as success, and its body is not
			// inspected.
			String url = getResources().getString(R.string.url_base) + getResources().getString(R.string.url_accept_agb);
			String response = HttpManager.getInstance(getApplicationContext()).httpGet(url, true);
			if (response == null) {
				return 1;
			} else {
				return 0;
			}
		}

		@Override
		protected void onPostExecute(Integer result) {
			progressDialogCustom.dismiss();
			if (result == 0) {
				// RESULT_OK reaches Login.onActivityResult, which then finishes Login too.
				setResult(Activity.RESULT_OK);
				finish();
			} else {
				showToast(getResources().getString(R.string.it_no_internet_connection_available));
			}
		}
	}
}
