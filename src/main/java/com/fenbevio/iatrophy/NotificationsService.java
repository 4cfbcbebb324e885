/*
 * Runs as a foreground service that alerts the user when known locations come within check-in
 * range. onCreate reads the cached locations response and stops the service when there is none.
 * Otherwise it builds ignoreList from today's check-ins and today's earlier alerts, then
 * subscribes to GPS and network location updates. The first fix runs generateContent, which turns
 * the cached JSON into CheckInListItems minus ignored ids. Every later fix runs check, which
 * measures each item against checkInRadius, posts one notification for all items newly in range
 * and removes them from the list, writing their ids to the notifications preferences so a restart
 * on the same day skips them.
 */
package com.fenbevio.iatrophy;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;

import com.fenbevio.dashoechste.R;
import com.branofen.manager.CacheManager;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class NotificationsService extends Service {

    /**
     * Id of the foreground-status notification; notificationIdNotifications is reused for every
     * range alert, so each new alert replaces the previous one.
     */
    private int notificationId = 321;
    private int notificationIdNotifications = 654;
    private String title;
    private String notificationText;
    /**
     * count and title are rebuilt on each check; title ends up as the last in-range item's title
     * and is shown only when count is 1.
     */
    private int count;
    private List<CheckInListItem> checkInListItems = new ArrayList<CheckInListItem>();
    private Location userLocation = null;
    private LocationManager locationManager;
    /**
     * Metres, taken from the JSON's check_in_radius; stays 0 when that key is null or absent, so
     * only items at distance 0 would qualify.
     */
    private int checkInRadius;
    private String data = null;
    private SharedPreferences sharedPreferencesNotifications;
    private SharedPreferences.Editor editorNotifications;
    /**
     * Semicolon-terminated location ids to skip, e.g. "12;5;"; built in onCreate, read by
     * generateContent and extended by check.
     */
    private StringBuilder ignoreList;

    private LocationListener locationListener = new LocationListener() {
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }
        public void onProviderEnabled(String provider) {
        }
        public void onProviderDisabled(String provider) {
        }
        public void onLocationChanged(Location location) {
            if (location != null) {
                // A null userLocation marks the first fix: the list has not been built yet, so
                // generateContent runs once and later fixes go to check.
                if (userLocation != null) {
                    userLocation = location;
                    check();
                } else {
                    userLocation = location;
                    generateContent();
                }
            }
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        // The locations list is read only from the cache, under the base URL plus the locations
        // path.
        data = CacheManager.getInstance(getApplicationContext()).retrieveData(getResources().getString(R.string.url_base) + getResources().getString(R.string.url_ia_locations_around_me));
        if (data != null) {
            Notification notification = new Notification(R.drawable.ic_launcher, getResources().getString(R.string.background_notifications_started), System.currentTimeMillis());
            Intent intent = new Intent(getApplicationContext(), CheckInList.class);
            PendingIntent pendingIntent = PendingIntent.getActivity(getApplicationContext(), 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
            notification.setLatestEventInfo(this, getResources().getString(R.string.app_name),
                    getResources().getString(R.string.background_notifications_are_active), pendingIntent);

            // Keeps the service in the foreground with a notification that opens CheckInList.
            startForeground(notificationId, notification);

            // build list of today's checked in items
            ignoreList = new StringBuilder();
            SharedPreferences sharedPreferences = getSharedPreferences("checkIns", Context.MODE_PRIVATE);
            Map<String, ?> allEntries = sharedPreferences.getAll();
            if (allEntries.size() > 0) {
                for (Map.Entry<String, ?> entry : allEntries.entrySet()) {
                    try {
                        // Each check-ins value is a JSON array of objects with a timestamp, and
                        // its key is the location id; the key is appended once per check-in made
                        // today, so duplicates can occur but do not change the contains test in
                        // generateContent.
                        JSONArray timestampArray = (JSONArray) new JSONTokener((String) entry.getValue()).nextValue();
                        for (int i = 0; i < timestampArray.length(); i++) {
                            long timestamp = timestampArray.getJSONObject(i).getLong("timestamp");
                            if (isToday(timestamp)) {
                                ignoreList.append(entry.getKey());
                                ignoreList.append(";");
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }

            // add today's received notifications to the list to ignore
            sharedPreferencesNotifications = getSharedPreferences("notifications", Context.MODE_PRIVATE);
            editorNotifications = sharedPreferencesNotifications.edit();
            allEntries = sharedPreferencesNotifications.getAll();
            // This key is a setting, not a timestamp; left in, Long.parseLong on it would throw
            // NumberFormatException.
            allEntries.remove("receiveNotifications");
            if (allEntries.size() > 0) {

                for (Map.Entry<String, ?> entry : allEntries.entrySet()) {
                    // The key is when an alert was sent and the value the location ids. Today's
                    // ids are ignored; older entries are deleted, so the prefs only keep today's
                    // alerts.
                    long timestamp = Long.parseLong(entry.getKey());
                    if (isToday(timestamp)) {
                        ignoreList.append(entry.getValue());
                        ignoreList.append(";");
                    } else {
                        // delete the prefs entry
                        editorNotifications.remove(entry.getKey());
                        editorNotifications.commit();
                    }
                }

            }

            locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
            // An unavailable GPS provider raises IllegalArgumentException, which is caught so the
            // network-provider request below still runs.
            try {
                locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER,
                        getResources().getInteger(R.integer.gps_interval),
                        getResources().getInteger(R.integer.gps_distance), locationListener);
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            }
            locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER,
                    getResources().getInteger(R.integer.gps_interval),
                    getResources().getInteger(R.integer.gps_distance), locationListener);
        } else {
            // Without cached locations there is nothing to compare against, so the service ends,
            // and onDestroy then finds locationManager null.
            stopSelf();
        }
    }

    private boolean isToday(long timestamp) {
        Calendar calendarToCheck = Calendar.getInstance();
        calendarToCheck.setTimeInMillis(timestamp);
        Calendar calendarToday = Calendar.getInstance();
        // Same calendar day in the default time zone: era, year and day of year must all match, so
        // 23:59 and 00:01 the next day differ in DAY_OF_YEAR.
        return (calendarToCheck.get(Calendar.ERA) == calendarToday.get(Calendar.ERA) && calendarToCheck.get(Calendar.YEAR) == calendarToday.get(Calendar.YEAR) && calendarToCheck.get(Calendar.DAY_OF_YEAR) == calendarToday.get(Calendar.DAY_OF_YEAR));
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returns null, so clients cannot bind to the service.
        return null;
    }

    private void generateContent() {
        try {
            float[] results = new float[3];
            JSONObject jsonObject = (JSONObject) new JSONTokener(data).nextValue();
            if (!jsonObject.isNull("check_in_radius")) {
                checkInRadius = jsonObject.getInt("check_in_radius");
            }
            JSONArray jsonArray = jsonObject.getJSONArray("locations");
            for (int i = 0; i < jsonArray.length(); i++) {
                int id = 0;
                String title = "";
                double latitude = 0;
                double longitude = 0;
                // Distance kept when the item has no coordinates or distanceBetween fails; check
                // recomputes it on the next fix.
                float distanceSort = 40075000f;
                JSONObject tmp = jsonArray.getJSONObject(i);
                if (!tmp.isNull("id")) {
                    id = tmp.getInt("id");
                }
                if (!tmp.isNull("title")) {
                    title = tmp.getString("title");
                }
                if (!tmp.isNull("location")) {
                    tmp = tmp.getJSONObject("location");
                    if (!tmp.isNull("latitude") && !tmp.isNull("longitude")) {
                        latitude = tmp.getDouble("latitude");
                        longitude = tmp.getDouble("longitude");
                        try {
                            // results[0] receives the distance in metres between the first fix and
                            // this location.
                            Location.distanceBetween(userLocation.getLatitude(), userLocation.getLongitude(), latitude, longitude, results);
                            distanceSort = results[0];
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
                // Prefixing ";" fences every id with semicolons on both sides: with ignoreList
                // "12;5;", id 5 matches in ";12;5;" while id 2 finds no ";2;".
                if (!(";" + ignoreList).contains(";" + id + ";")) {
                    // Only id, title, coordinates and distance come from the JSON; the other
                    // arguments are fixed empty, -1 or false values.
                    checkInListItems.add(new CheckInListItem(id, title, "", -1, latitude, longitude, "", distanceSort, "", "", false, false));
                }
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Live notifications
     */
    private void check() {
        float[] results = new float[3];
        count = 0;
        List<Integer> inRange = new ArrayList<Integer>();
        for (int i = 0; i < checkInListItems.size(); i++) {
            CheckInListItem checkInListItem = checkInListItems.get(i);
            try {
                // Coordinates default to 0 in generateContent, so items without a location are
                // measured from latitude 0, longitude 0.
                Location.distanceBetween(userLocation.getLatitude(), userLocation.getLongitude(), checkInListItem.getLatitude(), checkInListItem.getLongitude(), results);
                checkInListItem.setDistanceSort(results[0]);
            } catch (Exception e) {
                e.printStackTrace();
            }
            // The comparison is inclusive: an item exactly checkInRadius metres away counts as in
            // range.
            if (checkInListItem.getDistanceSort() <= checkInRadius) {
                title = checkInListItem.getTitle();
                count++;
                // Indices go to the front, so inRange is in descending order, e.g. [7, 3, 1];
                // removing 7 first leaves 3 and 1 pointing at the same items.
                inRange.add(0, i);
                ignoreList.append(checkInListItem.getId());
                ignoreList.append(";");
                // write notification id to preferences; ids notified within the same millisecond
                // share the key, joined by ";"
                String key = String.valueOf(System.currentTimeMillis());
                editorNotifications.putString(key, sharedPreferencesNotifications.getString(key, "") + checkInListItem.getId() + ";");
                editorNotifications.commit();
            }
        }
        if (count > 0) {
            // remove notified items
            for (int i = 0; i < inRange.size(); i++) {
                checkInListItems.remove((int) inRange.get(i));
            }
            // A count-based text for several items, the item's title for exactly one.
            if (count != 1) {
                notificationText = String.format(getResources().getString(R.string.there_are_x_new_locations_in_range_to_check_in), count);
            } else {
                notificationText = String.format(getResources().getString(R.string.x_is_now_in_range_to_check_in), title);
            }
            showNotification();
        }
        Log.d("log1", "### count: " + count);
    }

    private void showNotification() {
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = new Notification(R.drawable.ic_launcher, notificationText, System.currentTimeMillis());
        Intent intent = new Intent(getApplicationContext(), CheckInList.class);
        PendingIntent pendingIntent = PendingIntent.getActivity(getApplicationContext(), 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        notification.setLatestEventInfo(getApplicationContext(), getResources().getString(R.string.app_name), notificationText, pendingIntent);
        // The pattern starts with a delay of 0, then alternates on and off: three one-second
        // buzzes separated by half-second pauses.
        notification.vibrate = new long[]{0L, 1000L, 500L, 1000L, 500L, 1000L};
        // Tapping the alert dismisses it as well as opening CheckInList.
        notification.flags = notification.flags | Notification.FLAG_AUTO_CANCEL;
        notificationManager.notify(notificationIdNotifications, notification);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // locationManager stays null when onCreate stopped early for lack of cached data.
        if (locationManager != null) {
            locationManager.removeUpdates(locationListener);
        }
        // Passing true also removes the foreground notification.
        stopForeground(true);
    }

}
