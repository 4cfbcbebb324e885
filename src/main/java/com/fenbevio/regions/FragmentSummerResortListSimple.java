/*
 * Shows a list of summer regions loaded as JSON, with tabs that sort it by distance, by name or by
 * sunshine hours, a tab that shows only favorites, and a map tab that draws one pin per listed
 * region. onCreateView starts LoadJsonTask, which fetches the JSON or falls back to CacheManager.
 * generateList then parses it into item objects that four lists and their adapters share. On
 * success the task's onPostExecute runs findViewsByID and then createView, which needs those
 * adapters and wires every button. Favorites are ids kept in the favoritesSummer preference: a
 * standalone instance broadcasts each change by id, and a tab instance inside CoverPicture
 * receives it and updates its favorites list. A submitted search filters all four adapters, and
 * DrawPinsTask rebuilds the pins from the filtered distance adapter, one task at a time.
 */
package com.fenbevio.regions;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Display;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.fenbevio.dashoechste.R;
import com.fenbevio.bestof.FragmentInterfaceBestOfList;
import com.fenbevio.bestof.NiceSupportMapFragment;
import com.fenbevio.dialog.DialogCustom;
import com.branofen.dialog.DialogResult;
import com.fenbevio.infowindow.InfoWindowAdapterCustom;
import com.fenbevio.main.CoverPicture;
import com.fenbevio.main.EditTextSearchBar;
import com.fenbevio.main.FragmentInterface;
import com.fenbevio.manager.CacheManager;
import com.fenbevio.manager.HttpManager;
import com.fenbevio.manager.TypeManager;
import com.fenbevio.manager.UnitsManager;
import com.branofen.asynctask.AsyncTask;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * The fragment hands itself to CoverPicture through addKeyboard, addActiveElement and
 * addBestOfList. The interface methods below (clearFocus, onBackPressed, setSwipeable and the
 * empty map hooks) are the calls it answers, and dialogResult receives the favorite dialog's
 * answer.
 */
public class FragmentSummerResortListSimple extends Fragment implements DialogResult, FragmentInterface, FragmentInterfaceBestOfList{

	/**
	 * Created and registered only in tab mode, to apply favorite changes broadcast by a standalone
	 * instance; onDestroy unregisters it.
	 */
	private BroadcastReceiver broadcastReceiver;
	/**
	 * Created only in standalone mode and reused for every favorites broadcast sent from
	 * dialogResult.
	 */
	private Intent broadcastIntent;
	/**
	 * Id of the item last long-pressed, sent as the id extra of the favorites broadcast.
	 */
	private String broadcastIntentId;
	
	/**
	 * Starts as the application context; in tab mode onCreate replaces it with the activity, which
	 * the CoverPicture casts on context depend on.
	 */
	private Context context;
	
	/**
	 * Intent extras of the activity, or the fragment arguments when the intent has no url;
	 * LoadJsonTask reads the url and header settings from it.
	 */
	private Bundle extras;
	private Resources resources;
	private LayoutInflater layoutInflater;
	
	private SharedPreferences sharedPreferences;
	private SharedPreferences.Editor editor;
	
	/**
	 * Tab index from the arguments, passed to CoverPicture.addBestOfList.
	 */
	private int position;
	
	private String url;
	/**
	 * Raw JSON text from the network or the cache, parsed by generateList.
	 */
	private String data;
	private View rootView;
	/**
	 * Decoded in LoadHeaderTask on the background thread and set on imageViewHeader in its
	 * onPostExecute.
	 */
	private Bitmap bitmap;
	
	private ListView listView;
	private FrameLayout frameLayoutAz;
	private FrameLayout frameLayoutDistance;
	private FrameLayout frameLayoutFavorites;
	private FrameLayout frameLayoutSunshineHours;
	private FrameLayout frameLayoutMap;
	private ImageView imageViewAz;
	private ImageView imageViewDistance;
	private ImageView imageViewFavorites;
	private ImageView imageViewSunshineHours;
	private ImageView imageViewMap;
	/**
	 * Indicator strips of the five bottom-bar buttons: each button shows its own and hides the
	 * other four, and other code reads which one is visible to know the open tab.
	 */
	private FrameLayout frameLayoutIndicatorAz;
	private FrameLayout frameLayoutIndicatorDistance;
	private FrameLayout frameLayoutIndicatorFavorites;
	private FrameLayout frameLayoutIndicatorSunshineHours;
	private FrameLayout frameLayoutIndicatorMap;
	
	/**
	 * One decimal place for short distances, e.g. 3.46 becomes 3.5.
	 */
	private DecimalFormat decimalFormat = new DecimalFormat("0.0");
	
	/**
	 * The three region lists hold the same item objects in different orders, and
	 * listFavoritesDistance holds the favorite subset by distance, so a changed favorite flag
	 * shows in every list.
	 */
	private List<SummerRegionsListItem> listRegionsDistance = new ArrayList<SummerRegionsListItem>();
	private List<SummerRegionsListItem> listRegionsAz = new ArrayList<SummerRegionsListItem>();
	private List<SummerRegionsListItem> listRegionsSunshineHours = new ArrayList<SummerRegionsListItem>();
	private List<SummerRegionsListItem> listFavoritesDistance = new ArrayList<SummerRegionsListItem>();
	
	/**
	 * One adapter per list; performSearch applies the search text to each through its filter.
	 */
	private SummerRegionsListAdapter2 adapterDistance;
	private SummerRegionsListAdapter2 adapterAz;
	private SummerRegionsListAdapter2 adapterFavoritesDistance;
	private SummerRegionsListAdapter2 adapterSunshineHours;
	private WinterRegionsListAdapter adapterDistanceSimpleWinterRegionsList;
	
	private String type;
	
	/**
	 * True when only favorites are shown: the no-map layout is used, the three full lists stay
	 * empty and the bottom bar is hidden.
	 */
	private boolean favorites;
	
	private TextView textView;
	
	private LinearLayout linearLayoutList;
	private FrameLayout frameLayoutLoadingMap;
	private FrameLayout frameLayoutLoading;
	
	
	private EditText editTextSearch;
	
	private FrameLayout frameLayoutBorderLeft;
	private FrameLayout frameLayoutBorderBottom;
	private FrameLayout frameLayoutBorderRight;
	
	private InputMethodManager inputMethodManager;
	private FrameLayout frameLayoutDelete;
	
	/**
	 * Item chosen by the last long-press; dialogResult adds or removes this item.
	 */
	private SummerRegionsListItem item;
	
	private FrameLayout frameLayoutHeader;
	private FrameLayout frameLayoutLoadingHeader;
	private ImageView imageViewHeader;
	
	/**
	 * Header settings read from the extras in LoadJsonTask; while headerBackgroundImage is null,
	 * createView does not size or show the header.
	 */
	private int headerHeight = -1;
	private String headerBackgroundImage = null;
	private String headerType = null;
	private String headerUrl = null;
	
	/**
	 * Set when this fragment shows the soft keyboard, so it is shown and reported to CoverPicture
	 * once and hidden in clearFocus only when set.
	 */
	private boolean keyboardVisible = false;
	private FrameLayout frameLayoutSearchBar;
	
	/**
	 * Last text submitted with the search key; performSearch filters with it, and clearFocus puts
	 * it back into an emptied field.
	 */
	protected String lastSearch = "";
	
	private FrameLayout frameLayoutZoomIn;
	private ImageView imageViewZoomIn;
	
	private FrameLayout frameLayoutZoomOut;
	private ImageView imageViewZoomOut;
	
	private FrameLayout frameLayoutUserLocation;
	
	private TextWatcher textWatcher;
	
	/**
	 * Set in onCreate when the arguments are used instead of the intent extras; it enables the
	 * search bar, the map lock and the favorites receiver.
	 */
	private boolean usedAsTabContent = false;
	
	/**
	 * Taken from a NiceSupportMapFragment with id R.id.map in the activity; stays null when there
	 * is none, and createView then skips the map setup.
	 */
	private GoogleMap googleMap;
	
	/**
	 * Newest last known location, or null; distances are computed only when it is set.
	 */
	private Location userLocation;
	
	/**
	 * Marker for the user's own position; it has no position without a location, which
	 * DrawPinsTask and the location button check.
	 */
	private MarkerOptions markerOptionsUserLocation;
	
	/**
	 * Category name to icon and to color, built in generateList; categories missing from the icon
	 * map are dropped from an item.
	 */
	private HashMap<String, Integer> hashMapCategoryIcons;
	private HashMap<String, Integer> hashMapCategoryColors;
	
	private LinearLayout.LayoutParams layoutParamsButton;
	private LinearLayout linearLayoutButtons;
	
	/**
	 * Set by the first performSearch; from then on, favorite changes rebuild
	 * adapterFavoritesDistance and apply currentFilterText to it again.
	 */
	private boolean searchPerformed = false;
	
	/**
	 * Newest pin task; an older task that finds it no longer equal to itself returns without
	 * building pins.
	 */
	private volatile DrawPinsTask drawPinsTask = null;
	private boolean onDestroy = false;
	
	/**
	 * currentFilterText is the filter now applied; previousFilterText is the one the pins were
	 * last drawn for, compared in checkIfDataChanged.
	 */
	private String currentFilterText = "";
	private String previousFilterText = "";
	
	/**
	 * Makes the first checkIfDataChanged call return true, so the first map visit draws pins even
	 * with an empty filter.
	 */
	private boolean mapClickedForFirstTime = true;
	
	/**
	 * Bounding box of the pins, widened item by item in DrawPinsTask and turned into latLngBounds
	 * for the camera.
	 */
	private double maxLat;
	private double minLat;
	private double maxLon;
	private double minLon;
	private LatLngBounds latLngBounds;
	

	/**
	 * Built in DrawPinsTask.doInBackground: the marker options and, at the same index, each one's
	 * adapterDistance position. hashMapMarkerMapping maps the id of each added marker to that
	 * position.
	 */
	private List<MarkerOptions> listMarkerOptions;
	private HashMap<String, Integer> hashMapMarkerMapping;
	private List<Integer> listMarkerPositions;
	
	/**
	 * Set on the UI thread to make a running DrawPinsTask return at its next item; volatile so the
	 * background loop sees it.
	 */
	private volatile boolean cancelDrawPinsTask = false;
	
	/**
	 * True from a pin task's onPreExecute until its onPostExecute; it decides between starting a
	 * new task and replacing the running one.
	 */
	private boolean drawPinsTaskIsRunning = false;
	
	/**
	 * False until the first pin with coordinates sets both min and max to its own values.
	 */
	private boolean maxMinLatitudeSet = false;
	private boolean maxMinLongitudeSet = false;
	
	private FrameLayout frameLayoutLock;
	private ImageView imageViewLock;
	private FrameLayout frameLayoutLockOverlay;
	
	/**
	 * Map lock in tab mode, starting locked with the overlay shown and pager swiping left on;
	 * unlocking hides the overlay and turns pager swiping off.
	 */
	private boolean locked = true;
	
	private FrameLayout frameLayoutButtons;
	
	/**
	 * Chooses between standalone mode, where the activity's intent carries a url, and tab mode,
	 * where the fragment arguments are used. In tab mode it also registers the receiver that keeps
	 * favorites in step with a standalone instance.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		context = getActivity().getApplicationContext();
		
		extras = getActivity().getIntent().getExtras();
		resources = getResources();
		layoutInflater = getActivity().getLayoutInflater();
				
		// Favorite ids are read from and written to the favoritesSummer key of this preferences
		// file.
		sharedPreferences = context.getSharedPreferences("sharedPreferences", Context.MODE_PRIVATE);
		editor = sharedPreferences.edit();
					
		
		// An intent without extras or without a url marks the fragment as a tab page: the
		// arguments supply the url, position and favorites, and the activity becomes the context.
		if(extras == null || extras.getString("url") == null){
			extras = getArguments();
			
			position = extras.getInt("position");
			
			// Tab mode needs the activity here because context is later cast to CoverPicture.
			context = getActivity();
			
			usedAsTabContent = true;
		}
		
		// Read after the switch, so it comes from whichever bundle was chosen.
		favorites = extras.getBoolean("favorites");
		
		if(!usedAsTabContent){
			// A standalone instance only sends favorite broadcasts; it never receives them.
			broadcastIntent = new Intent();
		}
		else{
			// Applies favorite changes made elsewhere to this instance's lists by item id, then
			// redraws the adapters.
			broadcastReceiver = new BroadcastReceiver(){
				@Override
				public void onReceive(Context context, Intent intent) {
					// Actions are matched by suffix because the filter prefixes them with the
					// package name.
					if(intent.getAction().contains(".FAVORITES_REMOVED_ACTION_SUMMER_RESORT_LIST_SIMPLE")){
						if(listFavoritesDistance != null){
							SummerRegionsListItem item = null;

							// The id is matched ignoring case; with no match the broadcast is
							// ignored.
							for (int i = 0; i < listFavoritesDistance.size(); i++) {
								if(listFavoritesDistance.get(i).getId().compareToIgnoreCase(intent.getExtras().getString("id")) == 0){
									item = listFavoritesDistance.get(i);
									break;
								}
							}
							
							if(item == null){
								return;
							}
							
							// The same object is in the region lists, so clearing the flag also
							// updates those rows.
							item.setFavorite(false);
							listFavoritesDistance.remove(item);
							
							// adapterFavorites mit aktualisierter Liste aufsetzen
							if(searchPerformed){
								// After a search, the favorites adapter is rebuilt over the shrunk
								// list and given the current filter again. It replaces the list
								// view's adapter only when the favorites tab is the visible one.
								if(adapterFavoritesDistance != null){
									adapterFavoritesDistance = new SummerRegionsListAdapter2(context, listFavoritesDistance);
									adapterFavoritesDistance.getFilter().filter(currentFilterText);
									
									if(listView != null && frameLayoutIndicatorFavorites != null){
										if(frameLayoutIndicatorFavorites.getVisibility() == View.VISIBLE){
											listView.setAdapter(adapterFavoritesDistance);
										}
									}
								}
							}
							
							// Redraws both the favorites adapter and whichever adapter the list
							// shows, which may be another tab holding the same item.
							if(adapterFavoritesDistance != null){
								adapterFavoritesDistance.notifyDataSetChanged();
							}
							
							if(listView != null && listView.getAdapter() != null){
								((SummerRegionsListAdapter2)listView.getAdapter()).notifyDataSetChanged();
							}
						}
					}
					else if(intent.getAction().contains(".FAVORITES_ADDED_ACTION_SUMMER_RESORT_LIST_SIMPLE")){
						// Added ids are looked up in listRegionsDistance, since only the full list
						// holds items that are not yet favorites.
						if(listRegionsDistance != null){
							SummerRegionsListItem item = null;
							
							for (int i = 0; i < listRegionsDistance.size(); i++) {
								if(listRegionsDistance.get(i).getId().compareToIgnoreCase(intent.getExtras().getString("id")) == 0){
									item = listRegionsDistance.get(i);
									break;
								}
							}
							
							if(item != null){
								item.setFavorite(true);
								// Appended and then re-sorted, so listFavoritesDistance stays in
								// distance order.
								listFavoritesDistance.add(item);
								
								Collections.sort(listFavoritesDistance, SummerRegionsListComparatorDistance.getInstance());
								
								// adapterFavorites mit aktualisierter Liste aufsetzen
								if(searchPerformed){
									adapterFavoritesDistance = new SummerRegionsListAdapter2(context, listFavoritesDistance);
									adapterFavoritesDistance.getFilter().filter(currentFilterText);
									
									if(listView != null && frameLayoutIndicatorFavorites != null && frameLayoutIndicatorFavorites.getVisibility() == View.VISIBLE){
										listView.setAdapter(adapterFavoritesDistance);
									}
								}
								
								if(adapterFavoritesDistance != null){
									adapterFavoritesDistance.notifyDataSetChanged();
								}
								
								if(listView != null && listView.getAdapter() != null){
									((SummerRegionsListAdapter2)listView.getAdapter()).notifyDataSetChanged();
								}
							}
						}
					}
				}
			};

			// Both actions carry the package name, matching the actions that dialogResult sends.
			IntentFilter intentFilter = new IntentFilter();
			intentFilter.addAction(context.getPackageName() + ".FAVORITES_REMOVED_ACTION_SUMMER_RESORT_LIST_SIMPLE");
			intentFilter.addAction(context.getPackageName() + ".FAVORITES_ADDED_ACTION_SUMMER_RESORT_LIST_SIMPLE");

			// Registered on the activity context set above; onDestroy unregisters it.
			context.registerReceiver(broadcastReceiver, intentFilter);
		}
	}
	
	
	
	/**
	 * Inflates the map layout, or the no-map layout in favorites mode, and starts LoadJsonTask;
	 * views are looked up only when the data is ready, in the task's onPostExecute.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
		rootView = inflater.inflate(R.layout.fragment_summer_resort_list_simple, container, false);
		
		if(favorites){
			rootView = inflater.inflate(R.layout.fragment_summer_resort_list_simple_no_map, container, false);
		}
		
		// The map comes from the activity's support fragment manager; without a fragment of id
		// R.id.map, googleMap stays null.
		if(getActivity().getSupportFragmentManager().findFragmentById(R.id.map) != null){
			googleMap = ((NiceSupportMapFragment) getActivity().getSupportFragmentManager().findFragmentById(R.id.map)).getMap();
		}
		
		// Loading and parsing run off the UI thread; the task's result decides between building
		// the views and showing the error message.
		loadJsonTask = new LoadJsonTask();
		loadJsonTask.execute();
		
		return rootView;
	}
	
	/**
	 * Runs on LoadJsonTask's background thread: picks the user location, parses data into items,
	 * fills the lists and builds the adapters. Returns false when data is not a JSON object or
	 * fails to parse, and otherwise whether the fragment is still added; single bad items are
	 * skipped.
	 */
	private boolean generateList(){
		// Distanz zum ermitteln
		LocationManager locationManager = (LocationManager)context.getSystemService(Context.LOCATION_SERVICE);
		// The newer of the GPS and network fixes is used, or the only one present; with neither,
		// userLocation keeps its earlier value.
		Location lastKnowLocationGPS = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
		Location lastKnowLocationNetwork = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
		if(lastKnowLocationGPS != null){
			if(lastKnowLocationNetwork != null){
				if(lastKnowLocationGPS.getTime() > lastKnowLocationNetwork.getTime()){
					userLocation = lastKnowLocationGPS;
				}
				else{
					userLocation = lastKnowLocationNetwork;
				}
			}
			else{
				userLocation = lastKnowLocationGPS;
			}
		}
		else if(lastKnowLocationNetwork != null){
			userLocation = lastKnowLocationNetwork;
		}
		
		// The user marker is prepared only when a map exists, and its position is set only when a
		// location is known.
		if(googleMap != null){
			markerOptionsUserLocation = new MarkerOptions();
			markerOptionsUserLocation.icon(BitmapDescriptorFactory.fromResource(R.drawable.user_location));
			markerOptionsUserLocation.anchor(0.5f, 0.5f);
			
			if(userLocation != null){
				markerOptionsUserLocation.position(new LatLng(userLocation.getLatitude(), userLocation.getLongitude()));
			}
		}
		
		try {
			// The first parse only checks the top-level type; data is parsed again to get the
			// object.
			Object value = new JSONTokener(data).nextValue();
			JSONObject jsonObject;
			
			if (value instanceof JSONObject) {
				jsonObject = (JSONObject) new JSONTokener(data).nextValue();
				
				JSONArray jsonArray = jsonObject.getJSONArray("items");
				// Arrays für neue Infos
				SummerRegionsListItem item;
				float[] results = new float[3];
				UnitsManager unitsManager = UnitsManager.getInstance(context);
				float distance;
				String distanceForListView;
				// This local string of ids, such as ";12;45", shadows the favorites flag, which is
				// reached below as this.favorites.
				String favorites = sharedPreferences.getString("favoritesSummer", "");
				
				// Category names must match these keys exactly, case included.
				hashMapCategoryIcons = new HashMap<String, Integer>();
				hashMapCategoryIcons.put("Berg", R.drawable.icon_mountain_2);
				hashMapCategoryIcons.put("Biketransport", R.drawable.icon_bikelift);
				hashMapCategoryIcons.put("Sommerseilbahnen", R.drawable.icon_cablecar_2);
				hashMapCategoryIcons.put("Wein", R.drawable.icon_wine);
				hashMapCategoryIcons.put("Wasser", R.drawable.icon_swimming);
				
				hashMapCategoryColors = new HashMap<String, Integer>();
				hashMapCategoryColors.put("Berg", Color.rgb(100, 163, 109));
				hashMapCategoryColors.put("Biketransport", Color.rgb(160, 183, 193));
				hashMapCategoryColors.put("Sommerseilbahnen", Color.parseColor("#6a6a6a"));
				hashMapCategoryColors.put("Wein", Color.rgb(219,126,122));
				hashMapCategoryColors.put("Wasser", Color.rgb(86,121,176));
				
				// Each item is parsed in its own try, so a JSON error drops only that item.
				for (int i = 0; i < jsonArray.length();i++) {
					try {
						jsonObject = jsonArray.getJSONObject(i);
						
						// The numeric id is kept as a string, the form stored in favoritesSummer.
						String id = String.valueOf(jsonObject.getInt("id"));
						String name = jsonObject.getString("name");
						String subtitle;
						if(!jsonObject.isNull("subtitle")){
							subtitle = jsonObject.getString("subtitle");
						}
						else{
							subtitle = "";
						}
						
						String keywords = jsonObject.getString("keywords");
						
						List<Integer> listCategoryIcons = null;
						List<Integer> listCategoryColors = null;
						
						// A null or missing categories field leaves the item without icon and
						// color lists; each known name adds an icon and its color at the same
						// index.
						if(!jsonObject.isNull("categories")){
							listCategoryIcons = new ArrayList<Integer>();
							listCategoryColors = new ArrayList<Integer>();
							
							JSONArray jsonArrayCategories = jsonObject.getJSONArray("categories");
							
							for (int j = 0; j < jsonArrayCategories.length(); j++) {
								if(hashMapCategoryIcons.containsKey(jsonArrayCategories.getString(j))){
									listCategoryIcons.add(hashMapCategoryIcons.get(jsonArrayCategories.getString(j)));
									listCategoryColors.add(hashMapCategoryColors.get(jsonArrayCategories.getString(j)));
								}
							}
						}
						
						// Koordinaten werden benötigt, um Distanz berechnen zu können.
						JSONObject jsonObjectCoordinates = jsonObject.getJSONObject("location");
						double latitude = jsonObjectCoordinates.getDouble("latitude");
						double longitude = jsonObjectCoordinates.getDouble("longitude");
						// Distanz wird mit Maximum von Erdumfang vorbelegt falls kein Standort bekannt ist
						distance = 40075f;
						// The distance text stays null without a location, while distance keeps
						// 40075.
						distanceForListView = null;
						if(userLocation != null){
							// results[0] is the distance in meters; UnitsManager.getDistance
							// receives it in kilometers.
							Location.distanceBetween(userLocation.getLatitude(), userLocation.getLongitude(), latitude, longitude, results);
			
							distance = unitsManager.getDistance(results[0] / 1000);
							
							// Above 5 the text is rounded to whole units, e.g. 12.4 gives 12; up
							// to 5 it keeps one decimal, e.g. 3.46 gives 3.5.
							if(distance > 5){
								distanceForListView = String.valueOf(Math.round(distance));
							}
							else{
								distanceForListView = decimalFormat.format(distance);
							}
						}
						
						// Both temperatures are converted by UnitsManager before they are stored.
						int temperatureMin = jsonObject.getInt("temperatureMin");
						temperatureMin = unitsManager.getTemperature(temperatureMin);
						
						int temperatureMax = jsonObject.getInt("temperatureMax");
						temperatureMax = unitsManager.getTemperature(temperatureMax);
						
						String type = jsonObject.getString("type");
						String url = jsonObject.getString("url");
						
						int weatherIcon = -1;
						
						// The part of the icon name before the first dot (for "x.png" that is "x")
						// names the drawable weather_x, looked up by reflection; any failure
						// leaves weatherIcon at -1.
						try {
							String weatherIconName = jsonObject.getString("weatherIcon");
							weatherIconName = weatherIconName.split("\\.")[0];
							weatherIcon = R.drawable.class.getField("weather_" + weatherIconName).getInt(null);
						} catch (Exception e) {
							e.printStackTrace();
						}
						
						boolean weatherWarning;
						
						// A missing or null weatherWarning counts as false and a missing
						// hoursOfSunshine as 0; a 0 value is not set on the item.
						if(!jsonObject.isNull("weatherWarning")){
							weatherWarning = jsonObject.getBoolean("weatherWarning");
						}
						else{
							weatherWarning = false;
						}
						
						int hoursOfSunshine;
						
						if(!jsonObject.isNull("hoursOfSunshine")){
							hoursOfSunshine = jsonObject.getInt("hoursOfSunshine");
						}
						else{
							hoursOfSunshine = 0;
						}
						
						item = new SummerRegionsListItem(id, name, subtitle, keywords, "",temperatureMin, temperatureMax, weatherIcon, weatherWarning, latitude, longitude, distance, distanceForListView, type, url);
						if(listCategoryIcons != null){
							item.setCategoryIcons(listCategoryIcons);
							item.setCategoryColors(listCategoryColors);
						}
						if(hoursOfSunshine != 0){
							item.setHoursOfSunshine(hoursOfSunshine);
						}
						
						// Items in die Listen hinzufügen
						if(!this.favorites){
							listRegionsDistance.add(item);
							listRegionsAz.add(item);
							listRegionsSunshineHours.add(item);
						}
						
						// Splitting ";12;45" gives "", "12" and "45". The leading empty entry
						// never equals an id, and the break adds each item at most once.
						if(favorites.length() != 0){
							String[] array = favorites.split(";");
							
							for (int j = 0; j < array.length; j++) {
								if(item.getId().compareToIgnoreCase(array[j]) == 0){
									item.setFavorite(true);
									
									listFavoritesDistance.add(item);
									
									break;
								}
							}
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}
			else{
				return false;
			}
		} catch (JSONException e) {
			e.printStackTrace();
			return false;
		}
		
		// Each list is sorted once here with its own comparator; the adapters wrap these same list
		// objects.
		if(!favorites){
			// RegionsListAdapter erstellen
			// Sortieren nach Distanz
			Collections.sort(listRegionsDistance, SummerRegionsListComparatorDistance.getInstance());
			adapterDistance = new SummerRegionsListAdapter2(context, listRegionsDistance);
			
			// Sortieren nach Az
			Collections.sort(listRegionsAz, SummerRegionsListComparatorAz.getInstance());
			adapterAz = new SummerRegionsListAdapter2(context, listRegionsAz);
			
			Collections.sort(listRegionsSunshineHours, SummerRegionsListComparatorSunshineHours.getInstance());
			adapterSunshineHours = new SummerRegionsListAdapter2(context, listRegionsSunshineHours);
		}
		
		// Built in both modes, since favorites mode shows only this adapter.
		Collections.sort(listFavoritesDistance, SummerRegionsListComparatorDistance.getInstance());
		adapterFavoritesDistance = new SummerRegionsListAdapter2(context, listFavoritesDistance);
		
		// False if the fragment was detached during loading, which makes LoadJsonTask report an
		// error.
		return isAdded();
	}
	
	/**
	 * Must run after loading and before createView, which uses every field set here. The five
	 * bottom-bar buttons are inflated from one layout and added to linearLayoutButtons in
	 * createView.
	 */
	private void findViewsByID(){
		listView = (ListView) rootView.findViewById(R.id.listView);
		
		linearLayoutList = (LinearLayout) rootView.findViewById(R.id.linearLayoutList);
		
		
		
		frameLayoutLoadingMap = (FrameLayout) rootView.findViewById(R.id.frameLayoutLoadingMap);
		frameLayoutLoading = (FrameLayout) rootView.findViewById(R.id.frameLayoutLoading);
		
		frameLayoutHeader = (FrameLayout) rootView.findViewById(R.id.frameLayoutHeader);
		frameLayoutLoadingHeader = (FrameLayout) rootView.findViewById(R.id.frameLayoutLoadingHeader);
		imageViewHeader = (ImageView) rootView.findViewById(R.id.imageViewHeader);
		
		// Every bottom-bar button gets this fixed width and the full height of the bar.
		layoutParamsButton = new LinearLayout.LayoutParams(getResources().getDimensionPixelSize(R.dimen.bottom_bar_button_width_icon), LinearLayout.LayoutParams.MATCH_PARENT);
		linearLayoutButtons = (LinearLayout) rootView.findViewById(R.id.linearLayoutButtons);
		
		frameLayoutAz = (FrameLayout) layoutInflater.inflate(R.layout.frame_layout_bottom_bar_button_icon, null);
		frameLayoutDistance = (FrameLayout) layoutInflater.inflate(R.layout.frame_layout_bottom_bar_button_icon, null);
		frameLayoutFavorites = (FrameLayout) layoutInflater.inflate(R.layout.frame_layout_bottom_bar_button_icon, null);
		frameLayoutSunshineHours = (FrameLayout) layoutInflater.inflate(R.layout.frame_layout_bottom_bar_button_icon, null);
		frameLayoutMap = (FrameLayout) layoutInflater.inflate(R.layout.frame_layout_bottom_bar_button_icon, null);
		
		imageViewAz = (ImageView) frameLayoutAz.findViewById(R.id.imageViewIcon);
		imageViewDistance = (ImageView) frameLayoutDistance.findViewById(R.id.imageViewIcon);
		imageViewFavorites = (ImageView) frameLayoutFavorites.findViewById(R.id.imageViewIcon);
		imageViewSunshineHours = (ImageView) frameLayoutSunshineHours.findViewById(R.id.imageViewIcon);
		imageViewMap = (ImageView) frameLayoutMap.findViewById(R.id.imageViewIcon);
		
		frameLayoutIndicatorAz = (FrameLayout) frameLayoutAz.findViewById(R.id.frameLayoutIndicator);
		frameLayoutIndicatorDistance = (FrameLayout) frameLayoutDistance.findViewById(R.id.frameLayoutIndicator);
		frameLayoutIndicatorFavorites = (FrameLayout) frameLayoutFavorites.findViewById(R.id.frameLayoutIndicator);
		frameLayoutIndicatorSunshineHours = (FrameLayout) frameLayoutSunshineHours.findViewById(R.id.frameLayoutIndicator);
		frameLayoutIndicatorMap = (FrameLayout) frameLayoutMap.findViewById(R.id.frameLayoutIndicator);
		
		editTextSearch = (EditText) rootView.findViewById(R.id.editTextSearch);
		
		frameLayoutBorderLeft = (FrameLayout) rootView.findViewById(R.id.frameLayoutBorderLeft);
		frameLayoutBorderBottom = (FrameLayout) rootView.findViewById(R.id.frameLayoutBorderBottom);
		frameLayoutBorderRight = (FrameLayout) rootView.findViewById(R.id.frameLayoutBorderRight);
		
		frameLayoutDelete = (FrameLayout) rootView.findViewById(R.id.frameLayoutDelete);
		
		frameLayoutSearchBar = (FrameLayout) rootView.findViewById(R.id.frameLayoutSearchBar);
		
		frameLayoutZoomIn = (FrameLayout) rootView.findViewById(R.id.frameLayoutZoomIn);
		imageViewZoomIn = (ImageView) rootView.findViewById(R.id.ImageViewZoomIn);
		
		frameLayoutZoomOut = (FrameLayout) rootView.findViewById(R.id.frameLayoutZoomOut);
		imageViewZoomOut = (ImageView) rootView.findViewById(R.id.imageViewZoomOut);
		
		frameLayoutUserLocation = (FrameLayout) rootView.findViewById(R.id.frameLayoutUserLocation);
		
		frameLayoutLock = (FrameLayout) rootView.findViewById(R.id.frameLayoutLock);
		imageViewLock = (ImageView) rootView.findViewById(R.id.imageViewLock);
		
		frameLayoutLockOverlay = (FrameLayout) rootView.findViewById(R.id.frameLayoutLockOverlay);
		
		frameLayoutButtons = (FrameLayout) rootView.findViewById(R.id.frameLayoutButtons);
		
		// textView is looked up only in the no-map favorites layout.
		if(favorites){
			textView = (TextView) rootView.findViewById(R.id.textView);
		}
	}
	
	/**
	 * Builds the screen once the lists exist: the header, the search bar and map lock in tab mode,
	 * and the map controls when a map exists. It then wires the list listeners and the five tab
	 * buttons, with distance as the first tab.
	 */
	private void createView(){
		if(headerBackgroundImage != null){
			Display display = getActivity().getWindowManager().getDefaultDisplay();
			
			// The header keeps the proportions of a 640-wide design: at width 1080 and
			// headerHeight 200 the height is 1080 / 640 * 200 = 337.5, rounded to 338.
			int width = display.getWidth();
			int height = Math.round(width / 640f * headerHeight);
			
			LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(width, height);
			frameLayoutHeader.setLayoutParams(layoutParams);
			
			frameLayoutHeader.setVisibility(View.VISIBLE);
			
			loadHeaderTask = new LoadHeaderTask();
			loadHeaderTask.execute();
		}
		
		// Only a tab page has a search bar and a map lock; standalone mode hides both.
		if(usedAsTabContent){
			((EditTextSearchBar) editTextSearch).setFragment(this);
			
			inputMethodManager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
			
			editTextSearch.setOnEditorActionListener(new TextView.OnEditorActionListener() {
				@Override
				public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
					// A search key press on an empty field is consumed, and one with the same text
					// as lastSearch (ignoring case) does nothing. Otherwise focus and keyboard are
					// dropped first, then the text is stored and filtered.
					if (actionId == EditorInfo.IME_ACTION_SEARCH) {
						if(editTextSearch.length() == 0){
							return true;
						}
						else{
							if(editTextSearch.getText().toString().compareToIgnoreCase(lastSearch) != 0){
							
								// Cursor entfernen
								clearFocus();
								
								lastSearch = editTextSearch.getText().toString();
								
								// Suchen
								performSearch();
							}
						}
					}
					// Returning false lets the editor apply its default handling of the action.
					return false;
				}
			});
			
			editTextSearch.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View view) {
					// Tapping the field while the keyboard is hidden turns on the cursor, colors
					// the border, shows the keyboard and registers with CoverPicture; the focus
					// listener below does the same when focus arrives another way.
					if(!keyboardVisible){

						// Text Cursor aktivieren
						editTextSearch.setFocusable(true);
						editTextSearch.setFocusableInTouchMode(true);
						editTextSearch.requestFocus();
						
						// Rahmen Farbe für LinearLayout ändern und Tastatur einblenden
						
						setColor(resources.getColor(R.color.active));
						
						inputMethodManager.showSoftInput(editTextSearch, 0);
						keyboardVisible = true;
						
						((CoverPicture)context).addKeyboard(FragmentSummerResortListSimple.this);
					}
				}
			});
			
			editTextSearch.setOnFocusChangeListener(new OnFocusChangeListener() {
				@Override
				public void onFocusChange(View view, boolean hasFocus) {
					if(hasFocus && !keyboardVisible){
						// Text Cursor aktivieren
						editTextSearch.setFocusable(true);
						editTextSearch.setFocusableInTouchMode(true);
						editTextSearch.requestFocus();
						
						// Rahmen Farbe für LinearLayout ändern und Tastatur einblenden
						setColor(resources.getColor(R.color.active));
						
						inputMethodManager.showSoftInput(editTextSearch, 0);
						keyboardVisible = true;
						
						((CoverPicture)context).addKeyboard(FragmentSummerResortListSimple.this);
					}
				}
			});
			
			// TextChangedListener um auf eingaben reagieren zu können
			textWatcher = new TextWatcher(){
				@Override
				public void afterTextChanged(Editable s) {
				}

				@Override
				public void beforeTextChanged(CharSequence s, int start, int count, int after) {			
				}

				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count) {
					// The delete button appears on the first typed character and hides when the
					// field empties; the active element registered with CoverPicture is removed
					// only if no search has been submitted yet.
					if(s.length() == 1 && frameLayoutDelete.getVisibility() == View.GONE){
						frameLayoutDelete.setVisibility(View.VISIBLE);
						// Aktives Element zu CoverPicture hinzufügen
						((CoverPicture)context).addActiveElement(FragmentSummerResortListSimple.this);
					}
					else if(s.length() == 0 && frameLayoutDelete.getVisibility() == View.VISIBLE){
						frameLayoutDelete.setVisibility(View.GONE);
						
						if(lastSearch.length() == 0){
							((CoverPicture)context).removeActiveElement();
						}
					}
				}
			};
			editTextSearch.addTextChangedListener(textWatcher);
			
			frameLayoutDelete.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View view) {
					// lastSearch is not changed here, so clearFocus puts it back if the field is
					// left empty.
					editTextSearch.setText("");
					
					if(!keyboardVisible){

						// Text Cursor aktivieren
						editTextSearch.setFocusable(true);
						editTextSearch.setFocusableInTouchMode(true);
						editTextSearch.requestFocus();
						
						// Rahmen Farbe für LinearLayout ändern und Tastatur einblenden
						
						setColor(resources.getColor(R.color.active));
						
						inputMethodManager.showSoftInput(editTextSearch, 0);
						keyboardVisible = true;
						
						((CoverPicture)context).addKeyboard(FragmentSummerResortListSimple.this);
					}
				}
			});
			
			frameLayoutLock.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View view) {
					// Unlocking hides the overlay and stops the pager from swiping, and locking
					// restores both; the icon shows the new state.
					if(locked){
						frameLayoutLockOverlay.setVisibility(View.GONE);
						
						((CoverPicture)getActivity()).getViewPager().setSwipeable(false);
						
						imageViewLock.setImageResource(R.drawable.icon_unlock);
						
						locked = false;
					}
					else{
						frameLayoutLockOverlay.setVisibility(View.VISIBLE);
						
						((CoverPicture)getActivity()).getViewPager().setSwipeable(true);
						
						imageViewLock.setImageResource(R.drawable.icon_lock);
						
						locked = true;
					}
				}
			});
			
			((CoverPicture)getActivity()).addBestOfList(position, this);
		}
		else{
			frameLayoutSearchBar.setVisibility(View.GONE);
			
			if(frameLayoutLock != null){
				frameLayoutLock.setVisibility(View.GONE);
			}
			
			if(frameLayoutLockOverlay != null){
				frameLayoutLockOverlay.setVisibility(View.GONE);
			}
		}

		// The map gets custom zoom buttons in place of the built-in ones, a hybrid map type and a
		// custom info window.
		if(googleMap != null){
			googleMap.getUiSettings().setZoomControlsEnabled(false);
			googleMap.setMapType(GoogleMap.MAP_TYPE_HYBRID);
			googleMap.setInfoWindowAdapter(new InfoWindowAdapterCustom(getActivity(), true));

			frameLayoutZoomIn.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View view) {
					googleMap.animateCamera(CameraUpdateFactory.zoomIn());
				}
			});
			frameLayoutZoomOut.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View view) {
					googleMap.animateCamera(CameraUpdateFactory.zoomOut());
				}
			});
			frameLayoutUserLocation.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View view) {
					// Moves only when a location was known at load time.
					if(markerOptionsUserLocation.getPosition() != null){
						googleMap.animateCamera(CameraUpdateFactory.newLatLng(markerOptionsUserLocation.getPosition()));
					}
				}
			});
		
			googleMap.setOnCameraChangeListener(new GoogleMap.OnCameraChangeListener() {
				@Override
				public void onCameraChange(CameraPosition position) {
					// At the maximum zoom the zoom-in button takes the inactive look, and at the
					// minimum the zoom-out button does. The flags make the active look be set once
					// when leaving a limit, not on every camera change; they start false, so the
					// first change sets it.
					if(googleMap.getCameraPosition().zoom >= googleMap.getMaxZoomLevel()){
						frameLayoutZoomIn.setForeground(null);
						imageViewZoomIn.setBackgroundResource(R.drawable.background_map_button_inactive);
						zoomInActive = false;
					}
					else if(!zoomInActive){
						frameLayoutZoomIn.setForeground(getResources().getDrawable(R.drawable.foreground_button_selector));
						imageViewZoomIn.setBackgroundResource(R.drawable.background_map_button);
						zoomInActive = true;
					}
					
					if(googleMap.getCameraPosition().zoom <= googleMap.getMinZoomLevel()){
						frameLayoutZoomOut.setForeground(null);
						imageViewZoomOut.setBackgroundResource(R.drawable.background_map_button_inactive);
						zoomOutActive = false;
					}
					else if(!zoomOutActive){
						frameLayoutZoomOut.setForeground(getResources().getDrawable(R.drawable.foreground_button_selector));
						imageViewZoomOut.setBackgroundResource(R.drawable.background_map_button);
						zoomOutActive = true;
					}
				}
			});
				
			googleMap.setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener() {
				@Override
				public void onInfoWindowClick(Marker marker) {
					// DrawPinsTask maps each marker id to a position in adapterDistance, so the
					// item comes from the same filtered adapter the pins were built from.
					SummerRegionsListItem item = adapterDistance.getItem(hashMapMarkerMapping.get(marker.getId()));
					
					Intent targetIntent = TypeManager.getInstance(getActivity()).getIntent(item.getType(), item.getUrl(), "", -1, -1, null);
	
					if(targetIntent != null){
						// The host activity is told to ignore the next restart only when the
						// target intent asks for it with ignoreOnRestartForCount.
						if(targetIntent.getExtras() != null && targetIntent.getExtras().getBoolean("ignoreOnRestartForCount")){
							if(getActivity() instanceof ActivitySummerResortListSimple){
								((ActivitySummerResortListSimple)getActivity()).setIgnoreOnRestartForCount();
							}
							else{
								((CoverPicture)getActivity()).setIgnoreOnRestartForCount();
							}
							
							startActivity(targetIntent);
						}
						else{
							startActivity(targetIntent);
						}
					}
				}
			});
		}
		
		if(type != null && type.compareToIgnoreCase("simpleWinterRegionsList") == 0){
			listView.setAdapter(adapterDistanceSimpleWinterRegionsList);
			frameLayoutButtons.setVisibility(View.GONE);
		}
		else{
			// ListView-Adapter setzen
			listView.setAdapter(adapterDistance);
		}
		
		// Favorites mode shows only the favorites adapter and hides the bottom bar, replacing the
		// adapter set just above.
		if(favorites){
			listView.setAdapter(adapterFavoritesDistance);
			frameLayoutButtons.setVisibility(View.GONE);
		}
		
		listView.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// A row tap marks the host activity to ignore the next restart every time, whereas
				// the map and header paths first check the intent extra.
				SummerRegionsListItem item = (SummerRegionsListItem) parent.getItemAtPosition(position);
				
				Intent targetIntent = TypeManager.getInstance(getActivity()).getIntent(item.getType(), item.getUrl(), "", -1, -1, null);

				if(getActivity() instanceof ActivitySummerResortListSimple){
					((ActivitySummerResortListSimple)getActivity()).setIgnoreOnRestartForCount();
				}
				else{
					((CoverPicture)getActivity()).setIgnoreOnRestartForCount();
				}
	
				startActivity(targetIntent);
			}
		});
		
		// A long-press offers to add or remove a favorite depending on the item's flag; request
		// code 2000 means add and 2001 remove, answered in dialogResult.
		if(type == null){
			listView.setOnItemLongClickListener(new OnItemLongClickListener() {
				@Override
				public boolean onItemLongClick(final AdapterView<?> parent, View view, final int position, long id) {
					// Kept in fields because the dialog answers later, through dialogResult.
					item = (SummerRegionsListItem) parent.getItemAtPosition(position);
					
					broadcastIntentId = item.getId();
					
					DialogCustom dialog;
					
					if(!item.isFavorite()){
						dialog = new DialogCustom(getActivity(), R.style.dialog, 2000, FragmentSummerResortListSimple.this, null, resources.getString(R.string.add_to_favorites), null, resources.getString(R.string.ok), resources.getString(R.string.cancel));
					}
					else{
						dialog = new DialogCustom(getActivity(), R.style.dialog, 2001, FragmentSummerResortListSimple.this, null, resources.getString(R.string.remove_from_favorites), null, resources.getString(R.string.ok), resources.getString(R.string.cancel));
					}
					
					dialog.show();
					
					return true;
				}
			});
		}
		
		// Buttons are added left to right in this order: name, distance, favorites, sunshine
		// hours, map.
		frameLayoutAz.setLayoutParams(layoutParamsButton);
		linearLayoutButtons.addView(frameLayoutAz);
		
		imageViewAz.setImageResource(R.drawable.icon_az);
		
		frameLayoutAz.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Each list tab shows its own indicator, swaps the list adapter and shows the
				// list. In tab mode it hides the lock and, when unlocked, gives swiping back to
				// the pager.
				frameLayoutIndicatorDistance.setVisibility(View.GONE);
				frameLayoutIndicatorFavorites.setVisibility(View.GONE);
				frameLayoutIndicatorSunshineHours.setVisibility(View.GONE);
				frameLayoutIndicatorMap.setVisibility(View.GONE);
				
				frameLayoutIndicatorAz.setVisibility(View.VISIBLE);
				listView.setAdapter(adapterAz);
				
				linearLayoutList.setVisibility(View.VISIBLE);
				
				if(usedAsTabContent){
					if(frameLayoutLock.getVisibility() == View.VISIBLE){
						frameLayoutLock.setVisibility(View.GONE);
						
						if(!locked){
							((CoverPicture)getActivity()).getViewPager().setSwipeable(true);
						}
					}
				}
			}
		});
		
		frameLayoutDistance.setLayoutParams(layoutParamsButton);
		linearLayoutButtons.addView(frameLayoutDistance);
		
		imageViewDistance.setImageResource(R.drawable.icon_crosshair);
		
		frameLayoutDistance.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				frameLayoutIndicatorAz.setVisibility(View.GONE);
				frameLayoutIndicatorFavorites.setVisibility(View.GONE);
				frameLayoutIndicatorSunshineHours.setVisibility(View.GONE);
				frameLayoutIndicatorMap.setVisibility(View.GONE);
				
				frameLayoutIndicatorDistance.setVisibility(View.VISIBLE);
				listView.setAdapter(adapterDistance);
				
				linearLayoutList.setVisibility(View.VISIBLE);
				
				if(usedAsTabContent){
					if(frameLayoutLock.getVisibility() == View.VISIBLE){
						frameLayoutLock.setVisibility(View.GONE);
						
						if(!locked){
							((CoverPicture)getActivity()).getViewPager().setSwipeable(true);
						}
					}
				}
			}
		});
		
		frameLayoutFavorites.setLayoutParams(layoutParamsButton);
		linearLayoutButtons.addView(frameLayoutFavorites);

		imageViewFavorites.setImageResource(R.drawable.icon_heart);
		
		frameLayoutFavorites.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				frameLayoutIndicatorAz.setVisibility(View.GONE);
				frameLayoutIndicatorDistance.setVisibility(View.GONE);
				frameLayoutIndicatorSunshineHours.setVisibility(View.GONE);
				frameLayoutIndicatorMap.setVisibility(View.GONE);
				
				frameLayoutIndicatorFavorites.setVisibility(View.VISIBLE);
				listView.setAdapter(adapterFavoritesDistance);
				
				linearLayoutList.setVisibility(View.VISIBLE);
				
				if(usedAsTabContent){
					if(frameLayoutLock.getVisibility() == View.VISIBLE){
						frameLayoutLock.setVisibility(View.GONE);
						
						if(!locked){
							((CoverPicture)getActivity()).getViewPager().setSwipeable(true);
						}
					}
				}
			}
		});
		
		frameLayoutSunshineHours.setLayoutParams(layoutParamsButton);
		linearLayoutButtons.addView(frameLayoutSunshineHours);

		imageViewSunshineHours.setImageResource(R.drawable.sunshine_hours_small);
		
		frameLayoutSunshineHours.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				frameLayoutIndicatorAz.setVisibility(View.GONE);
				frameLayoutIndicatorDistance.setVisibility(View.GONE);
				frameLayoutIndicatorFavorites.setVisibility(View.GONE);
				frameLayoutIndicatorMap.setVisibility(View.GONE);
				
				frameLayoutIndicatorSunshineHours.setVisibility(View.VISIBLE);
				listView.setAdapter(adapterSunshineHours);
				
				linearLayoutList.setVisibility(View.VISIBLE);
				
				if(usedAsTabContent){
					if(frameLayoutLock.getVisibility() == View.VISIBLE){
						frameLayoutLock.setVisibility(View.GONE);
						
						if(!locked){
							((CoverPicture)getActivity()).getViewPager().setSwipeable(true);
						}
					}
				}
			}
		});
		
		frameLayoutMap.setLayoutParams(layoutParamsButton);
		linearLayoutButtons.addView(frameLayoutMap);

		imageViewMap.setImageResource(R.drawable.icon_map);
		
		frameLayoutMap.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				frameLayoutIndicatorAz.setVisibility(View.GONE);
				frameLayoutIndicatorDistance.setVisibility(View.GONE);
				frameLayoutIndicatorFavorites.setVisibility(View.GONE);
				frameLayoutIndicatorSunshineHours.setVisibility(View.GONE);
				
				frameLayoutIndicatorMap.setVisibility(View.VISIBLE);
				
				// Pins are redrawn only on the first visit or when the filter changed since the
				// last drawing.
				if(checkIfDataChanged()){
					if(!drawPinsTaskIsRunning){
						drawPinsTask = new DrawPinsTask();
						drawPinsTask.execute();
					}
					else{
						// The running task is flagged and cancelled, then a new one starts and
						// waits on the lock in doInBackground until the old one returns.
						cancelDrawPinsTask = true;
						
						drawPinsTask.cancel(true);
						
						drawPinsTask = new DrawPinsTask();
						drawPinsTask.execute();
					}
				}
				
				// Hiding the list shows the map; performSearch reads this GONE state to know the
				// map tab is open.
				linearLayoutList.setVisibility(View.GONE);
				
				// In tab mode the lock button appears with the map, and an unlocked map stops
				// pager swiping.
				if(usedAsTabContent){
					if(frameLayoutLock.getVisibility() == View.GONE){
						frameLayoutLock.setVisibility(View.VISIBLE);
						
						if(!locked){
							((CoverPicture)getActivity()).getViewPager().setSwipeable(false);
						}
					}
				}
			}
		});
		
		// Distance is the first tab, matching the adapter set above, and the loading overlay is
		// removed.
		frameLayoutIndicatorDistance.setVisibility(View.VISIBLE);
		
		frameLayoutLoading.setVisibility(View.GONE);
	}
	
	/**
	 * Returns the list itself, so callers see later changes and their own changes reach this
	 * fragment.
	 */
	public List<SummerRegionsListItem> getListFavoritesDistance(){
		return listFavoritesDistance;
	}
	
	private void addToFavorites(String favorites, String regionName){
		if(favorites != null && favorites.length() > 0){
			try {
				FileOutputStream fileOutputStream = context.openFileOutput("simpleISKIFreerideRegionsListFavorites", Context.MODE_PRIVATE);
				fileOutputStream.write((favorites + ";#" + regionName + "#").getBytes());
				fileOutputStream.close();
			} catch (FileNotFoundException e1) {
				e1.printStackTrace();
			}catch (IOException e) {
				e.printStackTrace();
			}
		}
		else{
			try {
				FileOutputStream fileOutputStream = context.openFileOutput("simpleISKIFreerideRegionsListFavorites", Context.MODE_PRIVATE);
				fileOutputStream.write(("#" + regionName + "#").getBytes());
				fileOutputStream.close();
			} catch (FileNotFoundException e1) {
				e1.printStackTrace();
			}catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Works on a separate favorites file whose entries look like #name#, joined by ";". Removing b
	 * from "#a#;#b#;#c#" leaves "#a#;;#c#", which is folded to "#a#;#c#"; removing a from
	 * "#a#;#b#" leaves ";#b#", whose leading ";" is cut. Nothing is written when the file cannot
	 * be read.
	 */
	public void removeFromFavorites(String regionNameToDelete){
		String favorites = openFileFavorites();
		
		if(favorites != null){
			favorites = favorites.replaceAll("#" + regionNameToDelete + "#", "");
			
			// Wenn am Anfang
			if(favorites.startsWith(";")){
				favorites = favorites.substring(1, favorites.length());
			}
			// Wenn am Ende
			else if(favorites.endsWith(";")){
				favorites = favorites.substring(0, favorites.length() - 1);
			}
			// Wenn Mitte
			else if(favorites.contains(";;")){
				favorites = favorites.replaceAll(";;", ";");
			}
			
			try {
				FileOutputStream fileOutputStream = context.openFileOutput("simpleISKIFreerideRegionsListFavorites", Context.MODE_PRIVATE);
				fileOutputStream.write(favorites.getBytes());
				fileOutputStream.close();
			} catch (FileNotFoundException e1) {
				e1.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Returns the whole favorites file as a string in the platform charset, or null when it is
	 * missing or unreadable.
	 */
	private String openFileFavorites(){
		try {
			FileInputStream fileInputStream = context.openFileInput("simpleISKIFreerideRegionsListFavorites");
			
			int count;
			ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
			byte[] buffer = new byte[1000];
			
            while ((count = fileInputStream.read(buffer)) != -1){
                byteArrayOutputStream.write(buffer, 0, count);
            	buffer = new byte[1000];
            }
            
            fileInputStream.close();
            byteArrayOutputStream.close();
            
            return new String(byteArrayOutputStream.toByteArray());
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		return null;
	}
	
	/**
	 * Downloads headerBackgroundImage and decodes it off the UI thread; result 0 means bitmap is
	 * ready, and 1 means the download or the decoding failed.
	 */
	private class LoadHeaderTask extends AsyncTask<Void, Void, Integer>{
		@Override
		protected Integer doInBackground(Void... arg0) {
			byte[] byteArray = HttpManager.getInstance(context).httpGetByteArray(headerBackgroundImage);
			
			// A null byte array from the download counts as a failure.
			if(byteArray == null){
				return 1;
			}
			else{
				bitmap = BitmapFactory.decodeByteArray(byteArray, 0, byteArray.length);
				
				if(bitmap == null){
					// Fehlendes JPEG-Endbyte anhängen und erneut dekodieren
					byte[] fixArray = new byte[byteArray.length + 1];
					byte[] oneByte = new byte[] {(byte) 0xD9};
					
					System.arraycopy(byteArray, 0, fixArray, 0, byteArray.length);
					System.arraycopy(oneByte, 0, fixArray, fixArray.length - 1, oneByte.length);
					
					bitmap = BitmapFactory.decodeByteArray(fixArray, 0, fixArray.length);
					
					if(bitmap == null){
						return 1;
					}
				}
			}
			return 0;
		}
		
		protected void onPostExecute(final Integer value){
			// Does nothing once the fragment is detached. On success the loading overlay is
			// hidden, and with a headerType the header becomes clickable and opens its target; on
			// failure the whole header is hidden.
			if(isAdded()){
				if(value == 0){
					imageViewHeader.setImageBitmap(bitmap);
					
					if(headerType != null){
						frameLayoutHeader.setOnClickListener(new OnClickListener() {
							@Override
							public void onClick(View v) {
								// Opens the header's target the same way a map info window tap
								// does.
								Intent targetIntent = TypeManager.getInstance(getActivity()).getIntent(headerType, headerUrl, "", -1, -1, null);

								if(targetIntent != null){
									if(targetIntent.getExtras() != null && targetIntent.getExtras().getBoolean("ignoreOnRestartForCount")){
										if(getActivity() instanceof ActivitySummerResortListSimple){
											((ActivitySummerResortListSimple)getActivity()).setIgnoreOnRestartForCount();
										}
										else{
											((CoverPicture)getActivity()).setIgnoreOnRestartForCount();
										}
										
										startActivity(targetIntent);
									}
									else{
										startActivity(targetIntent);
									}
								}
							}
						});
						
						frameLayoutHeader.setForeground(resources.getDrawable(R.drawable.foreground_selector));
					}
					
					frameLayoutLoadingHeader.setVisibility(View.GONE);
				}
				else if(value == 1){
					frameLayoutHeader.setVisibility(View.GONE);
				}
			}
		}
	}
	
	private LoadJsonTask loadJsonTask;
	private LoadHeaderTask loadHeaderTask;
	
	/**
	 * Result 0 builds the views and 1 shows the error message; -1, returned when onDestroy ran in
	 * the meantime, leaves the screen as it is.
	 */
	private class LoadJsonTask extends AsyncTask<Void, Void, Integer>{
		@Override
		protected Integer doInBackground(Void... arg0) {
			// Header settings are read here, before createView uses them in onPostExecute.
			headerBackgroundImage = extras.getString("headerBackgroundImage");
			
			if(headerBackgroundImage != null){
				headerHeight = extras.getInt("headerHeight");
				
				if(extras.getString("headerType") != null){
					headerType = extras.getString("headerType");
					headerUrl = extras.getString("headerUrl");
				}
			}
			
			// Daten in den Speicher einlesen
			url = extras.getString("url");
			// A fresh download is written to the cache; if the download fails, the cached copy for
			// the same url is used, and with neither the task returns 1.
			data = HttpManager.getInstance(context).httpGet(url);
	
			if(data != null){
				CacheManager.getInstance(context).save(url, data);
				
				if(!generateList()){
					return 1;
				}
			}
			else{
				data = CacheManager.getInstance(context).retrieve(url);
				
				if(data == null){
					return 1;
				}
				
				if(!generateList()){
					return 1;
				}
			}
			
			// Checked after the slow work, so a destroyed fragment skips building views.
			if(onDestroy){
				return -1;
			}
			else{
	        	return 0;
	        }
		}
		
		protected void onPostExecute(final Integer value){
			// isAdded keeps a fragment that was detached while loading from touching its views.
			if(isAdded()){
				if(value == 0){
					findViewsByID();
					createView();
				}
				// Wenn 1 dann ist beim Laden der Daten ein Fehler aufgetreten
				else if(value == 1){
					// Both views come from rootView directly, since findViewsByID does not run on
					// this path.
					LinearLayout linearLayoutLoading = (LinearLayout) rootView.findViewById(R.id.linearLayoutLoading);
					LinearLayout linearLayoutMessage = (LinearLayout) rootView.findViewById(R.id.linearLayoutMessage);
					
					linearLayoutLoading.setVisibility(View.GONE);
					linearLayoutMessage.setVisibility(View.VISIBLE);
				}
				else if(value == 2){
					LinearLayout linearLayoutLoading = (LinearLayout) rootView.findViewById(R.id.linearLayoutLoading);
					linearLayoutLoading.setVisibility(View.GONE);
				}
				else if(value == 3){
					LinearLayout linearLayoutLoading = (LinearLayout) rootView.findViewById(R.id.linearLayoutLoading);
					LinearLayout linearLayoutMessage = (LinearLayout) rootView.findViewById(R.id.linearLayoutMessage);
					
					((TextView)linearLayoutMessage.getChildAt(0)).setText(resources.getString(R.string.no_resorts_nearby));
					
					linearLayoutLoading.setVisibility(View.GONE);
					linearLayoutMessage.setVisibility(View.VISIBLE);
				}
			}
		}
	}

	/**
	 * Answers the favorite dialog opened by a long-press on item, where result 0 confirms. Both
	 * branches update the preference string, the item's flag and listFavoritesDistance, and redraw
	 * the adapters. In standalone mode they also broadcast the change, so a tab instance follows.
	 */
	@Override
	public void dialogResult(int requestCode, int result) {
		if(requestCode == 2000){
			// Ja
			if (result == 0) {
				// In SharedPreferences einen neuen Eintrag hinzufügen
				String favorites = sharedPreferences.getString("favoritesSummer", "");
				
				// Appending ";" makes every id end with one, so only whole ids match: ";12;45;"
				// contains ";45;" but not ";4;", so id 4 is still added, as ";" plus the id.
				if(!(favorites + ";").contains(";" + item.getId() + ";")){
					editor.putString("favoritesSummer", favorites + ";" + item.getId());
					editor.commit();
					
					item.setFavorite(true);
					listFavoritesDistance.add(item);
					
					Collections.sort(listFavoritesDistance, SummerRegionsListComparatorDistance.getInstance());
					// After a search, the favorites adapter is rebuilt over the grown list and
					// given the current filter again.
					if(searchPerformed){
						adapterFavoritesDistance = new SummerRegionsListAdapter2(context, listFavoritesDistance);
						adapterFavoritesDistance.getFilter().filter(currentFilterText);
					}
					adapterFavoritesDistance.notifyDataSetChanged();
					
					((SummerRegionsListAdapter2)listView.getAdapter()).notifyDataSetChanged();
					
					if(!usedAsTabContent){
						broadcastIntent.setAction(context.getPackageName() + ".FAVORITES_ADDED_ACTION_SUMMER_RESORT_LIST_SIMPLE");
						broadcastIntent.putExtra("id", broadcastIntentId);
						context.sendBroadcast(broadcastIntent);
					}
				}
			}
		}
		else if(requestCode == 2001){
			// Ja
			if (result == 0) {
				// Eintrag aus den SharedPreferences entfernen
				String favorites = sharedPreferences.getString("favoritesSummer", "");
				// Wenn "id" enthalten ist muss diese gelöscht werden
				favorites = favorites.replaceAll(";" + item.getId() + "(?=;|$)", "");
				
				// For example, removing 12 from ";12;45;120" stores ";45;120": only the whole id
				// goes. The leading separator on each entry keeps the format intact.
				editor.putString("favoritesSummer", favorites);
				editor.commit();
				
				// The flag is cleared on the shared object, so the row also updates in the other
				// lists.
				item.setFavorite(false);
				listFavoritesDistance.remove(item);

				if(searchPerformed){
					adapterFavoritesDistance = new SummerRegionsListAdapter2(context, listFavoritesDistance);
					adapterFavoritesDistance.getFilter().filter(currentFilterText);
					
					// The rebuilt adapter goes on the list only when the favorites tab is open;
					// other tabs just redraw.
					if(frameLayoutIndicatorFavorites.getVisibility() == View.VISIBLE){
						listView.setAdapter(adapterFavoritesDistance);
					}
				}
				
				adapterFavoritesDistance.notifyDataSetChanged();
				((SummerRegionsListAdapter2)listView.getAdapter()).notifyDataSetChanged();
				
				// Only a standalone instance broadcasts; the tab instance has its receiver from
				// onCreate.
				if(!usedAsTabContent){
					broadcastIntent.setAction(context.getPackageName() + ".FAVORITES_REMOVED_ACTION_SUMMER_RESORT_LIST_SIMPLE");
					broadcastIntent.putExtra("id", broadcastIntentId);
					context.sendBroadcast(broadcastIntent);
				}
			}
		}
	}
	
	private String getUrlWithParameters(String url){
		Location userLocation = getUserLocation();
		
		if(userLocation == null){
			return null;
		}
		
		if(url.contains("?")){
			return url + "&lat=" + userLocation.getLatitude() + "&lng=" + userLocation.getLongitude();
		}
		else{
			return url + "?lat=" + userLocation.getLatitude() + "&lng=" + userLocation.getLongitude();
		}
	}
	
	private Location getUserLocation(){
		Location userLocation = null;
		
		LocationManager locationManager = (LocationManager)context.getSystemService(Context.LOCATION_SERVICE);
		Location lastKnowLocationGPS = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
		Location lastKnowLocationNetwork = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
		if(lastKnowLocationGPS != null){
			if(lastKnowLocationNetwork != null){
				if(lastKnowLocationGPS.getTime() > lastKnowLocationNetwork.getTime()){
					userLocation = lastKnowLocationGPS;
				}
				else{
					userLocation = lastKnowLocationNetwork;
				}
			}
			else{
				userLocation = lastKnowLocationGPS;
			}
		}
		else if(lastKnowLocationNetwork != null){
			userLocation = lastKnowLocationNetwork;
		}
		
		return userLocation;
	}
	
	/**
	 * The flag makes LoadJsonTask and DrawPinsTask stop when they next check it. Unregistering a
	 * receiver that is not registered throws IllegalArgumentException, which is caught here.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
		
		onDestroy = true;
		
		if(context != null && broadcastReceiver != null){
			try{
				context.unregisterReceiver(broadcastReceiver);
			}
			catch(IllegalArgumentException e){
				e.printStackTrace();
			}
		}
	}


	/**
	 * Colors the three border strips around the search field: the active color while typing, gray
	 * after clearFocus.
	 */
	private void setColor(int color){
		frameLayoutBorderLeft.setBackgroundColor(color);
		frameLayoutBorderBottom.setBackgroundColor(color);
		frameLayoutBorderRight.setBackgroundColor(color);
	}
	
	/**
	 * Drops the cursor and, only if this fragment showed the keyboard, hides it and deregisters
	 * from CoverPicture. An emptied field gets lastSearch back, which is the filter currently
	 * applied.
	 */
	@Override
	public void clearFocus() {
		
		// Text Cursor entfernen
		editTextSearch.clearFocus();
		
		// Rahmen Farbe für LinearLayout ändern und Tastatur entfernen
		setColor(Color.parseColor("#505050"));
		
		if(keyboardVisible){
			inputMethodManager.hideSoftInputFromWindow(editTextSearch.getWindowToken(), 0);
			
			keyboardVisible = false;
			
			((CoverPicture)context).removeKeyboard();
		}
		
		// Wenn das Suchfeld leer ist und zuvor bereits ein Wert gesucht wurde jenen Wert wieder in den Suchbalken setzen
		if(lastSearch.length() > 0 && editTextSearch.getText().length() == 0){
			editTextSearch.setText(lastSearch);
		}
	}
	
	/**
	 * Applies lastSearch to all four adapters and records that a search happened; setting the list
	 * view's current adapter again makes it show the filtered rows. When the map tab is open (list
	 * hidden) and the filter changed, the pins are redrawn as from the map button.
	 */
	public void performSearch(){
		currentFilterText = lastSearch;
		
		adapterAz.getFilter().filter(currentFilterText);
		adapterDistance.getFilter().filter(currentFilterText);
		adapterFavoritesDistance.getFilter().filter(currentFilterText);
		adapterSunshineHours.getFilter().filter(currentFilterText);
		
		searchPerformed = true;
		
		listView.setAdapter(listView.getAdapter());
		
		if(linearLayoutList.getVisibility() == View.GONE){
			if(checkIfDataChanged()){
				// Pins setzen
				if(!drawPinsTaskIsRunning){
					drawPinsTask = new DrawPinsTask();
					drawPinsTask.execute();
				}
				else{
					// Same replacement as the map button: flag and cancel the running task, then
					// start a new one that waits for it.
					cancelDrawPinsTask = true;
					
					drawPinsTask.cancel(true);
					
					drawPinsTask = new DrawPinsTask();
					drawPinsTask.execute();
				}
			}
		}
	}
	
	/**
	 * Clears the search field and lastSearch, filters all adapters with the empty string, then
	 * removes this fragment as CoverPicture's active element.
	 */
	@Override
	public void onBackPressed() {
		editTextSearch.setText("");
		lastSearch = editTextSearch.getText().toString();
		
		// Suchen
		performSearch();
		
		((CoverPicture)context).removeActiveElement();
	}
	
	@Override
	public void mapIsVisible() {
		
	}

	@Override
	public void showMap() {
		
	}

	@Override
	public void hideMap() {
		
	}
	
	/**
	 * Returns true on the first call, and later when currentFilterText differs, ignoring case,
	 * from the text last drawn, which it then stores. E.g. searching "alp" and opening the map
	 * returns true, opening the map again returns false, and a filter of "ALP" still returns
	 * false.
	 */
	private boolean checkIfDataChanged(){
		boolean changed;
		
		if(currentFilterText.compareToIgnoreCase(previousFilterText) == 0 && !mapClickedForFirstTime){
			changed = false;
		}
		else{
			changed = true;
		}
		
		if(mapClickedForFirstTime){
			mapClickedForFirstTime = false;
		}
		
		if(changed){
			previousFilterText = currentFilterText;
		}
		
		return changed;
	}
	
	/**
	 * Whether the zoom buttons currently have the active look; the camera listener updates them.
	 */
	private boolean zoomInActive;
	private boolean zoomOutActive;
	
	
	/**
	 * Rebuilds the map pins from the rows adapterDistance currently holds, so the map follows the
	 * list's filter. onPreExecute clears the map on the UI thread, doInBackground builds the
	 * marker options and the bounds, and onPostExecute adds the markers and moves the camera.
	 */
	private class DrawPinsTask extends AsyncTask<Void, Void, Integer>{
		@Override
		protected void onPreExecute() {
			// The map is cleared at once, and the user marker is added back first when its
			// position is known.
			drawPinsTaskIsRunning = true;
			
			frameLayoutLoadingMap.setVisibility(View.VISIBLE);
			
			googleMap.clear();
			
			// Eigene Positionsmarker
			if(markerOptionsUserLocation.getPosition() != null){
				googleMap.addMarker(markerOptionsUserLocation);
			}
		}
		
		@Override
		protected Integer doInBackground(Void... params) {
			// Pin tasks build one at a time: a replacement waits here until the task it replaced
			// has stopped, and a task replaced while waiting builds nothing.
			synchronized(DrawPinsTask.class){
				if(drawPinsTask != this){
					return -1;
				}
				// Reset inside the lock because a cancel meant for the previous task may still be
				// set and would otherwise stop this one at its first item.
				cancelDrawPinsTask = false;
				
				// Fresh collections each run; the info window listener reads hashMapMarkerMapping,
				// which is filled only in onPostExecute.
				listMarkerOptions = new ArrayList<MarkerOptions>();
				hashMapMarkerMapping = new HashMap<String, Integer>();
				listMarkerPositions = new ArrayList<Integer>();
			
				maxMinLatitudeSet = false;
				maxMinLongitudeSet = false;
			
				while(!adapterDistance.isFinished()){
				
				}
			
				// Index i is the row's position in adapterDistance and is kept with each marker,
				// so a tapped pin can find its row.
				for(int i = 0; i < adapterDistance.getCount(); i++){
					// Checked for each item: a destroyed fragment or a replacing task makes this
					// run stop with -1.
					if(onDestroy){
						return -1;
					}
					else if(cancelDrawPinsTask){
						// The flag asks this task to stop for its replacement, which then starts
						// building behind the lock above.
						cancelDrawPinsTask = false;
						return -1;
					}
					else{
						SummerRegionsListItem item = adapterDistance.getItem(i);
			        
						// Es wird sichergestellt das ein Objekt Koordinaten hat
						if(item.getLatitude() != -1 && item.getLongitude() != -1){
						
							// Items whose latitude or longitude is -1 get no pin and do not affect
							// the bounds.
							double latitude = item.getLatitude();
							double longitude = item.getLongitude();
						
					        // Destination Marker
							listMarkerOptions.add(new MarkerOptions().position(new LatLng(item.getLatitude(), item.getLongitude())).title(item.getName()).snippet("").icon(BitmapDescriptorFactory.fromResource(R.drawable.pin_blue_small)));
							listMarkerPositions.add(i);
						
							// Rand setzen.
							// latLngBounds setzen (Anzuzeigender Bereich)
							// Wenn es das erste Objekt ist bekommen maxX, maxY die selben Koordinaten wie minX, minY
							if(maxMinLatitudeSet){
								// The first pin sets min and max to its own value, and later ones
								// only widen them; since min never exceeds max, a value cannot
								// pass both, so else-if is enough. E.g. latitudes 47.1, 46.5 and
								// 47.8 give min 46.5 and max 47.8.
								if(latitude > maxLat){
									maxLat = latitude;
								}
								else if(latitude < minLat){
									minLat = latitude;
								}
							}
							else{
								maxLat = latitude;
								minLat = latitude;
							
								maxMinLatitudeSet = true;
							}
						
							if(maxMinLongitudeSet){
								if(longitude > maxLon){
									maxLon = longitude;
								}
								else if(longitude < minLon){
									minLon = longitude;
								}
							}
							else{
								maxLon = longitude;
								minLon = longitude;
							
								maxMinLongitudeSet = true;
							}
						}
					}
				}
			
				// onPostExecute reads these bounds only when there are at least two markers.
				latLngBounds = new LatLngBounds(new LatLng(minLat, minLon), new LatLng(maxLat, maxLon));
			
				return 0;
			}
		}
		
		protected void onPostExecute(final Integer value){
			// Markers are added on the UI thread, and each marker's id is mapped to its adapter
			// position for the info window click.
			if(isAdded()){
				for(int i = 0; i < listMarkerOptions.size(); i++){
					Marker marker = googleMap.addMarker(listMarkerOptions.get(i));
					
					hashMapMarkerMapping.put(marker.getId(), listMarkerPositions.get(i));
				}
				
				// Two or more pins: fit the bounds with 24 dp of padding, e.g. 24 * 2.0 + 0.5 =
				// 48.5, cut to 48 px at density 2. One pin: center on it at the default zoom with
				// no bearing or tilt. With no pins the camera stays where it is.
				if(listMarkerOptions.size() > 0){
					if(listMarkerOptions.size() > 1){
						googleMap.moveCamera(CameraUpdateFactory.newLatLngBounds(latLngBounds, (int) (24 * context.getResources().getDisplayMetrics().density + 0.5f)));
					}
					else{
						googleMap.moveCamera(CameraUpdateFactory.newCameraPosition(new CameraPosition.Builder().target(listMarkerOptions.get(0).getPosition()).zoom(getResources().getInteger(R.integer.default_zoom)).bearing(0).tilt(0).build()));
					}
				}
				
				frameLayoutLoadingMap.setVisibility(View.GONE);
				
				if(frameLayoutLoading.getVisibility() == View.VISIBLE){
					frameLayoutLoading.setVisibility(View.GONE);
				}
				
				// Cleared here, so the next map visit or search starts a new task instead of
				// replacing one.
				drawPinsTaskIsRunning = false;
			}
		}
	}



	/**
	 * Reapplies the pager rule on request: with the map unlocked and its tab open, pager swiping
	 * is turned off; otherwise nothing changes.
	 */
	@Override
	public void setSwipeable() {
		if(!locked){
			if(frameLayoutIndicatorMap.getVisibility() == View.VISIBLE){
				((CoverPicture)getActivity()).getViewPager().setSwipeable(false);
			}
		}
	}
}
