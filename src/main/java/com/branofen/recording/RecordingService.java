/*
 * Clients bind through RecordingBinder and read the running totals and lists straight from the
 * instance. onCreate stamps the start time and starts GPS updates. Each accepted fix in
 * onLocationChanged adds its segment to the distance, sorts the segment as up or down by the
 * altitude change, updates the speeds and appends to four parallel lists, then saves once the
 * autosave interval has passed. save writes the lists as a track string and the totals as JSON,
 * while onDestroy only removes the GPS listener.
 */
package com.branofen.recording;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Binder;
import android.os.Bundle;
import android.os.Environment;
import android.os.IBinder;

import fenbevio.branofen.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Records one ski day from the GPS fixes of the LocationManager (every gps_interval ms and
 * gps_distance m; a fix less accurate than max_deviation m is left out) from onCreate until it
 * is stopped. Distances are in km, altitudes in m, speeds in km/h, point times in s since the
 * start. Every autosave_interval ms, and when it stops by itself because GPS was switched off, it
 * writes the same JSON as Recording to <path_recordings>/<start>/<start>, so that SkiDays keeps
 * the day; only the stop by itself sends <package>.TRACKING_STOPPED_ACTION.
 */
public class RecordingService extends Service implements LocationListener
{
	/**
	 * The one binder handed to every client; its getService returns this instance.
	 */
	private final IBinder binder = new RecordingBinder();
	private LocationManager locationManager;

	/**
	 * Wall-clock start of the recording in ms. It is the base of the point times and the duration,
	 * and the name of both the folder and the file.
	 */
	private long timestampCurrent;
	private long timestampAutosave;
	private boolean testMode;
	private boolean liveTracking = false;

	private List<Double> listLatitude = new ArrayList<Double>();
	private List<Double> listLongitude = new ArrayList<Double>();
	private List<Double> listTime = new ArrayList<Double>();
	/**
	 * True where the point's time came from the fix and needs timeOffset added in save.
	 */
	private List<Boolean> listAdjustTime = new ArrayList<Boolean>();
	/**
	 * The number of positions, written after each fix's values: Recording polls it from another
	 * thread, so it is volatile.
	 */
	private volatile int locationCount = 0;
	/**
	 * Device clock minus GPS clock in s, taken at the first fix that has a time. It is added to
	 * the times flagged in listAdjustTime, which come from the GPS clock.
	 */
	private double timeOffset = 0;
	private boolean timeOffsetSet = false;

	private double latitude = 0.0;
	private double longitude = 0.0;
	private float accuracy = 0;
	/**
	 * Altitude of the last accepted fix in whole metres, truncated from the fix's double value.
	 */
	private int altitude;
	private int altitudeUp = 0;
	private int altitudeDown = 0;
	private int altitudeMax;
	private float distance = 0;
	private float distanceUp = 0;
	private float distanceDown = 0;
	private int speed = 0;
	private int speedMax = 0;
	private int speedAvg = 0;

	/**
	 * Lets a client in the same process reach the service object itself.
	 */
	public class RecordingBinder extends Binder
	{
		public RecordingService getService()
		{
			return RecordingService.this;
		}
	}

	@Override
	public void onCreate()
	{
		super.onCreate();

		timestampCurrent = System.currentTimeMillis();
		timestampAutosave = timestampCurrent;
		// Test mode means no emailUsername is stored in the shared preferences; the service only
		// reports the flag.
		testMode = getSharedPreferences("sharedPreferences", Context.MODE_PRIVATE).getString("emailUsername", null) == null;

		locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		// Fixes are delivered on the Looper of the thread running onCreate, the main thread of a
		// service, so every field below is written from there.
		locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, getResources().getInteger(R.integer.gps_interval), getResources().getInteger(R.integer.gps_distance), this);
	}

	@Override
	public IBinder onBind(Intent intent)
	{
		return binder;
	}

	@Override
	public void onDestroy()
	{
		// Without this the LocationManager would keep calling the destroyed service.
		locationManager.removeUpdates(this);
		super.onDestroy();
	}

	public void onLocationChanged(Location location)
	{
		// A fix with no accuracy is kept. Only a reported accuracy worse than the limit drops the
		// fix, and it does so before any total changes.
		if (location.hasAccuracy() && location.getAccuracy() > getResources().getInteger(R.integer.max_deviation))
			return;

		double time;
		// A fix time of 0 is treated as no time, so the device clock stands in and the point is
		// not flagged for the offset.
		boolean adjustTime = location.getTime() != 0;
		if (adjustTime)
		{
			if (!timeOffsetSet)
			{
				timeOffset = (System.currentTimeMillis() - location.getTime()) / 1000.0;
				timeOffsetSet = true;
			}
			// Example: with the start at device time 1 000 000 ms and a fix time of 1 010 000 ms,
			// 10.0 s is stored; with an offset of 0.5 s, save writes 10.5 s.
			time = (location.getTime() - timestampCurrent) / 1000.0;
		}
		else
		{
			time = (System.currentTimeMillis() - timestampCurrent) / 1000.0;
		}

		int altitudeNew = (int) location.getAltitude();
		// The first fix has no predecessor, so it only seeds altitudeMax; the distance and speeds
		// stay 0 until the second fix.
		if (listLatitude.isEmpty())
		{
			altitudeMax = altitudeNew;
		}
		else
		{
			float[] results = new float[1];
			Location.distanceBetween(latitude, longitude, location.getLatitude(), location.getLongitude(), results);
			// distanceBetween gives metres, and dividing by 1000 keeps distance in km.
			float segment = results[0] / 1000;
			distance += segment;
			// A segment with equal altitudes adds only to distance, so distanceUp plus
			// distanceDown can be less than distance.
			if (altitudeNew > altitude)
			{
				distanceUp += segment;
				altitudeUp += altitudeNew - altitude;
			}
			else if (altitudeNew < altitude)
			{
				distanceDown += segment;
				altitudeDown += altitude - altitudeNew;
			}
			altitudeMax = Math.max(altitudeMax, altitudeNew);

			// Hours since the previous point. Example: 0.2 km in 36 s is 0.01 h, which gives 20
			// km/h when the fix has no speed of its own.
			double hours = (time - listTime.get(listTime.size() - 1)) / 3600;
			// The fix's own speed in m/s wins, and times 3.6 gives km/h, so 5 m/s becomes 18. With
			// no speed and no time passed, speed keeps its previous value.
			if (location.hasSpeed())
				speed = Math.round(location.getSpeed() * 3.6f);
			else if (hours > 0)
				speed = (int) Math.round(segment / hours);
			speedMax = Math.max(speedMax, speed);

			// The average covers the whole span since the first point: 12 km over 2 h gives 6
			// km/h.
			hours = (time - listTime.get(0)) / 3600;
			if (hours > 0)
				speedAvg = (int) Math.round(distance / hours);
		}

		// The previous position and altitude were needed above for the segment, so they are
		// replaced only now.
		latitude = location.getLatitude();
		longitude = location.getLongitude();
		accuracy = location.getAccuracy();
		altitude = altitudeNew;
		listLatitude.add(latitude);
		listLongitude.add(longitude);
		listTime.add(time);
		listAdjustTime.add(adjustTime);
		locationCount = listLatitude.size();

		// The check runs only when a fix arrives, so no autosave happens while fixes stop coming.
		if (System.currentTimeMillis() - timestampAutosave >= getResources().getInteger(R.integer.autosave_interval))
		{
			timestampAutosave = System.currentTimeMillis();
			save();
		}
	}

	public void onProviderDisabled(String provider)
	{
		// Saves first, so the points recorded since the last autosave reach the file before the
		// service stops.
		save();
		sendBroadcast(new Intent(getPackageName() + ".TRACKING_STOPPED_ACTION"));
		stopSelf();
	}

	public void onProviderEnabled(String provider)
	{
	}

	public void onStatusChanged(String provider, int status, Bundle extras)
	{
	}

	/**
	 * Writes the recording as Recording's SaveRecordingTask does; with fewer than 2 positions
	 * there is nothing to keep.
	 */
	private void save()
	{
		// Also skipped when external storage is not mounted; save then returns without writing a
		// file.
		if (listLatitude.size() < 2 || !Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
			return;

		DecimalFormatSymbols decimalFormatSymbols = new DecimalFormatSymbols();
		// A dot separator in every locale, so 7.68123 is never written as 7,68123 in a track whose
		// fields are split by commas.
		decimalFormatSymbols.setDecimalSeparator('.');
		DecimalFormat decimalFormat = new DecimalFormat("0.00000", decimalFormatSymbols);
		DecimalFormat decimalFormatTime = new DecimalFormat("0.000", decimalFormatSymbols);
		StringBuilder track = new StringBuilder();
		for (int i = 0; i < listLatitude.size(); i++)
		{
			double time = listTime.get(i);
			if (listAdjustTime.get(i))
				time += timeOffset;
			if (i > 0)
				track.append(" ");
			// Each point is written as longitude,latitude,0,time, with single spaces between
			// points: 7.5, 45.25 at 12.5 s becomes 7.50000,45.25000,0,12.500.
			track.append(decimalFormat.format(listLongitude.get(i)) + "," + decimalFormat.format(listLatitude.get(i)) + ",0," + decimalFormatTime.format(time));
		}

		// JSONException and IOException are only printed, so the caller learns nothing of a failed
		// save.
		try
		{
			JSONObject jsonObject = new JSONObject();
			jsonObject.put("distance", distance);
			jsonObject.put("distance_up", distanceUp);
			jsonObject.put("distance_down", distanceDown);
			jsonObject.put("altitude_up", altitudeUp);
			jsonObject.put("altitude_down", altitudeDown);
			jsonObject.put("speed_avg", speedAvg);
			jsonObject.put("speed_max", speedMax);
			jsonObject.put("highest_point", altitudeMax);
			// Whole seconds from the start to this save, by integer division, not to the last fix.
			jsonObject.put("duration", (System.currentTimeMillis() - timestampCurrent) / 1000);
			jsonObject.put("startdate", new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS").format(new Date(timestampCurrent)) + "Z");
			jsonObject.put("track", track.toString());

			// One folder per recording, named by the start stamp and holding one file of the same
			// name; each save overwrites that file.
			File file = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + getResources().getString(R.string.path_recordings) + "/" + timestampCurrent);
			file.mkdirs();
			FileOutputStream fileOutputStream = new FileOutputStream(new File(file, String.valueOf(timestampCurrent)));
			// The JSON is indented 5 spaces per level, and getBytes uses the platform's default
			// charset.
			fileOutputStream.write(jsonObject.toString(5).getBytes());
			fileOutputStream.close();
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
	}

	public long getTimestampCurrent()
	{
		return timestampCurrent;
	}

	public int getLocationCount()
	{
		return locationCount;
	}

	public float getDistance()
	{
		return distance;
	}

	public float getDistanceUp()
	{
		return distanceUp;
	}

	public float getDistanceDown()
	{
		return distanceDown;
	}

	public int getAltitude()
	{
		return altitude;
	}

	public int getAltitudeUp()
	{
		return altitudeUp;
	}

	public int getAltitudeDown()
	{
		return altitudeDown;
	}

	public int getAltitudeMax()
	{
		return altitudeMax;
	}

	public int getSpeed()
	{
		return speed;
	}

	public int getSpeedMax()
	{
		return speedMax;
	}

	public int getSpeedAvg()
	{
		return speedAvg;
	}

	public double getLatitude()
	{
		return latitude;
	}

	public double getLongitude()
	{
		return longitude;
	}

	public float getAccuracy()
	{
		return accuracy;
	}

	/**
	 * Returns the live list that onLocationChanged keeps appending to, not a copy.
	 */
	public List<Double> getListLatitude()
	{
		return listLatitude;
	}

	public List<Double> getListLongitude()
	{
		return listLongitude;
	}

	public List<Double> getListTime()
	{
		return listTime;
	}

	public List<Boolean> getListAdjustTime()
	{
		return listAdjustTime;
	}

	/**
	 * 0 until the first fix that has a time.
	 */
	public double getTimeOffset()
	{
		return timeOffset;
	}

	public boolean isTestMode()
	{
		return testMode;
	}

	/**
	 * Only a flag for clients; nothing in this service reads it.
	 */
	public boolean isLiveTrackingEnabled()
	{
		return liveTracking;
	}

	public void enableLiveTracking()
	{
		liveTracking = true;
	}

	public void disableLiveTracking()
	{
		liveTracking = false;
	}
}
