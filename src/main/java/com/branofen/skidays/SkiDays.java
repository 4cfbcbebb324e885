/*
 * Shows a list of ski days fetched from a server and lays it out in one of two ways, chosen by the
 * used_as_library boolean resource. onCreate starts LoadJsonTask, whose doInBackground step binds
 * the views, opens the preferences and runs generateContent. generateContent builds a URL from the
 * intent extras, fetches JSON over HTTP and falls back to the cache, then fills parallel item
 * lists that each hold the same rows sorted by a different key. It puts local unsent recordings at
 * the front of those lists and builds one adapter per list. onPostExecute turns the result code
 * into the finished view, a message or the login screen, and createView then wires sort buttons
 * that swap adapters and starts the upload and header-image tasks. Returning from another screen
 * or picking a season restarts the activity with the same extras.
 */
package com.branofen.skidays;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.IBinder;
import android.view.Display;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.branofen.BaseActivity;
import com.branofen.asynctask.AsyncTask;
import com.branofen.dialog.DialogList;
import com.branofen.dialog.DialogResult;
import com.branofen.login.Login;
import com.branofen.manager.CacheManager;
import com.branofen.manager.HttpManager;
import com.branofen.recording.RecordingService;

import fenbevio.branofen.R;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Implements DialogResult so that the season picker opened in createView reports the chosen index
 * back through dialogResult.
 */
public class SkiDays extends BaseActivity implements DialogResult {

	/**
	 * Request code handed to DialogList and checked again in dialogResult, so both sides must use
	 * this same constant.
	 */
	private static final int DIALOG_SELECT_SEASON = 0;

	private FrameLayout frameLayoutLoading;
	private TextView textViewMessage;
	private ProgressBar progressBar;
	private ListView listView;
	
	private ImageButton imageButtonResortName;
	private ImageButton imageButtonStartdate;
	private ImageButton imageButtonDistanceDown;
	private ImageButton imageButtonAltitudeDown;
	private ImageButton imageButtonSpeedMax;
	
	/**
	 * One adapter per sort order; each wraps the list of the same suffix, and a sort button only
	 * swaps which adapter listView shows, with no re-sorting at click time.
	 */
	private SkiDaysListAdapter skiDaysListAdapterResortName;
	private SkiDaysListAdapter skiDaysListAdapterStartdate;
	private SkiDaysListAdapter skiDaysListAdapterDistanceDown;
	private SkiDaysListAdapter skiDaysListAdapterAltitudeDown;
	private SkiDaysListAdapter skiDaysListAdapterSpeedMax;
	
	/**
	 * The five lists hold the same SkiDaysListItem objects in different orders; generateContent
	 * adds every row to all five so that switching the sort never changes which rows are shown.
	 */
	private List<SkiDaysListItem> skiDaysListItemsResortName = new ArrayList<SkiDaysListItem>();
	private List<SkiDaysListItem> skiDaysListItemsStartdate = new ArrayList<SkiDaysListItem>();
	private List<SkiDaysListItem> skiDaysListItemsDistanceDown = new ArrayList<SkiDaysListItem>();
	private List<SkiDaysListItem> skiDaysListItemsAltitudeDown = new ArrayList<SkiDaysListItem>();
	private List<SkiDaysListItem> skiDaysListItemsSpeedMax = new ArrayList<SkiDaysListItem>();
	
	private FrameLayout frameLayoutTotal;
	private TextView textViewSkidays;
	private TextView textViewAltitudeDown;
	private TextView textViewDistanceDown;
	private TextView textViewLifts;
	private TextView textViewResorts;
	private TextView textViewUsername;
	private LinearLayout linearLayoutAdvertisement;
	private ImageView imageViewArrow;
	private LinearLayout linearLayoutTextButton;
	private Button buttonOpenWebsite;
	
	/**
	 * Parses server start dates such as "2014-01-05T09:30:00.000Z", which are in UTC.
	 */
	private SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS");
	/**
	 * Date and time are formatted separately in the default locale and joined with a space to make
	 * the displayed start date.
	 */
	private DateFormat dateFormatDate = DateFormat.getDateInstance(DateFormat.MEDIUM);
	private DateFormat dateFormatTime = DateFormat.getTimeInstance(DateFormat.SHORT);
	/**
	 * Two decimals for per-track distances, e.g. 3.456 becomes "3.46"; used for both the plain and
	 * the unit-converted distance text.
	 */
	private DecimalFormat decimalFormat = new DecimalFormat("0.00");
	/**
	 * One decimal for the distance total in the header bar, e.g. 123.44 becomes "123.4 km".
	 */
	private DecimalFormat decimalFormatShort = new DecimalFormat("0.0");
	
	/**
	 * Opened in LoadJsonTask.doInBackground before generateContent runs; createView reads and
	 * writes the showAdvertisement flag through these two fields.
	 */
	private SharedPreferences sharedPreferences;
	private SharedPreferences.Editor editor;
	
	private LinearLayout linearLayoutButtons;
	
	/**
	 * Volatile because onServiceConnected writes it while generateContent spins on it in a loop
	 * until the binding to RecordingService has completed.
	 */
	private volatile boolean bound = false;
	private RecordingService recordingService;
	/**
	 * Folder name of the recording in progress, taken from the service timestamp; it stays empty
	 * when no service runs, so then no folder name matches it and none is kept out of cleanup or
	 * the unsent list.
	 */
	private String fileNameCurrent = "";
	
	/**
	 * -1 means the user's own list; any other value is another user's id, which selects the
	 * friend-details URL, the totals bar, and skips the local-recordings scan.
	 */
	private int id = -1;
	/**
	 * Totals shown in the header bar only when id is not -1; they are filled from "summary" in
	 * library mode and from "total" otherwise.
	 */
	private int skidaysTotal = 0;
	private int altitudeDownTotal = 0;
	private double distanceDownTotal = 0;
	private int liftsTotal = 0;
	private int resortsTotal = 0;
	private String username;
	
	/**
	 * Held so each task instance is kept for the life of the activity; every task is created and
	 * executed once per instance.
	 */
	private LoadJsonTask loadJsonTask;
	private SendOldRecordingsTask sendOldRecordingsTask;
	private LoadHeaderTask loadHeaderTask;
	
	private LinearLayout linearLayoutButtonsSharedLibrary;
	private ImageButton imageButtonResortNameSharedLibrary;
	private ImageButton imageButtonStartdateSharedLibrary;
	private ImageButton imageButtonValue1;
	private ImageButton imageButtonValue2;
	private ImageButton imageButtonValue3;
	private FrameLayout frameLayoutSelectSeason;
	private FrameLayout frameLayoutHeader;
	private FrameLayout frameLayoutLoadingHeader;
	private ImageView imageViewHeader;
	
	/**
	 * Library-mode adapters; the value adapters are built only for value lists that have rows, so
	 * the others stay null.
	 */
	private SkiDaysListAdapterSharedLibrary skiDaysListAdapterSharedLibraryResortName;
	private SkiDaysListAdapterSharedLibrary skiDaysListAdapterSharedLibraryStartdate;
	private SkiDaysListAdapterSharedLibrary skiDaysListAdapterSharedLibraryValue1;
	private SkiDaysListAdapterSharedLibrary skiDaysListAdapterSharedLibraryValue2;
	private SkiDaysListAdapterSharedLibrary skiDaysListAdapterSharedLibraryValue3;
	
	private List<SkiDaysListItemSharedLibrary> skiDaysListItemsSharedLibraryResortName = new ArrayList<SkiDaysListItemSharedLibrary>();
	private List<SkiDaysListItemSharedLibrary> skiDaysListItemsSharedLibraryStartdate = new ArrayList<SkiDaysListItemSharedLibrary>();
	private List<SkiDaysListItemSharedLibrary> skiDaysListItemsSharedLibraryValue1 = new ArrayList<SkiDaysListItemSharedLibrary>();
	private List<SkiDaysListItemSharedLibrary> skiDaysListItemsSharedLibraryValue2 = new ArrayList<SkiDaysListItemSharedLibrary>();
	private List<SkiDaysListItemSharedLibrary> skiDaysListItemsSharedLibraryValue3 = new ArrayList<SkiDaysListItemSharedLibrary>();
	
	/**
	 * Set when at least one track has a non-empty values array; createView uses it to choose
	 * between value sort buttons and a single calendar button.
	 */
	private boolean valuesAvailable = false;
	
	/**
	 * Passed on unchanged to SkiDaysDetail and to every restart of this activity.
	 */
	private String type = "";
	
	/**
	 * These fields come from the intent extras; when trophyDays2 is set, season is replaced by the
	 * server's selected_season and availableSeasons feeds the season dialog, index for index with
	 * displayNameAvailableSeasons.
	 */
	private boolean trophyDays2 = false;
	private String season = null;
	private String buddyId = null;
	private String[] availableSeasons = null;
	private String[] displayNameAvailableSeasons = null;
	private SkiDaysListItemSharedLibrary listItemSummary = null;
	
	private DialogList dialogList;
	
	/**
	 * Header height relative to a width of 640; createView scales it to the real display width.
	 */
	private int headerHeight = -1;
	/**
	 * Decoded in LoadHeaderTask.doInBackground and handed to imageViewHeader in onPostExecute.
	 */
	private Bitmap bitmap;
	private String headerBackgroundImage = null;
	private String headerType = null;
	private String headerUrl = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.it_ski_days);
		// The time zone must be set before the task starts, because generateContent parses start
		// dates with this formatter and they are treated as UTC.
		simpleDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
		
		// The views are not bound here; findViewsById runs inside the task, so the views are only
		// bound once the task has run.
		loadJsonTask = new LoadJsonTask();
		loadJsonTask.execute();
	}

	/**
	 * Binds the common views, and the library-only views only when used_as_library is true; in the
	 * other mode those fields stay null, which is fine because only the library branch of
	 * createView touches them.
	 */
	private void findViewsById() {
		frameLayoutLoading = (FrameLayout) findViewById(R.id.frameLayoutLoading);
		textViewMessage = (TextView) findViewById(R.id.textViewMessage);
		progressBar = (ProgressBar) findViewById(R.id.progressBar);
		listView = (ListView) findViewById(R.id.listView);
		imageButtonResortName = (ImageButton) findViewById(R.id.imageButtonResortName);
		imageButtonStartdate = (ImageButton) findViewById(R.id.imageButtonStartdate);
		imageButtonDistanceDown = (ImageButton) findViewById(R.id.imageButtonDistanceDown);
		imageButtonAltitudeDown = (ImageButton) findViewById(R.id.imageButtonAltitudeDown);
		imageButtonSpeedMax = (ImageButton) findViewById(R.id.imageButtonSpeedMax);
		frameLayoutTotal = (FrameLayout) findViewById(R.id.frameLayoutTotal);
		textViewSkidays = (TextView) findViewById(R.id.textViewSkidays);
		textViewAltitudeDown = (TextView) findViewById(R.id.textViewAltitudeDown);
		textViewDistanceDown = (TextView) findViewById(R.id.textViewDistanceDown);
		textViewLifts = (TextView) findViewById(R.id.textViewLifts);
		textViewResorts = (TextView) findViewById(R.id.textViewResorts);
		textViewUsername = (TextView) findViewById(R.id.textViewUsername);
		linearLayoutAdvertisement = (LinearLayout) findViewById(R.id.linearLayoutAdvertisement);
		imageViewArrow = (ImageView) findViewById(R.id.imageViewArrow);
		linearLayoutTextButton = (LinearLayout) findViewById(R.id.linearLayoutTextButton);
		buttonOpenWebsite = (Button) findViewById(R.id.buttonOpenWebsite);
		
		if (getResources().getBoolean(R.bool.used_as_library)) {
			linearLayoutButtons = (LinearLayout) findViewById(R.id.linearLayoutButtons);
			linearLayoutButtonsSharedLibrary = (LinearLayout) findViewById(R.id.linearLayoutButtonsSharedLibrary);
			imageButtonResortNameSharedLibrary = (ImageButton) findViewById(R.id.imageButtonResortNameSharedLibrary);
			imageButtonStartdateSharedLibrary = (ImageButton) findViewById(R.id.imageButtonStartdateSharedLibrary);
			imageButtonValue1 = (ImageButton) findViewById(R.id.imageButtonValue1);
			imageButtonValue2 = (ImageButton) findViewById(R.id.imageButtonValue2);
			imageButtonValue3 = (ImageButton) findViewById(R.id.imageButtonValue3);
			// The season selector field is bound to the view with id frameLayoutSearch; createView
			// sets its icon and shows it only when seasons are available.
			frameLayoutSelectSeason = (FrameLayout) findViewById(R.id.frameLayoutSearch);
			frameLayoutHeader = (FrameLayout) findViewById(R.id.frameLayoutHeader);
			frameLayoutLoadingHeader = (FrameLayout) findViewById(R.id.frameLayoutLoadingHeader);
			imageViewHeader = (ImageView) findViewById(R.id.imageViewHeader);
		}
	}
	
	/**
	 * Runs only after generateContent returned 0, so every adapter it attaches has already been
	 * built; it ends by starting the upload task and hiding the loading overlay.
	 */
	@SuppressWarnings("deprecation") 
	private void createView() {
		if (!getResources().getBoolean(R.bool.used_as_library)) {
			// Start-date order is the default list on entry.
			listView.setAdapter(skiDaysListAdapterStartdate);
			listView.setOnItemClickListener(new OnItemClickListener() {

				public void onItemClick(AdapterView<?> parent, View view, int position,
						long id) {
					// Divider rows do nothing. A server track opens SkiDaysDetail with its track
					// id and the viewer id, while an unsent local row passes its folder name,
					// which generateContent stored in the resort-name slot.
					SkiDaysListItem listItem = (SkiDaysListItem) parent.getItemAtPosition(position);
					if (!listItem.isDivider()) {
						Intent intent = new Intent(getApplicationContext(), SkiDaysDetail.class);
						if (!listItem.isUnsent()) {
							intent.putExtra("trackId", listItem.getTrackId());
							intent.putExtra("id", SkiDays.this.id);
						}
						else {
							intent.putExtra("fileName", listItem.getResortName());
						}
						// Request code 1 is the one onActivityResult treats as a return from the
						// detail screen.
						startActivityForResult(intent, 1);
					}
				}
			});
			imageButtonResortName.setOnClickListener(new OnClickListener() {

				public void onClick(View v) {
					// Every sort handler follows one pattern: reset the other four buttons to
					// their normal left, center or right drawable, mark its own button with the
					// inverse drawable, then attach its adapter.
					imageButtonStartdate.setBackgroundResource(R.drawable.button_sort_center_selector);
					imageButtonDistanceDown.setBackgroundResource(R.drawable.button_sort_center_selector);
					imageButtonAltitudeDown.setBackgroundResource(R.drawable.button_sort_center_selector);
					imageButtonSpeedMax.setBackgroundResource(R.drawable.button_sort_right_selector);
					imageButtonResortName.setBackgroundResource(R.drawable.button_sort_left_inverse_selector);
					listView.setAdapter(skiDaysListAdapterResortName);
				}
			});
			imageButtonStartdate.setOnClickListener(new OnClickListener() {

				public void onClick(View v) {
					imageButtonResortName.setBackgroundResource(R.drawable.button_sort_left_selector);
					imageButtonDistanceDown.setBackgroundResource(R.drawable.button_sort_center_selector);
					imageButtonAltitudeDown.setBackgroundResource(R.drawable.button_sort_center_selector);
					imageButtonSpeedMax.setBackgroundResource(R.drawable.button_sort_right_selector);
					imageButtonStartdate.setBackgroundResource(R.drawable.button_sort_center_inverse_selector);
					listView.setAdapter(skiDaysListAdapterStartdate);
				}
			});
			imageButtonDistanceDown.setOnClickListener(new OnClickListener() {
				
				public void onClick(View v) {
					imageButtonResortName.setBackgroundResource(R.drawable.button_sort_left_selector);
					imageButtonStartdate.setBackgroundResource(R.drawable.button_sort_center_selector);
					imageButtonAltitudeDown.setBackgroundResource(R.drawable.button_sort_center_selector);
					imageButtonSpeedMax.setBackgroundResource(R.drawable.button_sort_right_selector);
					imageButtonDistanceDown.setBackgroundResource(R.drawable.button_sort_center_inverse_selector);
					listView.setAdapter(skiDaysListAdapterDistanceDown);
				}
			});
			imageButtonAltitudeDown.setOnClickListener(new OnClickListener() {
				
				public void onClick(View v) {
					imageButtonResortName.setBackgroundResource(R.drawable.button_sort_left_selector);
					imageButtonStartdate.setBackgroundResource(R.drawable.button_sort_center_selector);
					imageButtonDistanceDown.setBackgroundResource(R.drawable.button_sort_center_selector);
					imageButtonSpeedMax.setBackgroundResource(R.drawable.button_sort_right_selector);
					imageButtonAltitudeDown.setBackgroundResource(R.drawable.button_sort_center_inverse_selector);
					listView.setAdapter(skiDaysListAdapterAltitudeDown);
				}
			});
			imageButtonSpeedMax.setOnClickListener(new OnClickListener() {
				
				public void onClick(View v) {
					imageButtonResortName.setBackgroundResource(R.drawable.button_sort_left_selector);
					imageButtonStartdate.setBackgroundResource(R.drawable.button_sort_center_selector);
					imageButtonDistanceDown.setBackgroundResource(R.drawable.button_sort_center_selector);
					imageButtonAltitudeDown.setBackgroundResource(R.drawable.button_sort_center_selector);
					imageButtonSpeedMax.setBackgroundResource(R.drawable.button_sort_right_inverse_selector);
					listView.setAdapter(skiDaysListAdapterSpeedMax);
				}
			});
			
			// Totals appear only when viewing someone else's list; for the user's own list the
			// advertisement panel stays instead.
			if (id != -1) {
				textViewSkidays.setText(String.valueOf(skidaysTotal));
				textViewAltitudeDown.setText(String.valueOf(altitudeDownTotal) + " m");
				textViewDistanceDown.setText(decimalFormatShort.format(distanceDownTotal) + " km");
				textViewLifts.setText(String.valueOf(liftsTotal));
				textViewResorts.setText(String.valueOf(resortsTotal));
				textViewUsername.setText(username);
				frameLayoutTotal.setVisibility(View.VISIBLE);
				linearLayoutAdvertisement.setVisibility(View.GONE);
			}
			else {
				// The collapsed state survives restarts through the showAdvertisement preference,
				// which defaults to true and so starts expanded.
				if (!sharedPreferences.getBoolean("showAdvertisement", true)) {
		    		linearLayoutTextButton.setVisibility(View.GONE);
		    		imageViewArrow.setImageResource(R.drawable.arrow_up);
		    	}
				linearLayoutAdvertisement.setOnClickListener(new OnClickListener() {
					
					public void onClick(View v) {
						// Each tap flips the panel, swaps the arrow icon and commits the new state
						// right away, so the next instance opens the same way.
						if (linearLayoutTextButton.getVisibility() == View.VISIBLE) {
							linearLayoutTextButton.setVisibility(View.GONE);
							imageViewArrow.setImageResource(R.drawable.arrow_up);
							editor.putBoolean("showAdvertisement", false);
							editor.commit();
						}
						else {
							linearLayoutTextButton.setVisibility(View.VISIBLE);
							imageViewArrow.setImageResource(R.drawable.arrow_down);
							editor.putBoolean("showAdvertisement", true);
							editor.commit();
						}
					}
				});
				buttonOpenWebsite.setOnClickListener(new OnClickListener() {
					
					public void onClick(View v) {
						// Opens the web platform URL from the resources in whatever app handles
						// ACTION_VIEW for it.
						Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(getResources().getString(R.string.url_web_platform)));
				        startActivity(intent);
					}
				});
			}
		}
		else {
			if (headerBackgroundImage != null) {
				Display display = getWindowManager().getDefaultDisplay();
				int displayWidth = display.getWidth();
				// Keeps the header's aspect ratio against a width of 640, e.g. a 1080-pixel
				// display and headerHeight 200 give round(1080/640*200) = round(337.5) = 338.
				int displayHeight = Math.round(displayWidth/640f*headerHeight);
				LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(displayWidth, displayHeight);
				frameLayoutHeader.setLayoutParams(layoutParams);
				frameLayoutHeader.setVisibility(View.VISIBLE);
				
				// The image loads on its own task so the list can show while the header is still
				// loading.
				loadHeaderTask = new LoadHeaderTask();
				loadHeaderTask.execute();
			}
			
			if (valuesAvailable) {
				// Button icons come from the last row of the Value1 list, which is a sorted server
				// track, because summary and local rows are only ever put at the front. With one
				// value per track only button 3 shows, with two buttons 2 and 3 show, and with
				// three all show.
				if (skiDaysListItemsSharedLibraryValue2.size() == 0) {
					imageButtonValue1.setVisibility(View.GONE);
					imageButtonValue2.setVisibility(View.GONE);
					imageButtonValue3.setImageResource(skiDaysListItemsSharedLibraryValue1.get(skiDaysListItemsSharedLibraryValue1.size()-1).getIcon1());
				}
				else if (skiDaysListItemsSharedLibraryValue3.size() == 0) {
					imageButtonValue1.setVisibility(View.GONE);
					imageButtonValue2.setImageResource(skiDaysListItemsSharedLibraryValue1.get(skiDaysListItemsSharedLibraryValue1.size()-1).getIcon1());
					imageButtonValue3.setImageResource(skiDaysListItemsSharedLibraryValue1.get(skiDaysListItemsSharedLibraryValue1.size()-1).getIcon2());
				}
				else {
					imageButtonValue1.setImageResource(skiDaysListItemsSharedLibraryValue1.get(skiDaysListItemsSharedLibraryValue1.size()-1).getIcon1());
					imageButtonValue2.setImageResource(skiDaysListItemsSharedLibraryValue1.get(skiDaysListItemsSharedLibraryValue1.size()-1).getIcon2());
					imageButtonValue3.setImageResource(skiDaysListItemsSharedLibraryValue1.get(skiDaysListItemsSharedLibraryValue1.size()-1).getIcon3());
				}
			}
			else {
				// With no values, button 3 becomes the selected calendar button and the start-date
				// button is hidden; tapping it falls through to the Value1 adapter, which holds
				// every track because tracks with fewer than two values go only to that list.
				imageButtonValue1.setVisibility(View.GONE);
				imageButtonValue2.setVisibility(View.GONE);
				imageButtonValue3.setImageResource(R.drawable.icon_calendar);
				imageButtonValue3.setBackgroundResource(R.drawable.button_sort_right_inverse_selector);
				imageButtonStartdateSharedLibrary.setVisibility(View.GONE);
			}
			// Swaps the standard sort bar for the library one.
			linearLayoutButtons.setVisibility(View.GONE);
			linearLayoutButtonsSharedLibrary.setVisibility(View.VISIBLE);
			listView.setAdapter(skiDaysListAdapterSharedLibraryStartdate);
			listView.setOnItemClickListener(new OnItemClickListener() {

				public void onItemClick(AdapterView<?> parent, View view, int position,
						long id) {
					SkiDaysListItemSharedLibrary listItem = (SkiDaysListItemSharedLibrary) parent.getItemAtPosition(position);
					// Only rows that are not dividers and whose username field is null open the
					// detail screen.
					if (!listItem.isDivider() && listItem.username == null) {
						Intent intent = new Intent(getApplicationContext(), SkiDaysDetail.class);
						if (!listItem.isUnsent()) {
							intent.putExtra("trackId", listItem.getTrackId());
							intent.putExtra("id", SkiDays.this.id);
						}
						else {
							intent.putExtra("fileName", listItem.getResortName());
						}
						// type is added on top of the same extras as the standard click handler.
						intent.putExtra("type", type);
						startActivityForResult(intent, 1);
					}
				}
			});
			imageButtonResortNameSharedLibrary.setOnClickListener(new OnClickListener() {

				public void onClick(View v) {
					imageButtonStartdateSharedLibrary.setBackgroundResource(R.drawable.button_sort_center_selector);
					imageButtonValue1.setBackgroundResource(R.drawable.button_sort_center_selector);
					imageButtonValue2.setBackgroundResource(R.drawable.button_sort_center_selector);
					imageButtonValue3.setBackgroundResource(R.drawable.button_sort_right_selector);
					imageButtonResortNameSharedLibrary.setBackgroundResource(R.drawable.button_sort_left_inverse_selector);
					listView.setAdapter(skiDaysListAdapterSharedLibraryResortName);
				}
			});
			imageButtonStartdateSharedLibrary.setOnClickListener(new OnClickListener() {

				public void onClick(View v) {
					imageButtonResortNameSharedLibrary.setBackgroundResource(R.drawable.button_sort_left_selector);
					imageButtonValue1.setBackgroundResource(R.drawable.button_sort_center_selector);
					imageButtonValue2.setBackgroundResource(R.drawable.button_sort_center_selector);
					imageButtonValue3.setBackgroundResource(R.drawable.button_sort_right_selector);
					imageButtonStartdateSharedLibrary.setBackgroundResource(R.drawable.button_sort_center_inverse_selector);
					listView.setAdapter(skiDaysListAdapterSharedLibraryStartdate);
				}
			});
			imageButtonValue1.setOnClickListener(new OnClickListener() {
				
				public void onClick(View v) {
					imageButtonResortNameSharedLibrary.setBackgroundResource(R.drawable.button_sort_left_selector);
					imageButtonStartdateSharedLibrary.setBackgroundResource(R.drawable.button_sort_center_selector);
					imageButtonValue2.setBackgroundResource(R.drawable.button_sort_center_selector);
					imageButtonValue3.setBackgroundResource(R.drawable.button_sort_right_selector);
					imageButtonValue1.setBackgroundResource(R.drawable.button_sort_center_inverse_selector);
					listView.setAdapter(skiDaysListAdapterSharedLibraryValue1);
				}
			});
			imageButtonValue2.setOnClickListener(new OnClickListener() {
				
				public void onClick(View v) {
					imageButtonResortNameSharedLibrary.setBackgroundResource(R.drawable.button_sort_left_selector);
					imageButtonStartdateSharedLibrary.setBackgroundResource(R.drawable.button_sort_center_selector);
					imageButtonValue1.setBackgroundResource(R.drawable.button_sort_center_selector);
					imageButtonValue3.setBackgroundResource(R.drawable.button_sort_right_selector);
					imageButtonValue2.setBackgroundResource(R.drawable.button_sort_center_inverse_selector);
					// When tracks carry only two values, button 1 is hidden and button 2 shows the
					// first value's icon, so it must show the Value1 list rather than Value2.
					if (skiDaysListItemsSharedLibraryValue3.size() != 0) {
						listView.setAdapter(skiDaysListAdapterSharedLibraryValue2);
					}
					else {
						listView.setAdapter(skiDaysListAdapterSharedLibraryValue1);
					}
				}
			});
			imageButtonValue3.setOnClickListener(new OnClickListener() {
				
				public void onClick(View v) {
					imageButtonResortNameSharedLibrary.setBackgroundResource(R.drawable.button_sort_left_selector);
					imageButtonStartdateSharedLibrary.setBackgroundResource(R.drawable.button_sort_center_selector);
					imageButtonValue1.setBackgroundResource(R.drawable.button_sort_center_selector);
					imageButtonValue2.setBackgroundResource(R.drawable.button_sort_center_selector);
					imageButtonValue3.setBackgroundResource(R.drawable.button_sort_right_inverse_selector);
					// Button 3 always stands for the last value slot in use: the Value3 list with
					// three values, Value2 with two, Value1 with one or none.
					if (skiDaysListItemsSharedLibraryValue3.size() != 0) {
						listView.setAdapter(skiDaysListAdapterSharedLibraryValue3);
					}
					else if (skiDaysListItemsSharedLibraryValue2.size() != 0) {
						listView.setAdapter(skiDaysListAdapterSharedLibraryValue2);
					}
					else {
						listView.setAdapter(skiDaysListAdapterSharedLibraryValue1);
					}
				}
			});
			
			// Same totals block as the standard mode, filled from the "summary" object in library
			// mode.
			if (id != -1) {
				textViewSkidays.setText(String.valueOf(skidaysTotal));
				textViewAltitudeDown.setText(String.valueOf(altitudeDownTotal) + " m");
				textViewDistanceDown.setText(decimalFormatShort.format(distanceDownTotal) + " km");
				textViewLifts.setText(String.valueOf(liftsTotal));
				textViewResorts.setText(String.valueOf(resortsTotal));
				textViewUsername.setText(username);
				frameLayoutTotal.setVisibility(View.VISIBLE);
				linearLayoutAdvertisement.setVisibility(View.GONE);
			}
			
			// The season picker is offered only when the server sent available_seasons; the chosen
			// index comes back through dialogResult with DIALOG_SELECT_SEASON.
			if (availableSeasons != null) {
				frameLayoutSelectSeason.setOnClickListener(new OnClickListener() {
					
					public void onClick(View view) {
						dialogList = new DialogList(SkiDays.this, DIALOG_SELECT_SEASON, SkiDays.this, getResources().getString(R.string.it_select_season), displayNameAvailableSeasons);
						dialogList.show();
					}
				});
				((ImageView) frameLayoutSelectSeason.getChildAt(0)).setImageResource(R.drawable.filter_date_icon);
				frameLayoutSelectSeason.setVisibility(View.VISIBLE);
			}
		}
		
		// The upload of leftover recordings starts only after a successful load, so an error
		// screen or the login redirect never starts it.
		sendOldRecordingsTask = new SendOldRecordingsTask();
		sendOldRecordingsTask.execute();

		// Hidden last, after adapters and listeners are in place, so the user never sees an
		// unwired list.
		frameLayoutLoading.setVisibility(View.GONE);
	}
	
	/**
	 * Returns 0 on success, 1 when neither the network nor the cache gave data, 2 when the server
	 * answered "401", and 3 when the JSON root is not of the expected type;
	 * LoadJsonTask.onPostExecute turns each code into the next screen. A JSONException while
	 * parsing is printed and the method still returns 0.
	 */
	private int generateContent() {
		String url;
		
		if (getIntent().getExtras() != null) {
			// id falls back to -1 when the extra is absent, which selects the user's own list.
			id = getIntent().getExtras().getInt("id", -1);
			
			if (getIntent().getExtras().getString("type") != null) {
				type = getIntent().getExtras().getString("type");
			}
			// season and buddyId are read only in trophyDays2 mode; otherwise they keep their
			// defaults and stay out of the URL.
			if (getIntent().getExtras().getBoolean("trophyDays2")) {
				trophyDays2 = true;
				
				if (getIntent().getExtras().getString("season") != null) {
					season = getIntent().getExtras().getString("season");
				}
				if (getIntent().getExtras().getString("buddyId") != null) {
					buddyId = getIntent().getExtras().getString("buddyId");
				}
			}
			
			// headerHeight and the header tap target are read only when a background image was
			// passed, since createView shows the header only in that case.
			headerBackgroundImage = getIntent().getExtras().getString("headerBackgroundImage");
			if (headerBackgroundImage != null) {
				headerHeight = getIntent().getExtras().getInt("headerHeight");
				
				if (getIntent().getExtras().getString("headerType") != null) {
					headerType = getIntent().getExtras().getString("headerType");
					headerUrl = getIntent().getExtras().getString("headerUrl");
				}
			}
		}
		
		if (trophyDays2) {
			// Query built by hand, e.g. season "current" and buddyId "7" give
			// "?selected_season=current&buddy_id=7", buddyId alone gives "?buddy_id=7", and
			// neither adds nothing.
			url = getResources().getString(R.string.url_base) + getResources().getString(R.string.url_tracks_list_v3);
			if (season != null) {
				url += "?selected_season=" + season;
				if (buddyId != null) {
					url += "&buddy_id=" + buddyId;
				}
			}
			else if (buddyId != null) {
				url += "?buddy_id=" + buddyId;
			}
		}
		else {
			// Outside trophyDays2 mode the URL is the user's own diary, or the friend-details path
			// with the numeric id appended.
			if (id == -1) {
				url = getResources().getString(R.string.url_base) + getResources().getString(R.string.url_skidiary);
			}
			else {
				url = getResources().getString(R.string.url_base) + getResources().getString(R.string.url_friend_details) + id;
			}
		}
		
		String data;
		data = HttpManager.getInstance(getApplicationContext()).httpGet(url, true);
		// A network failure falls back to the last cached copy for the same URL; only when both
		// are missing does the method give up with 1.
		if (data == null) {
			data = CacheManager.getInstance(getApplicationContext()).retrieveData(url);
			if (data == null) {
				return 1;
			}
		}
		// The HTTP layer signals an authentication failure by returning the text "401", compared
		// case-insensitively; any other body is treated as JSON.
		if (data.compareToIgnoreCase("401") != 0) {
			try {
				if (trophyDays2) {
					// The root type is checked before any cast: trophyDays2 and friend responses
					// must be objects, the user's own diary an array, and a mismatch returns 3
					// before anything is cached.
					if (!(new JSONTokener(data).nextValue() instanceof JSONObject)) {
						return 3;
					}
				}
				else {
					if (id == -1) {
						if (!(new JSONTokener(data).nextValue() instanceof JSONArray)) {
							return 3;
						}
					}
					else {
						if (!(new JSONTokener(data).nextValue() instanceof JSONObject)) {
							return 3;
						}
					}
				}
				
				// Saved only after the type check passes, so a malformed answer never replaces the
				// cached copy; data that came from the cache is saved again as is.
				CacheManager.getInstance(getApplicationContext()).saveData(url, data);
				
				JSONArray jsonArray;
				JSONObject jsonObjectSummary = null;
				
				if (trophyDays2) {
					JSONObject jsonObject = (JSONObject) new JSONTokener(data).nextValue();
					if (!jsonObject.isNull("available_seasons")) {
						// Fills the raw and display season arrays by index, e.g. "current" gets
						// the current-season string, "all" the all-time string, and "2014" becomes
						// the season label followed by " 2014".
						JSONArray temp = jsonObject.getJSONArray("available_seasons");
						availableSeasons = new String[temp.length()];
						displayNameAvailableSeasons = new String[temp.length()];
						for (int i=0; i<temp.length(); i++) {
							availableSeasons[i] = temp.getString(i);
							if (availableSeasons[i].compareToIgnoreCase("current") == 0) {
								displayNameAvailableSeasons[i] = getResources().getString(R.string.it_current_season);
							}
							else if (availableSeasons[i].compareToIgnoreCase("all") == 0) {
								displayNameAvailableSeasons[i] = getResources().getString(R.string.it_all_time);
							}
							else {
								displayNameAvailableSeasons[i] = getResources().getString(R.string.it_season) + " " + availableSeasons[i];
							}
						}
						
						// selected_season and summary are read only when available_seasons is
						// present, so without it season keeps its value from the extras and no
						// summary row is built.
						if (!jsonObject.isNull("selected_season")) {
							season = jsonObject.getString("selected_season");
						}
						
						if (!jsonObject.isNull("summary")) {
							jsonObjectSummary = jsonObject.getJSONObject("summary");
						}
					}
					
					// With no tracks key an empty array is used, so the list can still show local
					// recordings and the summary.
					if (!jsonObject.isNull("tracks")) {
						jsonArray = jsonObject.getJSONArray("tracks");
					}
					else {
						jsonArray = new JSONArray();
					}
				}
				else {
					if (id == -1) {
						// The user's own diary is a bare array of tracks; a friend's response
						// wraps the tracks in an object next to its summary.
						jsonArray = (JSONArray) new JSONTokener(data).nextValue();
					}
					else {
						JSONObject jsonObject = (JSONObject) new JSONTokener(data).nextValue();
						jsonArray = jsonObject.getJSONArray("tracks");
					}
				}
				
				if (!getResources().getBoolean(R.bool.used_as_library)) {
					// Each track yields a display string and a separate numeric sort key per
					// column; missing keys keep the zero defaults such as "0 km".
					for (int i=0; i<jsonArray.length(); i++) {
						String resortName = "";
						String startdate = "";
						long startdateSort = 0;
						String distanceDown = "0 km";
						double distanceDownSort = 0;
						String altitudeDown = "0 m";
						int altitudeDownSort = 0;
						String speedMax = "0 km/h";
						double speedMaxSort = 0;
						int trackId = 0;
						boolean geometryProcessed = false;
						boolean hasPhotos = false;
						
						JSONObject temp = jsonArray.getJSONObject(i);
						
						if (!temp.isNull("resort_name")) {
							resortName = temp.getString("resort_name");
						}
						if (!temp.isNull("startdate")) {
							try {
								// The trailing "Z" in the server value is not in the pattern, and
								// DateFormat.parse(String) ignores text after the parsed part; on
								// a ParseException the row keeps an empty date and sort key 0.
								Date date = simpleDateFormat.parse(temp.getString("startdate"));
								startdate = dateFormatDate.format(date) + " " + dateFormatTime.format(date);
								startdateSort = date.getTime();
							} catch (ParseException e) {
								e.printStackTrace();
							}
						}
						if (!temp.isNull("distance_down")) {
							distanceDownSort = temp.getDouble("distance_down");
							// e.g. 12.5 gives "12.50 km".
							distanceDown = decimalFormat.format(distanceDownSort) + " km";
						}
						if (!temp.isNull("altitude_down")) {
							altitudeDownSort = temp.getInt("altitude_down");
							altitudeDown = altitudeDownSort + " m";
						}
						if (!temp.isNull("speed_max")) {
							speedMaxSort = temp.getDouble("speed_max");
							// Math.round gives whole km/h, e.g. 87.6 gives "88 km/h"; a restricted
							// maximum then becomes "> 88 km/h".
							speedMax = Math.round(speedMaxSort) + " km/h";
						}
						if (!temp.isNull("speed_max_restricted") && temp.getBoolean("speed_max_restricted")) {
							speedMax = "> " + speedMax;
						}
						if (!temp.isNull("track_id")) {
							trackId = temp.getInt("track_id");
						}
						if (!temp.isNull("geometry_processed")) {
							geometryProcessed = temp.getBoolean("geometry_processed");
						}
						if (!temp.isNull("has_photos")) {
							hasPhotos = temp.getBoolean("has_photos");
						}
						
						// One object goes into all five lists, so a row changed through one list
						// changes in every sort order.
						SkiDaysListItem skiDaysListItem = new SkiDaysListItem(resortName, startdate, startdateSort, distanceDown, distanceDownSort, altitudeDown, altitudeDownSort, speedMax, speedMaxSort, trackId, false, false, geometryProcessed, hasPhotos);
						skiDaysListItemsResortName.add(skiDaysListItem);
						skiDaysListItemsStartdate.add(skiDaysListItem);
						skiDaysListItemsDistanceDown.add(skiDaysListItem);
						skiDaysListItemsAltitudeDown.add(skiDaysListItem);
						skiDaysListItemsSpeedMax.add(skiDaysListItem);
					}
					// Sorted only after all tracks are added; local unsent rows are inserted
					// afterwards so they stay at the top whatever the comparator.
					Collections.sort(skiDaysListItemsResortName, ComparatorResortName.getInstance());
					Collections.sort(skiDaysListItemsStartdate, ComparatorStartdate.getInstance());
					Collections.sort(skiDaysListItemsDistanceDown, ComparatorDistanceDown.getInstance());
					Collections.sort(skiDaysListItemsAltitudeDown, ComparatorAltitudeDown.getInstance());
					Collections.sort(skiDaysListItemsSpeedMax, ComparatorSpeedMax.getInstance());
				}
				else {
					// Library mode formats values through a UnitsManager class found by name at
					// run time. If any lookup fails the exception is printed, and the methods and
					// unit labels not yet reached stay null.
					Method getInstance;
					Method getDistanceFloat = null;
					Method getKilometerMile;
					Method getAltitude = null;
					Method getMeterFoot;
					Method getDistanceInt = null;
					Method getKilometersMilesPerHour;
					
					Class<?> classUnitsManager;
					Object objectUnitsManager = null;
					
					String kilometerMile = null;
					String meterFoot = null;
					String kilometersMilesPerHour = null;
					
					try {
						// All getMethod lookups happen before the three unit labels are read, so a
						// single missing method leaves all three labels null.
						classUnitsManager = Class.forName("com.fenbevio.manager.UnitsManager");
						
						getInstance = classUnitsManager.getMethod("getInstance", Context.class);
						objectUnitsManager = getInstance.invoke(null, getApplicationContext());
						
						getDistanceFloat = classUnitsManager.getMethod("getDistance", float.class, int.class);
						getKilometerMile = classUnitsManager.getMethod("getKilometerMile");
						getAltitude = classUnitsManager.getMethod("getAltitude", int.class);
						getMeterFoot = classUnitsManager.getMethod("getMeterFoot");
						getDistanceInt = classUnitsManager.getMethod("getDistance", int.class);
						getKilometersMilesPerHour = classUnitsManager.getMethod("getKilometersMilesPerHour");
						
						kilometerMile = (String) getKilometerMile.invoke(objectUnitsManager);
						meterFoot = (String) getMeterFoot.invoke(objectUnitsManager);
						kilometersMilesPerHour = (String) getKilometersMilesPerHour.invoke(objectUnitsManager);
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
					
					// A summary row is built only for trophyDays2 responses that carried a summary
					// object.
					if (trophyDays2 && jsonObjectSummary != null) {
						String summaryAltitudeDown = "0 " + meterFoot;
						String summaryDistanceDown = "0 " + kilometerMile;
						String summaryLifts = "0";
						String summaryResorts = "0";
						String summarySkidays = "0";
						String summaryUsername = "";
						String summaryView = "";
						String summaryDays = "0";
						String summaryAltitudeUp = "0 " + meterFoot;
						String summaryDistanceTotal = "0 " + kilometerMile;
						
						try {
							if (!jsonObjectSummary.isNull("altitude_down")) {
								// The double is cut to an int before conversion, e.g. 1234.9
								// becomes 1234, then the UnitsManager result is joined with the
								// altitude unit label.
								summaryAltitudeDown = getAltitude.invoke(objectUnitsManager, (int) jsonObjectSummary.getDouble("altitude_down")) + " " + meterFoot;
							}
							if (!jsonObjectSummary.isNull("distance_down")) {
								// The distance is truncated the same way, e.g. 45.8 km goes in as
								// 45.
								summaryDistanceDown = getDistanceInt.invoke(objectUnitsManager, (int) jsonObjectSummary.getDouble("distance_down")) + " " + kilometerMile;
							}
							if (!jsonObjectSummary.isNull("lifts")) {
								summaryLifts = "" + jsonObjectSummary.getInt("lifts");
							}
							if (!jsonObjectSummary.isNull("resorts")) {
								summaryResorts = "" + jsonObjectSummary.getInt("resorts");
							}
							if (!jsonObjectSummary.isNull("skidays")) {
								summarySkidays = "" + jsonObjectSummary.getInt("skidays");
							}
							if (!jsonObjectSummary.isNull("username")) {
								summaryUsername = jsonObjectSummary.getString("username");
							}
							
							String temp;
							// The label follows the same season mapping as the dialog entries,
							// using season as set from the extras or from selected_season.
							if (season.compareToIgnoreCase("current") == 0) {
								temp = getResources().getString(R.string.it_current_season);
							}
							else if (season.compareToIgnoreCase("all") == 0) {
								temp = getResources().getString(R.string.it_all_time);
							}
							else {
								temp = getResources().getString(R.string.it_season) + " " + season;
							}
							
							// The seven-string constructor builds the summary row; view, days,
							// altitudeUp and distanceTotal are set on its public fields
							// afterwards.
							listItemSummary = new SkiDaysListItemSharedLibrary(summaryAltitudeDown,
																			   summaryDistanceDown,
																			   summaryLifts,
																			   summaryResorts,
																			   summarySkidays,
																			   summaryUsername,
																			   temp);
							
							if (!jsonObjectSummary.isNull("view")) {
								summaryView = jsonObjectSummary.getString("view");
							}
							if (!jsonObjectSummary.isNull("days")) {
								summaryDays = "" + jsonObjectSummary.getInt("days");
							}
							if (!jsonObjectSummary.isNull("altitude_up")) {
								summaryAltitudeUp = getAltitude.invoke(objectUnitsManager, (int) jsonObjectSummary.getDouble("altitude_up")) + " " + meterFoot;
							}
							if (!jsonObjectSummary.isNull("distance_total")) {
								summaryDistanceTotal = getDistanceInt.invoke(objectUnitsManager, (int) jsonObjectSummary.getDouble("distance_total")) + " " + kilometerMile;
							}
							
							listItemSummary.view = summaryView;
							listItemSummary.days = summaryDays;
							listItemSummary.altitudeUp = summaryAltitudeUp;
							listItemSummary.distanceTotal = summaryDistanceTotal;
						} catch (IllegalArgumentException e) {
							e.printStackTrace();
						} catch (IllegalAccessException e) {
							e.printStackTrace();
						} catch (InvocationTargetException e) {
							e.printStackTrace();
						}
					}
					
					// Each track carries up to three server-defined values, each with an icon, a
					// number and a unit, instead of the fixed columns of the standard mode.
					for (int i=0; i<jsonArray.length(); i++) {
						int trackTypeIcon = -1;
						String resortName = "";
						String startdate = "";
						long startdateSort = 0;
						int icon1 = -1;
						double value1 = 0;
						String text1 = "";
						int icon2 = -1;
						double value2 = 0;
						String text2 = "";
						int icon3 = -1;
						double value3 = 0;
						String text3 = "";
						int trackId = 0;
						boolean geometryProcessed = false;
						boolean hasPhotos = false;
						
						JSONObject temp = jsonArray.getJSONObject(i);
						
						if (!temp.isNull("track_type_icon")) {
							try {
								// The server sends an icon file name; the part before the first
								// dot is looked up as a drawable in this package, e.g. "name.png"
								// looks up "name". getIdentifier returns 0 when no such drawable
								// exists.
								trackTypeIcon = getResources().getIdentifier(temp.getString("track_type_icon").split("\\.")[0], "drawable", getPackageName());
							}
							catch (Exception e) {
								e.printStackTrace();
							}
						}
						if (!temp.isNull("resort_name")) {
							resortName = temp.getString("resort_name");
						}
						if (!temp.isNull("startdate")) {
							try {
								Date date = simpleDateFormat.parse(temp.getString("startdate"));
								startdate = dateFormatDate.format(date) + " " + dateFormatTime.format(date);
								startdateSort = date.getTime();
							} catch (ParseException e) {
								e.printStackTrace();
							}
						}
						// Entry 0 fills slot 1 and entry 1 fills slot 2; every later entry falls
						// into the else branch and overwrites slot 3, so with more than three
						// entries the last one wins.
						JSONArray values = temp.getJSONArray("values");
						if (values.length() > 0) {
							// One track with values is enough to switch createView to the value
							// buttons.
							valuesAvailable = true;
						}
						for (int j=0; j<values.length(); j++) {
							JSONObject value = values.getJSONObject(j);
							
							if (j == 0) {
								if (!value.isNull("icon")) {
									try {
										icon1 = getResources().getIdentifier(value.getString("icon").split("\\.")[0], "drawable", getPackageName());
									}
									catch (Exception e) {
										e.printStackTrace();
									}
								}
								if (!value.isNull("value")) {
									value1 = value.getDouble("value");
								}
								if (!value.isNull("unit")) {
									String unit = value.getString("unit");
									
									try {
										// "km" is converted with the float getDistance and
										// formatted with two decimals, "m" with getAltitude on the
										// truncated value, and "kmh" with the int getDistance plus
										// the speed label. Any other unit leaves the text empty.
										if (unit.compareToIgnoreCase("km") == 0) {
											text1 = decimalFormat.format(getDistanceFloat.invoke(objectUnitsManager, (float) value1, 2)) + " " + kilometerMile;
										}
										else if (unit.compareToIgnoreCase("m") == 0) {
											text1 = getAltitude.invoke(objectUnitsManager, (int) value1) + " " + meterFoot;
										}
										else if (unit.compareToIgnoreCase("kmh") == 0) {
											text1 = getDistanceInt.invoke(objectUnitsManager, (int) value1) + " " + kilometersMilesPerHour;
										}
									} catch (IllegalArgumentException e) {
										e.printStackTrace();
									} catch (IllegalAccessException e) {
										e.printStackTrace();
									} catch (InvocationTargetException e) {
										e.printStackTrace();
									}
								}
								else {
									// Without a unit the value is shown as a truncated whole
									// number, e.g. 7.9 becomes "7".
									text1 = String.valueOf((int) value1);
								}
								// A restricted value gets a "> " prefix after the unit text is
								// built.
								if (!value.isNull("restricted_value") && value.getBoolean("restricted_value")) {
									text1 = "> " + text1;
								}
							}
							else if (j == 1) {
								// Slot 2 follows the same icon, unit and restriction rules as slot
								// 1.
								if (!value.isNull("icon")) {
									try {
										icon2 = getResources().getIdentifier(value.getString("icon").split("\\.")[0], "drawable", getPackageName());
									}
									catch (Exception e) {
										e.printStackTrace();
									}
								}
								if (!value.isNull("value")) {
									value2 = value.getDouble("value");
								}
								if (!value.isNull("unit")) {
									String unit = value.getString("unit");
									
									try {
										if (unit.compareToIgnoreCase("km") == 0) {
											text2 = decimalFormat.format(getDistanceFloat.invoke(objectUnitsManager, (float) value2, 2)) + " " + kilometerMile;
										}
										else if (unit.compareToIgnoreCase("m") == 0) {
											text2 = getAltitude.invoke(objectUnitsManager, (int) value2) + " " + meterFoot;
										}
										else if (unit.compareToIgnoreCase("kmh") == 0) {
											text2 = getDistanceInt.invoke(objectUnitsManager, (int) value2) + " " + kilometersMilesPerHour;
										}
									} catch (IllegalArgumentException e) {
										e.printStackTrace();
									} catch (IllegalAccessException e) {
										e.printStackTrace();
									} catch (InvocationTargetException e) {
										e.printStackTrace();
									}
								}
								else {
									text2 = String.valueOf((int) value2);
								}
								if (!value.isNull("restricted_value") && value.getBoolean("restricted_value")) {
									text2 = "> " + text2;
								}
							}
							else {
								// Slot 3 follows the same rules and is rewritten by every entry
								// from index 2 on.
								if (!value.isNull("icon")) {
									try {
										icon3 = getResources().getIdentifier(value.getString("icon").split("\\.")[0], "drawable", getPackageName());
									}
									catch (Exception e) {
										e.printStackTrace();
									}
								}
								if (!value.isNull("value")) {
									value3 = value.getDouble("value");
								}
								if (!value.isNull("unit")) {
									String unit = value.getString("unit");
									
									try {
										if (unit.compareToIgnoreCase("km") == 0) {
											text3 = decimalFormat.format(getDistanceFloat.invoke(objectUnitsManager, (float) value3, 2)) + " " + kilometerMile;
										}
										else if (unit.compareToIgnoreCase("m") == 0) {
											text3 = getAltitude.invoke(objectUnitsManager, (int) value3) + " " + meterFoot;
										}
										else if (unit.compareToIgnoreCase("kmh") == 0) {
											text3 = getDistanceInt.invoke(objectUnitsManager, (int) value3) + " " + kilometersMilesPerHour;
										}
									} catch (IllegalArgumentException e) {
										e.printStackTrace();
									} catch (IllegalAccessException e) {
										e.printStackTrace();
									} catch (InvocationTargetException e) {
										e.printStackTrace();
									}
								}
								else {
									text3 = String.valueOf((int) value3);
								}
								if (!value.isNull("restricted_value") && value.getBoolean("restricted_value")) {
									text3 = "> " + text3;
								}
							}
						}
						
						if (!temp.isNull("track_id")) {
							trackId = temp.getInt("track_id");
						}
						if (!temp.isNull("geometry_processed")) {
							geometryProcessed = temp.getBoolean("geometry_processed");
						}
						if (!temp.isNull("has_photos")) {
							hasPhotos = temp.getBoolean("has_photos");
						}
						
						// Every track goes into the name and date lists. Three values put it into
						// all three value lists, two into the first two, and zero or one into
						// Value1 only, so Value1 always holds every track.
						SkiDaysListItemSharedLibrary skiDaysListItemSharedLibrary = new SkiDaysListItemSharedLibrary(trackTypeIcon, resortName, startdate, startdateSort, icon1, value1, text1, icon2, value2, text2, icon3, value3, text3, trackId, false, false, geometryProcessed, hasPhotos);
						skiDaysListItemsSharedLibraryResortName.add(skiDaysListItemSharedLibrary);
						skiDaysListItemsSharedLibraryStartdate.add(skiDaysListItemSharedLibrary);
						if (values.length() == 3) {
							skiDaysListItemsSharedLibraryValue1.add(skiDaysListItemSharedLibrary);
							skiDaysListItemsSharedLibraryValue2.add(skiDaysListItemSharedLibrary);
							skiDaysListItemsSharedLibraryValue3.add(skiDaysListItemSharedLibrary);
						}
						else if (values.length() == 2) {
							skiDaysListItemsSharedLibraryValue1.add(skiDaysListItemSharedLibrary);
							skiDaysListItemsSharedLibraryValue2.add(skiDaysListItemSharedLibrary);
						}
						else {
							skiDaysListItemsSharedLibraryValue1.add(skiDaysListItemSharedLibrary);
						}
					}
					// The summary row is inserted at index 0 only after sorting, so it stays first
					// in every order.
					Collections.sort(skiDaysListItemsSharedLibraryResortName, ComparatorResortNameSharedLibrary.getInstance());
					Collections.sort(skiDaysListItemsSharedLibraryStartdate, ComparatorStartdateSharedLibrary.getInstance());
					if (listItemSummary != null) {
						skiDaysListItemsSharedLibraryResortName.add(0, listItemSummary);
						skiDaysListItemsSharedLibraryStartdate.add(0, listItemSummary);
					}
					// Only the value lists that have rows are sorted and given the summary row;
					// the same size checks pick which adapters are built later.
					if (skiDaysListItemsSharedLibraryValue3.size() != 0) {
						Collections.sort(skiDaysListItemsSharedLibraryValue1, ComparatorValue1.getInstance());
						Collections.sort(skiDaysListItemsSharedLibraryValue2, ComparatorValue2.getInstance());
						Collections.sort(skiDaysListItemsSharedLibraryValue3, ComparatorValue3.getInstance());
						
						if (listItemSummary != null) {
							skiDaysListItemsSharedLibraryValue1.add(0, listItemSummary);
							skiDaysListItemsSharedLibraryValue2.add(0, listItemSummary);
							skiDaysListItemsSharedLibraryValue3.add(0, listItemSummary);
						}
					}
					else if (skiDaysListItemsSharedLibraryValue2.size() != 0) {
						Collections.sort(skiDaysListItemsSharedLibraryValue1, ComparatorValue1.getInstance());
						Collections.sort(skiDaysListItemsSharedLibraryValue2, ComparatorValue2.getInstance());
						
						if (listItemSummary != null) {
							skiDaysListItemsSharedLibraryValue1.add(0, listItemSummary);
							skiDaysListItemsSharedLibraryValue2.add(0, listItemSummary);
						}
					}
					else {
						Collections.sort(skiDaysListItemsSharedLibraryValue1, ComparatorValue1.getInstance());
						
						if (listItemSummary != null) {
							skiDaysListItemsSharedLibraryValue1.add(0, listItemSummary);
						}
					}
					
					// A friend's totals come from "summary" in library mode, read again from the
					// raw text since jsonObject from the earlier branch is out of scope.
					if (id != -1) {
						JSONObject jsonObject = (JSONObject) new JSONTokener(data).nextValue();
						if (!jsonObject.isNull("summary")) {
							JSONObject temp = jsonObject.getJSONObject("summary");
							
							if (temp != null) {
								if (!temp.isNull("skidays")) {
									skidaysTotal = temp.getInt("skidays");
								}
								if (!temp.isNull("altitude_down")) {
									altitudeDownTotal = temp.getInt("altitude_down");
								}
								if (!temp.isNull("distance_down")) {
									distanceDownTotal = temp.getDouble("distance_down");
								}
								if (!temp.isNull("lifts")) {
									liftsTotal = temp.getInt("lifts");
								}
								if (!temp.isNull("resorts")) {
									resortsTotal = temp.getInt("resorts");
								}
								if (!temp.isNull("username")) {
									username = temp.getString("username");
								}
							}
						}
					}
				}
			
				// Only the user's own list scans local recordings; the folder being recorded right
				// now must be known first so it is neither deleted nor listed as unsent.
				if (id == -1) {
					if (isServiceRunning()) {
						Intent intent = new Intent(this, RecordingService.class);
				 		bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
				 		// Waits until onServiceConnected sets bound, because recordingService is
				 		// null until then.
				 		while (true) {
				 			if (bound) {
								break;
							}
				 		}
				 		// The service timestamp as a string is the folder name of the active
				 		// recording.
				 		fileNameCurrent = String.valueOf(recordingService.getTimestampCurrent());
				 		 
				 		// Unbinds right after reading the timestamp; bound is cleared first so the
				 		// flag matches the state.
				 		if (bound) {
				 			bound = false;
				 			unbindService(serviceConnection);
				 		}
					}
			 		
					if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(Environment.getExternalStorageState())) {
				        File filePath = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + getResources().getString(R.string.path_recordings));
				        // mkdirs makes sure the folder exists; list() returns null when the path
				        // is not a directory, which the null check covers.
				        filePath.mkdirs();
				        String[] fileNames;
				    	fileNames = filePath.list();
				    	if (fileNames != null && fileNames.length != 0) {
				    		for (int i=0; i<fileNames.length; i++) {
				    			// Each folder other than the active one is checked: an empty
				    			// folder is deleted, and a folder without a file named like the
				    			// folder itself, e.g. folder T without file T, is treated as
				    			// damaged and deleted with its contents.
				    			if (fileNameCurrent.compareToIgnoreCase(fileNames[i]) != 0) {
				    				File fPath = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + getResources().getString(R.string.path_recordings) + "/" + fileNames[i]);
				    		    	fPath.mkdir();
				    		    	String[] fNames;
				    		    	fNames = fPath.list();
				    		    	if (fNames == null || fNames.length == 0) {
				    		    		fPath.delete();
				    		    	}
				    		    	else {
				    		    		boolean damaged = true;
				    		    		for (int j=0; j<fNames.length; j++) {
				    		    			if (fNames[j].compareToIgnoreCase(fileNames[i]) == 0) {
				    		    				damaged = false;
				    		    			}
				    		    		}
				    		    		if (damaged) {
				    		    			File files[] = fPath.listFiles();
				    		    			for (int j=0; j<files.length; j++) {
				    		    				files[j].delete();
				    		    			}
				    		    			fPath.delete();
				    		    		}
				    		    	}
				    			}
				    		}
				    	}
				    	
				    	// Listed again after cleanup; the unsent section is shown unless nothing
				    	// is left or only the active recording remains.
				    	fileNames = filePath.list();
				    	if (fileNames != null && fileNames.length != 0) {
				    		if (fileNames.length != 1 || fileNameCurrent.compareToIgnoreCase(fileNames[0]) != 0) {
				    			if (!getResources().getBoolean(R.bool.used_as_library)) {
					    			// The blank row is added at 0 and the heading then at 0 above
					    			// it; each folder row is added at 1, giving heading, folder
					    			// rows in reverse listing order, blank row, then server
					    			// tracks.
					    			SkiDaysListItem skiDaysListItem = new SkiDaysListItem("", "", 0, "", 0, "", 0, "", 0, 0, true, true, false, false);
					    			skiDaysListItemsResortName.add(0, skiDaysListItem);
					    			skiDaysListItemsStartdate.add(0, skiDaysListItem);
					    			skiDaysListItemsDistanceDown.add(0, skiDaysListItem);
					    			skiDaysListItemsAltitudeDown.add(0, skiDaysListItem);
					    			skiDaysListItemsSpeedMax.add(0, skiDaysListItem);
					    			skiDaysListItem = new SkiDaysListItem(getResources().getString(R.string.it_not_yet_sent), "", 0, "", 0, "", 0, "", 0, 0, true, true, false, false);
					    			skiDaysListItemsResortName.add(0, skiDaysListItem);
					    			skiDaysListItemsStartdate.add(0, skiDaysListItem);
					    			skiDaysListItemsDistanceDown.add(0, skiDaysListItem);
					    			skiDaysListItemsAltitudeDown.add(0, skiDaysListItem);
					    			skiDaysListItemsSpeedMax.add(0, skiDaysListItem);
					    			for (int i=0; i<fileNames.length; i++) {
					    				if (fileNameCurrent.compareToIgnoreCase(fileNames[i]) != 0) {
					    					// The folder name is read as epoch milliseconds for
					    					// the displayed date, and the name itself goes into
					    					// the resort-name slot so the click handler can send
					    					// it as fileName.
					    					Date date = new Date(Long.parseLong(fileNames[i]));
						    				String startdate = dateFormatDate.format(date) + " " + dateFormatTime.format(date);
						    				skiDaysListItem = new SkiDaysListItem(fileNames[i], startdate, 0, "", 0, "", 0, "", 0, 0, true, false, false, false);
											skiDaysListItemsResortName.add(1, skiDaysListItem);
											skiDaysListItemsStartdate.add(1, skiDaysListItem);
											skiDaysListItemsDistanceDown.add(1, skiDaysListItem);
											skiDaysListItemsAltitudeDown.add(1, skiDaysListItem);
											skiDaysListItemsSpeedMax.add(1, skiDaysListItem);
					    				}
									}
				    			}
				    			else {
				    				// Same heading, blank row and folder rows as the standard
				    				// mode, but added only to the value lists that have rows, so
				    				// each adapter built below sees them.
				    				SkiDaysListItemSharedLibrary skiDaysListItem = new SkiDaysListItemSharedLibrary(0, "", "", 0, 0, 0, "", 0, 0, "", 0, 0, "", 0, true, true, false, false);
				    				skiDaysListItemsSharedLibraryResortName.add(0, skiDaysListItem);
				    				skiDaysListItemsSharedLibraryStartdate.add(0, skiDaysListItem);
				    				if (skiDaysListItemsSharedLibraryValue3.size() != 0) {
				    					skiDaysListItemsSharedLibraryValue1.add(0, skiDaysListItem);
				    					skiDaysListItemsSharedLibraryValue2.add(0, skiDaysListItem);
				    					skiDaysListItemsSharedLibraryValue3.add(0, skiDaysListItem);
				    				}
				    				else if (skiDaysListItemsSharedLibraryValue2.size() != 0) {
				    					skiDaysListItemsSharedLibraryValue1.add(0, skiDaysListItem);
				    					skiDaysListItemsSharedLibraryValue2.add(0, skiDaysListItem);
				    				}
				    				else {
				    					skiDaysListItemsSharedLibraryValue1.add(0, skiDaysListItem);
				    				}
				    				skiDaysListItem = new SkiDaysListItemSharedLibrary(0, getResources().getString(R.string.it_not_yet_sent), "", 0, 0, 0, "", 0, 0, "", 0, 0, "", 0, true, true, false, false);
				    				skiDaysListItemsSharedLibraryResortName.add(0, skiDaysListItem);
				    				skiDaysListItemsSharedLibraryStartdate.add(0, skiDaysListItem);
				    				if (skiDaysListItemsSharedLibraryValue3.size() != 0) {
				    					skiDaysListItemsSharedLibraryValue1.add(0, skiDaysListItem);
				    					skiDaysListItemsSharedLibraryValue2.add(0, skiDaysListItem);
				    					skiDaysListItemsSharedLibraryValue3.add(0, skiDaysListItem);
				    				}
				    				else if (skiDaysListItemsSharedLibraryValue2.size() != 0) {
				    					skiDaysListItemsSharedLibraryValue1.add(0, skiDaysListItem);
				    					skiDaysListItemsSharedLibraryValue2.add(0, skiDaysListItem);
				    				}
				    				else {
				    					skiDaysListItemsSharedLibraryValue1.add(0, skiDaysListItem);
				    				}
				    				for (int i=0; i<fileNames.length; i++) {
					    				if (fileNameCurrent.compareToIgnoreCase(fileNames[i]) != 0) {
					    					Date date = new Date(Long.parseLong(fileNames[i]));
						    				String startdate = dateFormatDate.format(date) + " " + dateFormatTime.format(date);
						    				skiDaysListItem = new SkiDaysListItemSharedLibrary(0, fileNames[i], startdate, 0, 0, 0, "", 0, 0, "", 0, 0, "", 0, true, false, false, false);
						    				skiDaysListItemsSharedLibraryResortName.add(1, skiDaysListItem);
						    				skiDaysListItemsSharedLibraryStartdate.add(1, skiDaysListItem);
						    				if (skiDaysListItemsSharedLibraryValue3.size() != 0) {
						    					skiDaysListItemsSharedLibraryValue1.add(1, skiDaysListItem);
						    					skiDaysListItemsSharedLibraryValue2.add(1, skiDaysListItem);
						    					skiDaysListItemsSharedLibraryValue3.add(1, skiDaysListItem);
						    				}
						    				else if (skiDaysListItemsSharedLibraryValue2.size() != 0) {
						    					skiDaysListItemsSharedLibraryValue1.add(1, skiDaysListItem);
						    					skiDaysListItemsSharedLibraryValue2.add(1, skiDaysListItem);
						    				}
						    				else {
						    					skiDaysListItemsSharedLibraryValue1.add(1, skiDaysListItem);
						    				}
					    				}
									}
				    			}
					    	}
				    	}
					}
				}
				else {
					// Friend view in standard mode reads its totals from a "total" object and the
					// username from the top level.
					JSONObject jsonObject = (JSONObject) new JSONTokener(data).nextValue();
					if (!jsonObject.isNull("total")) {
						JSONObject temp = jsonObject.getJSONObject("total");
						
						if (temp != null) {
							if (!temp.isNull("skidays")) {
								skidaysTotal = temp.getInt("skidays");
							}
							if (!temp.isNull("altitude_down")) {
								altitudeDownTotal = temp.getInt("altitude_down");
							}
							if (!temp.isNull("distance_down")) {
								distanceDownTotal = temp.getDouble("distance_down");
							}
							if (!temp.isNull("lifts")) {
								liftsTotal = temp.getInt("lifts");
							}
							if (!temp.isNull("resorts")) {
								resortsTotal = temp.getInt("resorts");
							}
						}
					}
					if (!jsonObject.isNull("username")) {
						username = jsonObject.getString("username");
					}
				}
				
				if (!getResources().getBoolean(R.bool.used_as_library)) {
					// Adapters are built only after every insertion, so they wrap the finished
					// lists; createView attaches them later.
					skiDaysListAdapterResortName = new SkiDaysListAdapter(getApplicationContext(), skiDaysListItemsResortName);
					skiDaysListAdapterStartdate = new SkiDaysListAdapter(getApplicationContext(), skiDaysListItemsStartdate);
					skiDaysListAdapterDistanceDown = new SkiDaysListAdapter(getApplicationContext(), skiDaysListItemsDistanceDown);
					skiDaysListAdapterAltitudeDown = new SkiDaysListAdapter(getApplicationContext(), skiDaysListItemsAltitudeDown);
					skiDaysListAdapterSpeedMax = new SkiDaysListAdapter(getApplicationContext(), skiDaysListItemsSpeedMax);
				}
				else {
					// For one specific app_id value the adapter class is loaded by name from
					// another package and cast to this one's adapter type; if that fails the
					// exception is printed and the adapters stay null.
					if (getResources().getString(R.string.app_id).compareToIgnoreCase("2901") == 0) {
						Class<?> classSkiDaysListAdapterSharedLibrary;
						
						try {
							classSkiDaysListAdapterSharedLibrary = Class.forName("com.fenbevio.SkiDaysListAdapterSharedLibrary");
							
							skiDaysListAdapterSharedLibraryResortName = (SkiDaysListAdapterSharedLibrary) classSkiDaysListAdapterSharedLibrary.getConstructor(Context.class, List.class).newInstance(getApplicationContext(), skiDaysListItemsSharedLibraryResortName);
							skiDaysListAdapterSharedLibraryStartdate = (SkiDaysListAdapterSharedLibrary) classSkiDaysListAdapterSharedLibrary.getConstructor(Context.class, List.class).newInstance(getApplicationContext(), skiDaysListItemsSharedLibraryStartdate);
							if (skiDaysListItemsSharedLibraryValue3.size() != 0) {
								skiDaysListAdapterSharedLibraryValue1 = (SkiDaysListAdapterSharedLibrary) classSkiDaysListAdapterSharedLibrary.getConstructor(Context.class, List.class).newInstance(getApplicationContext(), skiDaysListItemsSharedLibraryValue1);
								skiDaysListAdapterSharedLibraryValue2 = (SkiDaysListAdapterSharedLibrary) classSkiDaysListAdapterSharedLibrary.getConstructor(Context.class, List.class).newInstance(getApplicationContext(), skiDaysListItemsSharedLibraryValue2);
								skiDaysListAdapterSharedLibraryValue3 = (SkiDaysListAdapterSharedLibrary) classSkiDaysListAdapterSharedLibrary.getConstructor(Context.class, List.class).newInstance(getApplicationContext(), skiDaysListItemsSharedLibraryValue3);
							}
							else if (skiDaysListItemsSharedLibraryValue2.size() != 0) {
								skiDaysListAdapterSharedLibraryValue1 = (SkiDaysListAdapterSharedLibrary) classSkiDaysListAdapterSharedLibrary.getConstructor(Context.class, List.class).newInstance(getApplicationContext(), skiDaysListItemsSharedLibraryValue1);
								skiDaysListAdapterSharedLibraryValue2 = (SkiDaysListAdapterSharedLibrary) classSkiDaysListAdapterSharedLibrary.getConstructor(Context.class, List.class).newInstance(getApplicationContext(), skiDaysListItemsSharedLibraryValue2);
							}
							else {
								skiDaysListAdapterSharedLibraryValue1 = (SkiDaysListAdapterSharedLibrary) classSkiDaysListAdapterSharedLibrary.getConstructor(Context.class, List.class).newInstance(getApplicationContext(), skiDaysListItemsSharedLibraryValue1);
							}
						} catch (IllegalArgumentException e) {
							e.printStackTrace();
						} catch (SecurityException e) {
							e.printStackTrace();
						} catch (ClassNotFoundException e) {
							e.printStackTrace();
						} catch (InstantiationException e) {
							e.printStackTrace();
						} catch (IllegalAccessException e) {
							e.printStackTrace();
						} catch (InvocationTargetException e) {
							e.printStackTrace();
						} catch (NoSuchMethodException e) {
							e.printStackTrace();
						}
					}
					else {
						skiDaysListAdapterSharedLibraryResortName = new SkiDaysListAdapterSharedLibrary(getApplicationContext(), skiDaysListItemsSharedLibraryResortName);
						skiDaysListAdapterSharedLibraryStartdate = new SkiDaysListAdapterSharedLibrary(getApplicationContext(), skiDaysListItemsSharedLibraryStartdate);
						if (skiDaysListItemsSharedLibraryValue3.size() != 0) {
							skiDaysListAdapterSharedLibraryValue1 = new SkiDaysListAdapterSharedLibrary(getApplicationContext(), skiDaysListItemsSharedLibraryValue1);
							skiDaysListAdapterSharedLibraryValue2 = new SkiDaysListAdapterSharedLibrary(getApplicationContext(), skiDaysListItemsSharedLibraryValue2);
							skiDaysListAdapterSharedLibraryValue3 = new SkiDaysListAdapterSharedLibrary(getApplicationContext(), skiDaysListItemsSharedLibraryValue3);
						}
						else if (skiDaysListItemsSharedLibraryValue2.size() != 0) {
							skiDaysListAdapterSharedLibraryValue1 = new SkiDaysListAdapterSharedLibrary(getApplicationContext(), skiDaysListItemsSharedLibraryValue1);
							skiDaysListAdapterSharedLibraryValue2 = new SkiDaysListAdapterSharedLibrary(getApplicationContext(), skiDaysListItemsSharedLibraryValue2);
						}
						else {
							skiDaysListAdapterSharedLibraryValue1 = new SkiDaysListAdapterSharedLibrary(getApplicationContext(), skiDaysListItemsSharedLibraryValue1);
						}
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		else {
			// Reached only for the "401" answer; the caller opens the login screen.
			return 2;
		}

		return 0;
	}
	
	/**
	 * Lines are joined without separators, e.g. "a" and "b" on two lines give "ab", which keeps
	 * JSON valid; on an IOException the text read so far is returned.
	 */
	private String inputStreamToString(InputStream inputStream) {
		StringBuilder stringBuilder = new StringBuilder();
		BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream));
		
		String line;
		try {
			while ((line = bufferedReader.readLine()) != null) {
				stringBuilder.append(line);
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		return stringBuilder.toString();
	}
	
	/**
	 * Only sets recordingService and bound; the waiting and unbinding happen in generateContent.
	 */
	private ServiceConnection serviceConnection = new ServiceConnection() {

		public void onServiceConnected(ComponentName className, IBinder service) {
			RecordingService.RecordingBinder recordingBinder = (RecordingService.RecordingBinder) service; 
		    recordingService = recordingBinder.getService();
		    bound = true;
		}

		public void onServiceDisconnected(ComponentName arg0) {
			bound = false;
		}
	};

	/**
	 * Scans every running service, since Integer.MAX_VALUE sets no limit, and matches both this
	 * app's package name and the RecordingService class name.
	 */
	private boolean isServiceRunning() {
		boolean isRunning = false;
		
		String packageName = "";
		try {
		    PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
		    packageName = packageInfo.packageName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		
	    ActivityManager manager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
	    for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
	    	if (service.service.getPackageName().compareToIgnoreCase(packageName) == 0) {
	    		if (service.service.getClassName().compareToIgnoreCase("com.branofen.recording.RecordingService") == 0) {
	    			isRunning = true;
	    			break;
	    		}
	    	}
	    }
	    
	    return isRunning;
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		// Request code 1 is the detail screen: without a true refresh extra nothing happens, and a
		// true sent extra also sets mainMenuRefresh in the shared preferences file.
		if (requestCode == 1) {
			if (data == null || data.getExtras() == null || !data.getExtras().getBoolean("refresh")) {
				return;
			}
			
			if (data.getExtras().getBoolean("sent", false)) {
				SharedPreferences sharedPreferences = getSharedPreferences("sharedPreferences", MODE_PRIVATE);
				SharedPreferences.Editor editor = sharedPreferences.edit();
				editor.putBoolean("mainMenuRefresh", true);
				editor.commit();
			}
		}
		
		// Any other request code, such as the login screen's 0, skips the checks and restarts
		// directly.
		Intent intent = new Intent(getApplicationContext(), SkiDays.class);
		
		// The header extras are passed on so the new instance shows the same header.
		if (headerBackgroundImage != null) {
			intent.putExtra("headerBackgroundImage", headerBackgroundImage);
			intent.putExtra("headerHeight", headerHeight);
			
			if (headerType != null) {
				intent.putExtra("headerType", headerType);
				intent.putExtra("headerUrl", headerUrl);
			}
		}
		
		// In library mode both branches pass type and the trophyDays2 extras; only the non-detail
		// branch also passes id.
		if (requestCode == 1) {
			if (getResources().getBoolean(R.bool.used_as_library)) {
				intent.putExtra("type", type);
				if (trophyDays2) {
					intent.putExtra("trophyDays2", true);
					if (season != null) {
						intent.putExtra("season", season);
					}
					if (buddyId != null) {
						intent.putExtra("buddyId", buddyId);
					}
				}
			}
		}
		else {
			intent.putExtra("id", id);
			if (getResources().getBoolean(R.bool.used_as_library)) {
				intent.putExtra("type", type);
				if (trophyDays2) {
					intent.putExtra("trophyDays2", true);
					if (season != null) {
						intent.putExtra("season", season);
					}
					if (buddyId != null) {
						intent.putExtra("buddyId", buddyId);
					}
				}
			}
		}
		
		// A new instance replaces this one, so the list is loaded again from scratch rather than
		// updated in place.
		startActivity(intent);
		finish();
	}
	
	/**
	 * Uploads each recording folder under the given external-storage path from its "day" JSON file
	 * and deletes the folder once the server answers with a JSON object. Any failure returns at
	 * once and leaves the remaining folders for a later run; the return value is always 0.
	 */
	private int functionTrackerOld(String path) throws Exception {
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(Environment.getExternalStorageState())) {
	        File filePath = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + path);
	        filePath.mkdirs();
	        String[] fileNames;
	    	fileNames = filePath.list();
	    	
			for (int i=0; i<fileNames.length; i++) {
				File file;
				double speedMax = 0;
				double speedAvg = 0;
				int duration = 0;
				double distance = 0;
				double distanceUp = 0;
				double distanceDown = 0;
				int altitudeUp = 0;
				int altitudeDown = 0;
				String startdate = "";
				int highestPoint = 0;
				String track = "";
				
				filePath = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + path + "/" + fileNames[i]);
				filePath.mkdirs();
				// A folder without a "day" file ends the whole loop, not just this folder.
				file = new File(filePath, "day");
				if (!file.exists()) {
					return 0;
				}
				InputStream fileInputStream;
				try {
					fileInputStream = new FileInputStream(file);
					String data = inputStreamToString(fileInputStream);
					fileInputStream.close();

					JSONObject jsonObject;
					try {
						jsonObject = (JSONObject) new JSONTokener(data).nextValue();
						if (!jsonObject.isNull("speed_max")) {
							speedMax = jsonObject.getDouble("speed_max");
						}
						if (!jsonObject.isNull("speed_avg")) {
							speedAvg = jsonObject.getDouble("speed_avg");
						}
						if (!jsonObject.isNull("duration")) {
							duration = jsonObject.getInt("duration");
						}
						if (!jsonObject.isNull("distance")) {
							distance = jsonObject.getDouble("distance");
						}
						if (!jsonObject.isNull("distance_up")) {
							distanceUp = jsonObject.getDouble("distance_up");
						}
						if (!jsonObject.isNull("distance_down")) {
							distanceDown = jsonObject.getDouble("distance_down");
						}
						if (!jsonObject.isNull("altitude_up")) {
							altitudeUp = jsonObject.getInt("altitude_up");
						}
						if (!jsonObject.isNull("altitude_down")) {
							altitudeDown = jsonObject.getInt("altitude_down");
						}
						if (!jsonObject.isNull("startdate")) {
							// ".000Z" is appended so the value has the same shape as the start
							// dates simpleDateFormat parses.
							startdate = jsonObject.getString("startdate") + ".000Z";
						}
						if (!jsonObject.isNull("track")) {
							// Each point's first two comma parts are kept and the third is
							// replaced by 0, e.g. "1,2,3 4,5,6" becomes "1,2,0 4,5,0"; the
							// trailing space is then removed.
							String[] temp = jsonObject.getString("track").split(" ");
							StringBuilder stringBuilder = new StringBuilder();
							for (int j=0; j<temp.length; j++) {
								String[] tmp = temp[j].split(",");
								stringBuilder.append(tmp[0] + "," + tmp[1] + ",0 ");
							}
							stringBuilder.deleteCharAt(stringBuilder.length()-1);
							track = stringBuilder.toString();
						}
						
						// highest_point is always sent as 0 because highestPoint is never changed.
						HashMap<String, String> hashMapParameters = new HashMap<String, String>();							
						hashMapParameters.put("track[distance]", String.valueOf(distance));
						hashMapParameters.put("track[distance_up]", String.valueOf(distanceUp));
						hashMapParameters.put("track[distance_down]", String.valueOf(distanceDown));
						hashMapParameters.put("track[altitude_up]", String.valueOf(altitudeUp));
						hashMapParameters.put("track[altitude_down]", String.valueOf(altitudeDown));
						hashMapParameters.put("track[speed_avg]", String.valueOf(speedAvg));
						hashMapParameters.put("track[speed_max]", String.valueOf(speedMax));
						hashMapParameters.put("track[duration]", String.valueOf(duration));
						hashMapParameters.put("track[startdate]", startdate);
						hashMapParameters.put("track[track]", track);
						hashMapParameters.put("track[highest_point]", String.valueOf(highestPoint));
						
						// No photo list is sent for this format, hence the null third argument.
						data = HttpManager.getInstance(getApplicationContext()).httpPost(getResources().getString(R.string.url_base) + getResources().getString(R.string.url_submit_track), hashMapParameters, null);
						if (data == null || data.compareToIgnoreCase("401") == 0) {
							return 0;
						}
						
						try {
							Object json = new JSONTokener(data).nextValue();
							if (!(json instanceof JSONObject)) {
								return 0;
							}
							
							// Deletion needs writable storage, so a read-only mount keeps the
							// folder for the next attempt.
							if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
								filePath = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + path + "/" + fileNames[i]);
								filePath.mkdir();
						    	File files[] = filePath.listFiles();
						    	for (int j=0; j<files.length; j++) {
						    		files[j].delete();
						    	}
						    	filePath.delete();
							}
						} catch (JSONException e) {
							e.printStackTrace();
							return 0;
						}
					} catch (JSONException e) {
						e.printStackTrace();
						return 0;
					}
				} catch (FileNotFoundException e) {
					e.printStackTrace();
					return 0;
				}
			}
		}
		
		return 0;
	}
	
	/**
	 * Uploads recordings stored as flat files: each name without "_" is a track JSON file, and
	 * files named "<track>_..." are its photos. Like functionTrackerOld, any failure returns at
	 * once and the result is always 0.
	 */
	private int functionTrackerOffline(String path) throws Exception {
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(Environment.getExternalStorageState())) {
	        File filePath = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + path);
	        filePath.mkdirs();
	        String[] fileNames;
	    	fileNames = filePath.list();
	    	
	    	for (int i=0; i<fileNames.length; i++) {
				if (!fileNames[i].contains("_")) {
					File file;
					double speedMax = 0;
					double speedAvg = 0;
					int duration = 0;
					double distance = 0;
					double distanceUp = 0;
					double distanceDown = 0;
					int altitudeUp = 0;
					int altitudeDown = 0;
					String startdate = "";
					int highestPoint = 0;
					String track = "";
					
					file = new File(filePath, fileNames[i]);
					if (!file.exists()) {
						return 0;
					}
					
					InputStream fileInputStream;
					try {
						fileInputStream = new FileInputStream(file);
						String data = inputStreamToString(fileInputStream);
						fileInputStream.close();
	
						JSONObject jsonObject;
						try {
							jsonObject = (JSONObject) new JSONTokener(data).nextValue();
							if (!jsonObject.isNull("track")) {
								String[] temp = jsonObject.getString("track").split(" ");
								StringBuilder stringBuilder = new StringBuilder();
								for (int j=0; j<temp.length; j++) {
									String[] tmp = temp[j].split(",");
									stringBuilder.append(tmp[0] + "," + tmp[1] + ",0 ");
								}
								stringBuilder.deleteCharAt(stringBuilder.length()-1);
								track = stringBuilder.toString();
							}
							
							// The track geometry is read from the top level before jsonObject is
							// replaced by its "general" object, which holds all other fields.
							jsonObject = jsonObject.getJSONObject("general");
							if (!jsonObject.isNull("speed_max")) {
								speedMax = jsonObject.getDouble("speed_max");
							}
							if (!jsonObject.isNull("speed_avg")) {
								speedAvg = jsonObject.getDouble("speed_avg");
							}
							if (!jsonObject.isNull("duration")) {
								// "hh:mm:ss" becomes seconds, e.g. "01:30:05" gives 3600 + 1800 +
								// 5 = 5405. One leading zero is removed from each part before
								// Integer.parseInt.
								String[] temp = jsonObject.getString("duration").split(":");
								int hours;
								if (temp[0].startsWith("0")) {
									hours = Integer.parseInt(temp[0].substring(1)) * 3600;
								}
								else {
									hours = Integer.parseInt(temp[0]) * 3600;
								}
								int minutes;
								if (temp[1].startsWith("0")) {
									minutes = Integer.parseInt(temp[1].substring(1)) * 60;
								}
								else {
									minutes = Integer.parseInt(temp[1]) * 60;
								}
								int seconds;
								if (temp[2].startsWith("0")) {
									seconds = Integer.parseInt(temp[2].substring(1));
								}
								else {
									seconds = Integer.parseInt(temp[2]);
								}
								duration = hours + minutes + seconds;
							}
							if (!jsonObject.isNull("distance")) {
								distance = jsonObject.getDouble("distance");
							}
							if (!jsonObject.isNull("distance_up")) {
								distanceUp = jsonObject.getDouble("distance_up");
							}
							if (!jsonObject.isNull("distance_down")) {
								distanceDown = jsonObject.getDouble("distance_down");
							}
							if (!jsonObject.isNull("altitude_up")) {
								altitudeUp = jsonObject.getInt("altitude_up");
							}
							if (!jsonObject.isNull("altitude_down")) {
								altitudeDown = jsonObject.getInt("altitude_down");
							}
							if (!jsonObject.isNull("date")) {
								startdate = jsonObject.getString("date") + ".000Z";
							}
							
							List<String> listFileNames = null;
							ExifInterface exifInterface;
							File f;
							for (int j=0; j<fileNames.length; j++) {
								// Photo names carry the position in the four parts after the track
								// name, read as latitude parts 1 and 2 and longitude parts 3 and
								// 4, e.g. "T_46_5_7_25" gives 46.5 and 7.25.
								if (fileNames[j].contains(fileNames[i] + "_")) {
									if (listFileNames == null) {
										listFileNames = new ArrayList<String>();
									}
									// At most five photos per track are geotagged and uploaded;
									// any more are deleted without being sent.
									if (listFileNames.size() < 5) {
										String[] temp = fileNames[j].split("_");
										// encodeExif writes its result into the four exif fields,
										// which the following setAttribute calls read, so the two
										// must stay in this order.
										encodeExif(Double.parseDouble(temp[1] + "." + temp[2]), Double.parseDouble(temp[3] + "." + temp[4]));
										
										try {
											exifInterface = new ExifInterface(filePath.getAbsolutePath() + "/" + fileNames[j]);
											exifInterface.setAttribute(ExifInterface.TAG_GPS_LATITUDE, exifLatitude);
											exifInterface.setAttribute(ExifInterface.TAG_GPS_LONGITUDE, exifLongitude);
											exifInterface.setAttribute(ExifInterface.TAG_GPS_LATITUDE_REF, exifLatitudeRef);
											exifInterface.setAttribute(ExifInterface.TAG_GPS_LONGITUDE_REF, exifLongitudeRef);
											exifInterface.saveAttributes();
										} catch (IOException e) {
											e.printStackTrace();
										}
										
										listFileNames.add(filePath.getAbsolutePath() + "/" + fileNames[j]);
									}
									else {
										f = new File(filePath.getAbsolutePath() + "/" + fileNames[j]);
										f.delete();
									}
								}
							}
							
							HashMap<String, String> hashMapParameters = new HashMap<String, String>();							
							hashMapParameters.put("track[distance]", String.valueOf(distance));
							hashMapParameters.put("track[distance_up]", String.valueOf(distanceUp));
							hashMapParameters.put("track[distance_down]", String.valueOf(distanceDown));
							hashMapParameters.put("track[altitude_up]", String.valueOf(altitudeUp));
							hashMapParameters.put("track[altitude_down]", String.valueOf(altitudeDown));
							hashMapParameters.put("track[speed_avg]", String.valueOf(speedAvg));
							hashMapParameters.put("track[speed_max]", String.valueOf(speedMax));
							hashMapParameters.put("track[duration]", String.valueOf(duration));
							hashMapParameters.put("track[startdate]", startdate);
							hashMapParameters.put("track[track]", track);
							hashMapParameters.put("track[highest_point]", String.valueOf(highestPoint));
							
							// listFileNames stays null when the track has no photos.
							data = HttpManager.getInstance(getApplicationContext()).httpPost(getResources().getString(R.string.url_base) + getResources().getString(R.string.url_submit_track), hashMapParameters, listFileNames);
							if (data == null || data.compareToIgnoreCase("401") == 0) {
								return 0;
							}
							
							try {
								Object json = new JSONTokener(data).nextValue();
								if (!(json instanceof JSONObject)) {
									return 0;
								}
								
								// After a JSON object answer the track file and its uploaded
								// photos are deleted, again only on writable storage.
								if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
									file.delete();
									if (listFileNames != null) {
										for (int j=0; j<listFileNames.size(); j++) {
											File ff = new File(listFileNames.get(j));
											ff.delete();
										}
									}
								}
							} catch (JSONException e) {
								e.printStackTrace();
								return 0;
							}
						} catch (JSONException e) {
							e.printStackTrace();
							return 0;
						}
					} catch (FileNotFoundException e) {
						e.printStackTrace();
						return 0;
					}
				}
			}
		}
		
		return 0;
	}
	
	/**
	 * Written by encodeExif and read right after it in functionTrackerOffline.
	 */
	private String exifLatitudeRef;
	private String exifLongitudeRef;
	private String exifLatitude;
	private String exifLongitude;
	/**
	 * Turns decimal degrees into EXIF rationals plus a hemisphere letter, e.g. latitude -46.5
	 * gives "S" and "46/1,30/1,0/1000", longitude 7.25 gives "E" and "7/1,15/1,0/1000". Seconds
	 * are cut to thousandths.
	 */
	private void encodeExif(double latitude, double longitude) {
		if (latitude >= 0) {
			exifLatitudeRef = "N";
		}
		else {
			exifLatitudeRef = "S";
			latitude = latitude * -1;
		}
		if (longitude >= 0) {
			exifLongitudeRef = "E";
		}
		else {
			exifLongitudeRef = "W";
			longitude = longitude * -1;
		}
		
		double mod = latitude % 1;
		int intPart = (int) latitude;
		String degrees = String.valueOf(intPart);
		latitude = mod * 60;
		mod = latitude % 1;
		intPart = (int) latitude;
		String minutes = String.valueOf(intPart);
		latitude = mod * 60;
		String seconds = String.valueOf((int) (latitude * 1000));
		exifLatitude = degrees + "/1," + minutes + "/1," + seconds + "/1000";
		
		mod = longitude % 1;
		intPart = (int) longitude;
		degrees = String.valueOf(intPart);
		longitude = mod * 60;
		mod = longitude % 1;
		intPart = (int) longitude;
		minutes = String.valueOf(intPart);
		longitude = mod * 60;
		seconds = String.valueOf((int) (longitude * 1000));
		exifLongitude = degrees + "/1," + minutes + "/1," + seconds + "/1000";
	}
	
	/**
	 * result -1 is a cancelled dialog; choosing the season already shown does nothing. Otherwise
	 * the activity restarts with the chosen season and the current header, type and buddy extras.
	 */
	public void dialogResult(int requestCode, int result) {
		if (requestCode == DIALOG_SELECT_SEASON && result != -1 && season.compareToIgnoreCase(availableSeasons[result]) != 0) {
			
			Intent intent = new Intent(getApplicationContext(), SkiDays.class);
			
			if (headerBackgroundImage != null) {
				intent.putExtra("headerBackgroundImage", headerBackgroundImage);
				intent.putExtra("headerHeight", headerHeight);
				
				if (headerType != null) {
					intent.putExtra("headerType", headerType);
					intent.putExtra("headerUrl", headerUrl);
				}
			}

			intent.putExtra("type", type);
			intent.putExtra("trophyDays2", true);
			intent.putExtra("season", availableSeasons[result]);
			if (buddyId != null) {
				intent.putExtra("buddyId", buddyId);
			}
			
			startActivity(intent);
			finish();
		}
	}
	
	/**
	 * Runs setup and the network load in doInBackground, then turns generateContent's code into
	 * the next screen in onPostExecute.
	 */
	private class LoadJsonTask extends AsyncTask<Void, Void, Integer> {

		@Override
		protected Integer doInBackground(Void... params) {
			// Find the views by id
			findViewsById();
			
			sharedPreferences = getSharedPreferences("sharedPreferences", MODE_PRIVATE);
			editor = sharedPreferences.edit();
			
			// Get json and generate content with the views
			return generateContent();
		}
		
		@Override
		protected void onPostExecute(Integer result) {
			// backPressed comes from BaseActivity; once it is set the result is dropped, so no
			// screen is started after the user has left.
			if (!backPressed) {
				if (result == 0) {
					createView();
				}
				else if (result == 1) {
					textViewMessage.setText(getResources().getString(R.string.it_no_internet_connection_available));
					progressBar.setVisibility(View.GONE);
					textViewMessage.setVisibility(View.VISIBLE);
				}
				else if (result == 2) {
					// Login screen starten wenn der Cookie nicht gesetzt ist, oder nicht funktioniert
					Intent intent = new Intent(getApplicationContext(), Login.class);
					// Started with request code 0, so its result goes through onActivityResult,
					// which restarts this activity with id.
					intent.putExtra("cookie", "doesn't work");
					startActivityForResult(intent, 0);
				}
				else {
					textViewMessage.setText(getString(R.string.it_an_unknown_error_has_occurred));
					progressBar.setVisibility(View.GONE);
					textViewMessage.setVisibility(View.VISIBLE);
				}
			}
		}
	}
	
	/**
	 * Library builds upload from the old-format path if one is configured, otherwise from the
	 * offline path; other builds always use the fixed cache path. Exceptions are printed, and the
	 * result is not used since there is no onPostExecute.
	 */
	private class SendOldRecordingsTask extends AsyncTask<Void, Void, Integer> {

		@Override
		protected Integer doInBackground(Void... params) {
			try {
				if (getResources().getBoolean(R.bool.used_as_library)) {
					if (getResources().getString(R.string.path_recordings_tracker_old).length() != 0) {
						return functionTrackerOld(getResources().getString(R.string.path_recordings_tracker_old));
					}
					else if (getResources().getString(R.string.path_recordings_tracker_offline).length() != 0) {
						return functionTrackerOffline(getResources().getString(R.string.path_recordings_tracker_offline));
					}
				}
				else {
					return functionTrackerOld("/Android/data/fenbevio.branofen/cache/tracking");
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			return 0;
		}
	}
	
	/**
	 * Downloads and decodes the header image; result 0 shows it, and 1 hides the whole header
	 * frame.
	 */
	private class LoadHeaderTask extends AsyncTask<Void, Void, Integer> {
		
		@Override
		protected Integer doInBackground(Void... params) {
			byte[] data;
			
			data = HttpManager.getInstance(getApplicationContext()).httpGetImage(headerBackgroundImage);
			
			// A failed download hides the header without a decode attempt.
			if (data == null) {
				return 1;
			}
			
			bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
			if (bitmap == null) {
				// Retry with the two-byte end-of-image marker appended
				byte[] dataNew = new byte[data.length+2];
				byte[] eofByte = {(byte) 0xFF, (byte) 0xD9};
				System.arraycopy(data, 0, dataNew, 0, data.length);
				System.arraycopy(eofByte, 0, dataNew, dataNew.length-2, eofByte.length);
			    bitmap = BitmapFactory.decodeByteArray(dataNew, 0, dataNew.length);
			    if (bitmap == null) {
			    	return 1;
			    }
			}
			
			return 0;
		}
		
		@Override
		protected void onPostExecute(Integer result) {
			if (result == 0) {
				imageViewHeader.setImageBitmap(bitmap);
				if (headerType != null) {
					// The tap handler is attached only when a header type was passed. It asks a
					// TypeManager class found by name for an Intent built from headerType and
					// headerUrl and starts it when one is returned.
					frameLayoutHeader.setOnClickListener(new OnClickListener() {
						
						public void onClick(View v) {
							try {
								Class<?> classTypeManager;
								
								classTypeManager = Class.forName("com.fenbevio.manager.TypeManager");
								
								Method getInstance = classTypeManager.getMethod("getInstance", Context.class);
								Object objectTypeManager = getInstance.invoke(null, SkiDays.this);
								
								Method getIntent = classTypeManager.getMethod("getIntent", String.class, String.class, String.class, int.class, int.class, List.class);
								Intent intent = (Intent) getIntent.invoke(objectTypeManager, headerType, headerUrl, "", -1, -1, null);
								
								if (intent != null) {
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
				// The loading overlay is hidden only on success; on failure the whole header frame
				// is hidden instead.
				frameLayoutLoadingHeader.setVisibility(View.GONE);
			}
			else if (result == 1) {
				frameLayoutHeader.setVisibility(View.GONE);
			}
		}
	}
}
