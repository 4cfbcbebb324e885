/*
 * Signs a user in against the server and decides where to go next. A tap on sign-in runs
 * LoginTask. It posts the typed credentials, stores them in the "sharedPreferences" file when the
 * server reports no error, then checks whether terms must be accepted. Its integer result selects,
 * in onPostExecute, between leaving for the cover screen or returning RESULT_OK, showing a toast,
 * or opening TermsOfService for a result. Whether the starting Intent carries extras sets the mode
 * throughout: with extras the try button is hidden, and back may clear stored credentials and
 * cookies and broadcast a finish action. After a successful login, SendFavoritesTask syncs the
 * locally stored favorites with the server.
 */
package com.branofen.login;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.graphics.Paint;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.branofen.BaseActivity;
import com.branofen.asynctask.AsyncTask;
import com.branofen.dialog.ProgressDialogCustom;
import com.branofen.forgotpassword.ForgotPassword;
import com.branofen.manager.HttpManager;
import com.branofen.recording.Recording;
import com.fenbevio.main.CoverPicture;

import fenbevio.branofen.R;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class Login extends BaseActivity {

	private EditText editTextEmailUsername;
	private EditText editTextPassword;
	private Button buttonSignIn;
	private View layoutToast;
	private Button buttonSignUp;
	private Button buttonTry;
	private Button buttonForgotPassword;
	private TextView textViewCommunityApps;
	private ProgressDialogCustom progressDialogCustom;
	/**
	 * Filled by LoginTask on every run; put overwrites the same three keys, so each request
	 * carries only the latest input.
	 */
	private HashMap<String, String> hashMapParameters = new HashMap<String, String>();
	private LoginTask loginTask;
	/**
	 * Server error text, written in doInBackground just before it returns 3 and shown by
	 * onPostExecute.
	 */
	private String message;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.it_login);

		// createView dereferences every field set here, so this call must come first.
		findViewsById();
		createView();
	}
	
	private void findViewsById() {

		editTextEmailUsername = (EditText) findViewById(R.id.editTextEmailUsername);
		editTextPassword = (EditText) findViewById(R.id.editTextPassword);
		buttonSignIn = (Button) findViewById(R.id.buttonSignIn);
		// Inflated once; showToast reuses this same view for every toast, so each call replaces
		// the previous text.
		layoutToast = getLayoutInflater().inflate(R.layout.it_layout_toast, (ViewGroup) findViewById(R.id.frameLayoutRoot));
		buttonSignUp = (Button) findViewById(R.id.buttonSignUp);
		buttonTry = (Button) findViewById(R.id.buttonTry);
		buttonForgotPassword = (Button) findViewById(R.id.buttonForgotPassword);
		textViewCommunityApps = (TextView) findViewById(R.id.textViewCommunityApps);
	}

	private void createView() {
		buttonSignIn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				loginTask = new LoginTask();
				loginTask.execute();
			}
		});

		// Extras mean a caller started this screen. Sign-up stays only when used_as_library is
		// set, and the try button is hidden in both cases.
		if(getIntent().getExtras() != null){
			if(!getResources().getBoolean(R.bool.used_as_library)){
				buttonSignUp.setVisibility(View.GONE);
			}else{
				buttonSignUp.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) { 
						startActivity(new Intent(getApplicationContext(), TermsOfService.class));
					}
				});
			}
			buttonTry.setVisibility(View.GONE);
		}else{
			buttonSignUp.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) { 
					startActivity(new Intent(getApplicationContext(), TermsOfService.class));
				}
			});
			buttonTry.setOnClickListener(new View.OnClickListener(){

				@Override
				public void onClick(View v) {
					// Try mode checks GPS first, then mounted external storage, and shows a
					// separate toast for each failure.
					LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
					if(locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)){
						if(Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())){
							startActivity(new Intent(getApplicationContext(), Recording.class));
						}else{
							showToast(getResources().getString(R.string.it_unable_to_access_storage_media));
						}
					}else{
						showToast(getResources().getString(R.string.it_gps_must_be_enabled));
					}
				}
			});
		}

		buttonForgotPassword.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				startActivity(new Intent(getApplicationContext(), ForgotPassword.class));
			}
		});

		// OR-ing the flag adds the underline while keeping the paint flags already set.
		textViewCommunityApps.setPaintFlags(textViewCommunityApps.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
		textViewCommunityApps.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				final Class<?> classTypeManager;
				Intent intent;

				try {
					// TypeManager is looked up by name, so this class has no compile-time
					// dependency on it. If the class, a method or an invocation fails, the stack
					// trace is printed and nothing opens.
					classTypeManager = Class.forName("com.fenbevio.manager.TypeManager");

					final Method methodGetInstance = classTypeManager.getMethod("getInstance", Context.class);
					// A null receiver invokes getInstance statically, with this activity as the
					// Context.
					Object objectTypeManager = methodGetInstance.invoke(null, Login.this);

					final Method methodGetIntent = classTypeManager.getMethod("getIntent", String.class, String.class, String.class, int.class, int.class, List.class);
					// getIntent gets a type string, an address, an empty string, two -1 ints and a
					// null list. A null Intent is ignored.
					intent = (Intent) methodGetIntent.invoke(objectTypeManager, "webApp", "http://community.example/apps/community", "", -1, -1, null);
					if(intent != null){
						startActivity(intent);
					}
				} catch (SecurityException e) {
					e.printStackTrace();
				} catch (IllegalArgumentException e) {
					e.printStackTrace();
				} catch (ClassNotFoundException e) {
					e.printStackTrace();
				} catch (NoSuchMethodException e) {
					e.printStackTrace();
				} catch (IllegalAccessException e) {
					e.printStackTrace();
				} catch (InvocationTargetException e) {
					e.printStackTrace();
				}
			}
		});
	}

	/**
	 * Long custom toast built on the shared layoutToast view; only its textView text changes
	 * between calls.
	 */
	private void showToast(String text){
		TextView textViewToast = (TextView) layoutToast.findViewById(R.id.textView);
		textViewToast.setText(text);

		Toast toast = new Toast(getApplicationContext());
		toast.setDuration(Toast.LENGTH_LONG);
		toast.setView(layoutToast);
		toast.show();
	}

	/**
	 * Any returned result, whatever its request or result code, ends this screen with RESULT_OK.
	 * TermsOfService is the only activity started for a result here.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		setResult(RESULT_OK);
		finish();
	}

	@Override
	public void onBackPressed() {
		// Without extras back behaves normally. With extras this screen is never finished here,
		// and back does nothing unless used_as_library is set.
		if(getIntent().getExtras() == null){
			super.onBackPressed();
		}else{
			if(getResources().getBoolean(R.bool.used_as_library)){
				SharedPreferences sharedPreferences = getSharedPreferences("sharedPreferences", Activity.MODE_PRIVATE);
				// Stored login data is wiped only when a user name was saved, so a login that
				// never succeeded sends only the broadcast.
				if(sharedPreferences.contains("emailUsername")){
					Editor editor = sharedPreferences.edit();
					editor.remove("emailUsername");
					editor.remove("password");
					// Cookies are stored as cookie0 to cookieN-1, with N under cookieSize. For
					// example, cookieSize 3 removes cookie0, cookie1 and cookie2; a missing count
					// gives 0 and removes none.
					int cookieSize = sharedPreferences.getInt("cookieSize", 0);
					for(int i = 0; i < cookieSize; i++){
						editor.remove("cookie" + i);
					}
					editor.remove("cookieSize");
					editor.commit();
					HttpManager.getInstance(getApplicationContext()).clearPersistentCookieStore();
					// For one specific app id, the main menu is flagged for refresh. The editor is
					// reused after its first commit, so a second commit is needed to save this
					// flag.
					if(getResources().getString(R.string.app_id).compareToIgnoreCase("2901") == 0){
						editor.putBoolean("mainMenuRefresh", true);
						editor.commit();
					}
				}
				Intent intent = new Intent();
				intent.setAction(getPackageName() + ".FINISH_ACTION");
				sendBroadcast(intent);
			}
		}
	}

	/**
	 * The task's result is ignored and nothing waits for it.
	 */
	public void sendFavorites(){
		SendFavoritesTask sendFavoritesTask = new SendFavoritesTask();
		sendFavoritesTask.execute();
	}

	private class SendFavoritesTask extends AsyncTask<Void, Void, Integer>{

		@Override
		protected Integer doInBackground(Void... params) {
			int i;
			int j;
			SharedPreferences sharedPreferences = getSharedPreferences("sharedPreferences", Activity.MODE_PRIVATE);
			String emailUsername = sharedPreferences.getString("emailUsername", null);
			// With no stored user name, nothing is sent.
			if(emailUsername == null){
				
			}else{
				//get favorites
				String favoritesWinter = sharedPreferences.getString("favoritesWinter", "");
				String favoritesWinterLastUploadData = sharedPreferences.getString("favoritesLastUpload", "");
				// Splitting an empty string gives one empty element; the length checks below drop
				// it, so empty lists yield no changes.
				String[] favoritesWinterArray = favoritesWinter.split(";");
				String[] favoritesWinterLastUploadArray = favoritesWinterLastUploadData.split(";");
				List<String> favoritesToAdd = new ArrayList<String>();
				List<String> favoritesToDelete = new ArrayList<String>();
				
				//favo locally != favo online
				for(i = 0; i < favoritesWinterArray.length; i++){
					boolean available = false;
					for(j = 0; j < favoritesWinterLastUploadArray.length; j++){
						if(favoritesWinterArray[i].compareToIgnoreCase(favoritesWinterLastUploadArray[j]) == 0){
							available = true;
							j = favoritesWinterLastUploadArray.length;
						}
					}
					if(!available && favoritesWinterArray[i].length() != 0){
						favoritesToAdd.add(favoritesWinterArray[i]);
					}
				}
				
				//favo online != favo locally
				for(i = 0; i < favoritesWinterLastUploadArray.length; i++){
					boolean available = false;
					for(j = 0; j < favoritesWinterArray.length; j++){
						if(favoritesWinterLastUploadArray[i].compareToIgnoreCase(favoritesWinterArray[j]) == 0){
							available = true;
							j = favoritesWinterArray.length;
						}
					}
					if(!available && favoritesWinterLastUploadArray[i].length() != 0){
						favoritesToDelete.add(favoritesWinterLastUploadArray[i]);
					}
				}
				
				//send to server
				
				//add favorites
				boolean added = false;
				// An empty add list counts as success, so deletion can still run.
				if(favoritesToAdd.size() != 0){
					// The URL is url_base, then the favorites path, then the ids joined by commas;
					// ids a and c append "a,c".
					StringBuilder stringBuilderUrl = new StringBuilder(getResources().getString(R.string.url_base));
					stringBuilderUrl.append(getResources().getString(R.string.url_buddy_favorite_resorts));
					
					for(i = 0; i < favoritesToAdd.size(); i++){
						if(i != 0){
							stringBuilderUrl.append(",");
						}
						stringBuilderUrl.append(favoritesToAdd.get(i));
					}

					// POST with no body. A null or "401" response counts as failure.
					String response = HttpManager.getInstance(getApplicationContext()).httpPost(stringBuilderUrl.toString(), null, null);
					if(response != null && response.compareToIgnoreCase("401") != 0){
						try {
							// Success means the response parses as a JSON object with a null or
							// absent "error". The text is tokenized twice: once to test the type
							// and once to cast.
							if(new JSONTokener(response).nextValue() instanceof JSONObject){
								JSONObject jsonObjectResponse = (JSONObject) new JSONTokener(response).nextValue();
								if(jsonObjectResponse.isNull("error")){
									added = true;
								}
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				}else{
					added = true;
				}
				
				//delete favorites
				boolean deleted = false;
				// Deletions run only after additions succeed. A failed add leaves the baseline
				// unchanged, so the next call recomputes the same diff.
				if(added){
					if(favoritesToDelete.size() != 0){
						StringBuilder stringBuilderUrl = new StringBuilder(getResources().getString(R.string.url_base));
						stringBuilderUrl.append(getResources().getString(R.string.url_buddy_favorite_resorts));
						
						for(i = 0; i < favoritesToDelete.size(); i++){
							if(i != 0){
								stringBuilderUrl.append(",");
							}
							stringBuilderUrl.append(favoritesToDelete.get(i));
						}

						// The same comma-joined URL form, sent as DELETE.
						String response = HttpManager.getInstance(getApplicationContext()).httpDelete(stringBuilderUrl.toString(), true);
						if(response != null && response.compareToIgnoreCase("401") != 0){
							try {
								if(new JSONTokener(response).nextValue() instanceof JSONObject){
									JSONObject jsonObjectResponse = (JSONObject) new JSONTokener(response).nextValue();
									if(jsonObjectResponse.isNull("error")){
										deleted = true;
									}
								}
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}
					}else{
						deleted = true;
					}
					
					//save current favorites as last upload
					if(added && deleted){
						Editor editor = sharedPreferences.edit();
						editor.putString("favoritesLastUpload", favoritesWinter);
						editor.commit();
					}
				}
			}
			return 0;
		}
	}
	
	/**
	 * Results: 0 logged in, 1 no response, 2 unreadable response, 3 server error held in message,
	 * 4 terms must be accepted.
	 */
	private class LoginTask extends AsyncTask<Void, Void, Integer> {

		@Override
		protected void onPreExecute() {
			// A fresh non-cancelable dialog on each run; onPostExecute dismisses it whatever the
			// result.
			progressDialogCustom = new ProgressDialogCustom(Login.this);
			progressDialogCustom.setCancelable(false);
			progressDialogCustom.show();
		}

		@Override
		protected Integer doInBackground(Void... params) {
			String response;
			JSONObject jsonObjectLogin = null;
			SharedPreferences sharedPreferences;
			Editor editor;

			hashMapParameters.put("buddy[login]", editTextEmailUsername.getText().toString());
			hashMapParameters.put("buddy[password]", editTextPassword.getText().toString());
			hashMapParameters.put("buddy[remember_me]", "1");

			try {

				// check login data
				response = HttpManager.getInstance(getApplicationContext()).httpPostLogin(getResources().getString(R.string.url_base) + getResources().getString(R.string.url_login), hashMapParameters);
				if (response == null) {
					return 1;
				} else {
					if (new JSONTokener(response).nextValue() instanceof JSONObject) {
						jsonObjectLogin = (JSONObject) new JSONTokener(response).nextValue();
						if (jsonObjectLogin.isNull("error")) {
							// Credentials are saved before the terms check, so they stay stored
							// even when 4 is returned. TermsOfService's back handler removes them
							// again.
							sharedPreferences = getApplicationContext().getSharedPreferences("sharedPreferences", Activity.MODE_PRIVATE);
							editor = sharedPreferences.edit();
							editor.putString("emailUsername", editTextEmailUsername.getText().toString());
							editor.putString("password", editTextPassword.getText().toString());
							editor.commit();
							if(getResources().getBoolean(R.bool.used_as_library)){
								if(getResources().getString(R.string.app_id).compareToIgnoreCase("2901") == 0){
									editor.putBoolean("mainMenuRefresh", true);
									editor.commit();
								}
							}
							// check if agb are accepted
							response = HttpManager.getInstance(getApplicationContext()).httpGet(getResources().getString(R.string.url_base) + getResources().getString(R.string.url_check_agb), true);
							// A null or "401" terms check does not block login and returns 0. Only
							// a JSON object whose "error" is set yields 4.
							if (response == null || response.compareToIgnoreCase("401") == 0) {
								return 0;
							} else {
								if (new JSONTokener(response).nextValue() instanceof JSONObject) {
									jsonObjectLogin = (JSONObject) new JSONTokener(response).nextValue();
									if (jsonObjectLogin.isNull("error")) {
										return 0;
									} else {
										return 4;
									}
								} else {
									// A reply that is not a JSON object also counts as terms
									// already accepted.
									return 0;
								}
							}
						} else {
							message = jsonObjectLogin.getString("error");
							return 3;
						}
					} else {
						return 2;
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			// A login answer that could not be read is an unknown error; an unreadable terms check
			// after a successful login is not.
			return jsonObjectLogin == null ? 2 : 0;
		}

		@Override
		protected void onPostExecute(Integer result) {
			progressDialogCustom.dismiss();
			if (result == 0) {
				// Without extras the cover screen opens; with extras RESULT_OK goes back to the
				// caller.
				if(getIntent().getExtras() == null){
					startActivity(new Intent().setClass(getApplicationContext(), CoverPicture.class));
				}else{
					setResult(RESULT_OK);
				}
				// Favorites are synced after every successful login.
				sendFavorites();
				finish();
			} else if (result == 1) {
				showToast(getResources().getString(R.string.it_no_internet_connection_available));
			} else if (result == 2) {
				showToast(getResources().getString(R.string.it_an_unknown_error_has_occurred));
			} else if (result == 3) {
				showToast(message);
			} else {
				Intent intent = new Intent(getApplicationContext(), TermsOfService.class);
				intent.putExtra("new", "terms of service available");
				startActivityForResult(intent, 0);
				// Favorites are sent even before the terms are accepted.
				sendFavorites();
			}
		}
	}
}
