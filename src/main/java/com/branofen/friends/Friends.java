/*
 * Shows the user's friends as two sorted lists and as map pins, and lets the user open a friend,
 * abandon a friendship or go to the add-friends screen. onCreate registers a receiver for friend
 * changes and starts LoadJsonTask. That task binds the views and runs generateContent in the
 * background, which fetches the friends JSON (or reads it from the cache) and builds
 * FriendsListItem objects and two adapters over them. On success drawPins(true) and then
 * createView run on the UI thread; createView wires the listeners and starts the image and header
 * loaders. Both item lists hold the same FriendsListItem objects, so image data loaded into one
 * shows in both adapters.
 */
package com.branofen.friends;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapController;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;
import com.google.android.maps.OverlayItem;
import com.branofen.BaseMapActivity;
import com.branofen.asynctask.AsyncTask;
import com.branofen.dialog.DialogCustom;
import com.branofen.dialog.DialogResult;
import com.branofen.dialog.ProgressDialogCustom;
import com.branofen.login.Login;
import com.branofen.manager.CacheManager;
import com.branofen.manager.HttpManager;
import com.branofen.overlay.ItemizedOverlayCustom;
import com.branofen.overlay.UserLocationOverlay;
import com.branofen.skidays.SkiDays;

import fenbevio.branofen.R;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Implements DialogResult so that the abandon-friendship DialogCustom reports the user's choice
 * back through dialogResult.
 */
public class Friends extends BaseMapActivity implements DialogResult {

	/**
	 * Type id given to DialogCustom and checked in dialogResult. It is the only dialog type this
	 * activity handles.
	 */
	private static final int DIALOG_ABANDON_FRIENDSHIP = 0;
	
	private ProgressBar progressBar;
	private FrameLayout frameLayoutLoading;
	private TextView textViewMessage;
	private ListView listView;
	private FrameLayout frameLayoutHeader, frameLayoutLoadingHeader;
	private EditText editTextSearchFriends;
	private ImageView imageViewReset, imageViewHeader;
	private LinearLayout linearLayoutSearchFriends;
	private ImageButton imageButtonUsername, imageButtonLastLocationUpdate,
		imageButtonLocation, imageButtonAddFriends;
	private MapView mapView;
	private MapController mapController;
	/**
	 * The map's overlay list. drawPins adds the friends overlay last on every call, and a redraw
	 * relies on that when it removes the last entry.
	 */
	private List<Overlay> overlays;
	private LoadJsonTask loadJsonTask;
	private LoadImagesTask loadImagesTask;
	private LoadHeaderTask loadHeaderTask;
	/**
	 * Two adapters over the same items in different orders. The search box filters both at once,
	 * so switching between the username and last-update tabs keeps the same filter.
	 */
	private FriendsListAdapter friendsListAdapterUsername,
		friendsListAdapterLastLocationUpdate;
	private List<FriendsListItem> friendsListItemsUsername =
			new ArrayList<FriendsListItem>();
	private List<FriendsListItem> friendsListItemsLastLocationUpdate =
			new ArrayList<FriendsListItem>();
	/**
	 * Bounding box of the drawn pins, in degrees. The two flags record whether the first pin has
	 * seeded the latitude and longitude bounds yet.
	 */
	private double maxLat, minLat, maxLon, minLon;
	private boolean maxMinLatitudeSet = false, maxMinLongitudeSet = false;
	/**
	 * Parses the server's last_location_update strings. generateContent sets its zone to UTC
	 * before any parsing.
	 */
	private SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS");
	private DateFormat dateFormatDate = DateFormat.getDateInstance(DateFormat.MEDIUM);
	private DateFormat dateFormatTime = DateFormat.getTimeInstance(DateFormat.SHORT);
	private View layoutToast;
	private FrameLayout frameLayoutFriendRequests;
	private TextView textViewFriendRequests;
	/**
	 * Count read from friend_requests. createView shows it in the badge only when it is above 0.
	 */
	private int friendRequests = 0;
	private ProgressDialogCustom progressDialogCustom;
	/**
	 * Read from friendships_action_type. It is passed as the "type" extra to AddFriends unless
	 * app_id is "2901".
	 */
	private String friendshipsActionType = null;
	private DecimalFormat decimalFormat = new DecimalFormat("0.00");
	/**
	 * The newer of the last known GPS and network fixes, or null when neither provider has one. It
	 * feeds the distance text and the user marker on the map.
	 */
	private Location userLocation = null;
	/**
	 * Set by AbandonFriendshipTask from the response's status or error field, and shown in its
	 * toast.
	 */
	private String message;
	private AbandonFriendshipTask abandonFriendshipTask;
	private DialogCustom dialogCustom;
	/**
	 * fId is appended to the quit-friendship URL, and fItem is the object removed from both
	 * adapters once that request succeeds.
	 */
	private int fId;
	private FriendsListItem fItem;
	private BroadcastReceiver broadcastReceiver = null;
	/**
	 * Set by the broadcast receiver. onResume checks it and restarts the activity so the list is
	 * reloaded.
	 */
	private boolean refresh = false;
	/**
	 * Stays -1 until read from the extras. createView scales it by displayWidth / 640: on a
	 * 480-wide display, a headerHeight of 160 gives a 120-pixel header.
	 */
	private int headerHeight = -1;
	private String headerBackgroundImage = null, headerType = null, headerUrl = null;
	private Bitmap bitmap;
	/**
	 * filterText is the current search text, and filterTextPrevious is the text the map pins were
	 * last drawn for.
	 */
	private String filterText = "", filterTextPrevious = "";
	/**
	 * Adapter count at the last pin redraw. Together with filterTextPrevious it decides whether
	 * the location tab redraws the pins.
	 */
	int size = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.it_friends);
		
		// The receiver only sets the refresh flag. The actual restart waits until the next
		// onResume.
		broadcastReceiver = new BroadcastReceiver() {

			@Override
			public void onReceive(Context context, Intent intent) {
				if (intent.getExtras() != null) {
					if (intent.getExtras().getBoolean("friendRequestConfirmed"))
						refresh = true;
				}
			}
			
		};
		
		IntentFilter intentFilter = new IntentFilter();
		// The action is built from the package name, so it only matches broadcasts sent with this
		// app's package prefix.
		intentFilter.addAction(getPackageName() + ".FRIENDS_CHANGED_ACTION");
		registerReceiver(broadcastReceiver, intentFilter);
		
		// View lookup and data loading both happen in this task. The rest of the setup waits for
		// its onPostExecute.
		loadJsonTask = new LoadJsonTask();
		loadJsonTask.execute();
	}
	
	/**
	 * Every field bound here is used by createView, drawPins and showToast, so this must run
	 * before them. LoadJsonTask calls it first.
	 */
	private void findViewsById() {
		textViewMessage = (TextView)findViewById(R.id.textViewMessage);
		progressBar = (ProgressBar)findViewById(R.id.progressBar);
		frameLayoutLoading = (FrameLayout)findViewById(R.id.frameLayoutLoading);
		listView = (ListView)findViewById(R.id.listView);
		imageButtonUsername = (ImageButton)findViewById(R.id.imageButtonUsername);
		imageButtonLastLocationUpdate = (ImageButton)findViewById(R.id.imageButtonLastLocationUpdate);
		imageButtonLocation = (ImageButton)findViewById(R.id.imageButtonLocation);
		mapView = (MapView)findViewById(R.id.mapView);
		imageButtonAddFriends = (ImageButton)findViewById(R.id.imageButtonAddFriends);
		frameLayoutFriendRequests = (FrameLayout)findViewById(R.id.frameLayoutFriendRequests);
		textViewFriendRequests = (TextView)findViewById(R.id.textViewFriendRequests);
		layoutToast = getLayoutInflater().inflate(R.layout.it_layout_toast,
				(ViewGroup)findViewById(R.id.frameLayoutRoot));
		editTextSearchFriends = (EditText)findViewById(R.id.editTextSearchFriends);
		imageViewReset = (ImageView)findViewById(R.id.imageViewReset);
		linearLayoutSearchFriends = (LinearLayout)findViewById(R.id.linearLayoutSearchFriends);
		frameLayoutHeader = (FrameLayout)findViewById(R.id.frameLayoutHeader);
		frameLayoutLoadingHeader = (FrameLayout)findViewById(R.id.frameLayoutLoadingHeader);
		imageViewHeader = (ImageView)findViewById(R.id.imageViewHeader);
	}
	
	/**
	 * Runs only after generateContent returned 0, so both adapters already exist. It hides the
	 * loading overlay as its last step.
	 */
	private void createView() {
		loadImagesTask = new LoadImagesTask();
		loadImagesTask.execute();
		
		if (headerBackgroundImage != null) {
			Display display = getWindowManager().getDefaultDisplay();
			int displayWidth = display.getWidth();
			// The header keeps its aspect ratio: its height is headerHeight times displayWidth /
			// 640, rounded.
			int displayHeight = Math.round(
					(float)displayWidth / 640 * (float)headerHeight);
			LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
					displayWidth, displayHeight);
			frameLayoutHeader.setLayoutParams(layoutParams);
			frameLayoutHeader.setVisibility(View.VISIBLE);
			loadHeaderTask = new LoadHeaderTask();
			loadHeaderTask.execute();
		}
		
		listView.setTextFilterEnabled(true);
		
		if (editTextSearchFriends != null) {
			editTextSearchFriends.addTextChangedListener(new TextWatcher() {

				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count) {
					// Both adapters are filtered on every change so the tab that is not shown
					// stays in step. The reset icon is visible only while the text is non-empty.
					friendsListAdapterUsername.getFilter().filter(s);
					friendsListAdapterLastLocationUpdate.getFilter().filter(s);
					if (s.length() != 0
							&& imageViewReset.getVisibility() == View.GONE)
						imageViewReset.setVisibility(View.VISIBLE);
					else if (s.length() == 0
							&& imageViewReset.getVisibility() == View.VISIBLE)
						imageViewReset.setVisibility(View.GONE);
					// Kept for the location tab's redraw check and for re-filtering after a
					// friendship is abandoned.
					filterText = s.toString();
				}

				@Override
				public void beforeTextChanged(CharSequence s, int start, int count,
						int after) { }

				@Override
				public void afterTextChanged(Editable s) { }
				
			});
			
			imageViewReset.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// Clearing the text fires onTextChanged with an empty string, which unfilters
					// both adapters and hides the reset icon.
					editTextSearchFriends.setText("");
				}
				
			});
		}
		
		// The first list shown is ordered by username normally, and by last location update when
		// used_as_library is true.
		if (!getResources().getBoolean(R.bool.used_as_library))
			listView.setAdapter(friendsListAdapterUsername);
		else
			listView.setAdapter(friendsListAdapterLastLocationUpdate);
		
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position,
			long id) {
				FriendsListItem f =
						(FriendsListItem)parent.getItemAtPosition(position);
				// In library mode with an app_id other than "2901", only items of type
				// trophyBuddyDetail open FriendsDetail (by username), and other items do nothing.
				// In every other case a tap opens SkiDays with the friend's id.
				if ((getResources().getBoolean(R.bool.used_as_library))
						&& (getResources().getString(R.string.app_id).compareToIgnoreCase("2901")
								!= 0)) {
					if (f.getType().compareToIgnoreCase("trophyBuddyDetail") == 0) {
						Intent intent = new Intent(getApplicationContext(), FriendsDetail.class );
						intent.putExtra("username", f.getUsername());
						startActivity(intent);
					}
				}
				else {
					Intent intent = new Intent(getApplicationContext(), SkiDays.class );
					intent.putExtra("id", f.getId());
					startActivity(intent);
				}
			}

		});
		
		// A long press asks for confirmation before abandoning the friendship. Returning true
		// marks the press as consumed.
		listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View v, int position,
			long id) {
				FriendsListItem f =
						(FriendsListItem)parent.getItemAtPosition(position);
				// Remembers the long-pressed friend for dialogResult and AbandonFriendshipTask. A
				// later long press overwrites it.
				fId = f.getId();
				fItem = f;
				dialogCustom = new DialogCustom(Friends.this,
						DIALOG_ABANDON_FRIENDSHIP, Friends.this,
						getResources().getString(R.string.it_abandon),
						getResources().getString(R.string.it_cancel),
						String.format(getResources().getString(R.string.it_do_you_really_want_to_abandon_the_friendship_with_placeholder), f.getUsername()), null);
				dialogCustom.setCancelable(false);
				dialogCustom.show();
				return true;
			}

		});
		
		// The three buttons work as one segmented control: each one sets its own background to the
		// inverse selector and resets the other two.
		imageButtonUsername.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				imageButtonLastLocationUpdate.setBackgroundResource(R.drawable.button_sort_center_selector);
				imageButtonLocation.setBackgroundResource(R.drawable.button_sort_right_selector);
				imageButtonUsername.setBackgroundResource(R.drawable.button_sort_left_inverse_selector);
				listView.setAdapter(friendsListAdapterUsername);
				// The list tabs hide the map and show the search bar, when the layout has one.
				mapView.setVisibility(View.GONE);
				if (linearLayoutSearchFriends != null)
					linearLayoutSearchFriends.setVisibility(View.VISIBLE);
			}
			
		});
		
		imageButtonLastLocationUpdate.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				imageButtonUsername.setBackgroundResource(R.drawable.button_sort_left_selector);
				imageButtonLocation.setBackgroundResource(R.drawable.button_sort_right_selector);
				imageButtonLastLocationUpdate.setBackgroundResource(R.drawable.button_sort_center_inverse_selector);
				listView.setAdapter(friendsListAdapterLastLocationUpdate);
				mapView.setVisibility(View.GONE);
				if (linearLayoutSearchFriends != null)
					linearLayoutSearchFriends.setVisibility(View.VISIBLE);
			}
			
		});
		
		imageButtonLocation.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				imageButtonUsername.setBackgroundResource(R.drawable.button_sort_left_selector);
				imageButtonLastLocationUpdate.setBackgroundResource(R.drawable.button_sort_center_selector);
				imageButtonLocation.setBackgroundResource(R.drawable.button_sort_right_inverse_selector);
				mapView.setVisibility(View.VISIBLE);
				if (linearLayoutSearchFriends != null)
					linearLayoutSearchFriends.setVisibility(View.GONE);
				
				// Pins are redrawn only when the filter text changed (ignoring case) or the
				// visible count differs from the last redraw. For example, the first tap after
				// typing "an" redraws and stores "an" and the count; a second tap with nothing
				// changed skips drawPins.
				if (filterText.compareToIgnoreCase(filterTextPrevious) != 0
					|| friendsListAdapterLastLocationUpdate.getCount() != size) {
					filterTextPrevious = filterText;
					size = friendsListAdapterLastLocationUpdate.getCount();
					drawPins(false);
				}
			}
			
		});
		
		// The badge stays hidden when there are no pending requests.
		if (friendRequests > 0) {
			textViewFriendRequests.setText(String.valueOf(friendRequests));
			frameLayoutFriendRequests.setVisibility(View.VISIBLE);
		}
		
		imageButtonAddFriends.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(getApplicationContext(), AddFriends.class);
				// The "type" extra is added only when the server sent friendships_action_type and
				// app_id is not "2901". Request code 1 is matched in onActivityResult.
				if ((friendshipsActionType != null) && (getResources().getString(R.string.app_id).compareToIgnoreCase("2901") != 0))
					intent.putExtra("type", friendshipsActionType);
				startActivityForResult(intent, 1);
			}
			
		});
		
		frameLayoutLoading.setVisibility(View.GONE);
	}
	
	/**
	 * Runs on the background thread of LoadJsonTask, and its result is handled in onPostExecute.
	 * It returns 1 when neither the network nor the cache has data, 2 when the body is "401", 3
	 * when the body is not a JSON object or its friends cannot be read, and 0 otherwise.
	 */
	private int generateContent() {
		// Header extras are read before the network call. headerHeight, headerType and headerUrl
		// are read only when headerBackgroundImage is present, and headerUrl only together with
		// headerType.
		if (getIntent().getExtras() != null) {
			headerBackgroundImage = getIntent().getExtras().getString("headerBackgroundImage");
			if (headerBackgroundImage != null) {
				headerHeight = getIntent().getExtras().getInt("headerHeight");
				if (getIntent().getExtras().getString("headerType") != null) {
					headerType = getIntent().getExtras().getString("headerType");
					headerUrl = getIntent().getExtras().getString("headerUrl");
				}
			}
		}
		
		String url = getResources().getString(R.string.url_base) +
				getResources().getString(R.string.url_friends_list);
		// Network first, cache second. A null from httpGet falls back to the cached body for the
		// same URL, and only when both are null does the method return 1.
		String jsonString = HttpManager.getInstance(getApplicationContext())
				.httpGet(url, true);
		
		if (jsonString == null) {
			jsonString = CacheManager.getInstance(getApplicationContext())
					.retrieveData(url);
			if (jsonString == null)
				return 1;
		}
		
		// A body equal to "401" signals a rejected session, which onPostExecute answers by opening
		// Login.
		if (jsonString.compareToIgnoreCase("401") == 0)
			return 2;
		else {
			try {
				// The top-level value is checked before caching, so only bodies that parse as a
				// JSON object are saved. A body taken from the cache is saved again here.
				if (!(new JSONTokener(jsonString).nextValue() instanceof JSONObject))
					return 3;
				
				// The cache is written before the fields are read, so a JSON object without a
				// usable friends array is still cached while the method returns 3.
				CacheManager.getInstance(getApplicationContext()).saveData(url,
						jsonString);
				
				JSONObject root = (JSONObject)new JSONTokener(jsonString).nextValue();
				
				if (!root.isNull("friend_requests"))
					friendRequests = root.getInt("friend_requests");
				
				if (!root.isNull("friendships_action_type"))
					friendshipsActionType = root.getString("friendships_action_type");
				
				// getJSONArray throws a JSONException when "friends" is absent or not an array,
				// which ends in the catch below and returns 3.
				JSONArray jsonArray = root.getJSONArray("friends");
				
				Location networkLocation, gpsLocation;
				
				LocationManager locationManager =
						(LocationManager)getSystemService(LOCATION_SERVICE);
				gpsLocation = locationManager
						.getLastKnownLocation(LocationManager.GPS_PROVIDER);
				networkLocation = locationManager
						.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
				
				float[] result = new float[3];
				
				// The fix with the larger getTime wins. When the times are equal the network fix
				// is used, and with only one provider available that provider's fix is used.
				if (gpsLocation != null) {
					if (networkLocation != null) {
						if (gpsLocation.getTime() > networkLocation.getTime())
							userLocation = gpsLocation;
						else
							userLocation = networkLocation;
					}
					else
						userLocation = gpsLocation;
				}
				else if (networkLocation != null)
					userLocation = networkLocation;
				
				Object objectUnitsManager = null;
				Method methodGetDistance = null;
				String kilometerMile = null;
				// The units helper is looked up by name. If the class or a method is absent, the
				// exception is only printed, objectUnitsManager, methodGetDistance and
				// kilometerMile stay null, and without methodGetDistance no distances are shown.
				try {
					Class classUnitsManager =
							Class.forName("com.fenbevio.manager.UnitsManager");
					Method methodGetInstance =
							classUnitsManager.getMethod("getInstance",
									Context.class);
					objectUnitsManager =
							methodGetInstance.invoke(null, getApplicationContext());
					methodGetDistance =
							classUnitsManager.getMethod("getDistance",
									float.class, int.class);
					Method methodGetKilometerMile =
							classUnitsManager.getMethod("getKilometerMile");
					kilometerMile =
							(String)methodGetKilometerMile.invoke(objectUnitsManager);
				}
				catch (SecurityException e) {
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
				
				// Server timestamps are read as UTC and then shown in the device's zone as a
				// medium date followed by a short time.
				simpleDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
				dateFormatDate.setTimeZone(TimeZone.getDefault());
				dateFormatTime.setTimeZone(TimeZone.getDefault());
				
				// Each friend starts with defaults of 0 and "". org.json's isNull is true for
				// absent keys as well as JSON null, so a missing field keeps its default.
				for (int i = 0; i < jsonArray.length(); ++i) {
					int id = 0;
					String username = "", imageUrl = "", lastLocationUpdate = "";
					long lastLocationUpdateSort = 0;
					double latitude = 0, longitude = 0;
					String distance = "";
					String type = "";
					String firstname = "", lastname = "";
					
					JSONObject temp = jsonArray.getJSONObject(i);
					
					if (!temp.isNull("id"))
						id = temp.getInt("id");
					
					if (!temp.isNull("username"))
						username = temp.getString("username");
					
					if (!temp.isNull("firstname"))
						firstname = temp.getString("firstname");
					
					if (!temp.isNull("lastname"))
						lastname = temp.getString("lastname");
					
					if (!temp.isNull("image_url"))
						imageUrl = temp.getString("image_url");
					
					// Distance text is produced only when both userLocation and methodGetDistance
					// exist. result[0] is in metres and is divided by 1000 before being passed
					// with 2: for 12345 m, getDistance receives 12.345f. The result is formatted
					// with two decimals and followed by kilometerMile.
					if (!temp.isNull("location")) {
						JSONObject tmp = temp.getJSONObject("location");
						if (!tmp.isNull("latitude"))
							latitude = tmp.getDouble("latitude");
						
						if (!tmp.isNull("longitude"))
							longitude = tmp.getDouble("longitude");
						
						if (userLocation != null && methodGetDistance != null) {
							Location.distanceBetween(userLocation.getLatitude(),
									userLocation.getLongitude(), latitude, longitude,
									result);
							
							try {
								distance = decimalFormat.format(
										methodGetDistance.invoke(objectUnitsManager,
										result[0] / 1000, 2)) + " " + kilometerMile;
							} catch (IllegalArgumentException e) {
								e.printStackTrace();
							} catch (IllegalAccessException e) {
								e.printStackTrace();
							} catch (InvocationTargetException e) {
								e.printStackTrace();
							}
						}
					}
					
					// If parsing fails, the exception is printed, lastLocationUpdate stays "" and
					// lastLocationUpdateSort stays 0.
					if (!temp.isNull("last_location_update")) {
						Date date;
						try {
							date = simpleDateFormat.parse(
									temp.getString("last_location_update"));
							lastLocationUpdate = dateFormatDate.format(date) + " " +
									dateFormatTime.format(date);
							lastLocationUpdateSort = date.getTime();
						}
						catch (ParseException e) {
							e.printStackTrace();
						}
					}
					
					if (!temp.isNull("type"))
						type = temp.getString("type");
					
					// The same object goes into both lists, so later changes such as image data or
					// removal apply to one shared item.
					FriendsListItem friendsListItem = new FriendsListItem(
							id, username, imageUrl, latitude, longitude,
							lastLocationUpdate, lastLocationUpdateSort,
							distance, type, firstname, lastname);
					
					friendsListItemsUsername.add(friendsListItem);
					friendsListItemsLastLocationUpdate.add(friendsListItem);
				}
				
				// Each list gets its own order before its adapter is built, and the adapters keep
				// that order.
				Collections.sort(friendsListItemsUsername,
						ComparatorUsername.getInstance());
				Collections.sort(friendsListItemsLastLocationUpdate,
						ComparatorLastLocationUpdate.getInstance());
				
				friendsListAdapterUsername = new FriendsListAdapter(
						getApplicationContext(), friendsListItemsUsername);
				friendsListAdapterLastLocationUpdate = new FriendsListAdapter(
						getApplicationContext(), friendsListItemsLastLocationUpdate);
			}
			catch (JSONException e) {
				e.printStackTrace();
				return 3;
			}
		}
		
		return 0;
	}
	
	/**
	 * On the first call it also adds the user marker, when a location is known. Later calls reset
	 * the bounds, rebuild the friends overlay from the filtered last-update adapter, and swap it
	 * in for the previous one.
	 */
	private void drawPins(boolean firstTime) {
		overlays = mapView.getOverlays();
		mapController = mapView.getController();
		if ((firstTime) && (userLocation != null)) {
			UserLocationOverlay userLocationOverlay =
					new UserLocationOverlay(getApplicationContext());
			userLocationOverlay.setLatitudeLongitude(userLocation.getLatitude(),
					userLocation.getLongitude());
			userLocationOverlay.setAccuracy(0);
			overlays.add(userLocationOverlay);
		}
		
		ItemizedOverlayCustom itemizedOverlay =
				new ItemizedOverlayCustom(
						getResources().getDrawable(R.drawable.pin_blue_small),
						getResources().getDrawable(R.drawable.pin_blue),
						this, mapView);
		
		if (!firstTime) {
			maxLat = 0;
			minLat = 0;
			maxLon = 0;
			minLon = 0;
			maxMinLatitudeSet = false;
			maxMinLongitudeSet = false;
		}
		
		for (int i = 0; i < friendsListAdapterLastLocationUpdate.getCount(); ++i) {
			FriendsListItem f = friendsListAdapterLastLocationUpdate.getItem(i);
			
			// A friend is skipped when either coordinate is exactly 0, which is also the default
			// for a friend without location data.
			if (f.getLatitude() != 0 && f.getLongitude() != 0) {
				double lat = f.getLatitude();
				double lng = f.getLongitude();
				
				// The distance goes in parentheses after the last-update text, and is left out
				// when it is empty.
				String snippet =  " (" + f.getDistance() + ")";
				
				if (f.getDistance().length() == 0)
					snippet = "";
				
				// GeoPoint takes microdegrees: a latitude of 48.2 becomes 48200000, and the
				// fractional remainder is truncated by the int cast.
				itemizedOverlay.addOverlay(new OverlayItem(
						new GeoPoint((int) (lat * 1E6), (int) (lng * 1E6)),
						f.getUsername(),
						f.getLastLocationUpdate() + snippet));
				
				itemizedOverlay.addId(f.getId());
				itemizedOverlay.addFriendsListItem(f);
				
				// else-if is enough here: the first pin seeds both bounds, so a value above maxLat
				// cannot also be below minLat.
				if (maxMinLatitudeSet) {
					if (lat > maxLat)
						maxLat = lat;
					else if (lat < minLat)
						minLat = lat;
				} else {
					maxLat = lat;
					minLat = lat;
					maxMinLatitudeSet = true;
				}
				
				if (maxMinLongitudeSet) {
					if (lng > maxLon)
						maxLon = lng;
					else if (lng < minLon)
						minLon = lng;
				} else {
					maxLon = lng;
					minLon = lng;
					maxMinLongitudeSet = true;
				}
			}
		}
		
		// On a redraw, the last overlay is the friends overlay added by the previous call, since
		// it is always appended last.
		if (!firstTime)
			overlays.remove(overlays.size() - 1);
		
		overlays.add(itemizedOverlay);
		
		// Exactly one pin gets the fixed zoom_level. Otherwise the map zooms to the box span: pins
		// at latitudes 48.0 and 48.5 give a span of 500000.
		if (itemizedOverlay.size() != 1) {
			mapController.zoomToSpan(
					(int)(Math.abs(maxLat - minLat) * 1E6),
					(int)(Math.abs(maxLon - minLon) * 1E6));
		} else {
			mapController.setZoom(getResources().getInteger(R.integer.zoom_level));
		}
		// Centres on the middle of the box. With no pins on a redraw the bounds stay 0, so the
		// centre is 0,0.
		mapController.setCenter(
				new GeoPoint((int) ((maxLat + minLat)/ 2 * 1E6),
						(int) ((maxLon + minLon)/ 2 * 1E6)));
	}
	
	/**
	 * The same layoutToast view is reused for every toast, with only its text replaced.
	 */
	private void showToast(String message) {
		((TextView)layoutToast.findViewById(R.id.textView)).setText(message);
		Toast toast = new Toast(getApplicationContext());
		toast.setDuration(Toast.LENGTH_LONG);
		toast.setView(layoutToast);
		toast.show();
	}
	
	/**
	 * Request code 1 (AddFriends) restarts only when the result carries refresh = true, and also
	 * sets mainMenuRefresh in shared preferences. Any other request code, such as 0 from Login,
	 * restarts whatever the result.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		if (requestCode == 1) {
			if (data != null) {
				if (data.getExtras() != null) {
					if (data.getExtras().getBoolean("refresh")) {
						SharedPreferences sharedPreferences =
								getSharedPreferences("sharedPreferences", Context.MODE_PRIVATE);
						SharedPreferences.Editor editor = sharedPreferences.edit();
						editor.putBoolean("mainMenuRefresh", true);
						editor.commit();
						// restart activity
						Intent intent = new Intent(getApplicationContext(), Friends.class);
						
						// The header extras are copied so that the restarted screen rebuilds the
						// same header.
						if (headerBackgroundImage != null) {
							intent.putExtra("headerBackgroundImage", headerBackgroundImage);
							intent.putExtra("headerHeight", headerHeight);
							
							if (headerType != null) {
								intent.putExtra("headerType", headerType);
								intent.putExtra("headerUrl", headerUrl);
							}
						}
						
						startActivity(intent);
						finish();
					}
				}
			}
		} else {
			// restart activity
			Intent intent = new Intent(getApplicationContext(), Friends.class);
			
			if (headerBackgroundImage != null) {
				intent.putExtra("headerBackgroundImage", headerBackgroundImage);
				intent.putExtra("headerHeight", headerHeight);
				
				if (headerType != null) {
					intent.putExtra("headerType", headerType);
					intent.putExtra("headerUrl", headerUrl);
				}
			}
			
			startActivity(intent);
			finish();
		}
	}

	/**
	 * Only result 1 for the abandon dialog starts the request. Any other result or type does
	 * nothing.
	 */
	@Override
	public void dialogResult(int type, int result) {
		if ((type == DIALOG_ABANDON_FRIENDSHIP) && (result == 1)) {
			abandonFriendshipTask = new AbandonFriendshipTask();
			abandonFriendshipTask.execute();
		}
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		
		// unregisterReceiver throws IllegalArgumentException for a receiver that is not
		// registered. Here that exception is only printed.
		if (broadcastReceiver != null) {
			try {
				unregisterReceiver(broadcastReceiver);
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			}
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
		// The restart is done here, after the receiver set refresh, rather than inside onReceive.
		if (refresh) {
			// restart activity
			Intent intent = new Intent(getApplicationContext(), Friends.class);
			
			if (headerBackgroundImage != null) {
				intent.putExtra("headerBackgroundImage", headerBackgroundImage);
				intent.putExtra("headerHeight", headerHeight);
				
				if (headerType != null) {
					intent.putExtra("headerType", headerType);
					intent.putExtra("headerUrl", headerUrl);
				}
			}
			
			startActivity(intent);
			finish();
		}
	}
	
	/**
	 * Result codes come from generateContent: 0 builds the screen, 1 shows the no-connection
	 * message, 2 opens Login, and anything else shows the unknown-error message.
	 */
	private class LoadJsonTask extends AsyncTask<Void, Void, Integer> {
		
		@Override
		protected Integer doInBackground(Void... params) {
			findViewsById();
			return generateContent();
		}
		
		@Override
		protected void onPostExecute(Integer param) {
			// When backPressed is true, the result is dropped and nothing on screen changes.
			if (!backPressed) {
				if (param == 0) {
					mapView.setSatellite(true);
					mapView.setStreetView(false);
					
					// drawPins(true) runs before createView, while the last-update adapter is
					// still unfiltered, so the first map shows every friend that has a location.
					drawPins(true);
					createView();
				}
				else if (param == 1) {
					textViewMessage.setText(getResources()
							.getString(R.string.it_no_internet_connection_available));
					progressBar.setVisibility(View.GONE);
					textViewMessage.setVisibility(View.VISIBLE);
				}
				else if (param == 2) {
					// Login is started with request code 0. Its return goes to the else branch of
					// onActivityResult, which restarts this screen.
					Intent intent = new Intent(getApplicationContext(), Login.class);
					intent.putExtra("cookie", "doesn't work");
					startActivityForResult(intent, 0);
				}
				else {
					textViewMessage.setText(getResources()
							.getString(R.string.it_an_unknown_error_has_occurred));
					progressBar.setVisibility(View.GONE);
					textViewMessage.setVisibility(View.VISIBLE);
				}
			}
		}
		
	}
	
	/**
	 * Walks the list that is shown first. Because the items are shared, both adapters see the
	 * loaded images.
	 */
	private class LoadImagesTask extends AsyncTask<Void, Void, Integer> {
		private List<FriendsListItem> friendsListItems;
		
		@Override
		protected Integer doInBackground(Void... params) {
			if (!getResources().getBoolean(R.bool.used_as_library))
				friendsListItems = friendsListItemsUsername;
			else
				friendsListItems = friendsListItemsLastLocationUpdate;
			
			for (int i = 0; i < friendsListItems.size(); ++i) {
				// The task stops with -1 as soon as backPressed is set, leaving the remaining
				// items as they are.
				if (backPressed)
					return -1;
				
				FriendsListItem friendsListItem = friendsListItems.get(i);
				byte[] data = null;
				
				// An empty image URL skips the request. Every visited item is marked loaded,
				// whether data arrived or not.
				if (friendsListItem.getImageUrl().length() != 0)
					data = HttpManager.getInstance(getApplicationContext())
						.httpGetImage(getResources().getString(R.string.url_base_no_versioning)
							+ friendsListItem.getImageUrl());
				
				if (data != null) {
					friendsListItem.setImageData(data);
					friendsListItem.setImageDataLoaded();
				}
				else
					friendsListItem.setImageDataLoaded();
				
				// Progress is published at i = 0, 3, 6 and so on. With 7 items the adapters
				// refresh after items 0, 3 and 6, and once more in onPostExecute.
				if (i % 3 == 0)
					publishProgress();
			}
			
			return 0;
		}
		
		@Override
		protected void onProgressUpdate(Void... params) {
			friendsListAdapterLastLocationUpdate.notifyDataSetChanged();
			friendsListAdapterUsername.notifyDataSetChanged();
		}
		
		@Override
		protected void onPostExecute(Integer result) {
			friendsListAdapterLastLocationUpdate.notifyDataSetChanged();
			friendsListAdapterUsername.notifyDataSetChanged();
		}
		
	}
	
	/**
	 * Shows a modal progress dialog, calls the quit-friendship URL for fId, and on success removes
	 * fItem from both adapters.
	 */
	private class AbandonFriendshipTask extends AsyncTask<Void, Void, Integer> {

		@Override
		protected void onPreExecute() {
			progressDialogCustom = new ProgressDialogCustom(Friends.this);
			progressDialogCustom.setCancelable(false);
			progressDialogCustom.show();
		}
		
		@Override
		protected Integer doInBackground(Void... params) {
			String url = getResources().getString(R.string.url_base) +
					getResources().getString(R.string.url_quit_friendship) + fId;
			String jsonString = HttpManager.getInstance(getApplicationContext())
					.httpGet(url, true);
			
			// Result codes: 1 means no response, 2 means a "401" body, 3 means a body that is not
			// a JSON object, and 4 means an error field, whose text is kept in message. A
			// JSONException after the object check is printed and the method returns 0.
			if (jsonString == null)
				return 1;
			
			if (jsonString.compareToIgnoreCase("401") == 0)
				return 2;
			else {
				try {
					if (!(new JSONTokener(jsonString).nextValue() instanceof JSONObject))
						return 3;
					
					JSONObject root = (JSONObject)new JSONTokener(jsonString).nextValue();
					
					if (!root.isNull("error")) {
						message = root.getString("error");
						return 4;
					} else {
						// message is updated only when a status field is present.
						if (!root.isNull("status"))
							message = root.getString("status");
					}
				}
				catch (JSONException e) {
					e.printStackTrace();
				}
			}
			
			return 0;
		}
		
		@Override
		protected void onPostExecute(Integer param) {
			progressDialogCustom.dismiss();
			
			// After removal, filterText is applied again so that a filtered view reflects the
			// removed friend.
			if (param == 0) {
				showToast(message);
				friendsListAdapterUsername.remove(fItem);
				friendsListAdapterLastLocationUpdate.remove(fItem);
				friendsListAdapterUsername.getFilter().filter(filterText);
				friendsListAdapterLastLocationUpdate.getFilter().filter(filterText);
			}
			else if (param == 1) {
				showToast(getResources()
						.getString(R.string.it_no_internet_connection_available));
			}
			else if (param == 2) {
				Intent intent = new Intent(getApplicationContext(), Login.class);
				intent.putExtra("cookie", "doesn't work");
				startActivityForResult(intent, 0);
			}
			else if (param == 3) {
				showToast(getResources()
						.getString(R.string.it_an_unknown_error_has_occurred));
			}
			else {
				// Code 4 shows the server's error text kept in message.
				showToast(message);
			}
		}
		
	}
	
	/**
	 * Downloads headerBackgroundImage as a full URL, decodes it into the bitmap field, and on
	 * success makes the header open the destination built from headerType and headerUrl.
	 */
	private class LoadHeaderTask extends AsyncTask<Void, Void, Integer> {
		
		@Override
		protected Integer doInBackground(Void... params) {
			byte[] data = HttpManager.getInstance(getApplicationContext())
					.httpGetImage(headerBackgroundImage);
			
			if (data == null)
				return 1;
			else {
				bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
				
				// If the first decode returns null, decoding is retried once on a copy with one
				// extra byte at the end. If that also fails, 1 hides the header.
				if (bitmap == null) {
					// retry decoding with an extra trailing 0xD9 byte appended
					byte[] fixedData = new byte[data.length + 1];
					
					byte[] eofByte = { (byte)0xD9 };
					
					System.arraycopy(data, 0, fixedData, 0, data.length);
					System.arraycopy(eofByte, 0, fixedData,
							fixedData.length - 1, eofByte.length);
					
					bitmap = BitmapFactory.decodeByteArray(fixedData, 0,
							fixedData.length);
					
					if (bitmap == null)
						return 1;
				}
				
				return 0;
			}
		}
		
		@Override
		protected void onPostExecute(Integer param) {
			if (param == 0) {
				imageViewHeader.setImageBitmap(bitmap);
				
				// The header is clickable only when headerType was passed in. TypeManager is
				// looked up by name, and any reflection failure is printed without navigating.
				if (headerType != null) {
					frameLayoutHeader.setOnClickListener(new View.OnClickListener() {
						
						@Override
						public void onClick(View v) {
							try {
								Class classTypeManager =
										Class.forName("com.fenbevio.manager.TypeManager");
								Method methodGetInstance =
										classTypeManager.getMethod("getInstance",
												Context.class);
								Object objectTypeManager =
										methodGetInstance.invoke(null, Friends.this);
								Method methodGetIntent = 
										classTypeManager.getMethod("getIntent",
												String.class, String.class, String.class,
												int.class, int.class, List.class);
								// getIntent receives headerType and headerUrl plus fixed values
								// "", -1, -1 and null. A null intent means no navigation.
								Intent intent = (Intent)methodGetIntent.invoke(objectTypeManager,
										headerType, headerUrl, "", -1, -1, null);
								
								if (intent != null)
									startActivity(intent);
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
				
				// On success only the header's loading overlay is hidden. On failure (code 1) the
				// whole header is hidden instead.
				frameLayoutLoadingHeader.setVisibility(View.GONE);
			}
			else if (param == 1) {
				frameLayoutHeader.setVisibility(View.GONE);
			}
		}
		
	}
	
}
