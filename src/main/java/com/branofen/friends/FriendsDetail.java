/*
 * Shows the profile of another user, named by the "username" intent extra, and offers actions that
 * depend on how that user relates to the current one. LoadJsonTask fetches the profile JSON in the
 * background, falling back to a cached copy, and generateContent parses it into fields. createView
 * then copies those fields into the views and wires the buttons, so it must run only after
 * generateContent returns 0. The send, confirm and decline tasks call the server and report
 * through the custom toast layout; confirm and decline then reopen this screen. A "401" reply from
 * any request opens Login, and onActivityResult reopens this screen once Login returns.
 */
package com.branofen.friends;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.branofen.BaseActivity;
import com.branofen.asynctask.AsyncTask;
import com.branofen.dialog.ProgressDialogCustom;
import com.branofen.login.Login;
import com.branofen.manager.CacheManager;
import com.branofen.manager.HttpManager;
import com.branofen.skidays.SkiDays;

import fenbevio.branofen.R;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URLEncoder;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Parsed profile values are kept in fields so that the background step (generateContent) and the
 * UI step (createView) can share them without passing arguments.
 */
public class FriendsDetail extends BaseActivity{
	
	/**
	 * View inflated in findViewsById and reused by every showToast call; showToast only changes
	 * its text before showing it.
	 */
	private View layoutToast;
	/**
	 * Carries the server's "error" or "status" text from a request task's doInBackground to its
	 * onPostExecute, where it is shown as a toast.
	 */
	private String message;
	
	// used in the findViewsById method
	private TextView textViewMessage;
	private ProgressBar progressBar;
	private FrameLayout frameLayoutLoading;
	private ImageView imageViewAvatar;	
	private TextView textViewUsername;
	private TextView textViewFirstname;
	private TextView textViewLastname;	
	private ImageView imageViewFriendType;
	private TextView textViewFriendType;	
	private LinearLayout linearLayoutDistance;
	private TextView textViewDistance;	
	private TextView textViewGender;
	private TextView textViewBirth;
	private TextView textViewCity;
	private TextView textViewCountry;	
	private TextView textViewType;
	private TextView textViewMotto;
	private LinearLayout linearLayoutPersonalinfo;
	private FrameLayout frameLayoutSkiDays;
	private LinearLayout linearLayoutPhoneMessage;
	private FrameLayout frameLayoutPhone;
	private FrameLayout frameLayoutMessage;
	private LinearLayout linearLayoutSendInvitation;
	private FrameLayout frameLayoutSendInvitation;
	private LinearLayout linearLayoutConfirmDecline;
	private FrameLayout frameLayoutConfirm;
	private FrameLayout frameLayoutDecline;
	
	// used in the generateContent method
	private String username;
	
	/**
	 * Placeholders used when the server leaves a field null: empty name parts and type, and "-"
	 * for the profile lines.
	 */
	private String firstname = "";
	private String lastname = "";
	/**
	 * Stays null when the JSON has no avatar_url; in that case LoadImageTask is never started and
	 * the layout's default image remains.
	 */
	private String avatarUrl = null;
	private Bitmap bitmapAvatar = null;
	private String friendType = "";
	/**
	 * Null means no distance could be worked out, and createView then hides the whole distance
	 * row.
	 */
	private String distance = null;	
	private String gender = "-";
	private String birth = "-";
	private String city = "-";
	private String country = "-";
	private String type = "-";
	private String motto = "-";
		
	/**
	 * Square size for the avatar, set in generateContent and applied in createView.
	 */
	private LinearLayout.LayoutParams layoutParams;
	
	/**
	 * Set only when the JSON holds a "personalinfo" object; the personal info block is shown only
	 * in that case.
	 */
	private boolean personalinfoAvailable = false; // is personalinfo available?
	
	/**
	 * These three stay null when the server omits them; createView checks each one before offering
	 * the matching action.
	 */
	private String buddyId = null;
	private String phonenumber = null;
	/**
	 * Token appended to the confirm and decline URLs; without it the confirm and decline buttons
	 * are never shown.
	 */
	private String friendrequestToken = null;

	// load the data (and create the view in onPostExecute) / load the avatar image
	private LoadJsonTask loadJsonTask;
	private LoadImageTask loadImageTask;
	
	// communicate with server - send / decline / confirm friend requests
	private SendFriendRequestTask sendFriendRequestTask;
	private DeclineFriendRequestTask declineFriendRequestTask;
	private ConfirmFriendRequestTask confirmFriendRequestTask;
	
	// shown while a friend request task is running
	private ProgressDialogCustom progressDialogCustom;
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        // The layout must be set before the task starts, because findViewsById looks the views up
        // in it.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.it_friends_detail);  
        loadJsonTask = new LoadJsonTask();
        loadJsonTask.execute();
	}
	
	/**
	 * Every other method reads the views this one stores, and showToast needs layoutToast, so this
	 * must run before createView or any toast.
	 */
	private void findViewsById(){
		textViewMessage = (TextView) findViewById(R.id.textViewMessage);
		progressBar = (ProgressBar) findViewById(R.id.progressBar);
		frameLayoutLoading = (FrameLayout) findViewById(R.id.frameLayoutLoading);
		imageViewAvatar = (ImageView) findViewById(R.id.imageViewAvatar);
		textViewUsername = (TextView) findViewById(R.id.textViewUsername);
		textViewFirstname = (TextView) findViewById(R.id.textViewFirstname);
		textViewLastname = (TextView) findViewById(R.id.textViewLastname);		
		imageViewFriendType = (ImageView) findViewById(R.id.imageViewFriendType);
		textViewFriendType = (TextView) findViewById(R.id.textViewFriendType);		
		linearLayoutDistance = (LinearLayout) findViewById(R.id.linearLayoutDistance);
		textViewDistance = (TextView) findViewById(R.id.textViewDistance);		
		textViewGender = (TextView) findViewById(R.id.textViewGender);
		textViewBirth = (TextView) findViewById(R.id.textViewBirth);
		textViewCity = (TextView) findViewById(R.id.textViewCity);
		textViewCountry = (TextView) findViewById(R.id.textViewCountry);
		textViewType= (TextView) findViewById(R.id.textViewType);
		textViewMotto = (TextView) findViewById(R.id.textViewMotto);		
		linearLayoutPersonalinfo = (LinearLayout) findViewById(R.id.linearLayoutPersonalinfo);
		// The ski-days button is looked up under the id frameLayoutSearch; createView uses its
		// first child as an ImageView.
		frameLayoutSkiDays = (FrameLayout) findViewById(R.id.frameLayoutSearch);
		linearLayoutPhoneMessage = (LinearLayout) findViewById(R.id.linearLayoutPhoneMessage);
		frameLayoutPhone = (FrameLayout) findViewById(R.id.frameLayoutPhone);
		frameLayoutMessage = (FrameLayout) findViewById(R.id.frameLayoutMessage);
		// Builds the toast content view once; showToast reuses it by changing its text.
		layoutToast = getLayoutInflater().inflate(R.layout.it_layout_toast, (ViewGroup) findViewById(R.id.frameLayoutRoot));
		linearLayoutSendInvitation = (LinearLayout) findViewById(R.id.linearLayoutSendInvitation);
		frameLayoutSendInvitation = (FrameLayout) findViewById(R.id.frameLayoutSendInvitation);
		linearLayoutConfirmDecline = (LinearLayout) findViewById(R.id.linearLayoutConfirmDecline);
		frameLayoutConfirm = (FrameLayout) findViewById(R.id.frameLayoutConfirm);
		frameLayoutDecline = (FrameLayout) findViewById(R.id.frameLayoutDecline);
	}
	
	/**
	 * Returns a status code that LoadJsonTask.onPostExecute maps to a screen: 0 data parsed, 1
	 * neither network nor cache gave data, 2 the server answered "401", 3 the reply is not a JSON
	 * object. A JSONException is only logged, so the method still returns 0 and the view is built
	 * from the fields parsed before the error, with the rest left at their defaults.
	 */
	private int generateContent(){
		// Assumes the extras and the "username" key are present; onActivityResult and the confirm
		// and decline tasks pass it back when they reopen this screen.
		username = getIntent().getExtras().getString("username");
		String urlString = getResources().getString(R.string.url_base) + 
						   getResources().getString(R.string.url_buddy_detail) +
						   URLEncoder.encode(username);		
		// A null reply is treated as no connection, and only then is the cache consulted.
		String jsonString = HttpManager.getInstance(getApplicationContext()).httpGet(urlString, true);
		
		// check if there's a cached version of the data
		if(jsonString == null){
			jsonString = CacheManager.getInstance(getApplicationContext()).retrieveData(urlString);
			if(jsonString == null){
				// Code 1: neither the network nor the cache gave any data.
				return 1;
			}
		}

		// 401: unauthorized
		if(jsonString.compareToIgnoreCase("401") == 0){
			// The HTTP layer signals an expired session with the literal body "401", not a JSON
			// object.
			return 2;
		}
		
		try {
			// The first parse only tests the type; arrays and plain values go to code 3 and are
			// never cached.
			if((new JSONTokener(jsonString).nextValue() instanceof JSONObject)){

				// save current version of the data to cache
				CacheManager.getInstance(getApplicationContext()).saveData(urlString, jsonString);
				
				// Only a reply that parses as an object is saved to the cache, so a later offline
				// visit can show the last good profile.
				JSONObject json = (JSONObject) new JSONTokener(jsonString).nextValue();
				
				// "buddy" : {
				json = json.getJSONObject("buddy");

				// "avatar_url" : "url"
				if(json.isNull("avatar_url") == false){
					// The avatar download starts here, on the loading thread, and runs alongside
					// the rest of the parsing.
					avatarUrl = json.getString("avatar_url");
					loadImageTask = new LoadImageTask();
					loadImageTask.execute();
				}

				// "firstname" : "string",
				if(json.isNull("firstname") == false){
					firstname = json.getString("firstname");
				}

				// "lastname" : "string",
				if(json.isNull("lastname") == false){
					lastname = json.getString("lastname");
				}
				
				// "type" : "friend | friendrequester | stranger",
				if(json.isNull("type") == false){
					// Expected to be "friend", "friendrequester" or "stranger"; createView
					// compares it ignoring case.
					friendType = json.getString("type");
				}
				
				// Uses whichever last known fix, GPS or network, is newer. For example, a GPS fix
				// at time 1000 and a network fix at time 2000 select the network fix; if only one
				// exists it is used, and if neither exists no distance is computed.
				Location location = null; // last known location of the device
				
				// getLastKnownLocation returns a cached fix without waiting for a new one.
				LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
				Location locationGps = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
				Location locationNetwork = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
				
				// checks the last known location and stores the result in the variable location
				if(locationGps != null){
					if(locationNetwork != null){
						if(locationGps.getTime() > locationNetwork.getTime()){
							location = locationGps;
						}else{
							location = locationNetwork;
						}
					}else{
						location = locationGps;
					}
				}else{
					if(locationNetwork != null){
						location = locationNetwork;
					}
				}
				
				// compute distance between device's last known location and server location
				if(location != null){
					// "location" : {
						if(json.isNull("location") == false){
							// "latitude" : 13.7436500,
							double locationBuddyLatitude = json.getJSONObject("location").getDouble("latitude");	
							// "longitude" : 100.5215500
							double locationBuddyLongitude = json.getJSONObject("location").getDouble("longitude");
							
							// between lat/lon from device and server
							float[] results = new float[3];
							// results[0] receives the distance in meters; the other two slots
							// receive bearings that are not used.
							Location.distanceBetween(location.getLatitude(), location.getLongitude(), locationBuddyLatitude, locationBuddyLongitude, results);
							
							// Two decimals: a value of 12.3456 is formatted as "12.35".
							DecimalFormat df = new DecimalFormat("0.00");

							// The units class is found by name at run time, and any reflection
							// failure is caught below, leaving distance null so the row is hidden.
							Class<?> unitsManagerClass;
							try {
								unitsManagerClass = Class.forName("com.fenbevio.manager.UnitsManager");
								
								// getInstance(Context)
								Method methodGetInstance = unitsManagerClass.getMethod("getInstance", Context.class);
								Object objectUnitsManager = methodGetInstance.invoke(null, getApplicationContext());
								
								// getDistance(float, int)
								Method methodGetDistance = unitsManagerClass.getMethod("getDistance", float.class , int.class);
								Method methodGetKilometerMile = unitsManagerClass.getMethod("getKilometerMile");
								
								String kilometerMile = (String) methodGetKilometerMile.invoke(objectUnitsManager);
								// The result is the formatted number, a space, and the unit text
								// returned by getKilometerMile; for example, if getDistance
								// returns 12.3456, the text is "12.35 " followed by that unit
								// text.
								distance = df.format(methodGetDistance.invoke(objectUnitsManager, results[0] / 1000, 2)) + " " + kilometerMile;
								
							} catch (IllegalArgumentException e) {
								e.printStackTrace();
							} catch (IllegalAccessException e) {
								e.printStackTrace();
							} catch (InvocationTargetException e) {
								e.printStackTrace();
							} catch (ClassNotFoundException e) {
								e.printStackTrace();
							} catch (SecurityException e) {
								e.printStackTrace();
							} catch (NoSuchMethodException e) {
								e.printStackTrace();
							}
													
						}
				}
				
				// "activity" : "string",
				if(json.isNull("activity") == false){
					type = json.getString("activity");
				}
				
				// "motto" : "string",
				if(json.isNull("motto") == false){
					motto = json.getString("motto");
				}
				
				// "buddy_id" : 1
				if(json.isNull("buddy_id") == false){
					// The id is read as an int and kept as text, which is what the SkiDays intent
					// extra takes.
					buddyId = String.valueOf(json.getInt("buddy_id"));
				}
				
				// "phonenumber" : 1234
				if(json.isNull("phonenumber") == false){
					phonenumber  = json.getString("phonenumber");
				}
				
				// "friendrequest_token" : "token",
				if(json.isNull("friendrequest_token") == false){
					friendrequestToken = json.getString("friendrequest_token");
				}
				
				// "personalinfo" : {
				
				if(json.isNull("personalinfo") == false){
					personalinfoAvailable = true;
					
					// The json reference moves into the nested object, so the keys below are read
					// from personalinfo and not from buddy.
					json = json.getJSONObject("personalinfo");
				
					// "gender" : "string",
					if(json.isNull("gender") == false){
						gender = json.getString("gender");
					}
					
					// "birth" : "string (date)",
					if(json.isNull("birth") == false){
						// The server sends dates as "yyyy-MM-dd"; they are shown in the device
						// locale's medium style, e.g. "1990-03-15" becomes "Mar 15, 1990" in US
						// English.
						SimpleDateFormat sdfServer = new SimpleDateFormat("yyyy-MM-dd");
						DateFormat local = DateFormat.getDateInstance(DateFormat.MEDIUM);
						
						try {
							// If parsing fails, birth keeps its "-" placeholder.
							birth = local.format(sdfServer.parse(json.getString("birth")));
						} catch (ParseException e) {
							e.printStackTrace();
						}
					}
					
					// "city" : "string",
					if(json.isNull("city") == false){
						city = json.getString("city");
					}
					
					// "country" : "string"
					if(json.isNull("country") == false){
						country = json.getString("country");
					}
				}
			}else{
				// Code 3: the reply is valid text but not a JSON object.
				return 3;
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		// Half the screen width for both sides, so a 1080-pixel-wide display gives a 540 by 540
		// avatar.
		layoutParams = new LinearLayout.LayoutParams(((getWindowManager().getDefaultDisplay().getWidth())/2), (getWindowManager().getDefaultDisplay().getWidth())/2);
		
		return 0;
	}
	
	/**
	 * Runs on the UI thread from LoadJsonTask.onPostExecute, only when generateContent returned 0.
	 */
	private void createView(){		
		
		// The size was computed in the background and is applied here, where views may be changed.
		imageViewAvatar.setLayoutParams(layoutParams);
		
		textViewUsername.setText(username);
		textViewFirstname.setText(firstname);
		textViewLastname.setText(lastname);
		
		// Only friends get the ski-days, phone and message actions, and each one only when its
		// data is present.
		if(friendType.compareToIgnoreCase("friend") == 0){		
			if(buddyId != null){
				// Opens SkiDays for this buddy; the listener reads buddyId when clicked, so it
				// uses the value held at that moment.
				frameLayoutSkiDays.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent intent = new Intent(getApplicationContext(), SkiDays.class);
						intent.putExtra("trophyDays2", true);
						intent.putExtra("buddyId", buddyId);
						startActivity(intent);
					}	
				});
				((ImageView) frameLayoutSkiDays.getChildAt(0)).setImageResource(R.drawable.stats_icon);
				// The button stays hidden unless buddy_id was present.
				frameLayoutSkiDays.setVisibility(View.VISIBLE);
			}
			
			if(phonenumber != null){
				frameLayoutPhone.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						// ACTION_DIAL opens the dialer with the number filled in but does not
						// place the call.
						Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + phonenumber)); 
	                    // resolveActivity returns null when no installed app handles the intent,
	                    // and starting it in that case would fail.
	                    if (intent.resolveActivity(getPackageManager()) != null) {
	                        startActivity(intent);
	                    } else {
	                    	showToast(getResources().getString(R.string.there_is_no_phone_app_installed));
	                    }
					}
				});		
				// Opens an SMS screen for the same number; this button is shown together with the
				// phone button, in one row.
				frameLayoutMessage.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("sms:" + phonenumber)); 
	                    if (intent.resolveActivity(getPackageManager()) != null) {
	                        startActivity(intent);
	                    } else {
	                    	showToast(getResources().getString(R.string.there_is_no_phone_app_installed));
	                    }
					}
				});				
				linearLayoutPhoneMessage.setVisibility(View.VISIBLE); 
			}
		}else{ // not a friend
			// Any type other than "friend", including the empty default, gets the non-buddy icon
			// and label.
			imageViewFriendType.setImageResource(R.drawable.not_buddy_star_icon);
			textViewFriendType.setText(R.string.it_iski_member);
			// Only "stranger" offers an invitation; any unrecognized type gets no action buttons
			// at all.
			if(friendType.compareToIgnoreCase("stranger") == 0){			
				// A new task is made on each click, since an AsyncTask instance can run only once.
				frameLayoutSendInvitation.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {	
						sendFriendRequestTask = new SendFriendRequestTask();
						sendFriendRequestTask.execute();
					}
				});
				linearLayoutSendInvitation.setVisibility(View.VISIBLE);
			}else if(friendType.compareToIgnoreCase("friendrequester") == 0){
				// Confirm and decline both build their URLs from friendrequestToken, so neither
				// button appears without it.
				if(friendrequestToken != null){
					frameLayoutConfirm.setOnClickListener(new OnClickListener() {					
						@Override
						public void onClick(View v) {
							confirmFriendRequestTask = new ConfirmFriendRequestTask();
							confirmFriendRequestTask.execute();
						}
					});
					frameLayoutDecline.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							declineFriendRequestTask = new DeclineFriendRequestTask();
							declineFriendRequestTask.execute();
						}
					});
					linearLayoutConfirmDecline.setVisibility(View.VISIBLE);
				}
			}
		}
		
		// Distance is null when there is no device fix, no server location, or a reflection
		// failure.
		if(distance != null){
			textViewDistance.setText(distance);
		}else{
			linearLayoutDistance.setVisibility(View.GONE);
		}
		
		if(personalinfoAvailable){ 
			textViewGender.setText(gender);
			textViewBirth.setText(birth);
			textViewCity.setText(city);
			textViewCountry.setText(country);
			linearLayoutPersonalinfo.setVisibility(View.VISIBLE); 
		}	
		
		textViewType.setText(type);
		textViewMotto.setText(motto);
		
		// Hides the loading overlay only now, once every field has been written.
		frameLayoutLoading.setVisibility(View.GONE);
	}

	/**
	 * Reached when Login (request code 0) returns, whatever its result; it reopens this screen for
	 * the same username so the profile loads again with the new session.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		Intent detail = new Intent(getApplicationContext(), FriendsDetail.class);
		detail.putExtra("username", username);
		startActivity(detail);
		// Finishing avoids leaving this instance, which has no profile loaded, in the back stack.
		finish();
	}
	
	private class LoadJsonTask extends AsyncTask<Void, Void, Integer>{
		@Override
		protected Integer doInBackground(Void... params) {	
			// The view lookups run on the worker thread just before parsing.
			findViewsById(); // all interfaces in one place
			return generateContent();
		}	
		
		@Override
		protected void onPostExecute(Integer result) {
			// backPressed is inherited from BaseActivity; when it is set, the result is ignored
			// and nothing on screen changes.
			if(backPressed == false){
				if(result == 0){
					createView();
					
				}else if(result == 1){
					textViewMessage.setText(getResources().getString(R.string.it_no_internet_connection_available));
					progressBar.setVisibility(View.GONE);
					textViewMessage.setVisibility(View.VISIBLE);
				}else if(result == 2){
					// Code 2: the session was rejected, so Login is started for a result;
					// onActivityResult then reopens this screen.
					Intent intent = new Intent(getApplicationContext(), Login.class);
			        intent.putExtra("cookie", "doesn't work");
			        startActivityForResult(intent, 0);
				}else{
					textViewMessage.setText(getResources().getString(R.string.it_an_unknown_error_has_occurred));
					progressBar.setVisibility(View.GONE);
					textViewMessage.setVisibility(View.VISIBLE);
				}
			}
		}
	}
	
	/**
	 * Downloads the avatar bytes and decodes them into bitmapAvatar; it is started from
	 * generateContent once avatarUrl is known.
	 */
	private class LoadImageTask extends AsyncTask<Void, Void, Integer>{
		
		@Override
		protected Integer doInBackground(Void... params) {		
			// The avatar path is appended to the base URL that has no version part, unlike the
			// data URLs.
			byte[] data = HttpManager.getInstance(getApplicationContext()).httpGetImage(getResources().getString(R.string.url_base_no_versioning) + avatarUrl);
			if(data != null){
				// decodeByteArray returns null for bytes it cannot decode, and onPostExecute skips
				// a null bitmap.
				bitmapAvatar = BitmapFactory.decodeByteArray(data, 0, data.length);
			}			
			// -1 records that the user had left when the download finished, so the bitmap is not
			// applied.
			return backPressed ? -1 : 0;
		}
		
		@Override
		protected void onPostExecute(Integer result) {	
			if(result != -1 && bitmapAvatar != null){
				imageViewAvatar.setImageBitmap(bitmapAvatar);
			}
		}
	}
	
	/**
	 * Sends an invitation to a stranger; its codes match generateContent, plus 4 when the server
	 * reports an "error".
	 */
	private class SendFriendRequestTask extends AsyncTask<Void, Void, Integer>{
		@Override
		protected void onPreExecute() {
			// The dialog cannot be cancelled, which blocks other taps until onPostExecute
			// dismisses it.
			progressDialogCustom = new ProgressDialogCustom(FriendsDetail.this);
			progressDialogCustom.setCancelable(false);
			progressDialogCustom.show();
		}
		@Override
		protected Integer doInBackground(Void... params) {
			// Unlike the profile fetch, this request has no cache fallback, because a friend
			// request must reach the server.
			String urlString = getResources().getString(R.string.url_base) + 
					   getResources().getString(R.string.url_request_friendship) +
					   URLEncoder.encode(username);		
			String jsonString = HttpManager.getInstance(getApplicationContext()).httpGet(urlString, true);
			
			// with no internet access, there is no caching in this case
			if(jsonString == null){
				return 1;
			}

			// 401: unauthorized
			if(jsonString.compareToIgnoreCase("401") == 0){
				return 2;
			}
			
			try {
				if((new JSONTokener(jsonString).nextValue() instanceof JSONObject)){
					JSONObject json = (JSONObject) new JSONTokener(jsonString).nextValue();
					
					// "error" : "string",
					if(json.isNull("error") == false){
						message = json.getString("error");
						// Code 4: the server's error text is in message and is shown as the toast.
						return 4;
					}
					
					// "status" : "string"
					if(json.isNull("status") == false){
						// On success the status text is shown; if "status" is missing, message
						// keeps whatever value it held before.
						message = json.getString("status");
					}
					
				}else{
					return 3;
				}
								
			} catch (JSONException e) {
				e.printStackTrace();
			}
			
			// A JSONException also ends here with code 0, so the toast shows the current message.
			return 0;
		}
		
		@Override
		protected void onPostExecute(Integer result) {
			// Dismissed first, so the dialog goes away whatever the result.
			progressDialogCustom.dismiss();
			
			// After an invitation the screen is not reloaded; only the status is shown.
			if(result == 0){
				showToast(message);
			}else if(result == 1){
				showToast(getResources().getString(R.string.it_no_internet_connection_available));
			}else if(result == 2){
				Intent intent = new Intent(getApplicationContext(), Login.class);
		        intent.putExtra("cookie", "doesn't work");
		        startActivityForResult(intent, 0);
			}else if(result == 3){
				showToast(getResources().getString(R.string.it_an_unknown_error_has_occurred));
			}else{ // result == 4
				showToast(message);
			}
		}
	}
	
	/**
	 * Accepts a pending request using friendrequestToken; on success it announces the change and
	 * reopens this screen, which then shows the friend layout.
	 */
	private class ConfirmFriendRequestTask extends AsyncTask<Void, Void, Integer>{
		@Override
		protected void onPreExecute() {
			progressDialogCustom = new ProgressDialogCustom(FriendsDetail.this);
			progressDialogCustom.setCancelable(false);
			progressDialogCustom.show();
		}
		@Override
		protected Integer doInBackground(Void... params) {
			// The token is appended without URL encoding, while usernames elsewhere are encoded.
			String urlString = getResources().getString(R.string.url_base) + 
					   getResources().getString(R.string.url_confirm_friendrequest) + 
					   friendrequestToken;		
			String jsonString = HttpManager.getInstance(getApplicationContext()).httpGet(urlString, true);
			
			// with no internet access, there is no caching in this case
			if(jsonString == null){
				return 1;
			}

			// 401: unauthorized
			if(jsonString.compareToIgnoreCase("401") == 0){
				return 2;
			}
			
			try {
				if((new JSONTokener(jsonString).nextValue() instanceof JSONObject)){
					JSONObject json = (JSONObject) new JSONTokener(jsonString).nextValue();
					
					// "error" : "string",
					if(json.isNull("error") == false){
						message = json.getString("error");
						return 4;
					}
					
					// "status" : "string"
					if(json.isNull("status") == false){
						message = json.getString("status");
					}
					
				}else{
					return 3;
				}
								
			} catch (JSONException e) {
				e.printStackTrace();
			}		
			
			Intent intent = new Intent();
			// Other parts of the app can register for this package-scoped action to refresh their
			// friend lists.
			intent.setAction(getPackageName() + ".FRIENDS_CHANGED_ACTION");
			intent.putExtra("friendRequestConfirmed", true);
			// Sent from the worker thread before returning, so receivers hear about the change
			// even if this screen is closing.
			sendBroadcast(intent);
			
			return 0;
		}
		
		@Override
		protected void onPostExecute(Integer result) {
			// Code 0 reopens the screen instead of editing the views here, so the new relationship
			// comes from a fresh server fetch.
			progressDialogCustom.dismiss();
			if(result == 0){
				Intent detail = new Intent(getApplicationContext(), FriendsDetail.class);
				detail.putExtra("username", username);
				startActivity(detail);
				finish();
			}else if(result == 1){
				showToast(getResources().getString(R.string.it_no_internet_connection_available));
			}else if(result == 2){
				Intent intent = new Intent(getApplicationContext(), Login.class);
		        intent.putExtra("cookie", "doesn't work");
		        startActivityForResult(intent, 0);
			}else if(result == 3){
				showToast(getResources().getString(R.string.it_an_unknown_error_has_occurred));
			}else{ // result == 4
				showToast(message);
			}
		}
	}
	
	/**
	 * Same flow as ConfirmFriendRequestTask but calls the decline URL, and its broadcast has no
	 * extra.
	 */
	private class DeclineFriendRequestTask extends AsyncTask<Void, Void, Integer>{
		@Override
		protected void onPreExecute() {
			progressDialogCustom = new ProgressDialogCustom(FriendsDetail.this);
			progressDialogCustom.setCancelable(false);
			progressDialogCustom.show();
		}
		@Override
		protected Integer doInBackground(Void... params) {
			String urlString = getResources().getString(R.string.url_base) + 
					   getResources().getString(R.string.url_decline_friendrequest) + 
					   friendrequestToken;		
			String jsonString = HttpManager.getInstance(getApplicationContext()).httpGet(urlString, true);
			
			// with no internet access, there is no caching in this case
			if(jsonString == null){
				return 1;
			}

			// 401: unauthorized
			if(jsonString.compareToIgnoreCase("401") == 0){
				return 2;
			}
			
			try {
				if((new JSONTokener(jsonString).nextValue() instanceof JSONObject)){
					JSONObject json = (JSONObject) new JSONTokener(jsonString).nextValue();
					
					// "error" : "string",
					if(json.isNull("error") == false){
						message = json.getString("error");
						return 4;
					}
					
					// "status" : "string"
					if(json.isNull("status") == false){
						message = json.getString("status");
					}
					
				}else{
					return 3;
				}
								
			} catch (JSONException e) {
				e.printStackTrace();
			}		
			
			Intent intent = new Intent();
			intent.setAction(getPackageName() + ".FRIENDS_CHANGED_ACTION");
			// Receivers tell a decline from a confirm by the missing "friendRequestConfirmed"
			// extra.
			sendBroadcast(intent);
			
			return 0;
		}
		
		@Override
		protected void onPostExecute(Integer result) {
			progressDialogCustom.dismiss();
			// Reopening shows the updated relationship as the server now reports it.
			if(result == 0){
				Intent detail = new Intent(getApplicationContext(), FriendsDetail.class);
				detail.putExtra("username", username);
				startActivity(detail);
				finish();
			}else if(result == 1){
				showToast(getResources().getString(R.string.it_no_internet_connection_available));
			}else if(result == 2){
				Intent intent = new Intent(getApplicationContext(), Login.class);
		        intent.putExtra("cookie", "doesn't work");
		        startActivityForResult(intent, 0);
			}else if(result == 3){
				showToast(getResources().getString(R.string.it_an_unknown_error_has_occurred));
			}else{ // result == 4
				showToast(message);
			}
		}
	}
		
	/**
	 * Needs layoutToast from findViewsById; calling it earlier would dereference a null view.
	 */
	private void showToast(String toast){
		TextView textView = (TextView) layoutToast.findViewById(R.id.textView);
		textView.setText(toast);
		Toast t = new Toast(getApplicationContext());
		t.setDuration(Toast.LENGTH_LONG);
		// Uses the custom inflated layout in place of the standard toast view; LENGTH_LONG keeps
		// server messages on screen longer.
		t.setView(layoutToast);
		t.show();
	}
}
