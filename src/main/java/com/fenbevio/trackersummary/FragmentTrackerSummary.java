/*
 * Shows a signed-in user's tracking summary: per-season totals, profile, last tracked day or a
 * server message, and an optional bottom promo item. onCreate reads header arguments and starts
 * LoadJsonTask, whose doInBackground calls generateContent. generateContent fetches the overview
 * JSON, falls back to the cache, fills the fields and returns a status code. onPostExecute then
 * looks up views with findViewsById and calls createView or showSignInButton, or shows an error
 * text. createView may start LoadImageTask for the avatar, and refresh clears every parsed field
 * before loading again.
 */
package com.fenbevio.trackersummary;

import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PorterDuff.Mode;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.fenbevio.dashoechste.R;
import com.fenbevio.main.CoverPicture;
import com.fenbevio.main.FragmentInterfaceTrackerSummary;
import com.fenbevio.manager.TypeManager;
import com.branofen.asynctask.AsyncTask;
import com.branofen.login.Login;
import com.branofen.manager.CacheManager;
import com.branofen.manager.HttpManager;

import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Implements FragmentInterfaceTrackerSummary so the host activity can call refresh. Both
 * createView and showSignInButton hand this instance to the host via setTrackerSummary, and they
 * cast the activity to CoverPicture, so the fragment must be hosted by a CoverPicture.
 */
public class FragmentTrackerSummary extends Fragment implements FragmentInterfaceTrackerSummary {
	private View rootView;
	
	private LoadJsonTask loadJsonTask;
	private LoadImageTask loadImageTask;
	
	/**
	 * The fields from here to isAppInstalled are written only by generateContent, read by
	 * createView, and reset by refresh. Keys absent from the JSON leave their current values.
	 */
	private boolean lastSkiDay;
	private String lastType;
	private String lastUrl;
	private boolean message;
	private String messageText;
	private int messageTextColor;
	/**
	 * A color of 0 means unset, and createView skips applying it. Because of that, a parsed fully
	 * transparent black also counts as unset.
	 */
	private int messageBackgroundColor;
	private String messageType;
	private String messageUrl;
	private boolean itemBottom;
	/**
	 * Holds the R.drawable id resolved by reflection, or -1 when the lookup failed, which
	 * createView skips. It stays 0 when the response has no icon key.
	 */
	private int itemBottomIcon;
	private int itemBottomIconColor;
	private String itemBottomText;
	private String itemBottomLaunchUrl;
	private String itemBottomStoreUrl;
	/**
	 * Set when an installed package name equals the part of store_url after its first '='.
	 */
	private boolean isAppInstalled;
	private Context context;
	
	private Button buttonSeason1;
	private Button buttonSeason2;
	private Button buttonSeason3;
	private TextView textViewUsername;
	private TextView textViewDistanceDown;
	private TextView textViewResorts;
	private TextView textViewSkidays;
	private TextView textViewAltitudeDown;
	private TextView textViewLifts;
	private TextView textViewSpeedMax;
	private TextView textViewLastDate;
	private TextView textViewLastAltitudeDown;
	private TextView textViewLastDistanceDown;
	private TextView textViewLastLifts;
	private TextView textViewLastSpeedMax;
	private TextView textViewMessageText;
	private TextView textViewItemBottomText;
	
	private LinearLayout linearLayoutLastSkiDay;
	private LinearLayout linearLayoutSummary;
	
	private FrameLayout frameLayoutLastSkiDay;
	private FrameLayout frameLayoutLoading;
	private FrameLayout frameLayoutMessage;
	private FrameLayout frameLayoutRecordSkiDay;
	private FrameLayout frameLayoutMySkiDays;
	private FrameLayout frameLayoutSignedOut;
	private FrameLayout frameLayoutSignIn;
	private FrameLayout frameLayoutItemBottom;
	
	private ImageView imageViewItemBottomIcon;
	private ImageView imageViewAvatar;
	
	/**
	 * Season distance gets one decimal and the last-day distance gets two, so 12.36 shows as
	 * "12.4" and "12.36" respectively.
	 */
	private DecimalFormat decimalFormat = new DecimalFormat("0.0");
	private DecimalFormat decimalFormatLong = new DecimalFormat("0.00");
	/**
	 * The server sends dates as yyyy-MM-dd. They are re-rendered with the device locale's medium
	 * date style.
	 */
	private SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd");
	private DateFormat dateFormat = DateFormat.getDateInstance(DateFormat.MEDIUM);
	
	private String lastDate = "";
	private int lastAltitudeDown = 0;
	private double lastDistanceDown = 0;
	private int lastLifts = 0;
	private double lastSpeedMax = 0;
	/**
	 * Either empty or "> ". It is prefixed to the speed text to show the real maximum was higher
	 * than the number displayed.
	 */
	private String lastSpeedMaxRestricted = "";
	private String lastResortName = "";
	
	/**
	 * createView and setSeason read indices 0 to 2, so a response must contain at least three
	 * seasons.
	 */
	private List<Season> listSeasons = new ArrayList<Season>();

	private String username = "";
	private String avatarUrl = "";
	private Bitmap bitmapAvatar = null;
	
	/**
	 * The header values are copied from the fragment arguments and forwarded unchanged to the
	 * "trophyDays" intent. A headerHeight of -1 means none was given.
	 */
	private int headerHeight = -1;
	private String headerBackgroundImage = null;
	private String headerType = null;
	private String headerUrl = null;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Calling super first is required by Fragment. The application context is kept so that
		// generateContent and the tasks do not hold the activity.
		super.onCreate(savedInstanceState);
		
		lastSkiDay = false;
		context = getActivity().getApplicationContext();
		
		Bundle extras = getArguments();
		
		if (extras != null) {
			headerBackgroundImage = extras.getString("headerBackgroundImage");
			
			if (headerBackgroundImage != null) {
				// headerHeight is read only when a background image exists, and type and URL only
				// when a type exists. This mirrors the forwarding rules in the "trophyDays" click
				// handlers.
				headerHeight = extras.getInt("headerHeight");
				
				if (extras.getString("headerType") != null) {
					headerType = extras.getString("headerType");
					headerUrl = extras.getString("headerUrl");
				}
			}
		}
		
		// The load starts before onCreateView runs, and onPostExecute relies on rootView having
		// been inflated by then.
		loadJsonTask = new LoadJsonTask();
		loadJsonTask.execute();
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// attachToRoot is false because the fragment manager adds the returned view to the
		// container itself.
		rootView = inflater.inflate(R.layout.fragment_tracker_summary, container, false);
		
		return rootView;
	}
	
	/**
	 * Returns 0 when the JSON was parsed. It returns 2 when there is no data (offline with no
	 * stored login, or no cached copy) or the body is "401", which leads to the sign-in view. It
	 * returns 3 when the body is not a JSON object or a required key is missing or mistyped.
	 * Offline with a stored "emailUsername", the last cached body for the same URL is used
	 * instead.
	 */
	private int generateContent() {
		String url = context.getResources().getString(R.string.url_base) + context.getResources().getString(R.string.url_overview_v3);
		String json = HttpManager.getInstance(context).httpGet(url, true);
		
		boolean error = false;
		
		if (json == null) {
			if (context.getSharedPreferences("sharedPreferences", Context.MODE_PRIVATE).getString("emailUsername", null) == null) {
				error = true;
			}
			
			else {
				json = CacheManager.getInstance(context).retrieveData(url);
				
				if (json == null) {
					error = true;
				}
			}
		}
		
		if (!error) {
			// A body equal to "401", in any letter case, is treated as an authentication failure
			// rather than parsed.
			if (json.compareToIgnoreCase("401") == 0) {
				error = true;
			}
			
			else {
				try {
					// The value is probed first so that only JSON objects are cached. An array or
					// bare string returns 3 without overwriting the cache. The object is cached
					// before the keys are checked, so an object without "seasons" is still stored
					// but yields 3.
					Object object = new JSONTokener(json).nextValue();
					
					if (object instanceof JSONObject) {
						CacheManager.getInstance(context).saveData(url, json);
					}
					
					else {
						return 3;
					}
					
					JSONObject jsonObject = (JSONObject)new JSONTokener(json).nextValue();
					JSONArray jsonArraySeasons = jsonObject.getJSONArray("seasons");
					
					// getInt, getDouble and getString throw JSONException when a season lacks a
					// key, which turns the whole load into result 3.
					for (int i = 0; i < jsonArraySeasons.length(); i++) {
						JSONObject jsonObjectSeason = jsonArraySeasons.getJSONObject(i);
						
						listSeasons.add(
								new Season(
										jsonObjectSeason.getInt("altitude_down"),
										jsonObjectSeason.getDouble("distance_down"),
										jsonObjectSeason.getInt("lifts"),
										jsonObjectSeason.getDouble("max_speed"),
										jsonObjectSeason.getInt("resorts"),
										jsonObjectSeason.getInt("skidays"),
										jsonObjectSeason.getString("title")
										));
						
						if (!jsonObjectSeason.isNull("speed_max_restricted")) {
							if (jsonObjectSeason.getBoolean("speed_max_restricted")) {
								// get(i) addresses the season just added only because listSeasons
								// starts empty. refresh replaces the list to keep that index
								// alignment.
								listSeasons.get(i).setSpeedMaxRestricted();
							}
						}
					}
					
					if (!jsonObject.isNull("username")) {
						username = jsonObject.getString("username");
					}
					
					if (!jsonObject.isNull("avatar_url")) {
						avatarUrl = jsonObject.getString("avatar_url");
					}
					
					// isNull is true for both a missing key and an explicit JSON null. If the
					// value is present but not an object, getJSONObject throws and the result is
					// 3.
					if (!jsonObject.isNull("last_skiday")) {
						JSONObject jsonObjectLastSkiDay = jsonObject.getJSONObject("last_skiday");
						
						if (jsonObjectLastSkiDay != null) {
							lastSkiDay = true;
							
							if (!jsonObjectLastSkiDay.isNull("date")) {
								lastDate = jsonObjectLastSkiDay.getString("date");
							}
							
							if (!jsonObjectLastSkiDay.isNull("altitude_down")) {
								lastAltitudeDown = jsonObjectLastSkiDay.getInt("altitude_down");
							}
							
							if (!jsonObjectLastSkiDay.isNull("distance_down")) {
								lastDistanceDown = jsonObjectLastSkiDay.getDouble("distance_down");
							}
							
							if (!jsonObjectLastSkiDay.isNull("lifts")) {
								lastLifts = jsonObjectLastSkiDay.getInt("lifts");
							}
							
							if (!jsonObjectLastSkiDay.isNull("speed_max")) {
								lastSpeedMax = jsonObjectLastSkiDay.getDouble("speed_max");
							}
							
							if (!jsonObjectLastSkiDay.isNull("speed_max_restricted")) {
								if (jsonObjectLastSkiDay.getBoolean("speed_max_restricted")) {
									// Only true adds the prefix. A false value leaves the default
									// empty string.
									lastSpeedMaxRestricted = "> ";
								}
							}
															
							if (!jsonObjectLastSkiDay.isNull("resort_name")) {
								lastResortName = jsonObjectLastSkiDay.getString("resort_name");
							}
							
							if (!jsonObjectLastSkiDay.isNull("type")) {
								lastType = jsonObjectLastSkiDay.getString("type");
							}
							
							if (!jsonObjectLastSkiDay.isNull("url")) {
								lastUrl = jsonObjectLastSkiDay.getString("url");
							}
						}
					}
					
					if (!jsonObject.isNull("message")) {
						JSONObject jsonObjectMessage = jsonObject.getJSONObject("message");
						
						if (jsonObjectMessage != null) {
							message = true;
							
							if (!jsonObjectMessage.isNull("text")) {
								messageText = jsonObjectMessage.getString("text");
							}
							
							if (!jsonObjectMessage.isNull("text_color")) {
								// A malformed color string is only logged, leaving the color at 0
								// so createView treats it as unset.
								try {
									messageTextColor = Color.parseColor(jsonObjectMessage.getString("text_color"));
								}
								
								catch (Exception e) {
									e.printStackTrace();
								}
							}
							
							if (!jsonObjectMessage.isNull("background_color")) {
								try {
									messageBackgroundColor = Color.parseColor(jsonObjectMessage.getString("background_color"));
								}
								
								catch (Exception e) {
									e.printStackTrace();
								}
							}
							
							if (!jsonObjectMessage.isNull("type")) {
								messageType = jsonObjectMessage.getString("type");
							}
							
							if (!jsonObjectMessage.isNull("url")) {
								messageUrl = jsonObjectMessage.getString("url");
							}
						}
					}
					
					if (!jsonObject.isNull("item_bottom")) {
						JSONObject jsonObjectItemBottom = jsonObject.getJSONObject("item_bottom");
						
						if (jsonObjectItemBottom != null) {
							itemBottom = true;
							
							if (!jsonObjectItemBottom.isNull("icon")) {
								try {
									// The name is cut at its first dot and looked up as a static
									// field of R.drawable, so "ic_star.png" resolves to
									// R.drawable.ic_star. Any reflection failure sets -1.
									itemBottomIcon = R.drawable.class.getField(jsonObjectItemBottom.getString("icon").split("\\.")[0]).getInt(null);
								}
								
								catch (Exception e) {
									itemBottomIcon = -1;
									e.printStackTrace();
								}
							}
							
							if (!jsonObjectItemBottom.isNull("icon_color")) {
								try {
									itemBottomIconColor = Color.parseColor(jsonObjectItemBottom.getString("icon_color"));
								}
								
								catch (Exception e) {
									e.printStackTrace();
								}
							}
							
							if (!jsonObjectItemBottom.isNull("text")) {
								itemBottomText = jsonObjectItemBottom.getString("text");
							}
							
							if (!jsonObjectItemBottom.isNull("launch_url")) {
								itemBottomLaunchUrl = jsonObjectItemBottom.getString("launch_url");
								
								// store_url is read only when launch_url exists, and only then is
								// the installed-package check done.
								if (!jsonObjectItemBottom.isNull("store_url")) {
									itemBottomStoreUrl = jsonObjectItemBottom.getString("store_url");
									
									// Scans every installed package for a case-insensitive match.
									// For a store URL ending in "?id=com.example.app", it compares
									// against "com.example.app".
									List<PackageInfo> listPackageInfo = context.getPackageManager().getInstalledPackages(0);
									
									for (int i = 0; i < listPackageInfo.size(); i++) {
										if (listPackageInfo.get(i).packageName.compareToIgnoreCase(itemBottomStoreUrl.split("=")[1]) == 0) {
											isAppInstalled = true;
											break;
										}
									}
								}
							}
						}
					}
				}
				
				catch (JSONException e) {
					// A JSONException anywhere in parsing gives result 3. Fields filled before the
					// failure keep their values until the next refresh.
					e.printStackTrace();
					return 3;
				}
			}
		}
		
		if (error) {
			return 2;
		}
		
		return 0;
	}
	
	private void findViewsById() {
		// Caches the view references used by createView, showSignInButton and refresh. It must run
		// after onCreateView and before any of those.
		frameLayoutLoading = (FrameLayout)rootView.findViewById(R.id.frameLayoutLoading);
		frameLayoutRecordSkiDay = (FrameLayout)rootView.findViewById(R.id.frameLayoutRecordSkiDay);
		frameLayoutMySkiDays = (FrameLayout)rootView.findViewById(R.id.frameLayoutMySkiDays);
		
		textViewLastDate = (TextView)rootView.findViewById(R.id.textViewLastDate);
		textViewLastAltitudeDown = (TextView)rootView.findViewById(R.id.textViewLastAltitudeDown);
		textViewLastDistanceDown = (TextView)rootView.findViewById(R.id.textViewLastDistanceDown);
		textViewLastLifts = (TextView)rootView.findViewById(R.id.textViewLastLifts);
		textViewLastSpeedMax = (TextView)rootView.findViewById(R.id.textViewLastSpeedMax);
				
		linearLayoutLastSkiDay = (LinearLayout)rootView.findViewById(R.id.linearLayoutLastSkiDay);	
		frameLayoutLastSkiDay = (FrameLayout)rootView.findViewById(R.id.frameLayoutLastSkiDay);
					
		textViewSkidays = (TextView)rootView.findViewById(R.id.textViewSkidays);
		textViewAltitudeDown = (TextView)rootView.findViewById(R.id.textViewAltitudeDown);
		textViewDistanceDown = (TextView)rootView.findViewById(R.id.textViewDistanceDown);
		textViewLifts = (TextView)rootView.findViewById(R.id.textViewLifts);
		textViewResorts = (TextView)rootView.findViewById(R.id.textViewResorts);
		textViewSpeedMax = (TextView)rootView.findViewById(R.id.textViewSpeedMax);
		
		buttonSeason1 = (Button)rootView.findViewById(R.id.buttonSeason1);
		buttonSeason2 = (Button)rootView.findViewById(R.id.buttonSeason2);
		buttonSeason3 = (Button)rootView.findViewById(R.id.buttonSeason3);
		
		imageViewAvatar = (ImageView)rootView.findViewById(R.id.imageViewAvatar);
		textViewUsername = (TextView)rootView.findViewById(R.id.textViewUsername);
		
		linearLayoutSummary = (LinearLayout)rootView.findViewById(R.id.linearLayoutSummary);
		
		frameLayoutSignedOut = (FrameLayout)rootView.findViewById(R.id.frameLayoutSignedOut);
		frameLayoutSignIn = (FrameLayout)rootView.findViewById(R.id.frameLayoutSignIn);
		
		frameLayoutMessage = (FrameLayout)rootView.findViewById(R.id.frameLayoutMessage);
		textViewMessageText = (TextView)rootView.findViewById(R.id.textViewMessageText);
		
		frameLayoutItemBottom = (FrameLayout)rootView.findViewById(R.id.frameLayoutItemBottom);
		imageViewItemBottomIcon = (ImageView)rootView.findViewById(R.id.imageViewItemBottomIcon);
		textViewItemBottomText = (TextView)rootView.findViewById(R.id.textViewItemBottomText);
	}
	
	private void createView() {
		// The avatar is downloaded only for a non-empty URL. Otherwise its view is removed from
		// the layout.
		if (avatarUrl.length() != 0) {
			loadImageTask = new LoadImageTask();
			loadImageTask.execute();
		}
		
		else {
			imageViewAvatar.setVisibility(View.GONE);
		}
		
		textViewUsername.setText(username);
		
		// Each season button gives itself the inverse selector, restores the plain selector on the
		// other two, and then shows its season. The left, center and right shapes must stay
		// matched to buttons 1, 2 and 3.
		buttonSeason1.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				buttonSeason2.setBackgroundResource(R.drawable.button_sort_center_selector);
				buttonSeason3.setBackgroundResource(R.drawable.button_sort_right_selector);
				buttonSeason1.setBackgroundResource(R.drawable.button_sort_left_inverse_selector);
				
				setSeason(0);
			}
		});
		
		buttonSeason2.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				buttonSeason1.setBackgroundResource(R.drawable.button_sort_left_selector);
				buttonSeason3.setBackgroundResource(R.drawable.button_sort_right_selector);
				buttonSeason2.setBackgroundResource(R.drawable.button_sort_center_inverse_selector);
				
				setSeason(1);
			}
		});
		
		buttonSeason3.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				buttonSeason1.setBackgroundResource(R.drawable.button_sort_left_selector);
				buttonSeason2.setBackgroundResource(R.drawable.button_sort_center_selector);
				buttonSeason3.setBackgroundResource(R.drawable.button_sort_right_inverse_selector);
				
				setSeason(2);
			}
		});
		
		// Titles come from the first three seasons in response order, and season 0 is shown first,
		// matching the initial button highlight.
		buttonSeason1.setText(listSeasons.get(0).getTitle());
		buttonSeason2.setText(listSeasons.get(1).getTitle());
		buttonSeason3.setText(listSeasons.get(2).getTitle());
		
		setSeason(0);
		
		// A message takes priority over the last day: the last-day layout is hidden, and the
		// message's click target is frameLayoutLastSkiDay. With neither a message nor a last day,
		// both areas are hidden.
		if (message) {
			if (messageBackgroundColor != 0) {
				frameLayoutMessage.setBackgroundColor(messageBackgroundColor);
			}
			
			if (messageText != null) {
				textViewMessageText.setText(messageText);
			}
			
			if (messageTextColor != 0) {
				textViewMessageText.setTextColor(messageTextColor);
			}
			
			if (messageType != null) {
				frameLayoutLastSkiDay.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View view) {
						// TypeManager builds the intent from the message type and URL. A null
						// intent makes the tap do nothing.
						Intent intent = TypeManager.getInstance(context).getIntent(messageType, messageUrl, "", -1, -1, null);
						
						if (intent != null) {
							// When the intent carries "ignoreOnRestartForCount", the host is told
							// before the activity starts, so it can act on it when this screen
							// restarts.
							if (intent.getExtras() != null && intent.getExtras().getBoolean("ignoreOnRestartForCount")) {
								((CoverPicture)getActivity()).setIgnoreOnRestartForCount();
							}
							
							startActivity(intent);
						}
					}
				});
				
				frameLayoutLastSkiDay.setClickable(true);
			}
			
			else {
				frameLayoutLastSkiDay.setClickable(false);
			}
			
			linearLayoutLastSkiDay.setVisibility(View.GONE);
		}
		
		else if (lastSkiDay) {
			try {
				// Shows the localized date followed by the resort name. A date that fails to parse
				// blanks the whole line, including the resort.
				textViewLastDate.setText(dateFormat.format(simpleDateFormat.parse(lastDate)) + ", " + lastResortName);
			}
			
			catch (ParseException e) {
				e.printStackTrace();
				
				textViewLastDate.setText("");
			}
			
			textViewLastAltitudeDown.setText(String.valueOf(lastAltitudeDown) + " m");
			textViewLastDistanceDown.setText(decimalFormatLong.format(lastDistanceDown) + " km");
			textViewLastLifts.setText(String.valueOf(lastLifts));
			// The speed is rounded to a whole number, so 87.6 with the restricted flag shows as ">
			// 88 km/h".
			textViewLastSpeedMax.setText(lastSpeedMaxRestricted + String.valueOf(Math.round(lastSpeedMax)) + " km/h");
			
			if (lastType != null) {
				frameLayoutLastSkiDay.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View view) {
						Intent intent = TypeManager.getInstance(context).getIntent(lastType, lastUrl, "", -1, -1, null);
						
						if (intent != null) {
							if (intent.getExtras() != null && intent.getExtras().getBoolean("ignoreOnRestartForCount")) {
								((CoverPicture)getActivity()).setIgnoreOnRestartForCount();
							}
							
							startActivity(intent);
						}
					}
				});
				
				frameLayoutLastSkiDay.setClickable(true);
			}
			
			else {
				frameLayoutLastSkiDay.setClickable(false);
			}
			
			frameLayoutMessage.setVisibility(View.GONE);
		}
		
		else {
			frameLayoutMessage.setVisibility(View.GONE);
			linearLayoutLastSkiDay.setVisibility(View.GONE);
		}
		
		if (itemBottom) {
			// Skips a failed lookup (-1). The tint below applies independently of whether an icon
			// was set.
			if (itemBottomIcon != -1) {
				imageViewItemBottomIcon.setImageResource(itemBottomIcon);
			}
			
			if (itemBottomIconColor != 0) {
				// SRC_ATOP recolors only the icon's opaque pixels.
				imageViewItemBottomIcon.setColorFilter(itemBottomIconColor, Mode.SRC_ATOP);
			}
			
			if (itemBottomText != null) {
				textViewItemBottomText.setText(itemBottomText);
			}
			
			// The item is clickable only when both URLs arrived. Otherwise it is shown but does
			// nothing on tap.
			if (itemBottomLaunchUrl != null && itemBottomStoreUrl != null) {
				frameLayoutItemBottom.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View view) {
						if (isAppInstalled) {
							// The target package is taken from the store URL in the same way as
							// the install check in generateContent.
							String appPackage = itemBottomStoreUrl.split("=")[1];
							Intent intent = new Intent();
							
							// launch_url is used as the activity class name inside the target
							// package. If that activity is missing, the package's
							// com.fenbevio.main.CoverPicture is tried, then the store page.
							intent.setComponent(new ComponentName(appPackage, itemBottomLaunchUrl));
							
							try {
								startActivity(intent);
							}
							
							catch (ActivityNotFoundException e) {
								intent = new Intent();
								intent.setComponent(new ComponentName(appPackage, "com.fenbevio.main.CoverPicture"));
								
								try {
									startActivity(intent);
								}
								
								catch (ActivityNotFoundException e1) {
									Uri uri = Uri.parse(itemBottomStoreUrl);
									startActivity(new Intent(Intent.ACTION_VIEW, uri));
								}
							}
						}
						
						else {
							// If the app is not installed, the store URL is opened with
							// ACTION_VIEW for whichever app handles it.
							Uri uri = Uri.parse(itemBottomStoreUrl);
							Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
							startActivity(goToMarket);
						}
					}
				});
				
				frameLayoutItemBottom.setClickable(true);
			}
			
			else {
				frameLayoutItemBottom.setClickable(false);
			}
		}
		
		else {
			// INVISIBLE rather than GONE keeps the item's space in the layout.
			frameLayoutItemBottom.setVisibility(View.INVISIBLE);
		}
		
		frameLayoutRecordSkiDay.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Uses the activity context, unlike the message and last-day handlers, which use
				// the application context.
				Intent intent = TypeManager.getInstance(getActivity()).getIntent("trophyTracking", "", "", -1, -1, null);
				
				if (intent != null) {
					if (intent.getExtras() != null && intent.getExtras().getBoolean("ignoreOnRestartForCount")) {
						((CoverPicture)getActivity()).setIgnoreOnRestartForCount();
					}
					
					startActivity(intent);
				}
			}
		});
		
		frameLayoutMySkiDays.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = TypeManager.getInstance(getActivity()).getIntent("trophyDays", "", "", -1, -1, null);
				
				if (intent != null) {
					if (intent.getExtras() != null && intent.getExtras().getBoolean("ignoreOnRestartForCount")) {
						((CoverPicture)getActivity()).setIgnoreOnRestartForCount();
					}
					
					// Forwards the header arguments under the same keys and conditions they were
					// read with in onCreate.
					if (headerBackgroundImage != null) {
						intent.putExtra("headerBackgroundImage", headerBackgroundImage);
						intent.putExtra("headerHeight", headerHeight);
						
						if (headerType != null) {
							intent.putExtra("headerType", headerType);
							intent.putExtra("headerUrl", headerUrl);
						}
					}

					startActivity(intent);
				}
			}
		});
		
		// Hides the loading overlay last, once all content is bound, and then registers with the
		// host.
		frameLayoutLoading.setVisibility(View.GONE);
		
		((CoverPicture)getActivity()).setTrackerSummary(this);
	}
	
	private void setSeason(int position) {
		// position must be 0, 1 or 2, matching the three buttons. Distance uses one decimal and
		// speed is rounded, with the season's restricted prefix.
		Season season = listSeasons.get(position);
		
		textViewDistanceDown.setText(decimalFormat.format(season.getDistanceDown()) + " km");
		textViewResorts.setText(String.valueOf(season.getResorts()));
		textViewSkidays.setText(String.valueOf(season.getSkiDays()));
		textViewAltitudeDown.setText(String.valueOf(season.getAltitudeDown()) + " m");
		textViewLifts.setText(String.valueOf(season.getLifts()));
		textViewSpeedMax.setText(season.getSpeedMaxRestricted() + String.valueOf(Math.round(season.getSpeedMax())) + " km/h");
	}
	
	@Override
	public void refresh() {
		// Ignored when not attached. The last-day, message, bottom item, season and profile fields
		// are cleared because generateContent only assigns them when their keys are present;
		// otherwise old values would survive into the new response.
		if (isAdded()) {
			// Restores the loading state: the progress bar is shown and any previous error text is
			// hidden. All areas are made visible again so createView or showSignInButton can hide
			// what they need.
			TextView textViewMessage = (TextView)rootView.findViewById(R.id.textViewMessage);
			ProgressBar progressBar = (ProgressBar)rootView.findViewById(R.id.progressBar);
			
			textViewMessage.setVisibility(View.GONE);
			progressBar.setVisibility(View.VISIBLE);
			
			frameLayoutLoading.setVisibility(View.VISIBLE);
			imageViewAvatar.setImageBitmap(null);
			imageViewAvatar.setVisibility(View.VISIBLE);
			linearLayoutLastSkiDay.setVisibility(View.VISIBLE);
			frameLayoutMessage.setVisibility(View.VISIBLE);
			linearLayoutSummary.setVisibility(View.VISIBLE);
			frameLayoutSignedOut.setVisibility(View.GONE);
			frameLayoutItemBottom.setVisibility(View.VISIBLE);
			
			// Resets the highlight to the first button, matching the setSeason(0) that createView
			// performs.
			buttonSeason1.setBackgroundResource(R.drawable.button_sort_left_inverse_selector);
			buttonSeason2.setBackgroundResource(R.drawable.button_sort_center_selector);
			buttonSeason3.setBackgroundResource(R.drawable.button_sort_right_selector);
			
			lastSkiDay = false;
			lastDate = "";
			lastAltitudeDown = 0;
			lastDistanceDown = 0;
			lastLifts = 0;
			lastSpeedMax = 0;
			lastSpeedMaxRestricted = "";
			lastResortName = "";
			lastType = null;
			lastUrl = null;
			
			message = false;
			messageText = null;
			messageTextColor = 0;
			messageBackgroundColor = 0;
			messageType = null;
			messageUrl = null;
			itemBottom = false;
			itemBottomIcon = 0;
			itemBottomIconColor = 0;
			itemBottomText = null;
			itemBottomLaunchUrl = null;
			itemBottomStoreUrl = null;
			isAppInstalled = false;
			
			// A fresh list, rather than appending, keeps generateContent's index-based
			// setSpeedMaxRestricted aligned with the new seasons.
			listSeasons = new ArrayList<Season>();

			username = "";
			avatarUrl = "";
			bitmapAvatar = null;
			
			loadJsonTask = new LoadJsonTask();
			loadJsonTask.execute();
		}
	}
	
	private void showSignInButton() {
		// The summary becomes INVISIBLE so it keeps its space while the signed-out panel is shown.
		// The record and days actions stay usable without an account.
		linearLayoutSummary.setVisibility(View.INVISIBLE);
		linearLayoutLastSkiDay.setVisibility(View.GONE);
		frameLayoutMessage.setVisibility(View.GONE);
		frameLayoutSignedOut.setVisibility(View.VISIBLE);
		frameLayoutItemBottom.setVisibility(View.INVISIBLE);
		
		frameLayoutSignIn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Opens the login screen from the application context, passing a "cookie" extra.
				Intent intent = new Intent(context, Login.class);
				intent.putExtra("cookie", "doesn't work");
				startActivity(intent);
			}
		});
		
		frameLayoutRecordSkiDay.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = TypeManager.getInstance(getActivity()).getIntent("trophyTracking", "", "", -1, -1, null);
				
				if (intent != null) {
					if (intent.getExtras() != null && intent.getExtras().getBoolean("ignoreOnRestartForCount")) {
						((CoverPicture)getActivity()).setIgnoreOnRestartForCount();
					}
					
					startActivity(intent);
				}
			}
		});
		
		frameLayoutMySkiDays.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = TypeManager.getInstance(getActivity()).getIntent("trophyDays", "", "", -1, -1, null);
				
				if (intent != null) {
					if (intent.getExtras() != null && intent.getExtras().getBoolean("ignoreOnRestartForCount")) {
						((CoverPicture)getActivity()).setIgnoreOnRestartForCount();
					}
					
					if (headerBackgroundImage != null) {
						intent.putExtra("headerBackgroundImage", headerBackgroundImage);
						intent.putExtra("headerHeight", headerHeight);
						
						if (headerType != null) {
							intent.putExtra("headerType", headerType);
							intent.putExtra("headerUrl", headerUrl);
						}
					}

					startActivity(intent);
				}
			}
		});
		
		// The same final steps as createView: the loading overlay is hidden and the fragment
		// registers with the host.
		frameLayoutLoading.setVisibility(View.GONE);
		
		((CoverPicture)getActivity()).setTrackerSummary(this);
	}
	
	private class LoadJsonTask extends AsyncTask<Void, Void, Integer> {
		@Override
		protected Integer doInBackground(Void... params) {
			return generateContent();
		}
		
		@Override
		protected void onPostExecute(Integer result) {
			// isAdded skips all UI work when the fragment was detached while the load ran. Result
			// 0 binds the content, 2 shows the sign-in view, and any other value shows an error
			// text over the loading area.
			if (isAdded()) {
				if (result == 0) {
					findViewsById();
					createView();
				}
				
				else if (result == 1) {
					TextView textViewMessage = (TextView)rootView.findViewById(R.id.textViewMessage);
					ProgressBar progressBar = (ProgressBar)rootView.findViewById(R.id.progressBar);
					
					textViewMessage.setText(getResources().getString(R.string.it_no_internet_connection_available));
					progressBar.setVisibility(View.GONE);
					textViewMessage.setVisibility(View.VISIBLE);
				}
				
				else if (result == 2) {
					findViewsById();
					showSignInButton();
				}
				
				else {
					TextView textViewMessage = (TextView)rootView.findViewById(R.id.textViewMessage);
					ProgressBar progressBar = (ProgressBar)rootView.findViewById(R.id.progressBar);
					
					textViewMessage.setText(getResources().getString(R.string.it_an_unknown_error_has_occurred));
					progressBar.setVisibility(View.GONE);
					textViewMessage.setVisibility(View.VISIBLE);
				}
			}
		}
	}
	
	private class LoadImageTask extends AsyncTask<Void, Void, Integer> {
		@Override
		protected Integer doInBackground(Void... params) {
			// Avatar paths are appended to the unversioned base URL, unlike the overview URL. The
			// decoded bitmap is kept in bitmapAvatar, which refresh clears.
			byte[] rawImage = HttpManager.getInstance(context).httpGetImage(context.getResources().getString(R.string.url_base_no_versioning) + avatarUrl);
			
			if (rawImage == null) {
				return 1;
			}
			
			bitmapAvatar = BitmapFactory.decodeByteArray(rawImage, 0, rawImage.length);
			
			if (bitmapAvatar == null) {
				// A response that BitmapFactory cannot decode is handled like a failed download.
				return 1;
			}
			
			return 0;
		}
		
		@Override
		protected void onPostExecute(Integer result) {
			if (isAdded()) {
				if (result == 0) {
					imageViewAvatar.setImageBitmap(bitmapAvatar);
				}
				
				else if (result == 1) {
					// On any failure the avatar view is removed, so no empty frame is left.
					imageViewAvatar.setVisibility(View.GONE);
				}
			}
		}
	}
}
