package com.fenbevio.mapgps2;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.GoogleMap.OnCameraChangeListener;
import com.google.android.gms.maps.GoogleMap.OnInfoWindowClickListener;
import com.google.android.gms.maps.GoogleMap.OnMarkerClickListener;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polygon;
import com.google.android.gms.maps.model.PolygonOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.android.gms.maps.model.TileOverlayOptions;
import com.google.android.gms.maps.model.VisibleRegion;
import com.google.maps.android.SphericalUtil;
import com.google.maps.android.ui.IconGenerator;
import com.fenbevio.dashoechste.R;
import com.fenbevio.manager.CacheManager;
import com.fenbevio.manager.HttpManager;
import com.fenbevio.manager.TypeManager;
import com.fenbevio.statistics.ActivityStatistics;
import com.branofen.asynctask.AsyncTask;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * Activity, map, GPS, user location.
 */
public class MapGps2 extends ActivityStatistics implements
		OnInfoWindowClickListener, OnMarkerClickListener {

	/** a pointer to itself, without this statement we cannot use "context" */
	private Context context;

	/** flag */
	private boolean backPressed = false;

	/** URL */
	private String url;

	/** list of categories */
	private List<Category> listCategories;

	/** on or offline */
	private boolean online = false;

	/** active button */
	private int activeButton = -1;

	// Progress ------------------------------------------------------------

	/** progress */
	private FrameLayout frameLayoutLoading;

	// View ----------------------------------------------------------------

	/** button user location */
	private ImageView imageViewLocation;

	/** scroll view */
	private LinearLayout linearLayoutScrollView;

	/** toast layout */
	private View layoutToast;

	/** active markers */
	private HashMap<Marker, Integer> activeMarkers = new HashMap<Marker, Integer>();

	/** active polylines */
	private List<Polyline> activePolylines = new ArrayList<Polyline>();

	/** active polygons */
	private List<Polygon> activePolygons = new ArrayList<Polygon>();

	/** active circles */
	private List<Circle> activeCircles = new ArrayList<Circle>();

	/** active Elements */
	private List<Element> activeElements;

	/** arrow */
	private ImageView imageViewArrow;

	/** first */
	private ImageView imageViewFirst;

	/** location detecting */
	private boolean locationDetecting = true;

	/** SOS ------------------------------------------------------------------- */

	/** flag */
	private boolean sos;

	/** button sos */
	private FrameLayout frameLayoutSos;

	/** update user location task sos */
	private UpdateUserLocationTaskSos updateUserLocationTaskSos;

	/** set user location for the first time sos */
	private boolean setUserLocationForTheFirstTimeSos = true;

	/** load xml task sos */
	private LoadXmlTaskSos loadXmlTaskSos;

	// -------------------------------------------------------------------------

	/** placeholder for the asset files */
	private String placeholder = "skimap";

	/** data */
	private InputStream data;

	/** update user location task */
	private UpdateUserLocationTask updateUserLocationTask;

	/** load xml task */
	private LoadXmlTask loadXmlTask;

	// GPS --------------------------------------------------------------------

	/** location manager */
	private LocationManager locationManager;

	/** latitude and longitude */
	private double latitude = -1, longitude = -1;

	/** on location changed listener */
	private LocationListener locationListener = new LocationListener() {

		/**
		 * on status changed
		 * 
		 * @param provider
		 *            not used
		 * @param status
		 *            not used
		 * @param extras
		 *            not used
		 */
		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {
		}

		/**
		 * on provider enabled
		 * 
		 * @param provider
		 *            not used
		 */
		@Override
		public void onProviderEnabled(String provider) {
		}

		/**
		 * on provider disabled
		 * 
		 * @param provider
		 *            not used
		 */
		@Override
		public void onProviderDisabled(String provider) {
		}

		/**
		 * on location changed
		 * 
		 * @param location
		 *            the updated location
		 */
		@Override
		public void onLocationChanged(Location location) {
			// Null fixes are ignored. In SOS mode every fix starts a new matching task, so the
			// user circle follows each update.
			if (location != null) {
				// we got it, store it
				latitude = location.getLatitude();
				longitude = location.getLongitude();
				if (sos) {
					updateUserLocationTaskSos = new UpdateUserLocationTaskSos();
					updateUserLocationTaskSos.execute();
				}
			}
		}
	};

	// Google map -------------------------------------------------------------
	
	/** skimap width and height */
	private int skimapWidth, skimapHeight;

	/** google map */
	private GoogleMap googleMap;

	/** horizontal and vertical scale */
	private float horizontalScale = 1, verticalScale = 1;

	/** tile bounds */
	private LatLngBounds tileBounds;

	/** current shown */
	private Marker currentShown;

	/** min zoom */
	private float minZoom;
	
	/** zoom */
	private float zoom;
	
	/** tile bounds */
	private double tileWidth, tileHeight;

	// Animation User Location ------------------------------------------------

	/** scale factor user location */
	private float scaleFactorUserLocation;

	/** map width user location */
	private int mapWidthUserLocation;

	/** circle user location */
	private Circle circleUserLocation;

	/** user location x and y */
	private int userLocationX, userLocationY;

	/** color user location */
	private String colorUserLocation;

	/** radius user location */
	private int radiusUserLocation;
	
	/** tile bounds */
	private double tileBoundsVertical, tileBoundsHorizontal;

	// --------------------------------------------------------------------------------

	/**
	 * on create
	 * 
	 * @param icicle
	 *            not used
	 */
	@Override
	protected void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		
		// get skimap image width and height 
		skimapWidth = getResources().getInteger(R.integer.skimap_width);
		skimapHeight = getResources().getInteger(R.integer.skimap_height);

		// The launching Intent must carry extras. sos chooses between the SOS layout and the
		// category map.
		sos = getIntent().getExtras().getBoolean("sos", false);

		if (!sos) {
			// placeholder is the prefix of the bundled asset names, e.g. placeholder +
			// "_gps_tiles.xml".
			placeholder = getIntent().getExtras().getString("placeholder");
			
			setContentView(R.layout.map_gps2);

			// if available at least Android 2.3.3 or higher
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD_MR1) {

				// context
				context = this;

				// load xml task
				loadXmlTask = new LoadXmlTask();
				loadXmlTask.execute();

			} else {

				// show message
				TextView textView = (TextView) findViewById(R.id.textView3);
				textView.setText(getResources().getString(
						R.string.we_are_sorry_for_this_view_at_least_android_2_3_3_is_required));
				findViewById(R.id.linearLayoutLoading).setVisibility(View.GONE);
				findViewById(R.id.linearLayoutMessage).setVisibility(
						View.VISIBLE);
			}

		} else {

			// SOS mode runs in portrait and not fullscreen. In this mode the "url" extra is used
			// as a phone number.
			getWindow().clearFlags(
					WindowManager.LayoutParams.FLAG_FULLSCREEN);
			setContentView(R.layout.sos2);
			initializeActionBar(true, false);
			// set screen orientation
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

			// if available at least Android 2.3.3 or higher
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD_MR1) {

				// context
				context = this;

				// load xml task
				loadXmlTaskSos = new LoadXmlTaskSos();
				loadXmlTaskSos.execute();

			} else {

				// button call number
				FrameLayout frameLayout = (FrameLayout) findViewById(R.id.frameLayoutSos);
				// Below Android 2.3.3 no map is built. The SOS frame fills the screen and only
				// dials the "url" extra.
				LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
						LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
				frameLayout.setLayoutParams(layoutParams);
				frameLayout.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						// call emergency number
						Intent intent = new Intent(Intent.ACTION_DIAL, Uri
								.parse("tel:"
										+ getIntent().getExtras().getString(
												"url")));
						startActivity(intent);
					}
				});

				// hide zoom view and progress
				findViewById(R.id.imageZoomView).setVisibility(View.GONE);
				findViewById(R.id.frameLayoutLoading).setVisibility(View.GONE);
			}

		}

	}

	// Load Xml ---------------------------------------------------------------

	/**
	 * the background process to load the XML, the placemarks
	 */
	private class LoadXmlTask extends AsyncTask<Void, Void, Integer> {

		/**
		 * in the background
		 * 
		 * @param params
		 *            not used
		 * @return 0 = done, 1 = error, -1 = back pressed
		 */
		@Override
		protected Integer doInBackground(Void... params) {

			// get URL parameter
			url = getIntent().getExtras().getString("url");

			// get data
			data = HttpManager.getInstance(context).httpGetInputStream(url);

			// if online
			if (data != null) {

				// set online
				online = true;

				// if save to cache
				if (CacheManager.getInstance(getApplicationContext())
						.saveInputStream(url, data)) {
					// the saved data is our new data
					data = CacheManager.getInstance(getApplicationContext())
							.retrieveInputStream(url);
				}

				// find views by ID
				findViewsByID();

				// check for error
				if (!generateList()) {

					// return "error"
					return 1;
				}

			} else {

				// try to retrieve the data from cache
				data = CacheManager.getInstance(getApplicationContext())
						.retrieveInputStream(url);

				// if offline
				if (data == null) {

					// return "error"
					return 1;

				} else {

					// find views by ID
					findViewsByID();

					// check for error
					if (!generateList()) {

						// return "error"
						return 1;
					}
				}
			}

			// on progress update
			publishProgress();

			// check for back pressed flag
			if (backPressed) {
				// -1 makes onPostExecute do nothing, so no view is built after the user has left.
				// The flag is only checked after loading has finished.
				return -1;
			}

			// return "OK"
			return 0;
		}

		/**
		 * on finished loading
		 * 
		 * @param result
		 *            0 = OK, 1 = error
		 */
		@Override
		protected void onPostExecute(Integer result) {

			// if done
			if (result == 0) {

				// create view
				createView();

				// else if error
			} else if (result == 1) {

				((LinearLayout) findViewById(R.id.linearLayoutLoading))
						.setVisibility(View.GONE);
				((LinearLayout) findViewById(R.id.linearLayoutMessage))
						.setVisibility(View.VISIBLE);
			}

		}
	}

	/** find views by ID */
	private void findViewsByID() {

		// progress
		frameLayoutLoading = (FrameLayout) findViewById(R.id.frameLayoutLoading);

		// button user location
		imageViewLocation = (ImageView) findViewById(R.id.imageViewLocation);

		// scroll view
		linearLayoutScrollView = (LinearLayout) findViewById(R.id.linearLayoutScrollView);

		// custom toast
		layoutToast = getLayoutInflater().inflate(R.layout.layout_toast,
				(ViewGroup) findViewById(R.id.frameLayoutRoot));

		// arrow
		imageViewArrow = (ImageView) findViewById(R.id.imageViewArrow);

		// location manager
		locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);

		// google map
		if (getSupportFragmentManager().findFragmentById(R.id.map) != null) {
			googleMap = ((SupportMapFragment) getSupportFragmentManager()
					.findFragmentById(R.id.map)).getMap();
		}
	}

	/** generate list */
	private boolean generateList() {

		// get layout width
		// input stream, closed when the try ends
		try (InputStream inputStream = getAssets().open(placeholder + "_gps_tiles.xml")) {

			// xml factory
			XmlPullParserFactory xmlPullParserFactory = XmlPullParserFactory
					.newInstance();

			// namespace aware
			xmlPullParserFactory.setNamespaceAware(true);

			// xml pull parser
			XmlPullParser xmlPullParser = xmlPullParserFactory.newPullParser();

			// set input
			xmlPullParser.setInput(inputStream, null);

			// get into a loop
			int eventType = xmlPullParser.getEventType();
			// First pass: the bundled tile asset supplies the image width and the circle settings
			// used for the user location.
			while (eventType != XmlPullParser.END_DOCUMENT) {
				// on start tag
				if (eventType == XmlPullParser.START_TAG) {
					// depending on the name of the tag set the data
					if (xmlPullParser.getName().compareToIgnoreCase(
							"skimapWidth") == 0) {
						mapWidthUserLocation = Integer.parseInt(xmlPullParser
								.nextText());
					} else if (xmlPullParser.getName().compareToIgnoreCase(
							"circleColor") == 0) {
						colorUserLocation = xmlPullParser.nextText();
					} else if (xmlPullParser.getName().compareToIgnoreCase(
							"circleRadius") == 0) {
						radiusUserLocation = Integer.parseInt(xmlPullParser
								.nextText());
					}
				}
				eventType = xmlPullParser.next();
			}
		} catch (XmlPullParserException e) {
			// A malformed tile asset, however, fails the whole load.
			e.printStackTrace();
			return false;
		} catch (IOException e) {
			// A missing tile asset does not stop the map. It only turns off location detection,
			// which hides the location button in createView.
			e.printStackTrace();
			locationDetecting = false;
		}

		// Second pass: parses the placemark XML from the network or the cache. Tags inside an
		// elements block fill the current element's fields. title, icon and style outside it
		// belong to the enclosing category. A category therefore takes the last title or icon seen
		// outside its elements block.
		try {

			// initialize list
			listCategories = new ArrayList<Category>();

			// xml factory
			XmlPullParserFactory xmlPullParserFactory = XmlPullParserFactory
					.newInstance();

			// namespace aware
			xmlPullParserFactory.setNamespaceAware(true);

			// xml pull parser
			XmlPullParser xmlPullParser = xmlPullParserFactory.newPullParser();

			// set input
			xmlPullParser.setInput(data, null);

			// temp category
			String categoryTitle = "";
			// Parser state. -1 and empty strings mark values not read. They are reset after each
			// element and each category closes.
			int categoryIcon = -1;
			String categoryStyle = "";
			List<Element> listElements = new ArrayList<Element>();

			// temp element
			boolean isWithinElements = false;
			String elementTitle = "", elementSubTitle = "", elementType = "", elementUrl = "";
			int elementStatusColor = -1, elementDefaultColor = -1, elementIcon = -1;
			String elementNumber = "";
			int elementX = -1, elementY = -1;
			List<List<Float>> elementLineStrings = null;
			int elementLineWidth = 0;
			boolean elementLineArrow = false;
			int elementLineArrowFrequency = 0;

			// get into a loop
			int eventType = xmlPullParser.getEventType();
			while (eventType != XmlPullParser.END_DOCUMENT) {
				// on start tag
				if (eventType == XmlPullParser.START_TAG) {
					// within elements
					if (xmlPullParser.getName().compareToIgnoreCase("elements") == 0) {
						isWithinElements = true;
					} else if (isWithinElements) {
						// depending on the name of the tag set the data
						if (xmlPullParser.getName().compareToIgnoreCase(
								"title") == 0) {
							elementTitle = xmlPullParser.nextText();
						} else if (xmlPullParser.getName().compareToIgnoreCase(
								"subTitle") == 0) {
							elementSubTitle = xmlPullParser.nextText();
						} else if (xmlPullParser.getName().compareToIgnoreCase(
								"type") == 0) {
							elementType = xmlPullParser.nextText();
						} else if (xmlPullParser.getName().compareToIgnoreCase(
								"url") == 0) {
							elementUrl = xmlPullParser.nextText();
						} else if (xmlPullParser.getName().compareToIgnoreCase(
								"status") == 0) {
							// Status colours are only used when the data came from the network.
							// Cached data always shows circleColor. A status text Color.parseColor
							// rejects leaves the colour at -1.
							if (online) {
								try {
									elementStatusColor = Color
											.parseColor(xmlPullParser
													.nextText());
								} catch (Exception e) {
									e.printStackTrace();
								}
							}
						} else if (xmlPullParser.getName().compareToIgnoreCase(
								"circleColor") == 0) {
							elementDefaultColor = Color
									.parseColor(xmlPullParser.nextText());
						} else if (xmlPullParser.getName().compareToIgnoreCase(
								"icon") == 0) {
							try {
								// The icon text is a file name. Its part before the first dot is
								// looked up as an R.drawable field, so "lift.png" gives
								// R.drawable.lift. An unknown name leaves -1, which addMarker
								// treats as no icon.
								elementIcon = R.drawable.class.getField(
										xmlPullParser.nextText().split("\\.")[0])
										.getInt(null);
							} catch (Exception e) {
								e.printStackTrace();
							}
						} else if (xmlPullParser.getName().compareToIgnoreCase(
								"number") == 0) {
							elementNumber = xmlPullParser.nextText();
						} else if (xmlPullParser.getName().compareToIgnoreCase(
								"x") == 0) {
							try {
								elementX = Integer.parseInt(xmlPullParser
										.nextText());
							} catch (NumberFormatException e) {
								e.printStackTrace();
							}
						} else if (xmlPullParser.getName().compareToIgnoreCase(
								"y") == 0) {
							try {
								elementY = Integer.parseInt(xmlPullParser
										.nextText());
							} catch (NumberFormatException e) {
								e.printStackTrace();
							}
						} else if (xmlPullParser.getName().compareToIgnoreCase(
								"lineStrings") == 0) {
							// Starts a new list of line strings for this element. Any lineString
							// tag of the element must come after this tag.
							elementLineStrings = new ArrayList<List<Float>>();
						} else if (xmlPullParser.getName().compareToIgnoreCase(
								"lineString") == 0) {
							// line string
							String temp = xmlPullParser.nextText();
							// Format: "x y, x y, ..." with exactly ", " between points and one
							// space inside a point. "10 20, 30 40" becomes [10, 20, 30, 40]. Empty
							// text adds no line.
							if (temp.length() != 0) {
								// split temp
								String[] array = temp.split(", ");
								// list of float
								List<Float> lineString = new ArrayList<Float>();
								// go through loop
								for (int i = 0; i < array.length; i++) {
									// split the value into x and y value
									String[] tmp = array[i].split(" ");
									// add x value and y value to the
									// list
									lineString
											.add(Float.parseFloat(tmp[0]));
									lineString
											.add(Float.parseFloat(tmp[1]));
								}
								// add list to line string list
								elementLineStrings.add(lineString);
							}
						} else if (xmlPullParser.getName().compareToIgnoreCase(
								"lineWidthAndroid") == 0) {
							try {
								elementLineWidth = Integer
										.parseInt(xmlPullParser.nextText());
							} catch (NumberFormatException e) {
								e.printStackTrace();
							}
						} else if (xmlPullParser.getName().compareToIgnoreCase(
								"lineArrow") == 0) {
							elementLineArrow = Boolean
									.parseBoolean(xmlPullParser.nextText());
						} else if (xmlPullParser.getName().compareToIgnoreCase(
								"lineArrowFrequency") == 0) {
							try {
								elementLineArrowFrequency = Integer
										.parseInt(xmlPullParser.nextText());
							} catch (NumberFormatException e) {
								e.printStackTrace();
							}
						}
					// depending on the name of the tag set the data
					} else if (xmlPullParser.getName().compareToIgnoreCase(
							"title") == 0) {
						categoryTitle = xmlPullParser.nextText();
					} else if (xmlPullParser.getName().compareToIgnoreCase(
							"icon") == 0) {
						try {
							categoryIcon = R.drawable.class.getField(
									xmlPullParser.nextText().split("\\.")[0])
									.getInt(null);
						} catch (Exception e) {
							e.printStackTrace();
						}
					} else if (xmlPullParser.getName().compareToIgnoreCase(
							"style") == 0) {
						categoryStyle = xmlPullParser.nextText();
					}

					// on end tag
				} else if (eventType == XmlPullParser.END_TAG) {
					// went thru the element tag, now we can create the
					// Element object
					if (xmlPullParser.getName().compareToIgnoreCase("element") == 0) {
						// An element is only stored when its closing tag is reached. All fields
						// are then reset so they do not carry over into the next element.
						listElements.add(new Element(elementTitle,
								elementSubTitle, elementType, elementUrl,
								elementStatusColor, elementDefaultColor,
								elementIcon, elementNumber, elementX, elementY,
								elementLineStrings, elementLineWidth,
								elementLineArrow, elementLineArrowFrequency));

						// reset variables
						elementTitle = "";
						elementSubTitle = "";
						elementType = "";
						elementUrl = "";
						elementStatusColor = -1;
						elementDefaultColor = -1;
						elementIcon = -1;
						elementNumber = "";
						elementX = -1;
						elementY = -1;
						elementLineStrings = null;
						elementLineWidth = 0;
						elementLineArrow = false;
						elementLineArrowFrequency = 0;

					} else if (xmlPullParser.getName().compareToIgnoreCase(
							"category") == 0) {
						// The category takes the element list collected so far. A fresh list is
						// then started for the next category.
						listCategories.add(new Category(categoryTitle,
								categoryIcon, listElements, categoryStyle));

						// reset variables
						categoryTitle = "";
						categoryIcon = -1;
						categoryStyle = "";
						listElements = new ArrayList<Element>();
					} else if (xmlPullParser.getName().compareToIgnoreCase(
							"elements") == 0) {
						isWithinElements = false;
					}
				}

				eventType = xmlPullParser.next();
			}
		} catch (XmlPullParserException e) {
			e.printStackTrace();
			return false;
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}

		// return
		return true;
	}

	/** create view */
	private void createView() {

		// if location detecting
		if (locationDetecting) {

			// button user location
			imageViewLocation.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {

					// create update user location task
					updateUserLocationTask = new UpdateUserLocationTask();
					updateUserLocationTask.execute();
				}
			});
		} else {

			// Without the tile asset there are no tiles to match against, so both the button and
			// its spacer are hidden.
			imageViewLocation.setVisibility(View.GONE);

			findViewById(R.id.linearLayoutSpace).setVisibility(View.GONE);
		}

		// horizontal scroll view

		// layout inflater
		LayoutInflater inflater = getLayoutInflater();

		// go through loop
		for (int i = 0; i < listCategories.size(); i++) {

			// get category
			Category category = listCategories.get(i);

			// inflate frame layout
			FrameLayout frameLayout = (FrameLayout) inflater.inflate(
					R.layout.frame_layout_button_map_gps, null);

			// image view icon
			ImageView imageViewIcon = (ImageView) frameLayout
					.findViewById(R.id.imageViewIcon);
			imageViewIcon.setImageResource(category.getIcon());
			// Each category button's id is its index in listCategories, and activeButton holds
			// that id. The button must also be child number i of linearLayoutScrollView, because
			// the old button is looked up that way below.
			imageViewIcon.setId(i);

			if (i == 0) {

				imageViewFirst = imageViewIcon;
			}
			// image view icon
			imageViewIcon.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {

					// get button
					ImageView imageView = (ImageView) v;

					// if active button equals clicked button
					if (activeButton == imageView.getId()) {

						// set button to inactive
						imageView
								.setBackgroundResource(R.drawable.button_map_gps_inactive);
						imageView.clearColorFilter();

						// set active button to -1
						activeButton = -1;

						// clear elements
						setElements(null, googleMap);

					} else {

						// set button to active
						imageView
								.setBackgroundResource(R.drawable.button_map_gps_active);
						// When another category was active, its button is found as child number
						// activeButton, then by id. This relies on the layout holding only these
						// buttons, in category order.
						imageView.setColorFilter(Color.BLACK,
								PorterDuff.Mode.SRC_ATOP);

						// if another button
						if (activeButton != -1) {

							// get old button
							ImageView temp = (ImageView) linearLayoutScrollView
									.getChildAt(activeButton).findViewById(
											activeButton);

							// set button to inactive
							temp.setBackgroundResource(R.drawable.button_map_gps_inactive);
							temp.clearColorFilter();
						}

						activeButton = imageView.getId();

						// set elements
						setElements(
								listCategories.get(imageView.getId())
										.getElements(), googleMap);
					}
				}
			});

			// add view
			linearLayoutScrollView.addView(frameLayout);
		}

		// hide arrow if necessary
		if (listCategories.size() < 2) {
			// The arrow hint is only shown when there is more than one category to scroll through.
			imageViewArrow.setVisibility(View.GONE);
		}

		/*
		 * Google maps
		 */

		if (googleMap != null) {

			// if we should disable rotate gestures
			if (getResources().getBoolean(R.bool.disable_rotate_gestures))

				// disable gestures
				googleMap.getUiSettings().setRotateGesturesEnabled(false);

			// disable zoom controls
			googleMap.getUiSettings().setZoomControlsEnabled(false);

			// set map type to none
			googleMap.setMapType(GoogleMap.MAP_TYPE_NONE);

			// on info window click manager
			googleMap.setOnInfoWindowClickListener(this);

			// on marker click listener
			googleMap.setOnMarkerClickListener(this);

			// create tile provider
			CustomTileProvider customTileProvider = new CustomTileProvider(
					getApplicationContext());
			
			// The tile folder is taken from the part of placeholder before the first underscore,
			// so "abc_summer" reads tiles from "abc_tiles/". Without an underscore the provider
			// keeps its own default. The SOS view never sets it.
			if (placeholder.contains("_")) {
				String[] temp = placeholder.split("_");
				customTileProvider.setPlaceholder(temp[0] + "_tiles/");
			}

			// add tile overlay
			googleMap.addTileOverlay(new TileOverlayOptions()
					.tileProvider(customTileProvider));

			// move camera
			googleMap.moveCamera(CameraUpdateFactory.zoomTo(8f));

			// scale and ratio of map
			if (skimapWidth > skimapHeight)
				verticalScale = (float) skimapHeight / (float) skimapWidth;
			else if (skimapHeight > skimapWidth)
				horizontalScale = (float) skimapWidth / (float) skimapHeight;

			// move camera, set tile bounds
			googleMap.moveCamera(CameraUpdateFactory.zoomTo(8f));

			// The map image is laid out at longitude 0 to tileWidth and latitude -tileHeight to 0.
			// The longer side of the image gets the longitude span one tile covers at the current
			// zoom, 360 / 2^zoom. The shorter side is scaled down. Example at zoom 8: 360 / 256 =
			// 1.40625 degrees. A 4000 x 3000 image gives verticalScale 0.75, so tileWidth 1.40625
			// and tileHeight 1.0546875. The (int) cast drops any fraction of 2^zoom.
			double value = (360f / ((int) Math.pow(2,
					googleMap.getCameraPosition().zoom)));

			tileWidth = value * horizontalScale;
			tileHeight = value * verticalScale;

			// tile bounds
			tileBounds = new LatLngBounds(new LatLng(-tileHeight, 0),
					new LatLng(0, tileWidth));

			// These spans are the image size in degrees. getLatLngCorrectionV2 compares them with
			// the span of the visible region.
			tileBoundsVertical = (tileBounds.northeast.latitude - tileBounds.southwest.latitude);
			tileBoundsHorizontal = (tileBounds.northeast.longitude - tileBounds.southwest.longitude);

			// move camera
			googleMap.moveCamera(CameraUpdateFactory.newLatLngBounds(
					tileBounds, 0));

			// get min zoom level
			minZoom = googleMap.getCameraPosition().zoom;

			// on camera change listener
			googleMap
					.setOnCameraChangeListener(new OnCameraChangeListener() {

						// minZoom has just been read right after fitting tileBounds with no
						// padding, so it is the widest zoom at which the image still fills the
						// view. This listener clamps zoom and position against it and against
						// tileBounds.
						@Override
						public void onCameraChange(CameraPosition cameraPosition) {

							// get zoom level
							zoom = cameraPosition.zoom;

							// if zoom level greater-equal 11, show circles
							if (zoom >= 11) {

								// if zoom level geater-equal 12, show polygons
								// too
								if (zoom >= 12) {

									// Visibility thresholds: arrow polygons show from zoom 12, and
									// line end circles from zoom 11. addPolyline hides new shapes
									// using the same two thresholds and the zoom field, so both
									// places must change together. zoom is 0 until the first
									// callback, so arrows and circles added before then start out
									// hidden.
									for (int i = 0; i < activePolygons.size(); i++) {

										activePolygons.get(i).setVisible(true);
									}
								} else {

									for (int i = 0; i < activePolygons.size(); i++) {

										activePolygons.get(i).setVisible(false);
									}
								}

								for (int i = 0; i < activeCircles.size(); i++) {

									activeCircles.get(i).setVisible(true);
								}

								// else hide elements (polygons and circles)
							} else {

								for (int i = 0; i < activePolygons.size(); i++) {

									activePolygons.get(i).setVisible(false);
								}

								for (int i = 0; i < activeCircles.size(); i++) {

									activeCircles.get(i).setVisible(false);
								}
							}

							// get visible region
							VisibleRegion visibleRegion = googleMap
									.getProjection().getVisibleRegion();

							// dragging position corrector
							LatLng draggingCorrector = null;

							// get correction value
							draggingCorrector = getLatLngCorrectionV2(visibleRegion.latLngBounds);

							// calculate the new latitude and longitude of the
							// map
							if (draggingCorrector.latitude != 0
									|| draggingCorrector.longitude != 0) {

								// latitude and longitude
								double latitude = (cameraPosition.target.latitude + draggingCorrector.latitude);
								// Applying the shift fires onCameraChange again. The loop ends
								// once getLatLngCorrectionV2 returns (0, 0) and the zoom lies
								// within minZoom..12.
								double longitude = (cameraPosition.target.longitude + draggingCorrector.longitude);

								// calculate new position
								CameraPosition newPosition = new CameraPosition(
										new LatLng(latitude, longitude),
										cameraPosition.zoom,
										cameraPosition.tilt,
										cameraPosition.bearing);

								CameraUpdate cameraUpdate = CameraUpdateFactory
										.newCameraPosition(newPosition);

								googleMap.animateCamera(cameraUpdate);
							}

							// The zoom is held between minZoom and 12. At minZoom the whole image
							// just fits the view. 12 is also the level at which arrow polygons
							// appear, so at the maximum zoom every shape is shown.
							if (cameraPosition.zoom > 12f) {

								// set zoom to max. 12 zoom
								googleMap.animateCamera(CameraUpdateFactory
										.zoomTo(12f));

							} else if (cameraPosition.zoom < minZoom) {

								// set zoom to min. possible zoom
								googleMap.animateCamera(CameraUpdateFactory
										.zoomTo(minZoom));
							}
						}
					});

			// first button active

			// if not empty
			if (listCategories.size() > 0) {

				// The first category is selected only when the map exists. Without a map no button
				// starts out active.
				imageViewFirst
						.setBackgroundResource(R.drawable.button_map_gps_active);
				imageViewFirst.setColorFilter(Color.BLACK,
						PorterDuff.Mode.SRC_ATOP);

				activeButton = imageViewFirst.getId();

				// set elements
				setElements(listCategories.get(imageViewFirst.getId())
						.getElements(), googleMap);
			}
		}

		// hide progress
		frameLayoutLoading.setVisibility(View.GONE);
	}
	
	/** on configuration changed */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
	    super.onConfigurationChanged(newConfig);
	}
	
	// ------------------------------------------------------------------------
	
	/** try to match the user location */
	private void matchUserLocation() {

		// -1 / -1 means no tile matched. The location tasks test userLocationY for this.
		userLocationX = -1;
		userLocationY = -1;

		// input stream, closed when the try ends
		try (InputStream inputStream = getAssets().open(placeholder + "_gps_tiles.xml")) {

			// xml factory
			XmlPullParserFactory xmlPullParserFactory = XmlPullParserFactory
					.newInstance();

			// namespace aware
			xmlPullParserFactory.setNamespaceAware(true);

			// xml pull parser
			XmlPullParser xmlPullParser = xmlPullParserFactory.newPullParser();

			// set input
			xmlPullParser.setInput(inputStream, null);

			// the max latitude, min latitude, ...
			double maxLatitude = -1, minLatitude = -1;
			double maxLongitude = -1, minLongitude = -1;
			int x = -1, y = -1;

			// get into a loop
			int eventType = xmlPullParser.getEventType();
			// Each tile carries bounds plus x and y. A tile is tested when its closing tag is
			// reached, and the first tile containing the current fix wins. Values are not reset
			// between tiles, so a tile that omits a tag reuses the previous tile's value.
			while (eventType != XmlPullParser.END_DOCUMENT) {

				// on start tag
				if (eventType == XmlPullParser.START_TAG) {

					// depending on the name of the tag set the data
					if (xmlPullParser.getName().compareToIgnoreCase(
							"maxLatitude") == 0) {
						maxLatitude = Double.parseDouble(xmlPullParser
								.nextText());
					} else if (xmlPullParser.getName().compareToIgnoreCase(
							"minLatitude") == 0) {
						minLatitude = Double.parseDouble(xmlPullParser
								.nextText());
					} else if (xmlPullParser.getName().compareToIgnoreCase(
							"maxLongitude") == 0) {
						maxLongitude = Double.parseDouble(xmlPullParser
								.nextText());
					} else if (xmlPullParser.getName().compareToIgnoreCase(
							"minLongitude") == 0) {
						minLongitude = Double.parseDouble(xmlPullParser
								.nextText());
					} else if (xmlPullParser.getName().compareToIgnoreCase("x") == 0) {
						x = Integer.parseInt(xmlPullParser.nextText());
					} else if (xmlPullParser.getName().compareToIgnoreCase("y") == 0) {
						y = Integer.parseInt(xmlPullParser.nextText());
					}

					// on end tag
				} else if (eventType == XmlPullParser.END_TAG) {

					// depending on the name of the tag set the data
					if (xmlPullParser.getName().compareToIgnoreCase("tile") == 0) {

						// check it
						if (latitude <= maxLatitude
								&& latitude >= minLatitude
								&& longitude <= maxLongitude
								&& longitude >= minLongitude) {

							// we found the right tile

							// let's show the user location
							userLocationX = x;
							userLocationY = y;

							// break the loop
							return;
						}
					}
				}

				// next tag
				eventType = xmlPullParser.next();
			}

		} catch (XmlPullParserException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * show toast
	 * 
	 * @param title
	 *            title
	 */
	private void showToast(String title) {

		// tool tip text
		TextView textView = (TextView) layoutToast.findViewById(R.id.textView);
		textView.setText(title);

		// toast
		Toast toast = new Toast(context);
		// Every toast reuses the same inflated layoutToast view, so only its text changes between
		// calls.
		toast.setDuration(Toast.LENGTH_SHORT);
		toast.setView(layoutToast);
		toast.show();
	}

	/**
	 * update user location task
	 */
	private class UpdateUserLocationTask extends
			AsyncTask<Void, Void, Integer> {

		/**
		 * in background
		 * 
		 * @param params
		 *            not used
		 * @return Integer 0 = OK, -1 = location determination is still in
		 *         progress, -2 = you are located outside the covered area
		 */
		@Override
		protected Integer doInBackground(Void... params) {

			// if longitude equals -1
			if (longitude == -1) {

				// -1 in longitude is the "no fix yet" value set at declaration. A real fix exactly
				// at longitude -1 is treated the same way.
				return -1;
			}

			// match user locations
			matchUserLocation();

			// if user location y not equals -1
			if (userLocationY != -1) {

				return 0;
			}

			// There is a fix, but no tile contains it.
			return -2;
		}

		/**
		 * on post execute
		 * 
		 * @param result
		 *            0 = OK, -1 = location determination is still in progress
		 */
		@Override
		protected void onPostExecute(Integer result) {

			if (result == 0) {

				addUserLocation(userLocationX, userLocationY, true,
						googleMap);
			} else if (result == -1) {

				// -1 is split into two cases: both providers are turned off, or a fix is still
				// pending.
				if (!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
						&& !locationManager
								.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {

					showToast(getResources()
							.getString(
									R.string.location_determination_failed_activate_the_location_services));

				} else {

					// location not found
					showToast(getResources().getString(
							R.string.location_determination_is_still_in_progress));
				}

			} else if (result == -2) {

				// show location outside the covered area
				showToast(getResources().getString(
						R.string.you_are_located_outside_the_covered_area));
			}
		}
	}

	/**
	 * load xml task sos
	 */
	private class LoadXmlTaskSos extends AsyncTask<Void, Void, Integer> {

		/**
		 * in the background
		 * 
		 * @param params
		 *            not used
		 * @return 0 = done, 1 = error, -1 = back pressed
		 */
		@Override
		protected Integer doInBackground(Void... params) {

			// find views by ID
			findViewsByIDSos();

			// check for error
			if (!generateListSos()) {

				// return "error"
				return 1;
			}

			// check for back pressed flag
			if (backPressed) {

				return -1;
			}

			// return "OK"
			return 0;
		}

		/**
		 * on finished loading
		 * 
		 * @param result
		 *            0 = OK, 1 = error
		 */
		@Override
		protected void onPostExecute(Integer result) {

			// if done
			if (result == 0) {

				// create view
				createViewSos();

			} else if (result == 1) {

				// error, offline, ...

				// button call number
				frameLayoutSos.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {

						// call emergency number
						Intent intent = new Intent(Intent.ACTION_DIAL, Uri
								.parse("tel:"
										+ getIntent().getExtras().getString(
												"url")));
						startActivity(intent);
					}
				});

				// On error the dial button still works. The map is left unset, and only the
				// progress view is hidden.
				frameLayoutLoading.setVisibility(View.GONE);
			}

		}
	}

	/** find views by ID sos */
	private void findViewsByIDSos() {

		// progress
		frameLayoutLoading = (FrameLayout) findViewById(R.id.frameLayoutLoading);

		// button sos
		frameLayoutSos = (FrameLayout) findViewById(R.id.frameLayoutSos);

		// location manager
		locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);

		// google map
		if (getSupportFragmentManager().findFragmentById(R.id.map) != null) {
			googleMap = ((SupportMapFragment) getSupportFragmentManager()
					.findFragmentById(R.id.map)).getMap();
		}
	}

	/** generate list sos */
	private boolean generateListSos() {

		// get layout width
		// input stream, closed when the try ends
		try (InputStream inputStream = getAssets().open(placeholder + "_gps_tiles.xml")) {

			// xml factory
			XmlPullParserFactory xmlPullParserFactory = XmlPullParserFactory
					.newInstance();

			// namespace aware
			xmlPullParserFactory.setNamespaceAware(true);

			// xml pull parser
			XmlPullParser xmlPullParser = xmlPullParserFactory.newPullParser();

			// set input
			xmlPullParser.setInput(inputStream, null);

			// get into a loop
			int eventType = xmlPullParser.getEventType();
			while (eventType != XmlPullParser.END_DOCUMENT) {
				// on start tag
				if (eventType == XmlPullParser.START_TAG) {
					// depending on the name of the tag set the data
					if (xmlPullParser.getName().compareToIgnoreCase(
							"skimapWidth") == 0) {
						mapWidthUserLocation = Integer.parseInt(xmlPullParser
								.nextText());
					} else if (xmlPullParser.getName().compareToIgnoreCase(
							"circleColor") == 0) {
						colorUserLocation = xmlPullParser.nextText();
					} else if (xmlPullParser.getName().compareToIgnoreCase(
							"circleRadius") == 0) {
						radiusUserLocation = Integer.parseInt(xmlPullParser
								.nextText());
					}
				}
				eventType = xmlPullParser.next();
			}
		} catch (XmlPullParserException e) {
			// In SOS mode any problem with the tile asset, including a missing file, counts as an
			// error. The activity then offers only the dial button.
			e.printStackTrace();
			return false;
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}

		// return
		return true;
	}

	/** create view sos */
	private void createViewSos() {

		// button to call sos number
		frameLayoutSos.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

				// call emergency number
				Intent intent = new Intent(Intent.ACTION_DIAL, Uri
						.parse("tel:"
								+ getIntent().getExtras().getString("url")));
				startActivity(intent);
			}
		});

		/*
		 * Google maps
		 */

		if (googleMap != null) {

			// if we should disable rotate gestures
			if (getResources().getBoolean(R.bool.disable_rotate_gestures))

				// disable gestures
				googleMap.getUiSettings().setRotateGesturesEnabled(false);

			// disable zoom controls
			googleMap.getUiSettings().setZoomControlsEnabled(false);

			// set map type to none
			googleMap.setMapType(GoogleMap.MAP_TYPE_NONE);

			// on info window click manager
			googleMap.setOnInfoWindowClickListener(this);

			// on marker click listener
			googleMap.setOnMarkerClickListener(this);

			// create tile provider
			CustomTileProvider customTileProvider = new CustomTileProvider(
					getApplicationContext());

			// add tile overlay
			googleMap.addTileOverlay(new TileOverlayOptions()
					.tileProvider(customTileProvider));

			// move camera
			googleMap.moveCamera(CameraUpdateFactory.zoomTo(8f));

			// scale and ratio of map
			if (skimapWidth > skimapHeight)
				verticalScale = (float) skimapHeight / (float) skimapWidth;
			else if (skimapHeight > skimapWidth)
				horizontalScale = (float) skimapWidth / (float) skimapHeight;

			// move camera, set tile bounds
			googleMap.moveCamera(CameraUpdateFactory.zoomTo(8f));

			double value = (360f / ((int) Math.pow(2,
					googleMap.getCameraPosition().zoom)));

			tileWidth = value * horizontalScale;
			tileHeight = value * verticalScale;

			// tile bounds
			tileBounds = new LatLngBounds(new LatLng(-tileHeight, 0),
					new LatLng(0, tileWidth));

			tileBoundsVertical = (tileBounds.northeast.latitude - tileBounds.southwest.latitude);
			tileBoundsHorizontal = (tileBounds.northeast.longitude - tileBounds.southwest.longitude);

			// move camera
			googleMap.moveCamera(CameraUpdateFactory.newLatLngBounds(
					tileBounds, 0));

			// get min zoom level
			minZoom = googleMap.getCameraPosition().zoom;

			// on camera change listener
			googleMap
					.setOnCameraChangeListener(new OnCameraChangeListener() {

						@Override
						public void onCameraChange(CameraPosition cameraPosition) {

							// get visible region
							VisibleRegion visibleRegion = googleMap
									.getProjection().getVisibleRegion();

							// dragging position corrector
							LatLng draggingCorrector = null;

							// get correction value
							draggingCorrector = getLatLngCorrectionV2(visibleRegion.latLngBounds);

							// calculate the new latitude and longitude of the
							// map
							if (draggingCorrector.latitude != 0
									|| draggingCorrector.longitude != 0) {

								// latitude and longitude
								double latitude = (cameraPosition.target.latitude + draggingCorrector.latitude);
								double longitude = (cameraPosition.target.longitude + draggingCorrector.longitude);

								// calculate new position
								CameraPosition newPosition = new CameraPosition(
										new LatLng(latitude, longitude),
										cameraPosition.zoom,
										cameraPosition.tilt,
										cameraPosition.bearing);

								CameraUpdate cameraUpdate = CameraUpdateFactory
										.newCameraPosition(newPosition);

								googleMap.animateCamera(cameraUpdate);
							}

							if (cameraPosition.zoom > 12f) {

								// set zoom to max. 12 zoom
								googleMap.animateCamera(CameraUpdateFactory
										.zoomTo(12f));

							} else if (cameraPosition.zoom < minZoom) {

								// set zoom to min. possible zoom
								googleMap.animateCamera(CameraUpdateFactory
										.zoomTo(minZoom));
							}
						}
					});

		}

		// hide progress
		frameLayoutLoading.setVisibility(View.GONE);
	}

	/** update user location task sos */
	private class UpdateUserLocationTaskSos extends
			AsyncTask<Void, Void, Integer> {

		/**
		 * in background
		 * 
		 * @param params
		 *            not used
		 * @return Integer 0 = OK, -1 = no location yet or outside the covered
		 *         area
		 */
		@Override
		protected Integer doInBackground(Void... params) {

			// if longitude equals -1
			if (longitude == -1) {

				return -1;
			}

			// match user locations
			matchUserLocation();

			// if user location y not equals -1
			if (userLocationY != -1) {

				return 0;
			}

			// SOS does not tell "no fix" apart from "outside the area". Both leave the map
			// unchanged.
			return -1;
		}

		/**
		 * on post execute
		 * 
		 * @param result
		 *            0 = OK, -1 = no location
		 */
		@Override
		protected void onPostExecute(Integer result) {

			if (result == 0) {

				// if set user location for the first time
				if (setUserLocationForTheFirstTimeSos) {
					// if this is the first time
					setUserLocationForTheFirstTimeSos = false;

					// Only the first match in SOS mode moves the camera. The flag is cleared
					// before the call, so later fixes only move the circle.
					addUserLocation(userLocationX, userLocationY, true,
							googleMap);

				} else {

					addUserLocation(userLocationX, userLocationY, false,
							googleMap);
				}
			}

		}
	}

	// DRAGGING CORRECTOR -----------------------------------------------------

	/**
	 * get lat lng correction value, version 2
	 * 
	 * @param visibleRegion
	 *            visible region
	 * 
	 * @return the correction value
	 */
	private LatLng getLatLngCorrectionV2(LatLngBounds visibleRegion) {

		// visible region bounds
		double valueVertical = (visibleRegion.northeast.latitude - visibleRegion.southwest.latitude);
		// Returns the latitude and longitude shift that would bring the visible region back into
		// line with tileBounds. (0, 0) means no shift is needed. Each axis is handled on its own.
		// If the view is smaller than the map image, any edge that sticks out past the image is
		// pushed back inside. If the view is larger, an image edge showing inside the view is
		// pulled out to the view's edge. If the view already spans past both image edges on an
		// axis, that axis gets no shift.
		double valueHorizontal = (visibleRegion.northeast.longitude - visibleRegion.southwest.longitude);

		// the values to return
		double applyingValueHorizontal = 0;
		// Example for a square map at zoom 8: tileBounds latitude runs from -1.40625 to 0. A view
		// spanning 0.5 degrees with its north edge at 0.2 gets a vertical shift of 0 - 0.2 = -0.2.
		// The onCameraChange listeners add this to the camera target. When both edges stick out,
		// the north check runs second, so its value wins.
		double applyingValueVertical = 0;

		// correction value vertical
		if (tileBoundsVertical > valueVertical) {

			// north and south tile bounds and visible region are inside
			if (visibleRegion.southwest.latitude < tileBounds.southwest.latitude)
				applyingValueVertical = (tileBounds.southwest.latitude - visibleRegion.southwest.latitude);
			if (visibleRegion.northeast.latitude > tileBounds.northeast.latitude)
				applyingValueVertical = (tileBounds.northeast.latitude - visibleRegion.northeast.latitude);

		} else if (tileBoundsVertical < valueVertical) {

			// complicated -> visible region overlaps tile bounds
			if (visibleRegion.southwest.latitude > tileBounds.southwest.latitude)
				applyingValueVertical = (tileBounds.southwest.latitude - visibleRegion.southwest.latitude);
			if (visibleRegion.northeast.latitude < tileBounds.northeast.latitude)
				applyingValueVertical = (tileBounds.northeast.latitude - visibleRegion.northeast.latitude);
		}

		// there is no corrector if visible region about tile bounds
		if (visibleRegion.southwest.latitude < tileBounds.southwest.latitude
				&& visibleRegion.northeast.latitude > tileBounds.northeast.latitude)
			applyingValueVertical = 0;

		// correction value horizontal
		if (tileBoundsHorizontal > valueHorizontal) {

			// east and west tile bounds and visible region are inside
			if (visibleRegion.southwest.longitude < tileBounds.southwest.longitude)
				applyingValueHorizontal = (tileBounds.southwest.longitude - visibleRegion.southwest.longitude);
			if (visibleRegion.northeast.longitude > tileBounds.northeast.longitude)
				applyingValueHorizontal = (tileBounds.northeast.longitude - visibleRegion.northeast.longitude);

		} else if (tileBoundsHorizontal < valueHorizontal) {

			// complicated -> visible region overlaps tile bounds
			if (visibleRegion.southwest.longitude > tileBounds.southwest.longitude)
				applyingValueHorizontal = (tileBounds.southwest.longitude - visibleRegion.southwest.longitude);
			if (visibleRegion.northeast.longitude < tileBounds.northeast.longitude)
				applyingValueHorizontal = (tileBounds.northeast.longitude - visibleRegion.northeast.longitude);
		}

		// there is no corrector if visible region about tile bounds
		if (visibleRegion.southwest.longitude < tileBounds.southwest.longitude
				&& visibleRegion.northeast.longitude > tileBounds.northeast.longitude)
			applyingValueHorizontal = 0;

		// round the correction values --------------------------------------

		// round horizontal and vertical
		if (applyingValueHorizontal < 0.000001
				&& applyingValueHorizontal > -0.000001)
			applyingValueHorizontal = 0;
		// Shifts smaller than 0.000001 degrees are treated as none. Each correction calls
		// animateCamera, which fires onCameraChange again. Without this cut-off, rounding
		// leftovers would keep starting new animations.
		if (applyingValueVertical < 0.000001
				&& applyingValueVertical > -0.000001)
			applyingValueVertical = 0;

		// return value
		return new LatLng(applyingValueVertical, applyingValueHorizontal);
	}

	// METHODS ----------------------------------------------------------------

	/**
	 * add user location
	 * 
	 * @param x
	 *            x
	 * @param y
	 *            y
	 * @param animate
	 *            animate
	 */
	private void addUserLocation(int x, int y, boolean animate,
			GoogleMap googleMap) {

		// if map not null
		if (googleMap != null) {
			// double
			double latitude = 0 - (float) y / (float) skimapHeight * tileHeight;
			// Converts image pixels to map coordinates. x grows east from longitude 0, and y grows
			// south from latitude 0. Example with a 4000 x 3000 image, tileWidth 1.40625 and
			// tileHeight 1.0546875: pixel (2000, 1500) maps to latitude -0.52734375, longitude
			// 0.703125. addMarker and addPolyline use the same formula.
			double longitude = 0 + (float) x / (float) skimapWidth * tileWidth;

			// lat, lng
			LatLng center = new LatLng(latitude, longitude);

			// if we don't have a circle yet
			if (circleUserLocation == null) {

				// create circle
				CircleOptions circleOptions = new CircleOptions();
				circleOptions.fillColor(0xb400ff00);
				circleOptions.strokeColor(Color.BLACK);
				circleOptions
						.strokeWidth(TypedValue.applyDimension(
								TypedValue.COMPLEX_UNIT_DIP, 2, getResources()
										.getDisplayMetrics()));

				// CircleOptions.radius is in metres. The 300 dp is first converted to pixels, so
				// the circle's ground size depends on screen density: a density of 2 gives a 600 m
				// radius.
				circleOptions.radius(TypedValue.applyDimension(
						TypedValue.COMPLEX_UNIT_DIP, 300, getResources()
								.getDisplayMetrics()));

				circleOptions.center(center);
				// Z order: polylines 1, arrows and end circles 2, user location circle 3. The user
				// circle is therefore always drawn above category shapes.
				circleOptions.zIndex(3);

				// add circle to map
				circleUserLocation = googleMap.addCircle(circleOptions);

				// if we already have a circle
			} else {

				// move it
				circleUserLocation.setCenter(center);
			}

			// animate
			if (animate) {

				// Only the first located fix, or a tap on the location button, moves the camera to
				// zoom 12. Later SOS fixes just move the circle.
				googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(
						center, 12f));
			}
		}
	}

	/**
	 * add marker
	 * 
	 * @param element
	 *            element
	 * @param googleMap
	 *            google map
	 * @return marker
	 */
	private Marker addMarker(Element element, GoogleMap googleMap) {

		// double
		double latitude = 0 - (float) element.getY() / (float) skimapHeight * tileHeight;
		double longitude = 0 + (float) element.getX() / (float) skimapWidth * tileWidth;

		// icon generator
		IconGenerator iconGenerator = new IconGenerator(getApplicationContext());

		// set color
		int color = element.getStatusColor();
		// A status colour of -1 means none was read, so the category's circleColor is used.
		if (color == -1) {
			color = element.getDefaultColor();
		}
		iconGenerator.setColor(color);

		// set content view
		View view = getLayoutInflater()
				.inflate(R.layout.marker_layout, null);

		// image view, text view
		ImageView imageView = (ImageView) view
				.findViewById(R.id.imageView);
		TextView textView = (TextView) view.findViewById(R.id.textView);

		// set image or cover
		int icon = element.getIcon();
		// An element without an icon shows its number only, with padding removed so the label
		// stays centred. An empty number hides the text.
		if (icon != -1) {

			imageView.setImageResource(icon);

		} else {

			imageView.setVisibility(View.GONE);

			// text view padding
			textView.setPadding(0, 0, 0, 0);
		}

		// set number or cover
		String number = element.getNumber();
		if (number.length() != 0) {

			textView.setText(number);

		} else {

			textView.setVisibility(View.GONE);
		}

		iconGenerator.setContentView(view);

		// make icon
		Bitmap bitmap = iconGenerator.makeIcon();

		// create marker options
		MarkerOptions markerOptions = new MarkerOptions().position(
				new LatLng(latitude, longitude)).icon(
				BitmapDescriptorFactory.fromBitmap(bitmap));

		// if title is not empty
		if (element.getTitle().length() != 0) {

			markerOptions.title(element.getTitle());
		}

		// if sub title is not empty
		if (element.getSubTitle().length() != 0) {

			markerOptions.snippet(element.getSubTitle());
		}

		// The marker icon is centred on the point, not anchored at its bottom.
		markerOptions.anchor(0.5f, 0.5f);

		// add marker to map
		return googleMap.addMarker(markerOptions);
	}

	/**
	 * add polyline
	 * 
	 * @param lineString
	 *            line string
	 * @param googleMap
	 *            the google map
	 * @param color
	 *            the color
	 * @param lineWidth
	 *            line width
	 * @param lineArrow
	 *            line arrow
	 * @param lineArrowFrequency
	 *            line arrow frequency
	 * @return polyline
	 */
	private Polyline addPolyline(List<Float> lineString, GoogleMap googleMap,
			int color, int lineWidth, boolean lineArrow, int lineArrowFrequency) {

		// polyline options
		PolylineOptions polylineOptions = new PolylineOptions();

		// set color, width, z index
		polylineOptions.color(color);
		// lineWidthAndroid is given in dp and converted to screen pixels for the stroke.
		polylineOptions.width(TypedValue.applyDimension(
				TypedValue.COMPLEX_UNIT_DIP, lineWidth, getResources()
						.getDisplayMetrics()));
		polylineOptions.zIndex(1);

		// arrow
		PolygonOptions polygonOptions = null;
		if (lineArrow) {

			// polygon options
			polygonOptions = new PolygonOptions();
			polygonOptions.fillColor(Color.BLACK);
			polygonOptions.zIndex(2);
		}

		// previous lat lng for calculating the heading
		LatLng previousLatLng = null;

		// arrow frequency counter
		int counter = 0;

		// go through line string and add a point at each location
		for (int i = 0; i < lineString.size(); i += 2) {

			// lat lng
			double latitude = 0 - lineString.get(i + 1) / (float) skimapHeight * tileHeight;
			// lineString is a flat list, x0, y0, x1, y1 and so on, so each point takes two
			// entries. The image's y becomes negative latitude.
			double longitude = 0 + lineString.get(i) / (float) skimapWidth * tileWidth;
			
			LatLng currentLatLng = new LatLng(latitude, longitude);

			polylineOptions.add(currentLatLng);

			// One arrow is drawn each time counter reaches lineArrowFrequency. counter rises by
			// one per point, so with a frequency of 3 the arrows sit at points 3, 6, 9 and so on.
			// Point 0 can never get one, because the heading needs a previous point. Each arrow is
			// a closed polygon: the tip is the current point, and two corners lie 450 m back at 12
			// degrees either side of the reverse heading. The first corner is repeated to close
			// the shape. Lines with arrows get no end circles.
			if (lineArrow) {

				// check counter
				if (counter == lineArrowFrequency && previousLatLng != null) {

					// reset counter
					counter = 0;

					// heading
					double heading = SphericalUtil.computeHeading(
							previousLatLng, currentLatLng);

					// construct arrow

					polygonOptions.add(SphericalUtil.computeOffset(
							currentLatLng, 450, 180 - 12 + heading));
					polygonOptions.add(currentLatLng);
					polygonOptions.add(SphericalUtil.computeOffset(
							currentLatLng, 450, heading - 180 + 12));
					polygonOptions.add(SphericalUtil.computeOffset(
							currentLatLng, 450, 180 - 12 + heading));

					// add polygon to google map
					activePolygons.add(googleMap.addPolygon(polygonOptions));

					// check zoom level
					if (zoom < 12) {

						// get polygon
						activePolygons.get(activePolygons.size() - 1)
								.setVisible(false);
					}

					// reset polygon
					polygonOptions = new PolygonOptions();
					polygonOptions.fillColor(Color.BLACK);
					polygonOptions.zIndex(2);
				}

				// increment counter
				counter++;

				// set previous lat lng
				previousLatLng = currentLatLng;

			} else {

				// first
				if (i == 0) {

					// circle options
					CircleOptions circleOptions = new CircleOptions();

					// set properties
					circleOptions.fillColor(Color.WHITE);
					// Without arrows, only the first point (i == 0) and the last point (i == size
					// - 2) get a white circle. A one-point line gets just the start circle. The
					// radius is lineWidth * 10 dp converted to pixels and then used as metres.
					circleOptions.strokeColor(Color.BLACK);
					circleOptions
							.strokeWidth(TypedValue.applyDimension(
									TypedValue.COMPLEX_UNIT_DIP, 1,
									getResources().getDisplayMetrics()));
					circleOptions
							.radius(TypedValue.applyDimension(
									TypedValue.COMPLEX_UNIT_DIP,
									lineWidth * 10, getResources()
											.getDisplayMetrics()));
					circleOptions.center(currentLatLng);
					circleOptions.zIndex(2);

					// add circle
					activeCircles.add(googleMap.addCircle(circleOptions));

					// get circle
					if (zoom < 11)
						activeCircles.get(activeCircles.size() - 1)
								.setVisible(false);

					// last
				} else if (i == lineString.size() - 2) {

					// circle options
					CircleOptions circleOptions = new CircleOptions();

					// set properties
					circleOptions.fillColor(Color.WHITE);
					circleOptions.strokeColor(Color.BLACK);
					circleOptions
							.strokeWidth(TypedValue.applyDimension(
									TypedValue.COMPLEX_UNIT_DIP, 1,
									getResources().getDisplayMetrics()));
					circleOptions
							.radius(TypedValue.applyDimension(
									TypedValue.COMPLEX_UNIT_DIP,
									lineWidth * 10, getResources()
											.getDisplayMetrics()));
					circleOptions.center(currentLatLng);
					circleOptions.zIndex(2);

					// add circle
					activeCircles.add(googleMap.addCircle(circleOptions));

					// get circle
					if (zoom < 11)
						activeCircles.get(activeCircles.size() - 1)
								.setVisible(false);
				}
			}
		}

		// add polyline to google map
		return googleMap.addPolyline(polylineOptions);
	}

	/**
	 * set elements
	 * 
	 * @param elements
	 *            elements
	 * @param googleMap
	 *            google map
	 */
	private void setElements(List<Element> elements, GoogleMap googleMap) {

		// if map not null
		if (googleMap != null) {

			// go through active markers
			Set<Entry<Marker, Integer>> activeMarkersEntryList = activeMarkers
					.entrySet();

			// Every shape from the previous category is removed from the map before the new one is
			// drawn. The lists are then replaced, not cleared.
			Iterator<Entry<Marker, Integer>> activeMarkersIterator = activeMarkersEntryList
					.iterator();

			while (activeMarkersIterator.hasNext()) {

				Map.Entry<Marker, Integer> entry = activeMarkersIterator.next();

				// delete marker from map
				entry.getKey().remove();
			}

			for (int i = 0; i < activePolylines.size(); i++) {

				// delete polyline from map
				activePolylines.get(i).remove();
			}

			for (int i = 0; i < activePolygons.size(); i++) {

				// delete polygon from map
				activePolygons.get(i).remove();
			}

			for (int i = 0; i < activeCircles.size(); i++) {

				// delete circle from map
				activeCircles.get(i).remove();
			}

			// re-initialize active markers, ...
			activeMarkers = new HashMap<Marker, Integer>();
			// When elements is null, activeElements keeps the old list. activeMarkers is empty
			// then, so onInfoWindowClick never looks anything up in it.
			activePolylines = new ArrayList<Polyline>();
			activePolygons = new ArrayList<Polygon>();
			activeCircles = new ArrayList<Circle>();

			// if elements not null
			if (elements != null) {

				// keep reference of active elements
				activeElements = elements;

				// go through loop
				for (int i = 0; i < elements.size(); i++) {

					// The value stored for each marker is its index in elements. onInfoWindowClick
					// uses it to find the element in activeElements. Only elements whose y is not
					// -1 get a marker.
					Element element = elements.get(i);

					// if y is not -1
					if (element.getY() != -1) {

						// add marker to active markers
						activeMarkers.put(addMarker(element, googleMap), i);
					}

					// if element has line string
					if (element.getLineStrings() != null) {

						// color
						int color = element.getStatusColor();
						// A status colour of -1 means none was read, so the circleColor default is
						// used. addMarker applies the same rule.
						if (color == -1)
							color = element.getDefaultColor();

						// go through line strings
						for (int j = 0; j < element.getLineStrings().size(); j++) {

							// get line string
							List<Float> lineString = element.getLineStrings()
									.get(j);

							// add to active polylines
							activePolylines.add(addPolyline(lineString,
									googleMap, color, element.getLineWidth(),
									element.getLineArrow(),
									element.getLineArrowFrequency()));
						}
					}
				}
			}
		}
	}

	/** on back pressed */
	public void onBackPressed() {

		// the base class behavior
		super.onBackPressed();

		// set backPressed to "true"
		backPressed = true;
	}

	// GPS --------------------------------------------------------------------

	/** on resume */
	@Override
	protected void onResume() {
		super.onResume();

		// get location manager
		if (locationManager == null) {
			locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		}

		// request location updates gps
		try {
			// Both providers are registered, and the same listener takes whichever fix arrives
			// last. requestLocationUpdates throws IllegalArgumentException for a provider the
			// device lacks. Catching it on each call separately lets the other provider still
			// register.
			locationManager.requestLocationUpdates(
					LocationManager.GPS_PROVIDER,
					getResources().getInteger(R.integer.gps_interval),
					getResources().getInteger(R.integer.gps_distance),
					locationListener);
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		}

		// request location updates network
		try {
			locationManager
					.requestLocationUpdates(LocationManager.NETWORK_PROVIDER,
							getResources().getInteger(R.integer.gps_interval),
							getResources().getInteger(R.integer.gps_distance),
							locationListener);
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		}
	}

	/** on pause */
	@Override
	protected void onPause() {
		// Updates are removed when paused and requested again in onResume. Fixes stop while the
		// activity is not in the foreground.
		super.onPause();
		if (locationManager != null) {
			// unregister location listener
			locationManager.removeUpdates(locationListener);
		}
	}

	// EVENTS -----------------------------------------------------------------
	
	/** set on marker click */
	@Override
	public boolean onMarkerClick(final Marker marker) {

		// if the info window of this marker is shown, hide it
		if (marker.equals(currentShown)) {

			marker.hideInfoWindow();
			currentShown = null;

			// else, show info window
		} else {

			marker.showInfoWindow();

			// keep track of the marker that is now shown
			currentShown = marker;
		}

		// Returning true stops the map's default marker handling. This method alone toggles the
		// info window, and a second tap on the same marker hides it.
		return true;
	}

	/** on info window clicked */
	@Override
	public void onInfoWindowClick(Marker marker) {

		// if active markers has marker as a key
		if (activeMarkers.containsKey(marker)) {

			// element
			Element element = activeElements.get(activeMarkers.get(marker));

			// intent
			Intent intent = TypeManager.getInstance(context).getIntent(element.getType(),
					element.getUrl(), "", -1, -1, null);

			// Types TypeManager cannot map give null and are ignored. When the extra is set, the
			// statistics flag is set before the next activity starts.
			if (intent != null) {

				if (intent.getExtras() != null
						&& intent.getExtras().getBoolean("ignoreOnRestartForCount")) {

					// if internal statistics is used
					setIgnoreOnRestartForCount();

					// start the next activity
					startActivity(intent);

				} else {

					// start the next activity
					startActivity(intent);
				}
			}
		}
	}
}
