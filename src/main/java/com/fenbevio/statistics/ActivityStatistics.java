/*
 * Base activity that records usage sessions, uploads them to a statistics server and keeps the
 * user's favorite regions in sync with the server. When the activity restarts, it pings the
 * server, builds a JSON snapshot of app, device, locale, last location, unit settings and
 * favorites, and stores it in the SessionInformation table under a new session id. Stored sessions
 * are then posted together with their SessionClick rows, and each row is deleted once the server
 * answers 200. The static flags sendAll and sendStatisticsTaskIsExecuting are shared by every
 * instance and decide whether the newest session is held back and whether another upload may
 * start. ignoreOnRestartForCount lets in-app navigation skip one stop/restart cycle.
 */
package com.fenbevio.statistics;

import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;

import com.fenbevio.dashoechste.R;
import com.fenbevio.actionbar.ActivityActionBar;
import com.fenbevio.main.CoverPicture;
import com.branofen.asynctask.AsyncTask;
import com.branofen.manager.HttpManager;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class ActivityStatistics extends ActivityActionBar {

    /**
     * Registered in onCreate and unregistered in onDestroy, so it only lives as long as this
     * activity instance.
     */
    private BroadcastReceiver broadcastReceiver;
    /**
     * Static, so it is shared by all activities of this type; set in onPreExecute and cleared in
     * onPostExecute of SendStatisticsTask, and checked before onStop or a finished session task
     * start another upload.
     */
    private static boolean sendStatisticsTaskIsExecuting = false;
    /**
     * When true, the next onStop skips the upload and the next onRestart skips creating a session;
     * onRestart always resets it to false afterwards, so it covers exactly one cycle.
     */
    private boolean ignoreOnRestartForCount = false;
    /**
     * True once the activity has stopped, so the upload includes the newest session; false while
     * it is running, so the newest row, which belongs to the current session, is held back.
     */
    private static boolean sendAll = false;
    /**
     * Fallbacks used when the unit preferences are missing; CreateNewSessionIdTask switches them
     * to US units when the device country is "US".
     */
    private String defaultTemperature = "celsius";
    private String defaultDistance = "kilometers";

    @Override
    protected void onCreate(Bundle icicle) {
        super.onCreate(icicle);

        ActivityStatistics.sendAll = false;

        // On a units change, the activity closes itself, and the cover screen starts a fresh copy
        // so it is redrawn with the new units; the check uses the runtime subclass name.
        this.broadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                ActivityStatistics.this.finish();
                if (ActivityStatistics.this.getClass().getName().compareToIgnoreCase("com.fenbevio.main.CoverPicture") == 0) {
                    Intent intent2 = new Intent(context, CoverPicture.class);
                    ActivityStatistics.this.startActivity(intent2);
                }
            }
        };
        final IntentFilter intentFilter = new IntentFilter();

        // The action name is prefixed with the package name, so only broadcasts using this app's
        // own action string match.
        intentFilter.addAction(getPackageName() + ".UNITS_CHANGED_ACTION");

        this.registerReceiver(this.broadcastReceiver, intentFilter);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // A real return to the app starts a new session and syncs favorites; the newest session is
        // held back from upload again until the next stop.
        if (this.ignoreOnRestartForCount == false) {
            ActivityStatistics.sendAll = false;
            this.createNewSessionId();
            this.sendFavorites();
        }
        this.ignoreOnRestartForCount = false;
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Leaving the app uploads every stored session, including the current one, unless an
        // upload is already running or the stop was marked as in-app navigation.
        if (this.ignoreOnRestartForCount == false) {
            ActivityStatistics.sendAll = true;
            if (ActivityStatistics.sendStatisticsTaskIsExecuting == false) {
                this.sendStatistics();
            }
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Closing any screen other than the cover screen goes back inside the app, so the onStop
        // that follows while this activity finishes skips the upload.
        if (this.getClass().getName().compareToIgnoreCase("com.fenbevio.main.CoverPicture") != 0) {
            this.ignoreOnRestartForCount = true;
        }
    }

    /**
     * Marks the next stop/restart pair as navigation inside the app rather than a new visit.
     */
    @Override
    public void setIgnoreOnRestartForCount() {
        this.ignoreOnRestartForCount = true;
    }

    /**
     * An AsyncTask instance can run only once, so each call creates a new task.
     */
    public void sendStatistics() {
        // AsyncTask
        final SendStatisticsTask sendStatisticsTask = new SendStatisticsTask();
        sendStatisticsTask.execute();
    }

    public void createNewSessionId() {
        // AsyncTask
        final CreateNewSessionIdTask createNewSessionIdTask = new CreateNewSessionIdTask();
        createNewSessionIdTask.execute();
    }

    public void sendFavorites() {
        // AsyncTask
        final SendFavoritesTask sendFavoritesTask = new SendFavoritesTask();
        sendFavoritesTask.execute();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // unregisterReceiver throws IllegalArgumentException for a receiver that is not
        // registered; it is caught so onDestroy still completes.
        if (this.broadcastReceiver != null) {

            try {
                this.unregisterReceiver(this.broadcastReceiver);
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Computes which favorite region ids were added or removed since the last successful upload,
     * sends the additions by POST and the removals by DELETE, and records the uploaded list only
     * when both succeed.
     */
    private class SendFavoritesTask extends AsyncTask<Void, Void, Integer> {

        @Override
        protected Integer doInBackground(Void... params) {

            final SharedPreferences sharedPreferences = ActivityStatistics.this.getSharedPreferences("sharedPreferences", Context.MODE_PRIVATE);

            // Without a stored user name there is no account to sync, so nothing is sent.
            final String emailUsername = sharedPreferences.getString("emailUsername", null);

            if (emailUsername == null) {
                return Integer.valueOf(0);
            }

            final String favorites = sharedPreferences.getString("favoritesWinter", "");
            final String favoritesLastUpload = sharedPreferences.getString("favoritesLastUpload", "");

            // Splitting an empty string gives one empty element. Empty elements are never added or
            // deleted.
            final String[] arrayFavorites = favorites.split(";");
            final String[] arrayFavoritesLastUpload = favoritesLastUpload.split(";");

            final List<String> favoritesToAdd = new ArrayList<String>();
            final List<String> favoritesToDelete = new ArrayList<String>();
            final StringBuilder url = new StringBuilder();
            String string = null;
            JSONTokener jsonTokener = null;
            JSONObject jsonObject = null;
            int i, j;
            boolean favoriteOnlineAvailable;
            boolean favoriteLocalAvailable;

            boolean favoritesAdded = false;
            boolean favoritesDeleted = false;

            // Ids are compared ignoring case, and setting j to the length ends the inner loop at
            // the first match. Example: favorites "3;5;8" and last upload "5;9" give additions [3,
            // 8] and deletions [9].
            for (i = 0; i < arrayFavorites.length; i++) {
                favoriteOnlineAvailable = false;
                for (j = 0; j < arrayFavoritesLastUpload.length; j++) {
                    if (arrayFavorites[i].compareToIgnoreCase(arrayFavoritesLastUpload[j]) == 0) {
                        j = arrayFavoritesLastUpload.length;
                        favoriteOnlineAvailable = true;
                    }
                }
                if (favoriteOnlineAvailable == false && arrayFavorites[i].length() != 0) {
                    favoritesToAdd.add(arrayFavorites[i]);
                }
            }

            for (i = 0; i < arrayFavoritesLastUpload.length; i++) {
                favoriteLocalAvailable = false;
                for (j = 0; j < arrayFavorites.length; j++) {
                    if (arrayFavoritesLastUpload[i].compareToIgnoreCase(arrayFavorites[j]) == 0) {
                        j = arrayFavorites.length;
                        favoriteLocalAvailable = true;
                    }
                }
                if (favoriteLocalAvailable == false && arrayFavoritesLastUpload[i].length() != 0) {
                    favoritesToDelete.add(arrayFavoritesLastUpload[i]);
                }
            }

            // The ids are joined with commas after the base URL and the favorites path, e.g.
            // additions [3, 8] end the URL in "3,8".
            if (favoritesToAdd.size() != 0) {

                url.append(ActivityStatistics.this.getResources().getString(R.string.url_base));
                url.append(ActivityStatistics.this.getResources().getString(R.string.url_buddy_favorite_resorts));
                for (i = 0; i < favoritesToAdd.size(); i++) {
                    if (i != 0) {
                        url.append(",");
                    }
                    url.append(favoritesToAdd.get(i));
                }

                string = HttpManager.getInstance(ActivityStatistics.this.getApplicationContext()).httpPost(url.toString(), null, null);

                // A null response or the body "401" counts as failure; otherwise success requires
                // a JSON object whose "error" is absent or null.
                if (string != null) {
                    if (string.compareToIgnoreCase("401") != 0) {
                        try {
                            jsonTokener = new JSONTokener(string);
                            if (jsonTokener.nextValue() instanceof JSONObject) {
                                // nextValue has already consumed the first tokener, so a new one
                                // is needed to read the object.
                                jsonObject = (JSONObject) new JSONTokener(string).nextValue();
                                if (jsonObject.isNull("error")) {
                                    favoritesAdded = true;
                                }
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }
            } else {
                // With nothing to add, the add step counts as successful so deletions can still
                // run.
                favoritesAdded = true;
            }

            // Deletions are only attempted after the additions succeeded.
            if (favoritesAdded == true) {
                if (favoritesToDelete.size() != 0) {

                    url.setLength(0);
                    url.append(ActivityStatistics.this.getResources().getString(R.string.url_base));
                    url.append(ActivityStatistics.this.getResources().getString(R.string.url_buddy_favorite_resorts));
                    for (i = 0; i < favoritesToDelete.size(); i++) {
                        if (i != 0) {
                            url.append(",");
                        }
                        url.append(favoritesToDelete.get(i));
                    }

                    string = HttpManager.getInstance(ActivityStatistics.this.getApplicationContext()).httpDelete(url.toString(), true);

                    if (string != null) {
                        if (string.compareToIgnoreCase("401") != 0) {
                            try {
                                jsonTokener = new JSONTokener(string);
                                if (jsonTokener.nextValue() instanceof JSONObject) {
                                    jsonObject = (JSONObject) new JSONTokener(string).nextValue();
                                    if (jsonObject.isNull("error")) {
                                        favoritesDeleted = true;
                                    }
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                } else {
                    favoritesDeleted = true;
                }

                // Saving the current list as the last upload only after both requests succeed
                // means a failed run computes the same differences and retries them next time.
                if ((favoritesAdded == true) && (favoritesDeleted == true)) {
                    final SharedPreferences.Editor editor = sharedPreferences.edit();
                    editor.putString("favoritesLastUpload", favorites);
                    editor.commit();
                }
            }

            return Integer.valueOf(0);
        }

    }

    /**
     * Starts a server session, builds the session description JSON and saves it locally, then
     * triggers the upload of stored sessions.
     */
    private class CreateNewSessionIdTask extends AsyncTask<Void, Void, Integer> {

        @Override
        protected Integer doInBackground(Void... params) {

            // Start Session
            HttpManager.getInstance(ActivityStatistics.this.getApplicationContext()).httpGet(ActivityStatistics.this.getResources().getString(R.string.url_base) + ActivityStatistics.this.getResources().getString(R.string.url_appstart_ping), true);

            // The random id joins the SessionInformation row to its SessionClick rows and is also
            // sent inside the payload.
            final String sessionId = UUID.randomUUID().toString();

            final JSONObject jsonObjectRequest = new JSONObject();

            StatisticsDbHelper dbHelper;
            SQLiteDatabase db;
            ContentValues contentValuesInformation;

            try {
                SharedPreferences temp = ActivityStatistics.this.getSharedPreferences("sharedPreferences", Context.MODE_PRIVATE);

                // Kept when the stored appID is missing or not an integer, since parsing the
                // default "" throws NumberFormatException.
                int appId = 666;
                try {
                    appId = Integer.parseInt(temp.getString("appID", ""));
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }
                jsonObjectRequest.put("appId", appId);

                try {
                    // If the package lookup fails, appVersion is simply left out of the payload.
                    PackageInfo packageInfo = ActivityStatistics.this.getPackageManager().getPackageInfo(ActivityStatistics.this.getPackageName(), 0);

                    jsonObjectRequest.put("appVersion", packageInfo.versionName);
                } catch (PackageManager.NameNotFoundException e) {
                    e.printStackTrace();
                }

                jsonObjectRequest.put("uuid", temp.getString("UUID", null));
                jsonObjectRequest.put("deviceId", android.os.Build.MANUFACTURER + " " + android.os.Build.MODEL);
                jsonObjectRequest.put("osVersion", android.os.Build.VERSION.RELEASE);
                jsonObjectRequest.put("language", Locale.getDefault().getLanguage());
                jsonObjectRequest.put("locale", Locale.getDefault().getLanguage() + "_" + Locale.getDefault().getCountry());
                SimpleDateFormat simpleDateFormat;
                // A fixed locale keeps the digits and format independent of the user's locale;
                // Locale.ROOT exists only from Gingerbread, so older systems use Locale.ENGLISH.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
                    simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS", Locale.ROOT);
                } else {
                    simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS", Locale.ENGLISH);
                }

                // The pattern has no zone field, so the time is formatted in UTC and a literal "Z"
                // is appended to mark it.
                simpleDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
                final String sDate = simpleDateFormat.format(new Date());
                jsonObjectRequest.put("timestamp", sDate + "Z");
                jsonObjectRequest.put("sessionId", sessionId);

                // --------------- Location --------------------

                final LocationManager locationManager = (LocationManager) ActivityStatistics.this.getSystemService(Context.LOCATION_SERVICE);

                Location userLocation = null;
                // The fix with the later time wins, a tie goes to the network fix, a missing fix
                // yields the other one, and with neither the location key is omitted.
                final Location location1 = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);

                final Location location2 = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);

                if (location1 != null) {
                    if (location2 != null) {
                        if (location1.getTime() > location2.getTime()) {
                            userLocation = location1;
                        } else {
                            userLocation = location2;
                        }
                    } else {
                        userLocation = location1;
                    }
                } else {
                    if (location2 != null) {
                        userLocation = location2;
                    }
                }

                if (userLocation != null) {
                    JSONObject jsonObjectLocation = new JSONObject();
                    jsonObjectLocation.put("latitude", userLocation.getLatitude());
                    jsonObjectLocation.put("longitude", userLocation.getLongitude());
                    jsonObjectRequest.put("location", jsonObjectLocation);
                }

                // --------------- Settings --------------------

                // Default units
                if (Locale.getDefault().getCountry().compareTo("US") == 0) {
                    ActivityStatistics.this.defaultTemperature = "fahrenheit";
                    ActivityStatistics.this.defaultDistance = "miles";
                }

                JSONObject jsonObjectUnits = new JSONObject();
                // Any stored value other than "celsius" (ignoring case) is reported as not using
                // Celsius; the distance check works the same way.
                if (temp.getString("temperature", ActivityStatistics.this.defaultTemperature).compareToIgnoreCase("celsius") == 0) {
                    jsonObjectUnits.put("usesCelsius", true);
                } else {
                    jsonObjectUnits.put("usesCelsius", false);
                }

                if (temp.getString("distance", ActivityStatistics.this.defaultDistance).compareToIgnoreCase("kilometers") == 0) {
                    jsonObjectUnits.put("usesKilometers", true);
                } else {
                    jsonObjectUnits.put("usesKilometers", false);
                }

                JSONObject jsonObjectSettings = new JSONObject();
                jsonObjectSettings.put("units", jsonObjectUnits);
                jsonObjectRequest.put("settings", jsonObjectSettings);

                // --------------- Favorites --------------------

                JSONArray jsonArrayRegionIds = null;

                // Regions
                String favorites = temp.getString("favoritesWinter", "");
                // Region ids are stored as a ";"-separated string; empty segments are skipped and
                // the rest are sent as integers.
                if (favorites.length() != 0) {
                    jsonArrayRegionIds = new JSONArray();
                    String[] array = favorites.split(";");

                    for (int i = 0; i < array.length; i++) {
                        if (array[i].length() > 0) {
                            jsonArrayRegionIds.put(Integer.parseInt(array[i]));
                        }
                    }
                }

                JSONArray jsonArrayItems = null;

                // Favorites
                temp = ActivityStatistics.this.getSharedPreferences("favorites", Context.MODE_PRIVATE);
                // URLs and types are stored as parallel lists separated by the literal text ";,:#"
                // and paired by index, so the types list must have at least as many entries as the
                // URL list.
                String favoritesUrls = temp.getString("urls", null);
                if (favoritesUrls != null) {
                    String[] dataUrls = favoritesUrls.split(";,:#");
                    String[] dataTypes = temp.getString("types", null).split(";,:#");
                    JSONObject jsonObjectFavorite;
                    jsonArrayItems = new JSONArray();
                    for (int i = 0; i < dataUrls.length; i++) {
                        jsonObjectFavorite = new JSONObject();
                        jsonObjectFavorite.put("type", dataTypes[i]);
                        jsonObjectFavorite.put("url", dataUrls[i]);
                        jsonArrayItems.put(jsonObjectFavorite);
                    }
                }

                // The favorites object is only added when regions or items exist, and it holds
                // only the arrays that were built.
                if ((jsonArrayRegionIds != null) || (jsonArrayItems != null)) {

                    final JSONObject jsonObjectFavorites = new JSONObject();

                    if (jsonArrayRegionIds != null) {
                        jsonObjectFavorites.put("regionIds", jsonArrayRegionIds);
                    }
                    if (jsonArrayItems != null) {
                        jsonObjectFavorites.put("items", jsonArrayItems);
                    }

                    jsonObjectRequest.put("favorites", jsonObjectFavorites);
                }

                // --------------- Save request-data --------------------

                dbHelper = StatisticsDbHelper.getInstance(ActivityStatistics.this.getApplicationContext());
                // The insert timestamp is in seconds and is what SendStatisticsTask sorts by, so
                // the newest session is always last.
                db = dbHelper.openDatabase();
                contentValuesInformation = new ContentValues();
                contentValuesInformation.put("sessionId", sessionId);
                contentValuesInformation.put("timestamp", Long.valueOf(System.currentTimeMillis() / 1000));
                contentValuesInformation.put("information", jsonObjectRequest.toString());
                db.insert("SessionInformation", null, contentValuesInformation);

            } catch (JSONException e) {
                e.printStackTrace();
            }


            return Integer.valueOf(0);
        }

        /**
         * Once the new session is stored, older sessions are uploaded unless an upload is already
         * running.
         */
        @Override
        protected void onPostExecute(Integer result) {
            if (ActivityStatistics.sendStatisticsTaskIsExecuting == false) {
                ActivityStatistics.this.sendStatistics();
            }
        }

    }

    /**
     * Posts stored sessions oldest first, each with its clicks, and deletes every session the
     * server accepted with status 200.
     */
    private class SendStatisticsTask extends AsyncTask<Void, Void, Integer> {

        @Override
        protected void onPreExecute() {
            ActivityStatistics.sendStatisticsTaskIsExecuting = true;
        }

        @Override
        protected Integer doInBackground(Void... params) {
            try {
                StatisticsDbHelper dbHelper = StatisticsDbHelper.getInstance(ActivityStatistics.this.getApplicationContext());
                SQLiteDatabase db = dbHelper.openDatabase();


                Cursor cursorInformation;

                // After a stop every row is sent; otherwise the query below excludes the current
                // session.
                if (ActivityStatistics.sendAll == true) {
                    cursorInformation = db.query("SessionInformation", new String[]{
                                    "sessionId", "information"
                            }, null,
                            null, null, null, "timestamp ASC");
                } else {
                    // Leave out the newest entry, which belongs to the running session
                    Cursor tempCursor = db.query("SessionInformation", null, null,
                            null, null, null, null);
                    cursorInformation = db.query("SessionInformation", new String[]{
                                    "sessionId", "information"
                            }, null,
                            null, null, null, "timestamp ASC", String.valueOf(tempCursor.getCount() - 1));
                    tempCursor.close();
                }

                String sessionId;
                Cursor cursorClick;
                JSONArray jsonArray;
                JSONObject jsonObject;
                int statusCode;

                if (cursorInformation.getCount() > 0) {
                    cursorInformation.moveToFirst();
                    do {
                        // The stored payload is reused as is, and the session's clicks are
                        // attached in time order under "clicks" when there are any.
                        jsonObject = new JSONObject(cursorInformation.getString(cursorInformation.getColumnIndexOrThrow("information")));
                        sessionId = cursorInformation.getString(cursorInformation.getColumnIndexOrThrow("sessionId"));

                        cursorClick = db.query("SessionClick", new String[]{
                                        "click"
                                },
                                "sessionId = ?",
                                new String[]{
                                        sessionId
                                }, null, null, "timestamp ASC");
                        if (cursorClick.getCount() > 0) {
                            cursorClick.moveToFirst();
                            jsonArray = new JSONArray();
                            do {
                                jsonArray.put(new JSONObject(cursorClick.getString(cursorClick.getColumnIndexOrThrow("click"))));
                            } while (cursorClick.moveToNext());
                            jsonObject.put("clicks", jsonArray);
                        }
                        cursorClick.close();

                        statusCode = com.fenbevio.manager.HttpManager.getInstance(ActivityStatistics.this.getApplicationContext()).httpPostStatistics(ActivityStatistics.this.getApplicationContext().getResources().getString(R.string.url_statistics), jsonObject.toString());
                        // Only a 200 response removes the session and its clicks; any other status
                        // keeps them for the next upload.
                        if (statusCode == 200) {
                            db.delete("SessionClick", "sessionId = ?", new String[]{sessionId});
                            db.delete("SessionInformation", "sessionId = ?", new String[]{sessionId});
                        }
                    } while (cursorInformation.moveToNext());
                }
                cursorInformation.close();
                // The database is closed only after the upload that follows a stop.
                if (ActivityStatistics.sendAll == true) {
                    dbHelper.closeDatabase();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return Integer.valueOf(0);
        }

        @Override
        protected void onPostExecute(Integer result) {
            // Clears the shared flag so the next stop or new session can start an upload again.
            ActivityStatistics.sendStatisticsTaskIsExecuting = false;
        }

    }
}
