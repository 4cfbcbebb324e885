/*
 * Runs the screen shown while a GPS track is being recorded. It binds to RecordingService, polls
 * it on a background task for distance, altitude and speed, and draws the track, the current
 * position and photo pins on a map. LoadTask must finish finding views and building overlays
 * before createView wires the buttons and starts the service, and UpdateUiTask waits for that
 * before it polls. Stopping goes through dialogs handled in dialogResult, then an optional
 * track-type choice and photo selection, then SaveRecordingTask, which writes a JSON file into a
 * folder named after the start timestamp and may upload it. Photos from the camera app are
 * rotated, copied into that folder with GPS EXIF tags and pinned on the map.
 */
package com.branofen.recording;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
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
import com.branofen.dialog.DialogList;
import com.branofen.dialog.DialogPhotos;
import com.branofen.dialog.DialogPhotosListItem;
import com.branofen.dialog.DialogResult;
import com.branofen.dialog.ProgressDialogCustom;
import com.branofen.manager.HttpManager;
import com.branofen.overlay.ItemizedOverlayPhoto;
import com.branofen.overlay.LineStringOverlay;
import com.branofen.overlay.MultiPointOverlay;
import com.branofen.overlay.TrackOverlay;
import com.branofen.overlay.UserLocationOverlay;

import fenbevio.branofen.R;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Implements DialogResult so that every custom dialog opened here reports its outcome back through
 * dialogResult, together with the request code it was created with.
 */
public class Recording extends BaseMapActivity implements DialogResult
{
	/**
	 * Registered in onCreate and unregistered in onDestroy; it closes this screen when the
	 * tracking-stopped broadcast for this package arrives.
	 */
	private BroadcastReceiver broadcastReceiver;
	/**
	 * True from onServiceConnected until the first unbind. It is also the loop condition of
	 * UpdateUiTask, so clearing it is what ends polling.
	 */
	private boolean bound = false;
	/**
	 * Assigned only in createView, when the service is actually started; the stopService calls in
	 * dialogResult use it.
	 */
	private Intent intentService;
	/**
	 * Set when the binding connects. The click handlers and background tasks dereference it, so
	 * they rely on the binding having happened first.
	 */
	private RecordingService recordingService;
	private UpdateUiTask updateUiTask;
	private SaveRecordingTask saveRecordingTask;
	private DeleteRecordingTask deleteRecordingTask;
	private CreateListPhotosTask createListPhotosTask;
	private ProcessPhotoTask processPhotoTask;
	private ShowTrackTypesTask showTrackTypesTask;
	private LoadTask loadTask;
	private FrameLayout frameLayoutLoading;

	private MapView mapView;
	private MapController mapController;

	private Handler handler = new Handler();

	private TextView textViewDuration;

	private TextView textViewStart;

	private TextView textViewDistance;
	private TextView textViewDistanceUp;
	private TextView textViewDistanceDown;
	private TextView textViewAltitude;
	private TextView textViewAltitudeUp;
	private TextView textViewAltitudeDown;
	private TextView textViewSpeed;
	private TextView textViewSpeedMaxAvg;

	private ImageButton imageButtonExpandCollapse;
	private ImageButton imageButtonPhoto;

	private Button buttonStop;
	private Button buttonCheckList;

	private LinearLayout linearLayoutLiveTracking;
	private ImageButton imageButtonLiveTracking;

	/**
	 * Number of service locations that the screen last processed. UpdateUiTask compares it with
	 * the service's count to detect new fixes, dialogResult needs at least 2 to save, and
	 * collapsing the map recenters only when it is above 0.
	 */
	private int locationCount = 0;
	/**
	 * Recording start time in milliseconds, read from the service. It names the recording folder,
	 * the JSON file inside it and the prefix of every photo name, and it drives the clock.
	 */
	private long timestampCurrent;
	/**
	 * Whole seconds from start to the moment "save" was chosen; it is computed in dialogResult and
	 * written by SaveRecordingTask.
	 */
	private long duration;

	private DateFormat dateFormatDate = DateFormat.getDateInstance(DateFormat.MEDIUM);

	private DateFormat dateFormatTime = DateFormat.getTimeInstance(DateFormat.SHORT);

	/**
	 * Two decimals for the live distance text. It uses the locale's separator, unlike the
	 * period-forced formats built in SaveRecordingTask.
	 */
	private DecimalFormat decimalFormat = new DecimalFormat("0.00");

	/**
	 * Replaced in LoadTask by the map's own overlay list, so adding to it puts an overlay on the
	 * map.
	 */
	private List<Overlay> listOverlay = new ArrayList<Overlay>();
	private TrackOverlay trackOverlay;
	private UserLocationOverlay userLocationOverlay;
	private ItemizedOverlayPhoto itemizedOverlayPhoto;

	private FrameLayout.LayoutParams layoutParamsExpanded;
	private FrameLayout.LayoutParams layoutParamsCollapsed;

	/**
	 * True while the map is collapsed. Each update then animates the map to the current position;
	 * while expanded the map only redraws, so the user can pan freely.
	 */
	private boolean centerUserLocation = true;

	/**
	 * Volatile because it is written on the UI thread in LoadTask.onPostExecute and read by the
	 * waiting loop on UpdateUiTask's background thread.
	 */
	private volatile boolean loadTaskFinished = false;

	/**
	 * Built lazily by ProcessPhotoTask on first use and kept for later photos.
	 */
	private HashMap<String, Float> hashMapExifOrientation = null;

	/**
	 * Set by createImageFile before the camera app starts and read by ProcessPhotoTask once the
	 * result comes back.
	 */
	private String currentPhotoPath;
	private String currentPhotoName;
	/**
	 * Cached after the first photo: the last dot-separated segment of the package name, or
	 * "photos" if the package lookup fails.
	 */
	private String photoDirectoryName = null;
	/**
	 * Thumbnails built by CreateListPhotosTask; SaveRecordingTask uploads the ones the user marked
	 * as selected.
	 */
	private List<DialogPhotosListItem> listPhotos = new ArrayList<DialogPhotosListItem>();
	/**
	 * Paths of processed photos. ProcessPhotoTask fills it only when send_recording_immediately is
	 * set, and dialogResult shows the photo selection only when it is non-empty.
	 */
	private List<String> listPhotoFilePaths = new ArrayList<String>();
	/**
	 * Set in dialogResult when an active network is connected; it gates both photo selection and
	 * upload.
	 */
	private boolean connected = false;

	/**
	 * Checklist data and button label, taken from intent extras or restored from preferences in
	 * LoadTask.
	 */
	private String items = null;
	private String itemsTitle = null;

	/**
	 * "missing" marks that no type was chosen. With track types enabled, the upload in
	 * SaveRecordingTask is skipped while this value remains.
	 */
	private String trackType = "missing";
	/**
	 * Parallel arrays filled by ShowTrackTypesTask; the index returned by the list dialog selects
	 * the type that matches the shown title.
	 */
	private String[] availableTrackTypesTypes = null;
	private String[] availableTrackTypesTitles = null;
	/**
	 * Set when both a track-type choice and a photo selection are needed, so that after the type
	 * is picked dialogResult opens the photo list instead of saving.
	 */
	private boolean showPhotos = false;

	/**
	 * onActivityResult processes only this request code as a photo; any other code finishes and
	 * restarts this activity.
	 */
	private static final int REQUEST_CODE_PHOTO = 160387;
	/**
	 * Request codes passed to the custom dialogs and branched on in dialogResult.
	 */
	private static final int DIALOG_SAVE_TRACK = 0;
	private static final int DIALOG_ERROR_WHEN_SAVING = 1;
	private static final int DIALOG_DELETE = 2;
	private static final int DIALOG_TEST_MODE_INFO = 3;
	private static final int DIALOG_SELECT_PHOTOS = 4;
	private static final int DIALOG_SELECT_ACTIVITY = 5;

	/**
	 * A single inflated view reused by every toast that showToast creates.
	 */
	private View layoutToast;

	private ProgressDialogCustom progressDialogCustom;
	private DialogCustom dialogCustom;
	private DialogList dialogList;
	private DialogPhotos dialogPhotos;

	/**
	 * Built on UpdateUiTask's background thread and applied through this runnable, because views
	 * may only be changed on the UI thread.
	 */
	private String start;
	private Runnable setStart = new Runnable()
	{
		public void run()
		{
			textViewStart.setText(start);
		}
	};

	/**
	 * Shows the elapsed time as hours:minutes:seconds and reposts itself every second. For
	 * example, 3725 s gives h = 1, m = 2, s = 5 and the text "01:02:05". Hours above 9 are shown
	 * as they are, so 120 hours gives "120".
	 */
	private Runnable updateClock = new Runnable()
	{
		public void run()
		{
			// Integer division truncates, so 1999 ms counts as 1 second.
			int s = (int) ((System.currentTimeMillis() - timestampCurrent) / 1000);
			int h = s / 3600;
			s = s % 3600;
			int m = s / 60;
			s = s % 60;

			// Starts with a leading zero and replaces it with the plain value once hours reach two
			// digits.
			String duration = "0" + h;
			if (h > 9)
				duration = String.valueOf(h);
			if (m < 10)
				duration = duration + ":0" + m;
			else
				duration = duration + ":" + m;
			if (s < 10)
				duration = duration + ":0" + s;
			else
				duration = duration + ":" + s;

			textViewDuration.setText(duration);

			// Keeps the clock running. UpdateUiTask removes this callback before posting it and
			// again when its loop ends, so only one chain runs at a time.
			handler.postDelayed(this, 1000);
		}
	};

	/**
	 * On connect it caches the service, marks the binding, shows the live-tracking state and
	 * starts a new UpdateUiTask. Since onResume binds each time, every resume starts a new poller.
	 */
	private ServiceConnection serviceConnection = new ServiceConnection()
	{
		public void onServiceConnected(ComponentName className, IBinder binder)
		{
			RecordingService.RecordingBinder recordingBinder = (RecordingService.RecordingBinder) binder;
			recordingService = recordingBinder.getService();
			bound = true;
			// The null check covers a binding that completes before LoadTask has looked up the
			// views.
			if (imageButtonLiveTracking != null && recordingService.isLiveTrackingEnabled())
			{
				imageButtonLiveTracking.setImageResource(R.drawable.icon_ok);
			}
			updateUiTask = new UpdateUiTask();
			updateUiTask.execute();
		}

		public void onServiceDisconnected(ComponentName arg0)
		{
			// Clearing the flag makes the running UpdateUiTask leave its loop.
			bound = false;
		}
	};

	/**
	 * True from onCreate until the first UpdateUiTask run, so photos already in the recording
	 * folder are loaded into the overlay once per creation, not on every rebind.
	 */
	private boolean onCreate;
	/**
	 * Snapshot of service state taken in dialogResult before the service stops; SaveRecordingTask
	 * builds the track from these fields.
	 */
	private boolean testMode;
	private double timeOffset;
	private List<Double> listLatitude;
	private List<Double> listLongitude;
	private List<Double> listTime;
	private List<Boolean> listAdjustTime;
	/**
	 * Space-separated "longitude,latitude,0,time" points; SaveRecordingTask uses the same string
	 * in the JSON file and in the upload.
	 */
	private StringBuilder track;

	/**
	 * Raw figures copied from the service on each new fix; they feed both the display strings and
	 * the saved JSON.
	 */
	private float distanceValue;
	private float distanceUpValue;
	private float distanceDownValue;
	private int altitudeValue;
	private int altitudeUpValue;
	private int altitudeDownValue;
	private int speedValue;
	private int speedMaxValue;
	private int speedAvgValue;
	private int altitudeMaxValue;

	/**
	 * Display strings prepared on the background thread and copied into the views by updateUi on
	 * the UI thread.
	 */
	private String distance;
	private String distanceUp;
	private String distanceDown;
	private String altitude;
	private String altitudeUp;
	private String altitudeDown;
	private String speed;
	private String speedMaxAvg;

	/**
	 * Looked up by reflection in LoadTask only for library builds; if that lookup fails, these
	 * stay null.
	 */
	private Object objectUnitsManager;
	private Method getDistanceFloat;
	private Method getAltitude;
	private Method getDistanceInt;

	/**
	 * Unit labels returned by the reflected object, appended to values in library builds.
	 */
	private String kilometerMile;
	private String meterFoot;
	private String kilometersMilesPerHour;

	/**
	 * Start time in UTC in ISO form with milliseconds; it goes into both the JSON file and the
	 * upload.
	 */
	private String startdate;

	/**
	 * Registers the stop receiver, sets the inherited exception flag for library builds before
	 * super.onCreate so it already holds when the base class's onCreate runs, sets the layout and
	 * starts LoadTask, which ends by calling createView.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		IntentFilter intentFilter = new IntentFilter();
		// The action name starts with the package name, so only this package's tracking-stopped
		// broadcast matches.
		intentFilter.addAction(getPackageName() + ".TRACKING_STOPPED_ACTION");
		broadcastReceiver = new BroadcastReceiver()
		{
			@Override
			public void onReceive(Context context, Intent intent)
			{
				// Any action that matches case-insensitively closes the screen.
				if (intent.getAction().compareToIgnoreCase(getPackageName() + ".TRACKING_STOPPED_ACTION") == 0)
				{
					finish();
				}
			}
		};
		registerReceiver(broadcastReceiver, intentFilter);

		if (getResources().getBoolean(R.bool.used_as_library))
			exception = true;

		super.onCreate(savedInstanceState);
		setContentView(R.layout.it_recording);

		loadTask = new LoadTask();
		loadTask.execute();

		// Makes the first UpdateUiTask run load the photos already in the recording folder.
		onCreate = true;
	}

	/**
	 * Called from LoadTask before createView and updateUi, which both use these fields. Because a
	 * root is passed to inflate, the layout is attached to that root and the root is returned, so
	 * showToast searches the root for its text view.
	 */
	private void findViewsById()
	{
		frameLayoutLoading = (FrameLayout) findViewById(R.id.frameLayoutLoading);

		buttonStop = (Button) findViewById(R.id.buttonStop);

		textViewDuration = (TextView) findViewById(R.id.textViewDuration);

		textViewStart = (TextView) findViewById(R.id.textViewStart);

		textViewDistance = (TextView) findViewById(R.id.textViewDistance);
		textViewDistanceUp = (TextView) findViewById(R.id.textViewDistanceUp);
		textViewDistanceDown = (TextView) findViewById(R.id.textViewDistanceDown);

		textViewAltitude = (TextView) findViewById(R.id.textViewAltitude);
		textViewAltitudeUp = (TextView) findViewById(R.id.textViewAltitudeUp);
		textViewAltitudeDown = (TextView) findViewById(R.id.textViewAltitudeDown);

		textViewSpeed = (TextView) findViewById(R.id.textViewSpeed);
		textViewSpeedMaxAvg = (TextView) findViewById(R.id.textViewSpeedMaxAvg);

		mapView = (MapView) findViewById(R.id.mapView);
		imageButtonExpandCollapse = (ImageButton) findViewById(R.id.imageButtonExpandCollapse);
		imageButtonPhoto = (ImageButton) findViewById(R.id.imageButtonPhoto);

		buttonCheckList = (Button) findViewById(R.id.buttonCheckList);

		linearLayoutLiveTracking = (LinearLayout) findViewById(R.id.linearLayoutLiveTracking);
		imageButtonLiveTracking = (ImageButton) findViewById(R.id.imageButtonLiveTracking);

		layoutToast = getLayoutInflater().inflate(R.layout.it_layout_toast, (ViewGroup) findViewById(R.id.frameLayoutRoot));
	}

	/**
	 * Runs on the UI thread after LoadTask. It sets the zoom, wires the stop, map, photo,
	 * checklist and live-tracking buttons, starts the service when allowed and finally hides the
	 * loading layer.
	 */
	private void createView()
	{
		mapController.setZoom(getResources().getInteger(R.integer.zoom_level));

		buttonStop.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View view)
			{
				// Opens the save/delete dialog; dialogResult treats result 1 as save and 2 as a
				// request to confirm deletion.
				dialogCustom = new DialogCustom(Recording.this, DIALOG_SAVE_TRACK, Recording.this, getResources().getString(R.string.it_save), getResources().getString(R.string.it_delete), null, null);
				dialogCustom.show();
			}
		});

		// Because && binds tighter than ||, simple mode applies when the intent extra "type"
		// equals "simple" or the stored "type" does. The choice is stored so that later launches
		// without the extra stay in simple mode.
		if (getIntent().getExtras() != null && getIntent().getExtras().getString("type") != null && getIntent().getExtras().getString("type").compareToIgnoreCase("simple") == 0
				|| getSharedPreferences("sharedPreferences", Context.MODE_PRIVATE).getString("type", "").compareToIgnoreCase("simple") == 0)
		{
			mapView.setVisibility(View.GONE);
			imageButtonExpandCollapse.setVisibility(View.GONE);

			SharedPreferences.Editor editor = getSharedPreferences("sharedPreferences", Context.MODE_PRIVATE).edit();
			editor.putString("type", "simple");
			editor.commit();
		}
		else
		{
			// Toggles between the full-screen, clickable map and the collapsed, non-clickable
			// strip, and flips centerUserLocation to match.
			imageButtonExpandCollapse.setOnClickListener(new View.OnClickListener()
			{
				public void onClick(View view)
				{
					if (centerUserLocation)
					{
						mapView.setLayoutParams(layoutParamsExpanded);
						mapView.setClickable(true);
						imageButtonExpandCollapse.setImageResource(R.drawable.icon_collapse);
						centerUserLocation = false;
					}
					else
					{
						mapView.setLayoutParams(layoutParamsCollapsed);
						mapView.setClickable(false);
						imageButtonExpandCollapse.setImageResource(R.drawable.icon_expand);
						centerUserLocation = true;

						// Recenters only after at least one fix has been processed.
						if (locationCount > 0)
							mapController.animateTo(new GeoPoint((int) (recordingService.getLatitude() * 1e6), (int) (recordingService.getLongitude() * 1e6)));
					}
				}
			});
		}

		imageButtonPhoto.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View view)
			{
				// A latitude of exactly 0.0 is taken as "no fix yet". The camera starts only with
				// a fix, a camera app that handles the capture action and a created target file.
				if (recordingService.getLatitude() != 0.0)
				{
					if (isIntentAvailable(getApplicationContext(), MediaStore.ACTION_IMAGE_CAPTURE))
					{
						File file = createImageFile();
						if (file != null)
						{
							Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
							// The camera app writes the full image into this file;
							// ProcessPhotoTask later reads it through currentPhotoPath.
							intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(file));
							startActivityForResult(intent, REQUEST_CODE_PHOTO);
						}
					}
					else
					{
						showToast(getResources().getString(R.string.it_no_camera_app_installed));
					}
				}
				else
				{
					showToast(getResources().getString(R.string.it_at_least_1_gps_position_must_be_received));
				}
			}
		});

		// Shows zero metric values before the first update arrives.
		textViewSpeedMaxAvg.setText(getResources().getString(R.string.it_max) + " " + speedMaxValue + " km/h, " + getResources().getString(R.string.it_avg) + " " + speedAvgValue
				+ " km/h");

		// Library builds show zeros with the reflected unit labels and start the service only when
		// an "emailUsername" preference exists or the exception flag is set; other builds always
		// start it.
		if (getResources().getBoolean(R.bool.used_as_library))
		{
			textViewDistance.setText("0" + " " + kilometerMile);
			textViewDistanceUp.setText("0" + " " + kilometerMile);
			textViewDistanceDown.setText("0" + " " + kilometerMile);
			textViewAltitude.setText("0" + " " + meterFoot);
			textViewAltitudeUp.setText("0" + " " + meterFoot);
			textViewAltitudeDown.setText("0" + " " + meterFoot);
			textViewSpeed.setText("0" + " " + kilometersMilesPerHour);
			textViewSpeedMaxAvg.setText(getResources().getString(R.string.it_max) + " " + 0 + " " + kilometersMilesPerHour + ", " + getResources().getString(R.string.it_avg) + " " + 0 + " "
					+ kilometersMilesPerHour);

			if (getSharedPreferences("sharedPreferences", Context.MODE_PRIVATE).getString("emailUsername", null) != null || exception)
			{
				intentService = new Intent(this, RecordingService.class);
				startService(intentService);
			}
		}
		else
		{
			intentService = new Intent(this, RecordingService.class);
			startService(intentService);
		}

		// The checklist button appears only when LoadTask found items; it launches a fixed
		// component name in this package and passes the items string along.
		if (items != null)
		{
			if (itemsTitle != null)
				buttonCheckList.setText(itemsTitle);

			buttonCheckList.setOnClickListener(new View.OnClickListener()
			{
				public void onClick(View view)
				{
					Intent intent = new Intent();
					intent.setComponent(new ComponentName(getPackageName(), "com.fenbevio.checklist.CheckList"));
					intent.putExtra("items", items);
					startActivity(intent);
				}
			});
			buttonCheckList.setVisibility(View.VISIBLE);
		}

		// The live-tracking toggle appears only when the "live" preference is true.
		if (getSharedPreferences("sharedPreferences", Context.MODE_PRIVATE).getBoolean("live", false))
		{
			imageButtonLiveTracking.setOnClickListener(new View.OnClickListener()
			{
				public void onClick(View view)
				{
					if (recordingService.isLiveTrackingEnabled())
					{
						recordingService.disableLiveTracking();
						imageButtonLiveTracking.setImageDrawable(null);
					}
					else
					{
						recordingService.enableLiveTracking();
						imageButtonLiveTracking.setImageResource(R.drawable.icon_ok);
					}
				}
			});
			// The service may not be bound yet at this point; in that case onServiceConnected sets
			// the icon when the binding arrives.
			if (recordingService != null && recordingService.isLiveTrackingEnabled())
			{
				imageButtonLiveTracking.setImageResource(R.drawable.icon_ok);
			}
			linearLayoutLiveTracking.setVisibility(View.VISIBLE);
		}

		frameLayoutLoading.setVisibility(View.GONE);
	}

	/**
	 * Runs on the UI thread through onProgressUpdate and only copies strings already prepared by
	 * UpdateUiTask.
	 */
	private void updateUi()
	{
		if (centerUserLocation)
		{
			// Converts degrees to microdegrees by truncation, for example 48.1234567 becomes
			// 48123456.
			mapController.animateTo(new GeoPoint((int) (recordingService.getLatitude() * 1e6), (int) (recordingService.getLongitude() * 1e6)));
		}
		else
		{
			// While expanded, only redraws, so new overlay data shows without moving the user's
			// view.
			mapView.invalidate();
		}

		textViewDistance.setText(distance);
		textViewDistanceUp.setText(distanceUp);
		textViewDistanceDown.setText(distanceDown);
		textViewAltitude.setText(altitude);
		textViewAltitudeUp.setText(altitudeUp);
		textViewAltitudeDown.setText(altitudeDown);
		textViewSpeed.setText(speed);
		textViewSpeedMaxAvg.setText(speedMaxAvg);
	}

	private void showToast(String text)
	{
		((TextView) layoutToast.findViewById(R.id.textView)).setText(text);
		// A custom toast with the shared layout and a long duration.
		Toast toast = new Toast(getApplicationContext());
		toast.setDuration(Toast.LENGTH_LONG);
		toast.setView(layoutToast);
		toast.show();
	}

	/**
	 * Background poller. It waits for LoadTask, starts the clock, sets the start label, hands the
	 * service's track lists to the overlay, loads existing photos once, then, while bound, copies
	 * statistics on each new location count, publishes them and pauses two seconds.
	 */
	private class UpdateUiTask extends AsyncTask<Void, Void, Integer>
	{
		@Override
		protected Integer doInBackground(Void... arg0)
		{
			// Wait until the views and overlays have been set up by LoadTask
			while (!loadTaskFinished)
			{

			}

			// Removing the callback first keeps a rebind from starting a second clock loop.
			handler.removeCallbacks(updateClock);
			handler.postDelayed(updateClock, 100);

			// The start time comes from the service, so a recreated activity shows the original
			// start and the original folder.
			timestampCurrent = recordingService.getTimestampCurrent();

			Date date = new Date(timestampCurrent);
			start = getResources().getString(R.string.it_start) + " " + dateFormatDate.format(date) + " " + dateFormatTime.format(date);
			handler.post(setStart);

			// The overlay receives the service's lists, and trackOverlay.update below redraws them
			// as they grow.
			trackOverlay.setLatitudeLongitude(recordingService.getListLatitude(), recordingService.getListLongitude());

			if (onCreate)
			{
				onCreate = false;

				// Recording folder path: external storage root, the recordings path resource, "/"
				// and the start timestamp. Saving, deleting and photo processing all build the
				// same path.
				File file = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + getResources().getString(R.string.path_recordings) + "/" + timestampCurrent);
				file.mkdirs();

				String[] fileNames = file.list();
				if (fileNames != null)
				{
					// Photo names are the timestamp, "_" and the capture milliseconds, so sorting
					// adds pins in capture order, and the underscore test skips the JSON file,
					// which is named by the timestamp alone.
					Arrays.sort(fileNames);
					for (int i = 0; i < fileNames.length; i++)
					{
						if (fileNames[i].contains("_"))
						{
							try
							{
								ExifInterface exifInterface = new ExifInterface(file.getAbsolutePath() + "/" + fileNames[i]);
								// decodeExif leaves its result in latitudeDecoded and
								// longitudeDecoded, which the next statement reads, so the two
								// calls must stay in this order.
								decodeExif(exifInterface.getAttribute(ExifInterface.TAG_GPS_LATITUDE_REF), exifInterface.getAttribute(ExifInterface.TAG_GPS_LONGITUDE_REF),
										exifInterface.getAttribute(ExifInterface.TAG_GPS_LATITUDE), exifInterface.getAttribute(ExifInterface.TAG_GPS_LONGITUDE));
								itemizedOverlayPhoto.addOverlay(new OverlayItem(new GeoPoint((int) (latitudeDecoded * 1e6), (int) ((longitudeDecoded * 1e6))), file.getAbsolutePath() + "/" + fileNames[i],
										""));
							}
							catch (IOException e)
							{
								e.printStackTrace();
							}
						}
					}
				}
			}

			// Work is done only when the service's location count differs from the one last
			// handled.
			while (bound)
			{
				if (locationCount != recordingService.getLocationCount())
				{
					distanceValue = recordingService.getDistance();
					distanceUpValue = recordingService.getDistanceUp();
					distanceDownValue = recordingService.getDistanceDown();

					altitudeValue = recordingService.getAltitude();
					altitudeUpValue = recordingService.getAltitudeUp();
					altitudeDownValue = recordingService.getAltitudeDown();
					altitudeMaxValue = recordingService.getAltitudeMax();

					speedValue = recordingService.getSpeed();
					speedMaxValue = recordingService.getSpeedMax();
					speedAvgValue = recordingService.getSpeedAvg();

					// Non-library builds format fixed metric units.
					if (!getResources().getBoolean(R.bool.used_as_library))
					{
						distance = decimalFormat.format(distanceValue) + " km";
						distanceUp = decimalFormat.format(distanceUpValue) + " km";
						distanceDown = decimalFormat.format(distanceDownValue) + " km";
						altitude = altitudeValue + " m";
						altitudeUp = altitudeUpValue + " m";
						altitudeDown = altitudeDownValue + " m";
						speed = speedValue + " km/h";
						speedMaxAvg = getResources().getString(R.string.it_max) + " " + speedMaxValue + " km/h, " + getResources().getString(R.string.it_avg) + " " + speedAvgValue + " km/h";
					}
					else
					{
						// Library builds convert each value through the reflected methods. A
						// failed call is only printed and leaves the strings as they were.
						try
						{
							distance = decimalFormat.format(getDistanceFloat.invoke(objectUnitsManager, distanceValue, 2)) + " " + kilometerMile;
							distanceUp = decimalFormat.format(getDistanceFloat.invoke(objectUnitsManager, distanceUpValue, 2)) + " " + kilometerMile;
							distanceDown = decimalFormat.format(getDistanceFloat.invoke(objectUnitsManager, distanceDownValue, 2)) + " " + kilometerMile;

							altitude = getAltitude.invoke(objectUnitsManager, altitudeValue) + " " + meterFoot;
							altitudeUp = getAltitude.invoke(objectUnitsManager, altitudeUpValue) + " " + meterFoot;
							altitudeDown = getAltitude.invoke(objectUnitsManager, altitudeDownValue) + " " + meterFoot;

							speed = getDistanceInt.invoke(objectUnitsManager, speedValue) + " " + kilometersMilesPerHour;
							speedMaxAvg = getResources().getString(R.string.it_max) + " " + getDistanceInt.invoke(objectUnitsManager, speedMaxValue) + " " + kilometersMilesPerHour + ", "
									+ getResources().getString(R.string.it_avg) + " " + getDistanceInt.invoke(objectUnitsManager, speedAvgValue) + " " + kilometersMilesPerHour;
						}
						catch (IllegalArgumentException e)
						{
							e.printStackTrace();
						}
						catch (IllegalAccessException e)
						{
							e.printStackTrace();
						}
						catch (InvocationTargetException e)
						{
							e.printStackTrace();
						}
					}

					trackOverlay.update();
					userLocationOverlay.setLatitudeLongitude(recordingService.getLatitude(), recordingService.getLongitude());
					userLocationOverlay.setAccuracy(recordingService.getAccuracy());

					// Records the handled count so the same fix is not processed twice.
					locationCount = recordingService.getLocationCount();

					// Triggers onProgressUpdate, which runs updateUi on the UI thread.
					publishProgress();
					try
					{
						// Pauses two seconds after each update; fixes that arrive meanwhile are
						// caught by the next count comparison.
						Thread.sleep(2000);
					}
					catch (InterruptedException e)
					{
						e.printStackTrace();
					}
				}
			}
			return 0;
		}

		@Override
		protected void onProgressUpdate(Void... values)
		{
			updateUi();
		}

		@Override
		protected void onPostExecute(Integer result)
		{
			// Runs once the loop ends because the binding was cleared, and stops the clock.
			handler.removeCallbacks(updateClock);
		}
	}

	/**
	 * Unbinding and clearing bound ends the current UpdateUiTask; onResume binds again, and
	 * onServiceConnected then starts a new task.
	 */
	@Override
	protected void onPause()
	{
		super.onPause();

		if (bound)
		{
			bound = false;
			unbindService(serviceConnection);
		}
	}

	/**
	 * Binds under the same condition createView uses to start the service.
	 */
	@Override
	protected void onResume()
	{
		super.onResume();

		if (getResources().getBoolean(R.bool.used_as_library))
		{
			if (getSharedPreferences("sharedPreferences", Context.MODE_PRIVATE).getString("emailUsername", null) != null || exception)
			{
				Intent intent = new Intent(this, RecordingService.class);
				bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
			}
		}
		else
		{
			Intent intent = new Intent(this, RecordingService.class);
			bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
		}
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		// Pairs with registerReceiver in onCreate.
		unregisterReceiver(broadcastReceiver);
	}

	/**
	 * Builds the JSON summary and track, writes it into the recording folder and may upload it
	 * with the selected photos. The local folder is deleted only after a successful upload.
	 * Returning -1 leads to a retry/cancel dialog.
	 */
	private class SaveRecordingTask extends AsyncTask<Void, Void, Integer>
	{
		@Override
		protected void onPreExecute()
		{
			progressDialogCustom = new ProgressDialogCustom(Recording.this);
			progressDialogCustom.setCancelable(false);
			progressDialogCustom.show();
		}

		@Override
		protected Integer doInBackground(Void... params)
		{
			// data is filled only by the last step of the try block, so after a JSONException it
			// is written as it stands at that point.
			StringBuilder data = new StringBuilder();
			JSONObject jsonObject = new JSONObject();
			try
			{
				jsonObject.put("distance", distanceValue);
				jsonObject.put("distance_up", distanceUpValue);
				jsonObject.put("distance_down", distanceDownValue);
				jsonObject.put("altitude_up", altitudeUpValue);
				jsonObject.put("altitude_down", altitudeDownValue);
				jsonObject.put("speed_avg", speedAvgValue);
				jsonObject.put("speed_max", speedMaxValue);
				jsonObject.put("highest_point", altitudeMaxValue);
				jsonObject.put("duration", duration);
				// The type is written only when the showTrackTypes preference is enabled.
				if (getSharedPreferences("sharedPreferences", Context.MODE_PRIVATE).getBoolean("showTrackTypes", false))
				{
					jsonObject.put("type", trackType);
				}

				// UTC with milliseconds and a literal "Z" appended, matching the pattern
				// yyyy-MM-ddTHH:mm:ss.SSS.
				SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS");
				simpleDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
				startdate = simpleDateFormat.format(new Date(timestampCurrent)) + "Z";
				jsonObject.put("startdate", startdate);

				// The decimal separator is forced to a period whatever the locale; coordinates get
				// five decimals and times three.
				DecimalFormatSymbols decimalFormatSymbols = new DecimalFormatSymbols();
				decimalFormatSymbols.setDecimalSeparator('.');
				DecimalFormat decimalFormat = new DecimalFormat("0.00000", decimalFormatSymbols);
				DecimalFormat decimalFormatTime = new DecimalFormat("0.000", decimalFormatSymbols);

				track = new StringBuilder();
				// The first point has no leading space and each later one is prefixed by one. A
				// time gets timeOffset added when its adjust flag is true. Example: longitude 8.5,
				// latitude 47.25, time 12.5, offset 3600, flag true gives
				// "8.50000,47.25000,0,3612.500". The lists are index-aligned and non-empty,
				// because dialogResult requires at least two fixes.
				double time = listTime.get(0);
				if (listAdjustTime.get(0))
					time += timeOffset;
				track.append(decimalFormat.format(listLongitude.get(0)) + "," + decimalFormat.format(listLatitude.get(0)) + ",0," + decimalFormatTime.format(time));
				for (int i = 1; i < listLongitude.size(); i++)
				{
					time = listTime.get(i);
					if (listAdjustTime.get(i))
						time += timeOffset;
					track.append(" " + decimalFormat.format(listLongitude.get(i)) + "," + decimalFormat.format(listLatitude.get(i)) + ",0," + decimalFormatTime.format(time));
				}

				jsonObject.put("track", track.toString());

				// Serialises with an indent of five spaces per level.
				data.append(jsonObject.toString(5));
			}
			catch (JSONException e)
			{
				e.printStackTrace();
			}

			// Storage is checked after the JSON is built; -1 makes onPostExecute offer a retry.
			if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
			{
				return -1;
			}

			File file = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + getResources().getString(R.string.path_recordings) + "/" + timestampCurrent);
			file.mkdirs();

			// The JSON file takes the timestamp as its name inside the folder of the same name.
			File f = new File(file, String.valueOf(timestampCurrent));
			try
			{
				f.createNewFile();
				FileOutputStream fileOutputStream = new FileOutputStream(f);
				try
				{
					fileOutputStream.write(data.toString().getBytes());
				}
				finally
				{
					// The stream is closed even when the write fails; the IOException then reaches
					// the catch below and returns -1.
					fileOutputStream.close();
				}
			}
			catch (FileNotFoundException e)
			{
				e.printStackTrace();
				return -1;
			}
			catch (IOException e)
			{
				e.printStackTrace();
				return -1;
			}

			if (!testMode)
			{
				// Uploads only when immediate sending is configured and a network was connected,
				// and, with track types enabled, only after a type other than "missing" was
				// chosen.
				if (getResources().getBoolean(R.bool.send_recording_immediately) && connected && (!getSharedPreferences("sharedPreferences", Context.MODE_PRIVATE).getBoolean("showTrackTypes", false) || trackType
						.compareToIgnoreCase("missing") != 0))
				{
					boolean successfullySent = true;
					// Form fields mirror the JSON keys under a "track[...]" prefix.
					HashMap<String, String> hashMapParameters = new HashMap<String, String>();
					hashMapParameters.put("track[distance]", String.valueOf(distanceValue));
					hashMapParameters.put("track[distance_up]", String.valueOf(distanceUpValue));
					hashMapParameters.put("track[distance_down]", String.valueOf(distanceDownValue));
					hashMapParameters.put("track[altitude_up]", String.valueOf(altitudeUpValue));
					hashMapParameters.put("track[altitude_down]", String.valueOf(altitudeDownValue));
					hashMapParameters.put("track[speed_avg]", String.valueOf(speedAvgValue));
					hashMapParameters.put("track[speed_max]", String.valueOf(speedMaxValue));
					hashMapParameters.put("track[duration]", String.valueOf(duration));
					hashMapParameters.put("track[startdate]", startdate);
					hashMapParameters.put("track[track]", track.toString());
					hashMapParameters.put("track[highest_point]", String.valueOf(altitudeMaxValue));
					if (getSharedPreferences("sharedPreferences", Context.MODE_PRIVATE).getBoolean("showTrackTypes", false))
					{
						hashMapParameters.put("track[type]", trackType);
					}
					// Stays null when no photo was selected, so the request carries no files.
					List<String> listFileNames = null;
					for (int i = 0; i < listPhotos.size(); i++)
					{
						if (listPhotos.get(i).isSelected())
						{
							if (listFileNames == null)
								listFileNames = new ArrayList<String>();
							listFileNames.add(listPhotos.get(i).getPath());
						}
					}
					String responseData = HttpManager.getInstance(getApplicationContext()).httpPost(getResources().getString(R.string.url_base) + getResources().getString(R.string.url_submit_track),
							hashMapParameters, listFileNames);
					// The upload counts as successful only for a non-null response other than
					// "401" that parses as a JSON object whose "error" entry is absent or null.
					if (responseData != null)
					{
						if (responseData.compareToIgnoreCase("401") == 0)
							successfullySent = false;
						try
						{
							if (!(new JSONTokener(responseData).nextValue() instanceof JSONObject))
								successfullySent = false;
							else if (!((JSONObject) new JSONTokener(responseData).nextValue()).isNull("error"))
								successfullySent = false;
						}
						catch (JSONException e)
						{
							e.printStackTrace();
							successfullySent = false;
						}
					}
					else
					{
						successfullySent = false;
					}

					if (successfullySent)
					{
						// Removes the local copy once the server accepted it; otherwise the file
						// stays on storage.
						File[] files = file.listFiles();
						for (int i = 0; i < files.length; i++)
							files[i].delete();
						file.delete();
					}
				}
			}

			return 0;
		}

		/**
		 * Result 0 shows a toast and closes the screen, or, in test mode, shows an info dialog
		 * whose closing finishes the screen. Failure shows retry/cancel, routed back as
		 * DIALOG_ERROR_WHEN_SAVING.
		 */
		@Override
		protected void onPostExecute(Integer result)
		{
			progressDialogCustom.dismiss();

			if (result == 0)
			{
				if (!testMode)
				{
					showToast(getResources().getString(R.string.it_recording_saved));

					finish();
				}
				else
				{
					dialogCustom = new DialogCustom(Recording.this, DIALOG_TEST_MODE_INFO, Recording.this, getResources().getString(R.string.it_ok), null,
							getResources().getString(R.string.it_your_recording_has_been_saved_to_take_a_look_at_the_recording_and_to_use_all_featers_you_need_to_sign_up), null);
					dialogCustom.setCancelable(false);
					dialogCustom.show();
				}
			}
			else
			{
				dialogCustom = new DialogCustom(Recording.this, DIALOG_ERROR_WHEN_SAVING, Recording.this, getResources().getString(R.string.it_retry), getResources().getString(R.string.it_cancel),
						getResources().getString(R.string.it_unable_to_access_storage_media), null);
				dialogCustom.setCancelable(false);
				dialogCustom.show();
			}
		}
	}

	/**
	 * Deletes the files directly inside the recording folder, then the folder, and closes the
	 * screen whatever the outcome.
	 */
	private class DeleteRecordingTask extends AsyncTask<Void, Void, Integer>
	{
		@Override
		protected void onPreExecute()
		{
			progressDialogCustom = new ProgressDialogCustom(Recording.this);
			progressDialogCustom.setCancelable(false);
			progressDialogCustom.show();
		}

		@Override
		protected Integer doInBackground(Void... params)
		{
			if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
			{
				return -1;
			}

			File file = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + getResources().getString(R.string.path_recordings) + "/" + timestampCurrent);
			file.mkdir();

			File[] files = file.listFiles();
			if (files != null)
			{
				for (int i = 0; i < files.length; i++)
					files[i].delete();
			}
			// File.delete removes a folder only when it is empty, which the loop above ensures for
			// plain files.
			file.delete();

			return 0;
		}

		@Override
		protected void onPostExecute(Integer result)
		{
			progressDialogCustom.dismiss();

			if (result == 0)
			{
				showToast(getResources().getString(R.string.it_recording_deleted));
			}
			else
			{
				showToast(getResources().getString(R.string.it_unable_to_access_storage_media));
			}

			finish();
		}
	}

	/**
	 * Fetches the available track types and shows a list dialog. On any failure it saves at once
	 * with trackType left at "missing", which, as described above, also skips the upload.
	 */
	private class ShowTrackTypesTask extends AsyncTask<Void, Void, Integer>
	{
		@Override
		protected void onPreExecute()
		{
			progressDialogCustom = new ProgressDialogCustom(Recording.this);
			progressDialogCustom.setCancelable(false);
			progressDialogCustom.show();
		}

		@Override
		protected Integer doInBackground(Void... params)
		{
			int result = 0;

			String url = getResources().getString(R.string.url_base) + getResources().getString(R.string.url_available_track_types);
			String data = HttpManager.getInstance(getApplicationContext()).httpGet(url, true);
			// A null response or the text "401" both count as failure.
			if (data == null)
			{
				result = -1;
			}
			else if (data.compareToIgnoreCase("401") == 0)
			{
				result = -1;
			}
			else
			{
				try
				{
					// The response is parsed once to check that it is an object and again to use
					// it.
					if (!(new JSONTokener(data).nextValue() instanceof JSONObject))
						return -1;
					JSONObject jsonObject = (JSONObject) new JSONTokener(data).nextValue();
					if (!jsonObject.isNull("available_track_types"))
					{
						JSONArray jsonArrayAvailableTrackTypes = jsonObject.getJSONArray("available_track_types");

						// Both arrays share indexes, so the position picked in the title list
						// selects the matching type.
						availableTrackTypesTypes = new String[jsonArrayAvailableTrackTypes.length()];
						availableTrackTypesTitles = new String[jsonArrayAvailableTrackTypes.length()];

						for (int i = 0; i < jsonArrayAvailableTrackTypes.length(); i++)
						{
							JSONObject jsonObjectAvailableTrackType = jsonArrayAvailableTrackTypes.getJSONObject(i);

							availableTrackTypesTypes[i] = jsonObjectAvailableTrackType.getString("type");
							availableTrackTypesTitles[i] = jsonObjectAvailableTrackType.getString("title");
						}
					}
				}
				catch (JSONException e)
				{
					e.printStackTrace();
					return -1;
				}
			}

			return result;
		}

		@Override
		protected void onPostExecute(Integer result)
		{
			progressDialogCustom.dismiss();

			if (result == 0)
			{
				// The choice comes back as DIALOG_SELECT_ACTIVITY with the picked index as result.
				dialogList = new DialogList(Recording.this, DIALOG_SELECT_ACTIVITY, Recording.this, getResources().getString(R.string.it_select_activity), availableTrackTypesTitles);
				dialogList.setCancelable(false);
				dialogList.show();
			}
			else
			{
				saveRecordingTask = new SaveRecordingTask();
				saveRecordingTask.execute();
			}
		}
	}

	/**
	 * Decodes a small thumbnail of each queued photo for the selection dialog; closing that dialog
	 * leads to SaveRecordingTask.
	 */
	private class CreateListPhotosTask extends AsyncTask<Void, Void, Integer>
	{
		@Override
		protected void onPreExecute()
		{
			progressDialogCustom = new ProgressDialogCustom(Recording.this);
			progressDialogCustom.setCancelable(false);
			progressDialogCustom.show();
		}

		@Override
		protected Integer doInBackground(Void... params)
		{
			for (int i = 0; i < listPhotoFilePaths.size(); i++)
			{
				String path = listPhotoFilePaths.get(i);

				BitmapFactory.Options options = new BitmapFactory.Options();
				options.inJustDecodeBounds = true;
				// The bounds-only pass reads the size without allocating pixels.
				BitmapFactory.decodeFile(path, options);

				// Targets about 150 px. For example, 3264×2448 gives max(21, 16) = 21. Images
				// under 150 px on both sides give 0, which the decoder handles like 1.
				int scaleFactor = Math.max(options.outWidth / 150, options.outHeight / 150);
				options.inJustDecodeBounds = false;
				options.inSampleSize = scaleFactor;
				options.inPurgeable = true;

				// Thumbnails are appended to listPhotos, where SaveRecordingTask later reads each
				// item's selection flag and path.
				listPhotos.add(new DialogPhotosListItem(BitmapFactory.decodeFile(path, options), path));
			}

			return 0;
		}

		@Override
		protected void onPostExecute(Integer result)
		{
			progressDialogCustom.dismiss();

			dialogPhotos = new DialogPhotos(Recording.this, DIALOG_SELECT_PHOTOS, Recording.this, listPhotos);
			dialogPhotos.setCancelable(false);
			dialogPhotos.show();
		}
	}

	/**
	 * Downsamples the captured photo, rotates it by its EXIF orientation, saves it as a
	 * quality-100 JPEG into the recording folder, writes GPS EXIF from the current position, adds
	 * a map pin, notifies the media scanner and queues the copy for upload.
	 */
	private class ProcessPhotoTask extends AsyncTask<Void, Void, Integer>
	{
		@Override
		protected void onPreExecute()
		{
			progressDialogCustom = new ProgressDialogCustom(Recording.this);
			progressDialogCustom.setCancelable(false);
			progressDialogCustom.show();
		}

		@Override
		protected Integer doInBackground(Void... params)
		{
			int result = 0;

			if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
			{
				return -1;
			}

			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inJustDecodeBounds = true;
			BitmapFactory.decodeFile(currentPhotoPath, options);

			// Targets about 720 px. For example, 3264×2448 gives max(4, 3) = 4.
			int scaleFactor = Math.max(options.outWidth / 720, options.outHeight / 720);
			options.inJustDecodeBounds = false;
			options.inSampleSize = scaleFactor;
			options.inPurgeable = true;

			Bitmap originalBitmap = BitmapFactory.decodeFile(currentPhotoPath, options);
			// The decoded bitmap is kept as it is unless the orientation tag is 3, 6 or 8; a
			// missing tag returns null, which the map does not contain.
			Bitmap destinationBitmap = originalBitmap;

			// Maps EXIF orientation values to the rotation needed to display the photo upright
			if (hashMapExifOrientation == null)
			{
				hashMapExifOrientation = new HashMap<String, Float>();
				hashMapExifOrientation.put("3", -180f);
				hashMapExifOrientation.put("6", 90f);
				hashMapExifOrientation.put("8", -90f);
			}
			try
			{
				ExifInterface exifInterface = new ExifInterface(currentPhotoPath);
				if (hashMapExifOrientation.containsKey(exifInterface.getAttribute(ExifInterface.TAG_ORIENTATION)))
				{
					float angle = hashMapExifOrientation.get(exifInterface.getAttribute(ExifInterface.TAG_ORIENTATION));
					Matrix matrix = new Matrix();
					matrix.postRotate(angle);
					// The rotation is applied to the pixels, because the new JPEG is written
					// without the original's orientation tag.
					destinationBitmap = Bitmap.createBitmap(destinationBitmap, 0, 0, destinationBitmap.getWidth(), destinationBitmap.getHeight(), matrix, true);
				}
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}

			File fileDirectory = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + getResources().getString(R.string.path_recordings) + "/" + timestampCurrent);
			fileDirectory.mkdirs();

			// The position is read once so that the EXIF tags and the map pin agree.
			double latitude = recordingService.getLatitude();
			double longitude = recordingService.getLongitude();
			try
			{
				FileOutputStream fileOutputStream = new FileOutputStream(fileDirectory.getAbsolutePath() + "/" + currentPhotoName);

				destinationBitmap.compress(Bitmap.CompressFormat.JPEG, 100, fileOutputStream);
				fileOutputStream.close();

				// encodeExif fills the four exif fields set just below, so it must run before
				// them.
				encodeExif(latitude, longitude);

				// The file is reopened after the JPEG is written, and the GPS tags are added to
				// it.
				ExifInterface exifInterface = new ExifInterface(fileDirectory.getAbsolutePath() + "/" + currentPhotoName);
				exifInterface.setAttribute(ExifInterface.TAG_GPS_LATITUDE, exifLatitude);
				exifInterface.setAttribute(ExifInterface.TAG_GPS_LONGITUDE, exifLongitude);
				exifInterface.setAttribute(ExifInterface.TAG_GPS_LATITUDE_REF, exifLatitudeRef);
				exifInterface.setAttribute(ExifInterface.TAG_GPS_LONGITUDE_REF, exifLongitudeRef);
				exifInterface.saveAttributes();
			}
			catch (IOException e)
			{
				e.printStackTrace();
				return -1;
			}

			itemizedOverlayPhoto.addOverlay(new OverlayItem(new GeoPoint((int) (latitude * 1e6), (int) (longitude * 1e6)), fileDirectory.getAbsolutePath() + "/" + currentPhotoName, ""));

			// The scanner is told about the camera's original file in the public pictures folder,
			// not the copy in the recording folder.
			Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
			Uri uri = Uri.fromFile(new File(currentPhotoPath));
			intent.setData(uri);
			sendBroadcast(intent);

			// Queues the copy's path only when immediate sending is configured, matching the
			// condition dialogResult checks before offering photo selection.
			if (getResources().getBoolean(R.bool.send_recording_immediately))
			{
				listPhotoFilePaths.add(fileDirectory.getAbsolutePath() + "/" + currentPhotoName);
			}

			return result;
		}

		@Override
		protected void onPostExecute(Integer result)
		{
			progressDialogCustom.dismiss();

			if (result == 0)
				mapView.invalidate();
			else
				showToast(getResources().getString(R.string.it_unable_to_access_storage_media));
		}
	}

	/**
	 * Runs in the background: finds views, sets up the map, adds checkpoint overlays, restores
	 * checklist data, adds the track, photo and user-location overlays in that order and, for
	 * library builds, resolves unit conversion by reflection. onPostExecute releases UpdateUiTask
	 * and calls createView.
	 */
	private class LoadTask extends AsyncTask<Void, Void, Integer>
	{
		@Override
		protected Integer doInBackground(Void... params)
		{
			findViewsById();

			mapView.setSatellite(true);
			mapView.setStreetView(false);
			mapController = mapView.getController();

			listOverlay = mapView.getOverlays();

			String sharedPreferencesType;
			// Matches when the intent extra "type" starts with "checkpoints", or else when the
			// stored "type" does. The assignment inside the condition leaves the matching value in
			// sharedPreferencesType. That value is stored and names the asset to load, so a type V
			// loads V + ".geojson".
			if (getIntent().getExtras() != null && getIntent().getExtras().getString("type") != null
					&& (sharedPreferencesType = getIntent().getExtras().getString("type")).startsWith("checkpoints")
					|| (sharedPreferencesType = getSharedPreferences("sharedPreferences", Context.MODE_PRIVATE).getString("type", "")).startsWith("checkpoints"))
			{
				SharedPreferences.Editor editor = getSharedPreferences("sharedPreferences", Context.MODE_PRIVATE).edit();
				editor.putString("type", sharedPreferencesType);
				editor.commit();

				addCheckpoints(sharedPreferencesType);
			}

			// Items from the intent are stored for later launches, otherwise the stored ones are
			// restored; dialogResult removes them after saving or deleting.
			if (getIntent().getExtras() != null && getIntent().getExtras().containsKey("items"))
			{
				SharedPreferences.Editor editor = getSharedPreferences("sharedPreferences", Context.MODE_PRIVATE).edit();
				items = getIntent().getExtras().getString("items");
				editor.putString("items", items);
				if (getIntent().getExtras().containsKey("itemsTitle"))
				{
					itemsTitle = getIntent().getExtras().getString("itemsTitle");
					editor.putString("itemsTitle", itemsTitle);
				}
				editor.commit();
			}
			else if (getSharedPreferences("sharedPreferences", Context.MODE_PRIVATE).getString("items", null) != null)
			{
				items = getSharedPreferences("sharedPreferences", Context.MODE_PRIVATE).getString("items", null);
				itemsTitle = getSharedPreferences("sharedPreferences", Context.MODE_PRIVATE).getString("itemsTitle", null);
			}

			// The three overlays are added after the checkpoint overlays, so this order sets which
			// overlays are drawn over which.
			trackOverlay = new TrackOverlay(getApplicationContext());
			listOverlay.add(trackOverlay);

			itemizedOverlayPhoto = new ItemizedOverlayPhoto(getResources().getDrawable(R.drawable.pin_photo), Recording.this);
			listOverlay.add(itemizedOverlayPhoto);

			userLocationOverlay = new UserLocationOverlay(getApplicationContext());
			listOverlay.add(userLocationOverlay);

			// Expanded fills the parent; the collapsed height comes from a dimension resource.
			layoutParamsExpanded = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.FILL_PARENT, FrameLayout.LayoutParams.FILL_PARENT);
			layoutParamsCollapsed = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.FILL_PARENT, getResources().getDimensionPixelSize(R.dimen.map_view_height));

			if (getResources().getBoolean(R.bool.used_as_library))
			{
				try
				{
					// getInstance is called with a null target, as a static method, and returns
					// the object the other methods are invoked on. Any reflection failure is only
					// printed and leaves the fields null.
					Class<?> classUnitsManager = Class.forName("com.fenbevio.manager.UnitsManager");

					Method getInstance = classUnitsManager.getMethod("getInstance", Context.class);
					objectUnitsManager = getInstance.invoke(null, getApplicationContext());

					getDistanceFloat = classUnitsManager.getMethod("getDistance", float.class, int.class);

					Method getKilometerMile = classUnitsManager.getMethod("getKilometerMile");

					getAltitude = classUnitsManager.getMethod("getAltitude", int.class);

					Method getMeterFoot = classUnitsManager.getMethod("getMeterFoot");

					getDistanceInt = classUnitsManager.getMethod("getDistance", int.class);

					Method getKilometersMilesPerHour = classUnitsManager.getMethod("getKilometersMilesPerHour");

					kilometerMile = (String) getKilometerMile.invoke(objectUnitsManager);
					meterFoot = (String) getMeterFoot.invoke(objectUnitsManager);
					kilometersMilesPerHour = (String) getKilometersMilesPerHour.invoke(objectUnitsManager);
				}
				catch (SecurityException e)
				{
					e.printStackTrace();
				}
				catch (IllegalArgumentException e)
				{
					e.printStackTrace();
				}
				catch (ClassNotFoundException e)
				{
					e.printStackTrace();
				}
				catch (NoSuchMethodException e)
				{
					e.printStackTrace();
				}
				catch (IllegalAccessException e)
				{
					e.printStackTrace();
				}
				catch (InvocationTargetException e)
				{
					e.printStackTrace();
				}
			}

			return 0;
		}

		@Override
		protected void onPostExecute(Integer result)
		{
			if (result == 0)
			{
				// Set before createView so that UpdateUiTask's waiting loop ends as soon as the
				// views and overlays exist.
				loadTaskFinished = true;
				createView();
			}
		}
	}

	/**
	 * Routes every dialog outcome by request code. For the two-button dialogs, result 1 is the
	 * first button and 2 the second; for the activity list, the result is the chosen index.
	 */
	public void dialogResult(int requestCode, int result)
	{
		if (requestCode == DIALOG_SAVE_TRACK)
		{
			if (result == 1)
			{
				// Saving needs at least two processed fixes; with fewer, only a toast is shown and
				// recording continues.
				if (locationCount >= 2)
				{
					// The service state is copied before the service is stopped, because
					// SaveRecordingTask reads these fields afterwards.
					listLatitude = recordingService.getListLatitude();
					listLongitude = recordingService.getListLongitude();
					listTime = recordingService.getListTime();
					listAdjustTime = recordingService.getListAdjustTime();
					testMode = recordingService.isTestMode();
					timeOffset = recordingService.getTimeOffset();

					// Unbinding also ends UpdateUiTask, which is why it happens before the service
					// stops.
					if (bound)
					{
						bound = false;
						unbindService(serviceConnection);
					}
					stopService(intentService);

					// Whole seconds since the start; for example, 90500 ms gives 90.
					duration = (System.currentTimeMillis() - timestampCurrent) / 1000;

					// Clears checkpoint and checklist state so the next recording starts without
					// it.
					SharedPreferences.Editor editor = getSharedPreferences("sharedPreferences", Context.MODE_PRIVATE).edit();
					editor.remove("type");
					editor.remove("items");
					editor.remove("itemsTitle");
					editor.commit();

					ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
					if (connectivityManager.getActiveNetworkInfo() != null && connectivityManager.getActiveNetworkInfo().isConnected())
						connected = true;

					// With photos queued, immediate sending configured, a connection and no test
					// mode, the photo selection is shown, after the type choice when track types
					// are enabled. Otherwise the type choice alone is shown, or the recording is
					// saved directly.
					if (!testMode && getResources().getBoolean(R.bool.send_recording_immediately) && listPhotoFilePaths.size() > 0 && connected)
					{
						if (getSharedPreferences("sharedPreferences", Context.MODE_PRIVATE).getBoolean("showTrackTypes", false))
						{
							showPhotos = true;
							showTrackTypesTask = new ShowTrackTypesTask();
							showTrackTypesTask.execute();
						}
						else
						{
							createListPhotosTask = new CreateListPhotosTask();
							createListPhotosTask.execute();
						}
					}
					else if (getSharedPreferences("sharedPreferences", Context.MODE_PRIVATE).getBoolean("showTrackTypes", false))
					{
						showTrackTypesTask = new ShowTrackTypesTask();
						showTrackTypesTask.execute();
					}
					else
					{
						saveRecordingTask = new SaveRecordingTask();
						saveRecordingTask.execute();
					}
				}
				else
				{
					showToast(getResources().getString(R.string.it_at_least_2_gps_positions_must_be_received));
				}
			}
			else if (result == 2)
			{
				dialogCustom = new DialogCustom(Recording.this, DIALOG_DELETE, Recording.this, getResources().getString(R.string.it_delete), getResources().getString(R.string.it_cancel),
						getResources().getString(R.string.it_do_you_really_want_to_delete_the_current_recording), null);
				dialogCustom.setCancelable(false);
				dialogCustom.show();
			}
		}
		else if (requestCode == DIALOG_ERROR_WHEN_SAVING)
		{
			if (result == 1)
			{
				saveRecordingTask = new SaveRecordingTask();
				saveRecordingTask.execute();
			}
			else if (result == 2)
			{
				finish();
			}
		}
		else if (requestCode == DIALOG_DELETE)
		{
			// Confirmed deletion stops the service and clears the stored state before
			// DeleteRecordingTask removes the files.
			if (result == 1)
			{
				if (bound)
				{
					bound = false;
					unbindService(serviceConnection);
				}
				stopService(intentService);

				SharedPreferences.Editor editor = getSharedPreferences("sharedPreferences", Context.MODE_PRIVATE).edit();
				editor.remove("type");
				editor.remove("items");
				editor.remove("itemsTitle");
				editor.commit();

				deleteRecordingTask = new DeleteRecordingTask();
				deleteRecordingTask.execute();
			}
		}
		else if (requestCode == DIALOG_TEST_MODE_INFO)
		{
			finish();
		}
		else if (requestCode == DIALOG_SELECT_PHOTOS)
		{
			saveRecordingTask = new SaveRecordingTask();
			saveRecordingTask.execute();
		}
		else if (requestCode == DIALOG_SELECT_ACTIVITY)
		{
			// The index selects the type; showPhotos decides whether the photo list comes before
			// saving.
			trackType = availableTrackTypesTypes[result];
			if (showPhotos)
			{
				showPhotos = false;
				createListPhotosTask = new CreateListPhotosTask();
				createListPhotosTask.execute();
			}
			else
			{
				saveRecordingTask = new SaveRecordingTask();
				saveRecordingTask.execute();
			}
		}
	}

	/**
	 * A photo result is processed only on RESULT_OK; a cancelled capture starts no task. Any other
	 * request code finishes and restarts this activity.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent)
	{
		super.onActivityResult(requestCode, resultCode, intent);
		if (requestCode == REQUEST_CODE_PHOTO)
		{
			if (resultCode == Activity.RESULT_OK)
			{
				processPhotoTask = new ProcessPhotoTask();
				processPhotoTask.execute();
			}
		}
		else
		{
			finish();
			startActivity(new Intent(getApplicationContext(), Recording.class));
		}
	}

	// Converts decimal degrees into EXIF "degrees/1,minutes/1,seconds/1000" rationals with N/S and E/W references
	private void encodeExif(double latitude, double longitude)
	{
		// Negative inputs set "S" or "W" and are made positive first. Example: 47.5125 gives 47
		// degrees, 0.5125 × 60 = 30.75, so 30 minutes, and 0.75 × 60 × 1000 = 45000, so
		// "47/1,30/1,45000/1000". Truncation can lower the last digit slightly. Results go into
		// the exif fields.
		if (latitude >= 0.0)
		{
			exifLatitudeRef = "N";
		}
		else
		{
			exifLatitudeRef = "S";
			latitude = latitude * -1;
		}
		if (longitude >= 0.0)
		{
			exifLongitudeRef = "E";
		}
		else
		{
			exifLongitudeRef = "W";
			longitude = longitude * -1;
		}

		double modulo = latitude % 1;
		String g = String.valueOf((int) latitude);
		latitude = modulo * 60;
		modulo = latitude % 1;
		String m = String.valueOf((int) latitude);
		String s = String.valueOf((int) (modulo * 60 * 1000));
		exifLatitude = g + "/1," + m + "/1," + s + "/1000";

		modulo = longitude % 1;
		g = String.valueOf((int) longitude);
		longitude = modulo * 60;
		modulo = longitude % 1;
		m = String.valueOf((int) longitude);
		s = String.valueOf((int) (modulo * 60 * 1000));
		exifLongitude = g + "/1," + m + "/1," + s + "/1000";
	}

	/**
	 * Shared output fields: encodeExif fills the exif strings and decodeExif fills the decoded
	 * values, and each caller reads them right after the call.
	 */
	private String exifLatitudeRef;
	private String exifLongitudeRef;
	private double latitudeDecoded;
	private double longitudeDecoded;
	private String exifLatitude;
	private String exifLongitude;

	// Converts EXIF degree/minute/second rationals back into signed decimal degrees
	private void decodeExif(String exifLatitudeRef, String exifLongitudeRef, String exifLatitude, String exifLongitude)
	{
		// Each part is numerator / denominator. Example: "47/1,30/1,45000/1000" gives 47 + 30/60 +
		// 45/3600 = 47.5125. The sign is flipped only for "S" or "W" and only when the value is
		// positive, so an already negative value is kept.
		String[] splittedExifLatitude = exifLatitude.split(",");
		double g = Double.parseDouble(splittedExifLatitude[0].split("/")[0]) / Double.parseDouble(splittedExifLatitude[0].split("/")[1]);
		double m = (Double.parseDouble(splittedExifLatitude[1].split("/")[0]) / Double.parseDouble(splittedExifLatitude[1].split("/")[1])) / 60;
		double s = (Double.parseDouble(splittedExifLatitude[2].split("/")[0]) / Double.parseDouble(splittedExifLatitude[2].split("/")[1])) / 3600;
		latitudeDecoded = g + m + s;

		String[] splittedExifLongitude = exifLongitude.split(",");
		g = Double.parseDouble(splittedExifLongitude[0].split("/")[0]) / Double.parseDouble(splittedExifLongitude[0].split("/")[1]);
		m = (Double.parseDouble(splittedExifLongitude[1].split("/")[0]) / Double.parseDouble(splittedExifLongitude[1].split("/")[1])) / 60;
		s = (Double.parseDouble(splittedExifLongitude[2].split("/")[0]) / Double.parseDouble(splittedExifLongitude[2].split("/")[1])) / 3600;
		longitudeDecoded = g + m + s;

		if (exifLatitudeRef.compareToIgnoreCase("S") == 0 && latitudeDecoded > 0.0)
			latitudeDecoded *= -1;
		if (exifLongitudeRef.compareToIgnoreCase("W") == 0 && longitudeDecoded > 0.0)
			longitudeDecoded *= -1;
	}

	/**
	 * Reads a GeoJSON asset with a "geometries" array. Each [longitude, latitude] pair is split
	 * into the two lists. LineString geometries become line overlays, MultiPoint geometries point
	 * overlays, and other types are skipped. An IO or JSON error stops the loop but keeps the
	 * overlays added so far.
	 */
	private void addCheckpoints(String fileName)
	{
		try
		{
			InputStream is = getAssets().open(fileName + ".geojson");
			String data = inputStreamToString(is);
			is.close();
			JSONObject jsonObject = (JSONObject) new JSONTokener(data).nextValue();
			JSONArray jsonArrayGeometries = jsonObject.getJSONArray("geometries");

			for (int i = 0; i < jsonArrayGeometries.length(); i++)
			{
				List<Double> listLatitude = new ArrayList<Double>();
				List<Double> listLongitude = new ArrayList<Double>();

				JSONObject tmp = jsonArrayGeometries.getJSONObject(i);
				JSONArray jsonArrayCoordinates = tmp.getJSONArray("coordinates");
				for (int j = 0; j < jsonArrayCoordinates.length(); j++)
				{
					JSONArray jsonArrayLatLng = jsonArrayCoordinates.getJSONArray(j);
					listLatitude.add(jsonArrayLatLng.getDouble(1));
					listLongitude.add(jsonArrayLatLng.getDouble(0));
				}

				if (tmp.getString("type").compareToIgnoreCase("LineString") == 0)
				{
					LineStringOverlay lineStringOverlay = new LineStringOverlay(getApplicationContext(), listLatitude, listLongitude);
					listOverlay.add(lineStringOverlay);
				}
				else if (tmp.getString("type").compareToIgnoreCase("MultiPoint") == 0)
				{
					MultiPointOverlay multiPointOverlay = new MultiPointOverlay(getApplicationContext(), listLatitude, listLongitude);
					listOverlay.add(multiPointOverlay);
				}
			}
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Joins the lines without line breaks, which is enough for JSON. The caller closes the stream.
	 */
	private String inputStreamToString(InputStream is)
	{
		String line = "";
		StringBuilder total = new StringBuilder();

		BufferedReader rd = new BufferedReader(new InputStreamReader(is));

		try
		{
			while ((line = rd.readLine()) != null)
			{
				total.append(line);
			}
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}

		return total.toString();
	}

	/**
	 * True when at least one activity handles the action with MATCH_DEFAULT_ONLY, which is the set
	 * startActivity can reach.
	 */
	public static boolean isIntentAvailable(Context context, String action)
	{
		final PackageManager packageManager = context.getPackageManager();
		final Intent intent = new Intent(action);
		List<ResolveInfo> list = packageManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
		return list.size() > 0;
	}

	/**
	 * Creates the camera's target file in the public pictures folder under photoDirectoryName; for
	 * a package a.b.c the folder is "c". On any failure it shows a toast and returns null, so no
	 * camera intent is sent.
	 */
	private File createImageFile()
	{
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
		{
			if (photoDirectoryName == null)
			{
				try
				{
					String[] splittedPackageName = getPackageManager().getPackageInfo(getPackageName(), 0).packageName.split("\\.");
					photoDirectoryName = splittedPackageName[splittedPackageName.length - 1];
				}
				catch (PackageManager.NameNotFoundException e)
				{
					photoDirectoryName = "photos";
					e.printStackTrace();
				}
			}
			File path = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), photoDirectoryName);
			if (path != null)
			{
				// mkdirs also returns false when the folder already exists, so only a folder that
				// still doesn't exist counts as an error.
				if (!path.mkdirs())
				{
					if (!path.exists())
					{
						showToast(getResources().getString(R.string.it_an_unknown_error_has_occurred));
						return null;
					}
				}
			}

			// The name is the recording timestamp, "_" and the current milliseconds.
			// ProcessPhotoTask uses this exact name for the copy, while createTempFile adds its
			// own characters and ".jpg", so currentPhotoPath differs from it.
			currentPhotoName = timestampCurrent + "_" + System.currentTimeMillis();
			try
			{
				File file = File.createTempFile(currentPhotoName, ".jpg", path);

				currentPhotoPath = file.getAbsolutePath();

				return file;
			}
			catch (IOException e)
			{
				e.printStackTrace();
				showToast(getResources().getString(R.string.it_an_unknown_error_has_occurred));
				return null;
			}
		}
		else
		{
			showToast(getResources().getString(R.string.it_unable_to_access_storage_media));
			return null;
		}
	}
}
