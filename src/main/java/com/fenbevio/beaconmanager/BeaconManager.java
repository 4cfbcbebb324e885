/*
 * Keeps one shared, lazily created list of beacons read from a JSON file in the app's private
 * storage, and answers lookups against it. getInstance creates the instance and calls loadBeacons
 * when the last successful load is more than a day old. loadBeacons parses the file into Beacon
 * objects and replaces the list and timestamp only when the whole parse succeeds. beaconFound
 * matches a single uuid/major/minor triple and returns its message as JSON, while beaconRadar
 * matches an array of sightings and returns their display fields. Both lookups return null until a
 * load has succeeded.
 */
package com.fenbevio.beaconmanager;

import android.content.Context;
import android.text.format.DateUtils;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class BeaconManager {
	private static BeaconManager instance = null;
	private ArrayList<Beacon> beacons = null;
	/**
	 * Time of the last successful load; starting at 0 makes the first getInstance call load.
	 */
	private long timestamp = 0;

	// Singleton class
	public static BeaconManager getInstance(Context context) {
		if (instance == null) {
			instance = new BeaconManager();
		}
		// Reload the beacon file when the loaded data is older than one day
		if (System.currentTimeMillis() - instance.timestamp > DateUtils.DAY_IN_MILLIS) {
			// A failed load leaves timestamp untouched, so every later call retries the load.
			instance.loadBeacons(context);
		}
		return instance;
	}

	// Search beacon
	public String beaconFound(String uuid, int major, int minor) {
		// Stays null when nothing is loaded or no beacon matches.
		String info = null;
		if (beacons != null) {
			for (int i = 0; i < beacons.size(); i++) {
				Beacon temp = beacons.get(i);
				// The uuid is compared ignoring case, and the first matching beacon wins.
				if (temp.getUuid().compareToIgnoreCase(uuid) == 0
						&& temp.getMajor() == major
						&& temp.getMinor() == minor) {
					JSONObject jsonObject = new JSONObject();
					try {
						jsonObject.put("message", temp.getMessage());
						return jsonObject.toString();
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}
		}
		return info;
	}

	// Search beacons
	public String beaconRadar(JSONArray jsonArray) {
		String info = null;
		if (beacons != null) {
			JSONArray jsonArrayBeacons = new JSONArray();
			for (int i = 0; i < jsonArray.length(); i++) {
				try {
					JSONObject temp = jsonArray.getJSONObject(i);
					String uuid = temp.getString("uuid");
					// Sightings carry major and minor as strings, unlike the file, which stores
					// them as ints.
					int major = Integer.parseInt(temp.getString("major"));
					int minor = Integer.parseInt(temp.getString("minor"));
					for (int j = 0; j < beacons.size(); j++) {
						Beacon beacon = beacons.get(j);
						if (beacon.getUuid().compareToIgnoreCase(uuid) == 0
								&& beacon.getMajor() == major
								&& beacon.getMinor() == minor) {
							JSONObject jsonObject = new JSONObject();
							jsonObject.put("uuid", uuid);
							jsonObject.put("major", major + "");
							jsonObject.put("minor", minor + "");
							// The loader uses "" for absent optional fields, so empty values are
							// left out of the result.
							if (beacon.getColor().length() != 0)
								jsonObject.put("color", beacon.getColor());
							if (beacon.getIcon().length() != 0)
								jsonObject.put("icon", beacon.getIcon());
							if (beacon.getSubtitle().length() != 0)
								jsonObject.put("subtitle", beacon.getSubtitle());
							if (beacon.getTitle().length() != 0)
								jsonObject.put("title", beacon.getTitle());
							jsonArrayBeacons.put(jsonObject);
							// Each sighting adds at most one result, but a sighting repeated in
							// the input is reported again.
							break;
						}
					}
				} catch (JSONException e) {
					// A sighting that is not an object or lacks a key is skipped; the rest are
					// still matched.
					e.printStackTrace();
				}
			}
			// With an empty input or no matches, the result is {"beacons":[]} rather than null.
			JSONObject jsonObjectRoot = new JSONObject();
			try {
				jsonObjectRoot.put("beacons", jsonArrayBeacons);
				info = jsonObjectRoot.toString();
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return info;
	}

	// Carga el fichero de beacons
	public void loadBeacons(Context context) {
		try {
			// Reads the file "plist" from the app's private files directory.
			FileInputStream inputStream = context.openFileInput("plist");
			String jsonBeacons = inputStreamToString(inputStream);
			inputStream.close();
			Object json = new JSONTokener(jsonBeacons).nextValue();
			// A top-level array or other value is ignored, and the old list stays.
			if (json instanceof JSONObject) {
				JSONObject jsonObject = (JSONObject) new JSONTokener(
						jsonBeacons).nextValue();
				if (!jsonObject.isNull("beacons")) {
					// Entries are built in a separate list so that a failure partway through keeps
					// the previous beacons.
					ArrayList<Beacon> loadedBeacons = new ArrayList<Beacon>();
					JSONArray jsonArray = jsonObject.getJSONArray("beacons");
					for (int i = 0; i < jsonArray.length(); i++) {
						String message = "";
						String title = "";
						String subtitle = "";
						String icon = "";
						String color = "";
						JSONObject beacon = (JSONObject) jsonArray.get(i);
						// uuid, major and minor are required; a missing one aborts the load, and
						// the beacons of the last complete load stay.
						String uuid = beacon.getString("uuid");
						int major = beacon.getInt("major");
						int minor = beacon.getInt("minor");
						if (!beacon.isNull("message")) {
							message = beacon.getString("message");
						}
						if (!beacon.isNull("title")) {
							title = beacon.getString("title");
						}
						if (!beacon.isNull("subtitle")) {
							subtitle = beacon.getString("subtitle");
						}
						if (!beacon.isNull("icon")) {
							icon = beacon.getString("icon");
						}
						if (!beacon.isNull("color")) {
							color = beacon.getString("color");
						}
						loadedBeacons.add(new Beacon(uuid, major, minor, message,
								title, subtitle, icon, color));
					}
					beacons = loadedBeacons;
					timestamp = System.currentTimeMillis();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private static String inputStreamToString(InputStream is) {
		String line;
		StringBuilder total = new StringBuilder();
		BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(is));
		try {
			// readLine strips line terminators, so lines are joined directly; after a read error,
			// the text read so far is returned.
			while ((line = bufferedReader.readLine()) != null) {
				total.append(line);
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		return total.toString();
	}
}
