/*
 * Builds the start screen's tabs at run time. onCreate starts LoadConfigurationTask, which
 * downloads the configuration, or falls back to the cached copy, and then hands the result to
 * applyConfiguration and createTabs. applyConfiguration fills two parallel lists of fragment class
 * names and argument bundles, and createTabs turns them into tab buttons and pager pages. The
 * activity also keeps the keyboard, the active element, the tracker summary and the map tabs that
 * are handed to it through its public methods. It uses them in onBackPressed, onRestart and
 * selectTab.
 */
package com.fenbevio.main;

import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fenbevio.dashoechste.R;
import com.fenbevio.beacons.ApplicationBeacons;
import com.fenbevio.bestof.FragmentInterfaceBestOfList;
import com.fenbevio.grid.FragmentGrid;
import com.fenbevio.manager.CacheManager;
import com.fenbevio.manager.HttpManager;
import com.fenbevio.regions.FragmentSummerResortListSimple;
import com.fenbevio.statistics.ActivityStatistics;
import com.fenbevio.trackersummary.FragmentTrackerSummary;
import com.branofen.asynctask.AsyncTask;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.altbeacon.beacon.Identifier;
import org.altbeacon.beacon.Region;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The start screen: its tabs come from the app configuration at json_url (the cached copy when
 * offline). Each tab is a fragment named by its type: a grid menu ("grid", "grid2"), the summer
 * resort list ("summerResortListSimple") or the tracker summary
 * ("trackerSummary"); the tab's other fields become the fragment's arguments.
 */
public class CoverPicture extends ActivityStatistics {

	/**
	 * The package's own ViewPager, not the support one, so selectTab can turn swiping on and off.
	 */
	private ViewPager viewPager;
	private LinearLayout linearLayoutTabs;

	/**
	 * Parallel lists: index i of both describes tab i, and the buttons and the adapter read them
	 * by the same position, so both must always grow together.
	 */
	private List<String> listTabClasses = new ArrayList<String>();
	private List<Bundle> listTabArguments = new ArrayList<Bundle>();

	/**
	 * Null until a summary tab is handed over; onRestart refreshes it only when it is set.
	 */
	private FragmentInterfaceTrackerSummary trackerSummary;
	/**
	 * Set while a search field has the keyboard open; onBackPressed checks it before the active
	 * element.
	 */
	private FragmentInterface keyboard;
	private FragmentInterface activeElement;
	/**
	 * Keyed by tab position; selectTab looks up the newly selected position here.
	 */
	private HashMap<Integer, FragmentInterfaceBestOfList> hashMapBestOfLists = new HashMap<Integer, FragmentInterfaceBestOfList>();
	// initializeBeacons is called once per process: each call adds another parser
	private static boolean beaconsInitialized = false;

	@Override
	protected void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		setContentView(R.layout.main_menu);
		initializeActionBar(false, false);

		viewPager = (ViewPager) findViewById(R.id.viewPager);
		linearLayoutTabs = (LinearLayout) findViewById(R.id.linearLayoutButtons);

		// The tabs exist only after this task finishes; until then the loading layout stays
		// visible.
		new LoadConfigurationTask().execute();
	}

	@Override
	protected void onRestart() {
		super.onRestart();

		// back from Login or a recording: the summary shows the signed-in user's current data
		if (trackerSummary != null && getSharedPreferences("sharedPreferences", MODE_PRIVATE).getString("emailUsername", null) != null) {
			trackerSummary.refresh();
		}
	}

	@Override
	public void onBackPressed() {
		// an open keyboard closes first, then an active search, then the screen
		if (keyboard != null) {
			keyboard.clearFocus();
		} else if (activeElement != null) {
			activeElement.onBackPressed();
		} else {
			super.onBackPressed();
		}
	}

	public void setTrackerSummary(FragmentInterfaceTrackerSummary trackerSummary) {
		this.trackerSummary = trackerSummary;
	}

	public void addKeyboard(FragmentInterface fragment) {
		keyboard = fragment;
	}

	public void removeKeyboard() {
		keyboard = null;
	}

	/**
	 * Only one element is tracked, so a later call replaces the earlier one, and the remove method
	 * clears whatever is set.
	 */
	public void addActiveElement(FragmentInterface fragment) {
		activeElement = fragment;
	}

	public void removeActiveElement() {
		activeElement = null;
	}

	public ViewPager getViewPager() {
		return viewPager;
	}

	/**
	 * A tab with a map: while it is shown, it decides whether the pager may swipe.
	 */
	public void addBestOfList(int position, FragmentInterfaceBestOfList bestOfList) {
		// A later call for the same position replaces the earlier list.
		hashMapBestOfLists.put(position, bestOfList);
	}

	/**
	 * Reads the configuration into the tab lists and hands its other parts on: sponsors, the
	 * winter regions' detail url, the app id for the statistics and the beacon regions.
	 */
	private void applyConfiguration(JSONObject configuration) throws JSONException {
		// getJSONArray throws when tabs is missing; onPostExecute catches that and shows the
		// message layout instead of any tabs.
		JSONArray jsonArrayTabs = configuration.getJSONArray("tabs");
		for (int i = 0; i < jsonArrayTabs.length(); i++) {
			JSONObject jsonObjectTab = jsonArrayTabs.getJSONObject(i);
			String type = jsonObjectTab.getString("type");
			String fragment;
			// Every type starting with grid, such as grid or grid2, maps to FragmentGrid; unknown
			// types are skipped, so only the kept tabs get positions.
			if (type.startsWith("grid")) fragment = FragmentGrid.class.getName();
			else if (type.compareTo("summerResortListSimple") == 0) fragment = FragmentSummerResortListSimple.class.getName();
			else if (type.compareTo("trackerSummary") == 0) fragment = FragmentTrackerSummary.class.getName();
			else continue;

			Bundle arguments = new Bundle();
			Iterator<String> keys = jsonObjectTab.keys();
			while (keys.hasNext()) {
				String key = keys.next();
				// Every field of the tab, type and title included, becomes an argument; doubles,
				// longs and nested objects fall to the string branch, so for example 1.5 is stored
				// as "1.5".
				Object value = jsonObjectTab.get(key);
				// colours are given as "#rrggbb", the fragments read them as int
				if (key.endsWith("Color")) arguments.putInt(key, Color.parseColor((String) value));
				else if (value instanceof Integer) arguments.putInt(key, (Integer) value);
				else if (value instanceof Boolean) arguments.putBoolean(key, (Boolean) value);
				else arguments.putString(key, String.valueOf(value));
			}
			// The index among the kept tabs: with the types grid, unknown and trackerSummary, the
			// summary gets 1, which matches its page in the pager.
			arguments.putInt("position", listTabClasses.size());

			listTabClasses.add(fragment);
			listTabArguments.add(arguments);
		}

		// SponsorManager reads the sponsors from the pref
		SharedPreferences.Editor editor = getSharedPreferences("sharedPreferences", MODE_PRIVATE).edit();
		// optString keeps the write going when a key is missing instead of throwing; sponsors and
		// beaconRentMajorIds then store an empty JSON object and an empty array.
		editor.putString("sponsors", configuration.optString("sponsors", "{}"));
		editor.putString("winterRegionsDetailUrl", configuration.optString("winterRegionsDetailUrl"));
		editor.putString("appID", configuration.optString("appId"));
		// BeaconRegistration's rent mode lists the beacons of these majors
		editor.putString("beaconRentMajorIds", configuration.optString("beaconRentMajorIds", "[]"));
		// commit writes synchronously, so the values are stored before createTabs builds any
		// fragment.
		editor.commit();

		// the local beacon table that BeaconManager reads when the server gives no details
		if (configuration.has("beacons")) {
			try {
				// The file holds one object wrapping the beacons array; a write failure is only
				// logged, and the rest of the configuration still applies.
				FileOutputStream fileOutputStream = openFileOutput("plist", MODE_PRIVATE);
				fileOutputStream.write(new JSONObject().put("beacons", configuration.getJSONArray("beacons")).toString().getBytes("UTF-8"));
				fileOutputStream.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		// The application object must be an ApplicationBeacons, or this cast fails.
		ApplicationBeacons applicationBeacons = (ApplicationBeacons) getApplication();
		JSONObject jsonObjectReminder = configuration.optJSONObject("trackingReminder");
		if (jsonObjectReminder != null) {
			// Once a reminder is present, its message is required: a missing one throws
			// JSONException, just like a missing tabs array.
			applicationBeacons.setTrackingReminder(jsonObjectReminder.getString("message"), jsonObjectReminder.optString("type", null));
		}
		JSONArray jsonArrayRegions = configuration.optJSONArray("beaconRegions");
		// The static flag stops a recreated activity from initializing again; a configuration
		// without beaconRegions leaves the flag false, so a later one can still start the beacons.
		if (jsonArrayRegions != null && !beaconsInitialized) {
			ArrayList<Region> regions = new ArrayList<Region>();
			for (int i = 0; i < jsonArrayRegions.length(); i++) {
				JSONObject jsonObjectRegion = jsonArrayRegions.getJSONObject(i);
				// The id and uuid are required; a null major or minor gives a region that matches
				// any value in that place.
				regions.add(new Region(jsonObjectRegion.getString("id"), Identifier.parse(jsonObjectRegion.getString("uuid")),
						jsonObjectRegion.isNull("major") ? null : Identifier.parse(jsonObjectRegion.getString("major")),
						jsonObjectRegion.isNull("minor") ? null : Identifier.parse(jsonObjectRegion.getString("minor"))));
			}
			applicationBeacons.initializeBeacons(regions);
			beaconsInitialized = true;
		}
	}

	/**
	 * Must run after applyConfiguration, because it reads the lists once; tabs added later would
	 * get no button.
	 */
	private void createTabs() {
		LayoutInflater layoutInflater = getLayoutInflater();
		for (int i = 0; i < listTabArguments.size(); i++) {
			// Copied to a final local so that each click listener keeps its own index.
			final int position = i;
			// Inflated against the container without attaching it (false), so the layout params
			// fit linearLayoutTabs and addView attaches the tab exactly once.
			TextView textViewTab = (TextView) layoutInflater.inflate(R.layout.tab, linearLayoutTabs, false);
			textViewTab.setText(listTabArguments.get(i).getString("title"));
			textViewTab.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					viewPager.setCurrentItem(position);
				}
			});
			linearLayoutTabs.addView(textViewTab);
		}

		viewPager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager()) {
			@Override
			public Fragment getItem(int position) {
				// FragmentPagerAdapter keeps the fragments it created in the fragment manager, so
				// getItem runs only for a page that has no fragment yet.
				return Fragment.instantiate(CoverPicture.this, listTabClasses.get(position), listTabArguments.get(position));
			}

			@Override
			public int getCount() {
				return listTabClasses.size();
			}
		});
		viewPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				selectTab(position);
			}
		});
		// Setting the adapter does not report the first page as selected, so the first tab is
		// marked and its swipe rule applied here.
		selectTab(0);
	}

	private void selectTab(int position) {
		for (int i = 0; i < linearLayoutTabs.getChildCount(); i++) {
			linearLayoutTabs.getChildAt(i).setBackgroundResource(i == position ? R.drawable.tab_selected : R.drawable.tab_normal);
		}

		// Swiping is turned back on before a map tab decides, so leaving a map tab always restores
		// it; setSwipeable on that list may turn it off again.
		viewPager.setSwipeable(true);
		if (hashMapBestOfLists.get(position) != null) {
			hashMapBestOfLists.get(position).setSwipeable();
		}
	}

	private class LoadConfigurationTask extends AsyncTask<Void, Void, String> {

		@Override
		protected String doInBackground(Void... params) {
			String url = getResources().getString(R.string.json_url);
			String json = HttpManager.getInstance(CoverPicture.this).httpGet(url);
			if (json != null) {
				// A fresh download overwrites the cached copy under the same url key, and only a
				// failed download falls back, so offline the last saved configuration is used.
				CacheManager.getInstance(CoverPicture.this).save(url, json);
			} else {
				json = CacheManager.getInstance(CoverPicture.this).retrieve(url);
			}
			return json;
		}

		@Override
		protected void onPostExecute(String json) {
			// Hidden whatever the outcome, so the screen shows either the tabs or the message.
			findViewById(R.id.linearLayoutLoading).setVisibility(View.GONE);
			// json is null without connection and cache
			if (json != null) {
				try {
					applyConfiguration(new JSONObject(json));
					createTabs();
				} catch (JSONException e) {
					e.printStackTrace();
					// Makes a parse error show the same message as having no data at all.
					json = null;
				}
			}
			if (json == null) findViewById(R.id.linearLayoutMessage).setVisibility(View.VISIBLE);

			// the first statistics session of a cold start, with the configured app id; later ones start in onRestart
			createNewSessionId();
			// Runs whether or not a configuration was applied.
			sendFavorites();
		}
	}
}
