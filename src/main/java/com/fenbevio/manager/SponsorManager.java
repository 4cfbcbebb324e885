/*
 * Reads the sponsor settings for each screen from the shared prefs. getInstance builds one
 * instance on the application context. getSponsor parses the stored "sponsors" JSON again on every
 * call and returns the entry for one screen type.
 */
package com.fenbevio.manager;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sponsor headers of the screens. CoverPicture stores the "sponsors" object of the app
 * configuration in the pref "sponsors": one sponsor (height, backgroundImage, type, url) per screen
 * type, e.g. {"snowYr": {...}}.
 */
public class SponsorManager {

	private static SponsorManager instance = null;
	private SharedPreferences sharedPreferences;

	public SponsorManager(Context context) {
		sharedPreferences = context.getSharedPreferences("sharedPreferences", Context.MODE_PRIVATE);
	}

	public static SponsorManager getInstance(Context context) {

		if (instance == null)
			instance = new SponsorManager(context.getApplicationContext());

		return instance;
	}

	/**
	 * Returns null when the screen type has no sponsor.
	 */
	public JSONObject getSponsor(String type) {

		try {
			// A missing pref parses as the empty object "{}", so optJSONObject gives null. It also
			// gives null when the type's entry exists but is not a JSON object.
			return new JSONObject(sharedPreferences.getString("sponsors", "{}")).optJSONObject(type);
		} catch (JSONException e) {
			e.printStackTrace();
			return null;
		}
	}

}
