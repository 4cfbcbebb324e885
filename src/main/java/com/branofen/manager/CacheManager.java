/*
 * One object serves the whole process and keeps two kinds of state. Text stored by url goes into a
 * private preferences file and survives restarts; the message and the list position are held only
 * in memory. getInstance builds the object once from the application context, so it does not keep
 * a reference to the activity that first asked for it.
 */
package com.branofen.manager;

import android.content.Context;
import android.content.SharedPreferences;

/*Cache delle risposte dei webservices (conservata anche dopo un riavvio) e dei valori che un dialog passa al chiamante*/

public class CacheManager {

	private static CacheManager instance = null;
	private SharedPreferences sharedPreferences;
	private String message = "";
	/**
	 * 0 is both the starting value and the cleared value, so a reader cannot tell a cleared
	 * position from a real position 0.
	 */
	private int position = 0;

	public CacheManager(Context context) {
		sharedPreferences = context.getSharedPreferences("cacheManager", Context.MODE_PRIVATE);
	}

	public static CacheManager getInstance(Context context) {

		if (instance == null)
			instance = new CacheManager(context.getApplicationContext());

		return instance;
	}

	/**
	 * The last data saved for the url, or null.
	 */
	public String retrieveData(String url) {
		return sharedPreferences.getString(url, null);
	}

	public void saveData(String url, String data) {
		// commit writes at once and waits for the disk. A second save for the same url replaces
		// the first.
		sharedPreferences.edit().putString(url, data).commit();
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public String getMessage() {
		return message;
	}

	public void clearMessage() {
		message = "";
	}

	public void setPosition(int position) {
		this.position = position;
	}

	public int getPosition() {
		return position;
	}

	public void clearPosition() {
		position = 0;
	}

}
