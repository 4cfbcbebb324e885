/*
 * Lists winter regions that are loaded from an XML feed whose URL comes in the launching intent.
 * onCreate starts LoadXmlTask. In the background, the task downloads the feed, caching it or
 * falling back to the cache. It then looks up the views and location service and runs
 * generateList. generateList turns each region element into a WinterRegionsListItemDeprecated,
 * with its distance from the user's last known location, and appends it to listWinterRegionsList.
 * onPostExecute then either builds the filterable list through createView or shows an error
 * message. The fields data, userLocation, the list and the onDestroy flag are shared between the
 * activity and the task.
 */
package com.fenbevio.regions;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.fenbevio.dashoechste.R;
import com.fenbevio.manager.CacheManager;
import com.fenbevio.manager.HttpManager;
import com.fenbevio.statistics.ActivityStatistics;
import com.branofen.asynctask.AsyncTask;
import com.branofen.web.Web;

import java.io.IOException;
import java.io.InputStream;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * Shows a list of winter regions.
 *
 */
public class WinterRegionsList extends ActivityStatistics {

	private Context context;
	private Intent intent;
	

	private WinterRegionsListAdapterDeprecated adapter;
	private ListView listView;
	private FrameLayout frameLayoutLoading;
	/**
	 * Volatile because it is written on the main thread in onDestroy and read on the task's
	 * background thread.
	 */
	private volatile boolean onDestroy = false;
	
	private LocationManager locationManager;
	private Location userLocation;
    /**
     * Formats distances with one decimal, so 12.345 becomes "12.3". The decimal separator follows
     * the default locale.
     */
    private DecimalFormat decimalFormat = new DecimalFormat("0.0");
    
	private String url;
	/**
	 * The stream to parse. The task sets it from the network or the cache, and generateList reads
	 * it.
	 */
	private InputStream data;
	/**
	 * generateList appends to this list, and createView hands it to the adapter.
	 */
	private List<WinterRegionsListItemDeprecated> listWinterRegionsList = new ArrayList<WinterRegionsListItemDeprecated>();
	private LoadXmlTask loadXmlTask;
	
	
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Set the main view
		setContentView(R.layout.you_tube_list);
		
		initializeActionBar(true, true);

		// Kept so that the task and the click listener can reach the activity.
		context = this;
		
		// define the async task which shows our progress non blocking
        loadXmlTask = new LoadXmlTask();
    
        // execute the defined progress
        loadXmlTask.execute();
	}


	
	/**
	 * Must run before generateList, which uses locationManager. Here it is called from the task's
	 * background thread.
	 */
	private void findViewsByID() {
        // save cast of ListView elements to ListView global variable
		listView = (ListView) findViewById(R.id.listView);
		// save cast of loading FrameLayout elements to loading FrameLayout global variable
		frameLayoutLoading = (FrameLayout) findViewById(R.id.frameLayoutLoading);
		// get the LocationManager system service
		locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
	}

	
	/**
	 * Iterating through xml list and store it to array
	 * 
	 * @return Boolean true if the xml data could be parsed
	 */
	private boolean generateList() {		
		
		// Maps the weatherStatus values of the feed to drawables. Values that are not listed end
		// up as -1 below.
		HashMap<String, Integer> hashMapWeatherStatus = new HashMap<String, Integer>();
		hashMapWeatherStatus.put("19", R.drawable.w03);
		hashMapWeatherStatus.put("102", R.drawable.w11);
		hashMapWeatherStatus.put("131", R.drawable.w02);
		hashMapWeatherStatus.put("151", R.drawable.w15);
		hashMapWeatherStatus.put("227", R.drawable.w10);
		hashMapWeatherStatus.put("235", R.drawable.w13);
		hashMapWeatherStatus.put("237", R.drawable.w12);
		hashMapWeatherStatus.put("238", R.drawable.w14);
		hashMapWeatherStatus.put("239", R.drawable.w01);
		hashMapWeatherStatus.put("255", R.drawable.w04);
		hashMapWeatherStatus.put("280", R.drawable.w01);
		hashMapWeatherStatus.put("281", R.drawable.w05);
		hashMapWeatherStatus.put("282", R.drawable.w10);
		hashMapWeatherStatus.put("283", R.drawable.w08);
		hashMapWeatherStatus.put("284", R.drawable.w15);
		hashMapWeatherStatus.put("311", R.drawable.w03);
		hashMapWeatherStatus.put("406", R.drawable.w06);

		// get the base url of the detail view
		SharedPreferences sharedPreferences = context.getSharedPreferences("sharedPreferences", Context.MODE_PRIVATE);
		// Base of the detail link. Each item's link is this base followed by its regionId.
		String winterRegionsDetailUrl = sharedPreferences.getString("winterRegionsDetailUrl", "");
				
		boolean allIsSaved = true;

		Location lastKnownLocationGPS = null;
		Location lastKnownLocationNetwork = null;
		
		// get last known location from GPS and Network
		lastKnownLocationGPS = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
		lastKnownLocationNetwork = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);	    		    		
		// When both providers have a fix, the one with the later timestamp wins. When neither has
		// one, userLocation stays unchanged, which at first is null.
		if (lastKnownLocationGPS != null) {
		    if (lastKnownLocationNetwork != null) {
		        if (lastKnownLocationGPS.getTime() > lastKnownLocationNetwork.getTime()) {
		            userLocation = lastKnownLocationGPS;
		        } else {
		            userLocation = lastKnownLocationNetwork;
		        }
		    } else {
		        userLocation = lastKnownLocationGPS;
		    }
		} else if (lastKnownLocationNetwork != null) {
		    userLocation = lastKnownLocationNetwork;
		} 
				
		try {
			XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
			factory.setNamespaceAware(true);
			XmlPullParser xmlPullParser = factory.newPullParser();
			// A null encoding leaves it to the parser to detect the encoding of the stream.
			xmlPullParser.setInput(data, null);
			int eventType = xmlPullParser.getEventType();
			
			String regionId = "";
			String name = "";
			String weatherStatus = "";
			String temperature = "";
			String liftsTotal = "";
			String liftsOpen = "";
			String snowheight = "";
			String keywords = "";
			String latitude = "";
			String longitude = "";
			String subTitle = "";
			
			// Tag values accumulate in the local strings as start tags are met. Each closing
			// region tag turns them into one item and resets them.
			while (eventType != XmlPullParser.END_DOCUMENT) {
				// parse document
				if (eventType == XmlPullParser.START_TAG) {
					// get the values of the region
					if (xmlPullParser.getName().compareToIgnoreCase("regionId") ==  0) {
						regionId = xmlPullParser.nextText();
					}
					else if (xmlPullParser.getName().compareToIgnoreCase("name") ==  0) {
						name = xmlPullParser.nextText();
					}
					else if (xmlPullParser.getName().compareToIgnoreCase("weatherStatus") ==  0) {
						weatherStatus = xmlPullParser.nextText();
					}
					else if (xmlPullParser.getName().compareToIgnoreCase("temperature") ==  0) {
						temperature = xmlPullParser.nextText();
					}
					else if (xmlPullParser.getName().compareToIgnoreCase("liftsTotal") ==  0) {
						liftsTotal = xmlPullParser.nextText();
					}
					else if (xmlPullParser.getName().compareToIgnoreCase("liftsOpen") ==  0) {
						liftsOpen = xmlPullParser.nextText();
					}
					else if (xmlPullParser.getName().compareToIgnoreCase("snowheight") ==  0) {
						snowheight = xmlPullParser.nextText();
					}
					else if (xmlPullParser.getName().compareToIgnoreCase("keywords") ==  0) {
						keywords = xmlPullParser.nextText();
					}
					else if (xmlPullParser.getName().compareToIgnoreCase("latitude") ==  0) {
						latitude = xmlPullParser.nextText();
					}
					else if (xmlPullParser.getName().compareToIgnoreCase("longitude") ==  0) {
						longitude = xmlPullParser.nextText();
					}
					else if (xmlPullParser.getName().compareToIgnoreCase("subTitle") ==  0) {
						subTitle = xmlPullParser.nextText();
					}
				}
				// if end tag of region is reached, save all information as classes in list
				else if (eventType == XmlPullParser.END_TAG) {
					// Only the closing region tag creates an item. Other end tags are skipped.
					if (xmlPullParser.getName().compareToIgnoreCase("region") ==  0) {
						
						double latitudeDouble;
						double longitudeDouble;
						// Defaults that are kept when the coordinates don't parse or no user
						// location is known. In that case the formatted distance stays empty.
						float distance = 40075;
						String distanceFormatted = "";
						try {
							latitudeDouble = Double.parseDouble(latitude);
							longitudeDouble = Double.parseDouble(longitude);
							float results[] = new float[3];
							try {
								// With a null userLocation the NullPointerException is caught, and
								// the defaults remain. For example, results[0] = 12345 metres
								// gives 12.345 and "12.3 km".
								Location.distanceBetween(userLocation.getLatitude(), userLocation.getLongitude(), latitudeDouble, longitudeDouble, results);
								distance = results[0] / 1000;
								distanceFormatted = decimalFormat.format(distance) + " km";
							} catch (NullPointerException e) {
								e.printStackTrace();
							}
						} catch (Exception e) {
							e.printStackTrace();
							latitudeDouble = -1.0;
							longitudeDouble = -1.0;
						}
						
						int weatherStatusInt;
						try {
							// An unknown status makes get return null, and unboxing that null
							// throws, so the catch assigns -1.
							weatherStatusInt = hashMapWeatherStatus.get(weatherStatus);
						} catch (Exception e) {
							weatherStatusInt = -1;
						}
						// open lifts are offset by 1000 to tell them apart from the total count
						int liftsOpenInt;
						try {
							// For example, liftsOpen "7" gives 1007. If liftsOpen doesn't parse,
							// the total is used without the offset, so "20" gives 20. If neither
							// parses, the value is 0.
							liftsOpenInt = Integer.parseInt(liftsOpen) + 1000;
						} catch (Exception e) {
							try {
								liftsOpenInt = Integer.parseInt(liftsTotal);
							} catch (Exception f) {
								liftsOpenInt = 0;
							}
						}
						int snowheightInt;
						try {
							// A missing or non-numeric snow height becomes 0.
							snowheightInt = Integer.parseInt(snowheight); 
						} catch (Exception e) {
							snowheightInt = 0;
						}
						// The subtitle becomes the feed subtitle, a comma and the distance, such
						// as "X, 12.3 km". With no distance it ends in ", ".
						WinterRegionsListItemDeprecated winterRegionsListItem = new WinterRegionsListItemDeprecated(regionId, name, weatherStatusInt, temperature, liftsOpenInt, snowheightInt, keywords, latitudeDouble, longitudeDouble, distance, subTitle + ", " +distanceFormatted, winterRegionsDetailUrl + regionId);
						
						// put new item to list
						listWinterRegionsList.add(winterRegionsListItem);
						
						// clear list elements
						regionId = "";
						// Without this reset, a region that lacks a tag would inherit the value
						// from the previous region.
						name = "";
						weatherStatus = "";
						temperature = "";
						liftsTotal = "";
						liftsOpen = "";
						snowheight = "";
						keywords = "";
						latitude = "";
						longitude = "";
						subTitle = "";
					}
				}
				// jump to the next element
				eventType = xmlPullParser.next();
			}
		} catch (XmlPullParserException e) {
			// On a parse or read error the method returns false, but the items added before the
			// error stay in the list.
			e.printStackTrace();
			allIsSaved = false;
		} catch (IOException e) {
			e.printStackTrace();
			allIsSaved = false;
		}		
		
		return allIsSaved;
	}
	
	
	
	/**
	 * Initialize the list of winter regions
	 * 
	 * This function initialize the list of winter regions
	 *
	 */
	private void createView() {
		
		// initialize the adapter for displaying the list elements
		adapter = new WinterRegionsListAdapterDeprecated(context, listWinterRegionsList);
		// set adapter for listView
		listView.setAdapter(adapter);
		// Enables type-to-filter on the list. performSearch uses the same adapter filter.
		listView.setTextFilterEnabled(true);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
	        @Override
	        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
	        	WinterRegionsListItemDeprecated item = (WinterRegionsListItemDeprecated)(parent.getItemAtPosition(position));
	        	String url = item.getDetailUrl();
	        	
				// Opens the item's detail URL in the Web activity, passed as the "url" extra.
				intent = new Intent().setClass(context, Web.class);					
				intent.putExtra("url", url);
				setIgnoreOnRestartForCount();
				startActivity(intent);
				
	        }
	    });
		
		// Hides the loading overlay only once the adapter is in place.
		frameLayoutLoading.setVisibility(View.GONE);
		showButtons();
	}
	
	
	@Override
	protected void performSearch() {
    	// Filters the adapter by lastSearch, which the base activity provides.
    	adapter.getFilter().filter(lastSearch);
    }



	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Lets a task that is still running report -1, so its result is not applied to the
		// destroyed activity.
		onDestroy = true;
	}
	
	
	/**
	 * Result codes: 0 means the list was parsed and is shown, 1 means no data or a parse failure
	 * and shows the message, and -1 means the activity was destroyed, so nothing is done.
	 */
	private class LoadXmlTask extends AsyncTask<Void, Void, Integer> {
		@Override
        protected Integer doInBackground(Void... params) {
			int success = 0;
            
			// get the url from caller activity
			Bundle extras = getIntent().getExtras();
			// The launching intent must carry extras with a "url" entry.
			url = extras.getString("url");

	        HttpManager httpManager = HttpManager.getInstance(context);
	        
	        data = httpManager.httpGetInputStream(url);
	        
        	// check if data is fully loaded
	        if (data != null ) {
	        	// If saving to the cache succeeds, the stream is replaced by the cached copy
	        	// before parsing. Otherwise the downloaded stream is parsed.
	        	if (CacheManager.getInstance(getApplicationContext()).saveInputStream(url, data)) data = CacheManager.getInstance(getApplicationContext()).retrieveInputStream(url);
	        	
	        	// find all views
	        	findViewsByID();
	        	
	        	// parse the loaded data stream
	        	if (!generateList()) success = 1;
	        	
	        } else {
	        	// When the download fails, the cached copy is used. With no cache either, the
	        	// result is 1.
	        	data = CacheManager.getInstance(getApplicationContext()).retrieveInputStream(url);
	        	if (data != null) {
					
		        	// find all views
		        	findViewsByID();
	
		        	// parse the loaded data stream
		        	if (!generateList()) success = 1;
					
				} else {
					success = 1;
				}
			}

			// Only a successful result is turned into -1, so a failure on a destroyed activity
			// stays 1.
			if (success == 0 && onDestroy) {
				success = -1;
			}
			return success;
		}
		
		@Override
        protected void onPostExecute(final Integer success) {
        	// A result of -1 matches neither branch, so the views are left untouched.
        	if (success == 0) {
				createView();
			} else if (success == 1) {
				// On failure the loading layout is hidden and the message layout is shown in its
				// place.
				LinearLayout linearLayoutLoading = (LinearLayout) findViewById(R.id.linearLayoutLoading);
				LinearLayout linearLayoutMessage = (LinearLayout) findViewById(R.id.linearLayoutMessage);
				linearLayoutLoading.setVisibility(View.GONE);
				linearLayoutMessage.setVisibility(View.VISIBLE);
			}
        }
	}
	
	
}
