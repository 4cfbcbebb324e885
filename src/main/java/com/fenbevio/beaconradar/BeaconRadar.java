/*
 * Scans for beacons of one UUID for a fixed time, posts the major and minor of each beacon seen to
 * a server, and shows the returned details both as a radar view and as a list sorted by signal
 * strength. ScanBeaconsTask checks device support and Bluetooth, builds the region from the "url"
 * extra and binds the beacon manager. onBeaconServiceConnect then ranges and fills hashMapBeacons
 * until a delayed runnable stops ranging and starts LoadJsonTask. LoadJsonTask runs
 * generateContent, whose status code selects createView, an error message or the login screen.
 * createView starts LoadImagesTask, and the refresh button resets loadJsonTask to null and scans
 * again.
 */
package com.fenbevio.beaconradar;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.RemoteException;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.fenbevio.dashoechste.R;
import com.branofen.BaseActivity;
import com.branofen.asynctask.AsyncTask;
import com.branofen.dialog.DialogCustom;
import com.branofen.dialog.DialogResult;
import com.branofen.login.Login;
import com.branofen.manager.HttpManager;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;

import org.altbeacon.beacon.Beacon;
import org.altbeacon.beacon.BeaconConsumer;
import org.altbeacon.beacon.BeaconManager;
import org.altbeacon.beacon.BeaconParser;
import org.altbeacon.beacon.Identifier;
import org.altbeacon.beacon.RangeNotifier;
import org.altbeacon.beacon.Region;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class BeaconRadar extends BaseActivity implements BeaconConsumer, DialogResult {
	private BeaconManager beaconManager;
	/**
	 * Maps "major;minor" (id2;id3) to the last RSSI seen for that beacon, so a later sighting
	 * overwrites an earlier one. A new map is made for each scan.
	 */
	private HashMap<String, Integer> hashMapBeacons;
	private LoadImagesTask loadImagesTask;
	/**
	 * Also acts as the scan gate: while it is null, ranging callbacks record beacons, and once the
	 * timer assigns it, no more writes happen.
	 */
	private LoadJsonTask loadJsonTask;
	private Region region;
	private ScanBeaconsTask scanBeaconsTask;
	/**
	 * UUID string taken from the "url" extra. It is sent with every beacon in the request and
	 * passed to the relaunched activity after login.
	 */
	private String uuid;

	private ArrayList<BeaconRadarItem> beaconRadarItems;
	private BeaconRadarAdapter beaconRadarAdapter;

	private Button buttonList;
	private Button buttonRadar;
	private DialogCustom dialogCustom;
	private FrameLayout frameLayoutDialog;
	private FrameLayout frameLayoutLoading;
	private FrameLayout frameLayoutLoadingRefresh;
	private ImageButton imageButtonRefresh;
	private ImageView imageView;
	/**
	 * Item currently shown in the dialog, kept so LoadImagesTask can update its image when the
	 * downloads finish.
	 */
	private BeaconRadarItem item;
	private BeaconRadarView beaconRadarView;
	private ListView listView;
	private ProgressBar progressBar;
	private TextView textViewMessage;
	private TextView textViewSubtitle;
	private TextView textViewTitle;

	// Call SuperClass
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.beacon_radar);

		// Views are looked up inside this task, not here, and ranging only starts once the manager
		// it binds calls onBeaconServiceConnect.
		scanBeaconsTask = new ScanBeaconsTask();
		scanBeaconsTask.execute();
	}

	// Find all views by id
	private void findViewsById() {
		frameLayoutLoading = (FrameLayout) this.findViewById(R.id.frameLayoutLoading);
		textViewMessage = (TextView) this.findViewById(R.id.textViewMessage);
		progressBar = (ProgressBar) this.findViewById(R.id.progressBar);

		beaconRadarView = (BeaconRadarView) this.findViewById(R.id.beaconRadarView);
		listView = (ListView) this.findViewById(R.id.listView);
		imageButtonRefresh = (ImageButton) this.findViewById(R.id.imageButtonRefresh);
		buttonRadar = (Button) this.findViewById(R.id.buttonRadar);
		buttonList = (Button) this.findViewById(R.id.buttonList);
		frameLayoutLoadingRefresh = (FrameLayout) this.findViewById(R.id.frameLayoutLoadingRefresh);
		frameLayoutDialog = (FrameLayout) this.findViewById(R.id.frameLayoutDialog);
		textViewTitle = (TextView) this.findViewById(R.id.textViewTitleDialog);
		textViewSubtitle = (TextView) this.findViewById(R.id.textViewSubtitleDialog);
		imageView = (ImageView) this.findViewById(R.id.imageViewDialog);
	}

	// Generate the content
	private int generateContent() {
		// Stays 0 on both success paths. Failures return early with 1 (no data from the server or
		// the local fallback), 2 (server answered "401") or 3 (not a JSON object, or a parse
		// error).
		int result;
		// 48 dp converted to pixels and rounded, e.g. density 2.0 gives 96.5, truncated to 96.
		BeaconRadarItem.setBitmapBeaconRadarItemSizePx((int) (48 * this.getResources().getDisplayMetrics().density + 0.5f));
		BeaconRadarItem.setResources(this.getResources());
		this.beaconRadarItems = new ArrayList<BeaconRadarItem>();

		// Check if there is any beacon
		result = 0;
		// If no beacons were seen, no request is made and an empty adapter is built, so createView
		// shows an empty radar and list.
		if (this.hashMapBeacons.size() == 0) {
			this.beaconRadarAdapter = new BeaconRadarAdapter(this.getApplicationContext(), this.beaconRadarItems);
		} else {
			JSONObject jsonObjectParameters = new JSONObject();
			JSONArray jsonArrayParameters = new JSONArray();

			// Set parameters
			try {
				for (Iterator<String> iterator = this.hashMapBeacons.keySet().iterator(); iterator.hasNext();) {
					String key = iterator.next();
					JSONObject temp = new JSONObject();

					temp.put("uuid", this.uuid);
					// A key such as "12;7" splits into major "12" and minor "7", both sent as
					// strings.
					temp.put("major", key.split(";")[0]);
					temp.put("minor", key.split(";")[1]);
					jsonArrayParameters.put(temp);
				}
				jsonObjectParameters.put("beacons", jsonArrayParameters);
			} catch (JSONException e) {
				e.printStackTrace();
			}

			String urlString = this.getResources().getString(R.string.url_base) + this.getResources().getString(R.string.url_get_beacon_details);
			// The returned body may be real JSON or one of the status strings "401" or "501"
			// checked below. A null result falls back to local data.
			String stringJson = HttpManager.getInstance(this.getApplicationContext()).httpPostIATrophy(urlString, jsonObjectParameters.toString());

			// If there is no Internet connection
			if (stringJson == null) {
				// Falls back to the app's own beacon manager (not the AltBeacon one) with the same
				// beacon array.
				stringJson = com.fenbevio.beaconmanager.BeaconManager.getInstance(this.getApplicationContext()).beaconRadar(jsonArrayParameters);

				if (stringJson == null) {
					return 1;
				}
			}

			// If doesn't work cookie
			if (stringJson.compareToIgnoreCase("401") == 0) {
				// Leads LoadJsonTask to open the Login screen.
				return 2;
			}

			// If there is a connection error
			if (stringJson.compareToIgnoreCase("501") == 0) {
				// A "501" answer also uses the local fallback, and only a null from it stops with
				// code 1.
				stringJson = com.fenbevio.beaconmanager.BeaconManager.getInstance(this.getApplicationContext()).beaconRadar(jsonArrayParameters);

				// If there is no Internet connection
				if (stringJson == null) {
					return 1;
				}
			}

			try {
				// If is not a JSON object
				if (!(new JSONTokener(stringJson).nextValue() instanceof JSONObject)) {
					return 3;
				}

				JSONObject jsonObject = (JSONObject) new JSONTokener(stringJson).nextValue();
				// getJSONArray throws if "beacons" is missing, which the outer catch turns into
				// code 3.
				JSONArray jsonArray = jsonObject.getJSONArray("beacons");

				// Iterate the beacons
				for (int i = 0; i < jsonArray.length(); i++) {
					int color;
					String imageUrl;
					int resourceId;
					String subtitle;
					String title;
					int rssi;

					jsonObject = jsonArray.getJSONObject(i);
					// These defaults stay in place for any field that is missing or JSON null.
					color = -1;
					resourceId = -1;
					imageUrl = "";
					subtitle = "";
					title = "";
					rssi = -1;

					// Check any value
					if (!jsonObject.isNull("color")) {
						try {
							// Color.parseColor takes forms like "#RRGGBB". An unparseable value is
							// logged and the default is kept.
							color = Color.parseColor(jsonObject.getString("color"));
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
					if (!jsonObject.isNull("icon")) {
						try {
							// Drops the file extension, so "pin.png" is looked up as drawable
							// "pin" in this package. getIdentifier returns 0 when no such drawable
							// exists.
							resourceId = this.getResources().getIdentifier(jsonObject.getString("icon").split("\\.")[0], "drawable", this.getPackageName());
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
					if (!jsonObject.isNull("image_url")) {
						imageUrl = jsonObject.getString("image_url");
					}
					if (!jsonObject.isNull("subtitle")) {
						subtitle = jsonObject.getString("subtitle");
					}
					if (!jsonObject.isNull("title")) {
						title = jsonObject.getString("title");
					}
					try {
						// RSSI is matched through the major and minor echoed by the server. If
						// that key was not scanned, get returns null, unboxing throws, and rssi
						// stays -1. A missing "major" or "minor" throws JSONException instead,
						// which fails the whole parse with 3.
						rssi = this.hashMapBeacons.get(jsonObject.getString("major") + ";" + jsonObject.getString("minor"));
					} catch (NullPointerException e) {
						e.printStackTrace();
					}
					this.beaconRadarItems.add(new BeaconRadarItem(color, resourceId, imageUrl, subtitle, title, rssi));
				}
			} catch (JSONException e) {
				e.printStackTrace();
				return 3;
			}

			// Order the list by highest rssi
			Collections.sort(this.beaconRadarItems, ComparatorRssi.getInstance());
			// The adapter wraps the same list instance that createView hands to the radar view, so
			// image data set on items shows up in both.
			this.beaconRadarAdapter = new BeaconRadarAdapter(this.getApplicationContext(), this.beaconRadarItems);
		}
		return result;
	}

	// Create the view
	private void createView() {
		// LoadImagesTask reads beaconRadarAdapter, which generateContent already assigned before
		// this runs.
		this.loadImagesTask = new LoadImagesTask();
		this.loadImagesTask.execute();
		this.beaconRadarView.setBeaconRadar(this);
		this.beaconRadarView.setBeaconRadarItems(this.beaconRadarItems);

		// An optional radar background color from shared preferences. Without one, the view keeps
		// its own default.
		if (this.getSharedPreferences("sharedPreferences", Context.MODE_PRIVATE).getString("radarBackgroundColor", null) != null) {
			this.beaconRadarView.setRadarBackgroundColor(Color.parseColor(this.getSharedPreferences("sharedPreferences", Context.MODE_PRIVATE).getString("radarBackgroundColor", null)));
		}
		this.listView.setAdapter(this.beaconRadarAdapter);

		this.buttonRadar.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Radar mode swaps the two button selectors and hides the list.
				buttonList.setBackgroundResource(R.drawable.button_sort_right_selector);
				buttonRadar.setBackgroundResource(R.drawable.button_sort_left_inverse_selector);
				listView.setVisibility(View.GONE);
				beaconRadarView.setVisibility(View.VISIBLE);
			}
		});

		this.buttonList.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				buttonRadar.setBackgroundResource(R.drawable.button_sort_left_selector);
				buttonList.setBackgroundResource(R.drawable.button_sort_right_inverse_selector);
				// The dialog overlays the radar, so switching to the list closes it.
				if (frameLayoutDialog.getVisibility() == View.VISIBLE) {
					frameLayoutDialog.setVisibility(View.GONE);
				}
				beaconRadarView.setVisibility(View.GONE);
				listView.setVisibility(View.VISIBLE);
			}
		});

		this.imageButtonRefresh.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Ignored while a refresh is already running. Clearing loadJsonTask reopens the
				// scan gate, and unbinding lets the new ScanBeaconsTask bind again. The visible
				// refresh overlay also tells the tasks' error handlers to use a dialog rather than
				// the full-screen message.
				if (frameLayoutLoadingRefresh.getVisibility() == View.GONE) {
					loadJsonTask = null;
					beaconManager.unbind(BeaconRadar.this);
					if (frameLayoutDialog.getVisibility() == View.VISIBLE) {
						frameLayoutDialog.setVisibility(View.GONE);
					}
					frameLayoutLoadingRefresh.setVisibility(View.VISIBLE);
					scanBeaconsTask = new ScanBeaconsTask();
					scanBeaconsTask.execute();
				}
			}
		});

		frameLayoutDialog.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				frameLayoutDialog.setVisibility(View.GONE);
			}
		});
		frameLayoutDialog.setVisibility(View.GONE);

		// The first load uses frameLayoutLoading and a refresh uses frameLayoutLoadingRefresh.
		// Both are hidden once content is ready.
		this.frameLayoutLoadingRefresh.setVisibility(View.GONE);
		this.frameLayoutLoading.setVisibility(View.GONE);
	}

	// Check if the dependencies are met
	private boolean areRequirementsMet() {
		boolean result;

		result = true;
		// Bluetooth LE needs API 18 (JELLY_BEAN_MR2). The feature constant is read by reflection,
		// and any failure counts as unsupported.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
			result = false;
		} else {
			try {
				Field f = Class.forName("android.content.pm.PackageManager").getField("FEATURE_BLUETOOTH_LE");
				result = this.getPackageManager().hasSystemFeature((String) f.get(this.getPackageManager()));
			} catch (SecurityException e1) {
				e1.printStackTrace();
				result = false;
			} catch (IllegalArgumentException e1) {
				e1.printStackTrace();
				result = false;
			} catch (ClassNotFoundException e) {
				e.printStackTrace();
				result = false;
			} catch (NoSuchFieldException e) {
				e.printStackTrace();
				result = false;
			} catch (IllegalAccessException e) {
				e.printStackTrace();
				result = false;
			}
		}
		return result;
	}

	// Scan for beacons
	@Override
	public void onBeaconServiceConnect() {
		this.beaconManager.setRangeNotifier(new RangeNotifier() {

			// Listen beacons
			@Override
			public void didRangeBeaconsInRegion(Collection<Beacon> beacons, Region region) {
				// The unlocked check skips the loop cheaply once the gate is closed. It is
				// repeated under the lock because the timer can close it between the two checks.
				if (beacons.size() > 0 && loadJsonTask == null) {
					for (Iterator<Beacon> iterator = beacons.iterator(); iterator.hasNext();) {
						Beacon beacon = iterator.next();

						// The gate is read and the map written under the lock that the scan timer
						// closes the gate with.
						synchronized (BeaconRadar.this) {
							if (loadJsonTask == null) {
								// This key format must match the split in generateContent and the
								// key rebuilt there from the server's major and minor.
								hashMapBeacons.put(beacon.getId2() + ";" + beacon.getId3(), beacon.getRssi());
							}
						}
					}
				}
			}
		});

		// Start ranging
		try {
			this.beaconManager.startRangingBeaconsInRegion(this.region);
		} catch (RemoteException e) {
			e.printStackTrace();
		}

		// Scan for a certain time
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				try {
					BeaconRadar.this.beaconManager.stopRangingBeaconsInRegion(BeaconRadar.this.region);
				} catch (RemoteException e) {
					e.printStackTrace();
				}
				synchronized (BeaconRadar.this) {
					BeaconRadar.this.loadJsonTask = new LoadJsonTask();
				}
				BeaconRadar.this.loadJsonTask.execute();
			}
		}, this.getResources().getInteger(R.integer.beacon_scan_duration));
	}

	// Restart the activity after login
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A successful login relaunches with the same uuid under "url", so the scan starts over
		// with the new login state. Backing out of the login just closes the radar.
		this.finish();

		if (resultCode == RESULT_OK) {
			Intent intent = new Intent(this.getApplicationContext(), BeaconRadar.class);
			intent.putExtra("url", this.uuid);
			this.startActivity(intent);
		}
	}

	// Destroy the beacon manager
	@Override
	protected void onDestroy() {
		super.onDestroy();

		// beaconManager is only assigned when requirements are met and Bluetooth is on, so it can
		// be null here.
		if (this.beaconManager != null) {
			this.beaconManager.unbind(this);
		}
	}

	// Dialog result
	@Override
	public void dialogResult(int requestCode, int position) {
	}

	// Show dialog
	public void showDialog(BeaconRadarItem item) {
		// Remembered so LoadImagesTask can refresh this dialog's image later.
		this.item = item;
		this.textViewTitle.setText(item.getTitle());
		this.textViewSubtitle.setText(item.getSubtitle());

		// There are three image states: loaded with data shows it, loaded without data removes the
		// view, and not yet loaded keeps the space with INVISIBLE.
		if (item.isImageLoaded()) {
			if (item.getImageData() != null) {
				this.imageView.setImageBitmap(BitmapFactory.decodeByteArray(item.getImageData(), 0, item.getImageData().length));
				this.imageView.setVisibility(View.VISIBLE);
			} else {
				this.imageView.setVisibility(View.GONE);
			}
		} else {
			this.imageView.setVisibility(View.INVISIBLE);
		}
		this.frameLayoutDialog.setVisibility(View.VISIBLE);
	}

	// Intercept back pressed
	@Override
	public void onBackPressed() {
		// Back closes an open dialog first, and only leaves the activity when no dialog is shown.
		if (this.frameLayoutDialog.getVisibility() == View.VISIBLE) {
			this.frameLayoutDialog.setVisibility(View.GONE);
		} else {
			super.onBackPressed();
		}
	}

	// Scan for beacons task
	private class ScanBeaconsTask extends AsyncTask<Void, Void, Integer> {

		// Override doInBackground method
		@Override
		protected Integer doInBackground(Void... voids) {
			int result;

			// Views are found before any branch, because onPostExecute uses them for every result.
			findViewsById();
			if (!areRequirementsMet()) {
				result = 1;
			} else if (!BluetoothAdapter.getDefaultAdapter().isEnabled()) {
				result = 2;
			} else {
				// The "url" extra holds the UUID. Null major and minor let the region match any
				// beacon with that UUID.
				uuid = getIntent().getExtras().getString("url");
				region = new Region("com.fenbevio.beaconradar", Identifier.parse(uuid), null, null);
				hashMapBeacons = new HashMap<String, Integer>();
				beaconManager = BeaconManager.getInstanceForApplication(getApplicationContext());
				// The layout reads identifiers from bytes 4-19, 20-21 and 22-23, which become id1,
				// id2 and id3. The code uses id2 and id3 as major and minor.
				beaconManager.getBeaconParsers().add(new BeaconParser().setBeaconLayout("m:2-3=0215,i:4-19,i:20-21,i:22-23,p:24-24"));
				// Binding leads to onBeaconServiceConnect, which does the actual ranging.
				beaconManager.bind(BeaconRadar.this);
				result = 0;
			}
			return result;
		}

		// Override onPostExecute method
		@Override
		protected void onPostExecute(Integer result) {
			// Nothing is shown once backPressed is set. Result 0 needs no UI work here, because
			// ranging continues through onBeaconServiceConnect.
			if (!backPressed) {
				if (result.intValue() == 1) {
					// Show no bluetooth capabilities
					textViewMessage.setText(getResources().getString(R.string.we_are_sorry_the_beacon_technology_is_not_supported_by_your_device));
					progressBar.setVisibility(View.GONE);
					textViewMessage.setVisibility(View.VISIBLE);
				} else if (result.intValue() == 2) {

					// Show bluetooth inactive
					if (frameLayoutLoadingRefresh.getVisibility() == View.GONE) {
						textViewMessage.setText(getResources().getString(R.string.please_turn_on_bluetooth));
						progressBar.setVisibility(View.GONE);
						textViewMessage.setVisibility(View.VISIBLE);
					} else {
						frameLayoutLoadingRefresh.setVisibility(View.GONE);
						dialogCustom = new DialogCustom(BeaconRadar.this, 0, BeaconRadar.this, BeaconRadar.this.getResources().getString(R.string.ok), null, BeaconRadar.this.getResources()
								.getString(R.string.please_turn_on_bluetooth), null);
						dialogCustom.show();
					}
				}
			}
		}
	}

	// Load json task
	private class LoadJsonTask extends AsyncTask<Void, Void, Integer> {

		// Override doInBackground method
		@Override
		protected Integer doInBackground(Void... voids) {
			return generateContent();
		}

		// Override onPostExecute method
		@Override
		protected void onPostExecute(Integer result) {
			if (!backPressed) {
				// Maps generateContent's codes: 0 builds the view, 1 means no connection, 2 means
				// login is needed, and anything else is an unknown error.
				if (result.intValue() == 0) {
					createView();
				} else if (result.intValue() == 1) {
					if (frameLayoutLoadingRefresh.getVisibility() == View.GONE) {
						textViewMessage.setText(getResources().getString(R.string.it_no_internet_connection_available));
						progressBar.setVisibility(View.GONE);
						textViewMessage.setVisibility(View.VISIBLE);
					} else {
						frameLayoutLoadingRefresh.setVisibility(View.GONE);
						dialogCustom = new DialogCustom(BeaconRadar.this, 0, BeaconRadar.this, getResources().getString(R.string.ok), null, getResources().getString(
								R.string.it_no_internet_connection_available), null);
						dialogCustom.show();
					}
				} else if (result.intValue() == 2) {
					Intent intent = new Intent(getApplicationContext(), Login.class);
					// Login's reply comes back in onActivityResult, which closes this screen and
					// relaunches it on success.
					intent.putExtra("cookie", "doesn't work");
					startActivityForResult(intent, 0);
				} else {
					if (frameLayoutLoadingRefresh.getVisibility() == View.GONE) {
						textViewMessage.setText(getResources().getString(R.string.it_an_unknown_error_has_occurred));
						progressBar.setVisibility(View.GONE);
						textViewMessage.setVisibility(View.VISIBLE);
					} else {
						frameLayoutLoadingRefresh.setVisibility(View.GONE);
						dialogCustom = new DialogCustom(BeaconRadar.this, 0, BeaconRadar.this, getResources().getString(R.string.ok), null, getResources().getString(
								R.string.it_an_unknown_error_has_occurred), null);
						dialogCustom.show();
					}
				}
			}
		}
	}

	// Load images task
	private class LoadImagesTask extends AsyncTask<Void, Void, Integer> {

		// Override doInBackground method
		@Override
		protected Integer doInBackground(Void... voids) {
			int result;

			result = 0;
			// Walks the adapter's items in sorted order and stops with -1 as soon as backPressed
			// is set.
			for (int i = 0; i < beaconRadarAdapter.getCount(); i++) {
				if (backPressed) {
					result = -1;
					break;
				} else {
					BeaconRadarItem item = beaconRadarAdapter.getItem(i);
					byte[] imageData = null;

					// Items without an image URL make no request. The path is appended to
					// url_base_no_versioning.
					if (item.getImageUrl().length() != 0) {
						imageData = HttpManager.getInstance(BeaconRadar.this.getApplicationContext()).httpGetImage(getResources().getString(R.string.url_base_no_versioning) + item.getImageUrl());
					}
					if (imageData != null) {
						item.setImageData(imageData);
					}
					// Marked loaded even when the download returned nothing, so the dialog hides
					// the image instead of reserving space for it.
					item.setImageDataLoaded();

					// Publishes at i = 0, 3, 6 and so on, so the list refreshes every third item
					// rather than after each one.
					if ((i % 3) == 0) {
						publishProgress();
					}
				}
			}
			return result;
		}

		// Override onProgressUpdate method
		@Override
		protected void onProgressUpdate(Void... voids) {
			beaconRadarAdapter.notifyDataSetChanged();
		}

		// Override onPostExecute method
		@Override
		protected void onPostExecute(Integer result) {
			beaconRadarAdapter.notifyDataSetChanged();

			// If the dialog is open, it redraws that item's image using the same three states as
			// showDialog.
			if (frameLayoutDialog.getVisibility() == View.VISIBLE) {
				if (item.isImageLoaded()) {
					if (item.getImageData() != null) {
						imageView.setImageBitmap(BitmapFactory.decodeByteArray(item.getImageData(), 0, item.getImageData().length));
						imageView.setVisibility(View.VISIBLE);
					} else {
						imageView.setVisibility(View.GONE);
					}
				} else {
					imageView.setVisibility(View.INVISIBLE);
				}
			}
		}
	}
}
