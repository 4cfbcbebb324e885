/*
 * Turns a content type key plus url and text arguments into an Intent that opens an in-app screen
 * or another app, and logs each request as a statistics click. getIntent first starts a background
 * task that writes the type and url as a JSON row tied to the newest session. It then checks a set
 * of special types, compared ignoring case, that build Intents for other apps (blog, browser,
 * share, mail, dialer, deep link, Google Earth). Remaining types are looked up exactly in a map of
 * Activity classes and get type-specific extras, an optional location-extended url and shared
 * extras such as radius, offers and date. When a check fails, a custom toast is shown and null is
 * returned.
 */
package com.fenbevio.manager;

import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.fenbevio.dashoechste.R;
import com.fenbevio.beaconadministration.BeaconAdministration;
import com.fenbevio.beaconradar.BeaconRadar;
import com.fenbevio.beaconregistration.BeaconRegistration;
import com.fenbevio.booking.Offer;
import com.fenbevio.checklist.CheckList;
import com.fenbevio.grid.ActivityGrid;
import com.fenbevio.iatrophy.CheckInList;
import com.fenbevio.mapgps2.MapGps2;
import com.fenbevio.picturegallery.PictureGallery;
import com.fenbevio.regions.ActivitySummerResortListSimple;
import com.fenbevio.regions.WinterRegionsList;
import com.fenbevio.snowreport.SnowReport;
import com.fenbevio.statistics.StatisticsDbHelper;
import com.branofen.web.Web;
import com.branofen.asynctask.AsyncTask;
import com.branofen.friends.AddFriends;
import com.branofen.friends.Friends;
import com.branofen.recording.Recording;
import com.branofen.skidays.SkiDays;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

public class TypeManager {

    /**
     * Created on the first getInstance call and keeps that call's Context; the argument of later
     * calls is ignored.
     */
    private static TypeManager instance = null;
    /**
     * Keys are matched exactly, unlike the special types in getIntent, which ignore case. Several
     * keys share one class and are told apart only by the extras getIntent adds.
     */
    private HashMap<String, Class<?>> hashMapTypes = new HashMap<String, Class<?>>();
    private Context context;
    /**
     * Formats statistics timestamps in UTC; it is used by the background task as well as being set
     * up here.
     */
    private SimpleDateFormat simpleDateFormat;
    /**
     * One-shot flag: the next getIntent call that reaches a mapped type appends lat/lng to the url
     * and resets it.
     */
    private boolean usesLocation = false;
    /**
     * Inflated once and reused for every message; showToast only replaces its text.
     */
    private View layoutToast;


    private TypeManager(Context context) {
        hashMapTypes.put("web", Web.class);
        hashMapTypes.put("pictureGallery", PictureGallery.class);
        hashMapTypes.put("image", PictureGallery.class);
        hashMapTypes.put("winterRegionsDetail", Web.class);
        hashMapTypes.put("webGeo", Web.class);
        hashMapTypes.put("skimapGps", MapGps2.class);
        hashMapTypes.put("hikemapGps", MapGps2.class);
        hashMapTypes.put("simpleWinterRegionsList", WinterRegionsList.class);
        hashMapTypes.put("sos", MapGps2.class);
        hashMapTypes.put("snowYr", SnowReport.class);
        hashMapTypes.put("snowYr2", SnowReport.class);
        hashMapTypes.put("webApp", Web.class);
        hashMapTypes.put("checkList", CheckList.class);
        hashMapTypes.put("trophyBuddies", Friends.class);
        hashMapTypes.put("trophyTracking", Recording.class);
        hashMapTypes.put("trophyTrackingSimple", Recording.class);
        hashMapTypes.put("trophyTrackingCheckpoints", Recording.class);
        hashMapTypes.put("trophyTrackingCheckpoints1", Recording.class);
        hashMapTypes.put("trophyTrackingCheckpoints2", Recording.class);
        hashMapTypes.put("trophyDays", SkiDays.class);
        hashMapTypes.put("trophyDays2", SkiDays.class);
        hashMapTypes.put("trophyBrowser", com.branofen.web.Web.class);
        hashMapTypes.put("trophyCheckin", CheckInList.class);
        hashMapTypes.put("trophyGallery", PictureGallery.class);
        hashMapTypes.put("trophyFriendships", AddFriends.class);
        hashMapTypes.put("trophyFriendships2", AddFriends.class);
        hashMapTypes.put("grid", ActivityGrid.class);
        hashMapTypes.put("grid2", ActivityGrid.class);
        hashMapTypes.put("beaconRadar", BeaconRadar.class);
        hashMapTypes.put("beaconAdministration", BeaconAdministration.class);
        hashMapTypes.put("beaconRegistration", BeaconRegistration.class);
        hashMapTypes.put("beaconRegistrationRent", BeaconRegistration.class);
        hashMapTypes.put("summerResortListSimple", ActivitySummerResortListSimple.class);
        hashMapTypes.put("summerResortFavorites", ActivitySummerResortListSimple.class);
        
        this.context = context;
        
        // Locale.ROOT is used only from API level 9 on; older levels use English, so the timestamp
        // digits are formatted in a fixed locale either way.
        if(android.os.Build.VERSION.SDK_INT>=android.os.Build.VERSION_CODES.GINGERBREAD)
        	simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS", Locale.ROOT);
        else
        	simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS", Locale.ENGLISH);
        // Formatting in UTC is what makes the "Z" suffix added in the task correct.
        simpleDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));

        layoutToast =  LayoutInflater.from(context).inflate(R.layout.layout_toast, null);
    }

    /**
     * Unsynchronized lazy creation; every caller gets the same object and the same stored context.
     */
    public static TypeManager getInstance(Context context) {
        if (instance == null) {
            instance = new TypeManager(context);
        }
        return instance;
    }
    
    /**
     * Arms the location flag for the next mapped getIntent call; a call that returns before the
     * location step leaves it armed.
     */
    public void setUsesLocation(boolean usesLocation)
    {
        this.usesLocation = usesLocation;
    }

    /**
     * Returns null for an unmapped type, when a check fails (no dialer, GPS off, storage not
     * mounted, no location) or when webExtern parsing throws. The click is logged before any of
     * these decisions, so failed requests are recorded too. radius and activeButton use -1 for
     * "not set"; null offers means no booking data.
     */
    public Intent getIntent(String type, String url, String text, int radius, int activeButton, List<Offer> offers) {
        SaveToStatisticsTask saveToStatisticsTask = new SaveToStatisticsTask();
        // Logging runs on a background thread and its result is not awaited.
        saveToStatisticsTask.execute(type, url);

        Intent intent = null;
        // dhblog does not return here: it falls through to the map lookup, and since "dhblog" is
        // not a key the blog intent reaches the final return with only its own extras.
        if (type.compareToIgnoreCase("dhblog")==0) {
            // start the blog as an external app
            intent = new Intent();
            // Explicit component, so no intent resolution is involved.
            intent.setComponent(new ComponentName("com.fenbevio.dashoechste","com.fenbevio.Blog"));
            intent.putExtra("ignoreOnRestartForCount", true);
        } else if (type.compareToIgnoreCase("webExtern")==0) {
            // open link in a standard browser
            try {
                // If parsing throws, intent stays null and null is returned.
                intent = new Intent("android.intent.action.VIEW", Uri.parse(url));
            } catch (Exception e) {
                e.printStackTrace();
            }
            return intent;
        } else if (type.compareToIgnoreCase("recommendation")==0) {
            // share app by an external app

            intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_SUBJECT, context.getResources().getString(R.string.recommendation_subject));
            intent.putExtra(Intent.EXTRA_TEXT, context.getResources().getString(R.string.recommendation_body) + "\n\n" + url);
            // The chooser makes the user pick the receiving app on every share; a null title gives
            // the system default.
            intent = Intent.createChooser(intent, null);
            
            return intent;
        } else if (type.compareToIgnoreCase("email")==0) {
            //open mail app

            intent = new Intent(Intent.ACTION_SEND);
            // EXTRA_EMAIL expects an array; url holds the single recipient address.
            intent.putExtra(Intent.EXTRA_EMAIL, new String[]{url});
            intent.setType("text/plain");
            
            return intent;
        } else if (type.compareToIgnoreCase("phone")==0) {
            //open phone app
	        
        	intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + url));

	        //check if there is a phone app installed
	        if (intent.resolveActivity(context.getPackageManager()) == null) {
                showToast(context.getResources().getString(R.string.there_is_no_phone_app_installed));
	            // Null tells the caller not to start anything, after the toast has explained why.
	            intent = null;
	        }
	        
	        return intent;
        } else if (type.compareToIgnoreCase("shareLink")==0) {
            //open share app

            intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_SUBJECT, text);
            // text becomes the subject; the body is the url followed by a line naming the app.
            intent.putExtra(Intent.EXTRA_TEXT, url + "\n\npowered by " + context.getResources().getString(R.string.app_name));
            intent = Intent.createChooser(intent, null);

            return intent;
        } else if (type.compareToIgnoreCase("deepLink")==0) {
            //open deep link in other app

            if(isAppInstalled(url.split(";")[0])) {
                intent = new Intent();
                // url must have the form "package;activity", e.g. "a.b;a.b.Main" gives package
                // "a.b" and class "a.b.Main"; without a ';' the index [1] throws here.
                intent.setComponent(new ComponentName(url.split(";")[0], url.split(";")[1]));
            } else {
                // Not installed: the store page for the package named before the ';' is opened
                // instead.
                Uri uri = Uri.parse("market://details?id=" + url.split(";")[0]);
                intent = new Intent(Intent.ACTION_VIEW, uri);
            }

            return intent;
        }
        else if (type.compareToIgnoreCase("googleEarth")==0) {
            //open google earth app

            if(isAppInstalled("com.google.earth")) {
                intent = new Intent(android.content.Intent.ACTION_VIEW);
                intent.setClassName("com.google.earth", "com.google.earth.EarthActivity");
                // The KML MIME type tells Earth how to read the data behind url.
                intent.setDataAndType(Uri.parse(url), "application/vnd.google-earth.kml+xml");
            } else {
                Uri uri = Uri.parse("market://details?id=" + "com.google.earth");
                intent = new Intent(Intent.ACTION_VIEW, uri);
            }

            return intent;
        }



        // Unmapped types leave intent null, and null is returned at the end.
        if (hashMapTypes.get(type) != null) {
                intent = new Intent().setClass(context, hashMapTypes.get(type));
                // Of the mapped keys, web, webGeo and webApp start with "web". YouTube links skip
                // all extras and open through ACTION_VIEW in whatever app handles them.
                if (type.startsWith("web")) {
                    if (url.toLowerCase().contains("www.youtube.com")) {
                        try {
                            intent = new Intent("android.intent.action.VIEW", Uri.parse(url));
                            return intent;
                        } catch( Exception e) {
                            e.printStackTrace();
                        }
                    }
                    intent.putExtra("type", type);

                    // webGeo appends lat/lng whenever a last known location exists, regardless of
                    // the usesLocation flag; with no location the url is left unchanged.
                    if (type.compareToIgnoreCase("webGeo")==0) {
                        url = getUrlWithParameters(url);
                    }
                } else if (type.compareToIgnoreCase("sos")==0) {
                    intent.putExtra("sos", true);
                    if (context.getResources().getBoolean(R.bool.map_gps2))
                        intent.setClass(context, MapGps2.class);
                } else if (type.compareToIgnoreCase("trophyBrowser") == 0) {
                    intent.putExtra("checkSignInStatus", true);
                } else if (type.startsWith("trophyTracking")) {
                    // Tracking needs the GPS provider enabled and external storage mounted; either
                    // failure shows a toast and returns null before the location flag is
                    // consulted.
                    LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
                    if (!locationManager.isProviderEnabled( LocationManager.GPS_PROVIDER)) {
                        // GPS is disabled
                        showToast(context.getResources().getString(R.string.it_gps_must_be_enabled));

                        return null;
                    } else if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
                        // External storage is not mounted.
                        showToast(context.getResources().getString(R.string.it_unable_to_access_storage_media));

                        return null;
                    } else {
                        if (type.compareToIgnoreCase("trophyTrackingSimple")==0) {
                            intent.putExtra("type", "simple");
                        } else if (type.startsWith("trophyTrackingCheckpoints")) {
                            // endsWith("s") only matches the plain "trophyTrackingCheckpoints";
                            // the numbered keys end in a digit, so "trophyTrackingCheckpoints2"
                            // falls to the last test and gets "checkpoints_2".
                            if (type.endsWith("s")) {
                                intent.putExtra("type", "checkpoints");
                            } else if (type.endsWith("s1")) {
                                intent.putExtra("type", "checkpoints_1");
                            } else if (type.endsWith("s2")) {
                                intent.putExtra("type", "checkpoints_2");
                            }
                        }

                        // items is sent only with a non-empty url, and itemsTitle only together
                        // with items.
                        if ((url!=null) && (url.length()!=0)) {
                            intent.putExtra("items", url);

                            if ((text!=null) && (text.length()!=0))
                                intent.putExtra("itemsTitle", text);
                        }
                    }
                } else if (type.startsWith("trophyDays")) {
                    // For these types the url argument carries the value of the type extra.
                    intent.putExtra("type", url);

                    if (type.compareToIgnoreCase("trophyDays2")==0)
                        intent.putExtra("trophyDays2", true);
                } else if (type.compareToIgnoreCase("trophyCheckin")==0) {
                    // url has the form "infoType;infoUrl"; an empty url sends neither extra, and a
                    // non-empty one must contain the ';'.
                    if (url.length()!=0) {
                        intent.putExtra("infoType", url.split(";")[0]);
                        intent.putExtra("infoUrl", url.split(";")[1]);
                    }
                } else if (type.compareToIgnoreCase("trophyGallery")==0) {
                    // radius carries the gallery id here; it is also sent as "radius" below unless
                    // it is -1.
                    intent.putExtra("id", radius);
                } else if (type.startsWith("trophyFriendships")) {
                    intent.putExtra("type", type);
                }  else if (type.compareToIgnoreCase("skimapGps")==0) {
                    if ((text!=null) && (text.length()!=0)) {
                        String temp = text.toLowerCase();
                        // Text that equals its lowercase form gets a suffix, e.g. "abc" becomes
                        // "abc_skimap", while "Abc" falls back to "skimap".
                        if (temp.compareTo(text)==0)
                            intent.putExtra("placeholder", text+"_skimap");
                        else
                            intent.putExtra("placeholder", "skimap");
                    } else {
                        intent.putExtra("placeholder", "skimap");
                    }

                    if (context.getResources().getBoolean(R.bool.map_gps2))
                        intent.setClass(context, MapGps2.class);
                } else if (type.compareToIgnoreCase("hikemapGps")==0) {
                    // Same suffix rule as skimapGps but without the lowercase check, so "Abc"
                    // becomes "Abc_hikemap".
                    if ((text!=null) && (text.length()!=0))
                        intent.putExtra("placeholder", text+"_hikemap");
                    else
                        intent.putExtra("placeholder", "hikemap");
                }  else if (type.compareToIgnoreCase("checkList")==0) {
                    intent.putExtra("items", url);
                }  else if (type.compareToIgnoreCase("snowtrexFavorites")==0) {
                    intent.putExtra("type", type);
                }  else if (type.compareToIgnoreCase("image")==0) {
                    intent.putExtra("type", type);
                }  else if (type.compareToIgnoreCase("weatherYr")==0) {
                	SharedPreferences sharedPreferences = context.getSharedPreferences("sharedPreferences", Context.MODE_PRIVATE);
                    if (sharedPreferences.getBoolean("noBackground", false))
                    	intent.putExtra("noBackground", true);
                }  else if ((type.compareToIgnoreCase("freerideRegionsFavorites")==0) || (type.compareToIgnoreCase("summerResortFavorites")==0)) {
                    intent.putExtra("favorites", true);
                }  else if (type.startsWith("grid")) {
                    intent.putExtra("type", type);
                }  else if (type.compareToIgnoreCase("beaconRegistrationRent")==0) {
                    intent.putExtra("rent", true);
                }

                if (usesLocation)
                {
                    int length = url.length();
                    url = getUrlWithParameters(url);
                    // Cleared before the length check, so a failed attempt does not carry over to
                    // the next call.
                    usesLocation = false;
                    
                    if (url.length()==length)
                    {
                        showToast(context.getResources().getString(R.string.location_could_not_be_retrieved));

                        return null;
                    }
                }

                // Every mapped intent that gets this far receives the url extra, possibly extended
                // with the location.
                intent.putExtra("url", url);

            // -1 is the "not set" value for both radius and activeButton.
            if (radius != -1)
                intent.putExtra("radius", radius);
            if (activeButton != -1)
                intent.putExtra("activeButton", activeButton);
            if (offers != null) {
                // Offers travel as offerCount plus numbered extras offer0 to offer(n-1); the
                // receiver must read the count first. With offers present, text is also sent as
                // bookingRequest.
                intent.putExtra("offerCount", offers.size());
                for (int i = 0; i < offers.size(); i++) {
                    intent.putExtra("offer" + i, offers.get(i));
                }
                
                intent.putExtra("bookingRequest", text);
            }
            
            // Any non-empty text is also sent as date for every mapped type, so e.g. a skimap text
            // appears both in placeholder and in date.
            if ((text != null) && (text.length() != 0))
                intent.putExtra("date", text);
            
            // Same flag as the dhblog intent; set on every mapped intent.
            intent.putExtra("ignoreOnRestartForCount", true);
        }

        return intent;
    }
    
    /**
     * Picks '?' or '&' by whether url already has a query, e.g. "h/p?a=1" becomes
     * "h/p?a=1&lat=47.0&lng=11.0"; with no location the url is returned unchanged.
     */
    private String getUrlWithParameters(String url) {
        Location location = getUserLocation();

        if (location!=null)
        {
            if (url.contains("?"))
                url = url+"&lat="+location.getLatitude()+"&lng="+location.getLongitude();
            else
                url = url+"?lat="+location.getLatitude()+"&lng="+location.getLongitude();
        }
        
        return url;
    }
    
    /**
     * Uses only cached fixes and requests no new one. With both providers present the newer fix by
     * getTime wins, ties go to network; null if neither has a fix.
     */
    private Location getUserLocation()
    {
        Location location = null;
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        Location locationGps = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
        Location locationNetwork = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
        
        if (locationGps != null) {
            if (locationNetwork != null) {
                if (locationGps.getTime() > locationNetwork.getTime()) {
                    location = locationGps;
                } else {
                    location = locationNetwork;
                }
            } else {
                location = locationGps;
            }
        } else {
            if (locationNetwork != null) {
                location = locationNetwork;
            }
        }
        
        return location;
    }
    
    /**
     * Any NameNotFoundException means not installed; the GET_ACTIVITIES data in the result is not
     * used.
     */
    private boolean isAppInstalled(String packageName) {
        PackageManager pm = context.getPackageManager();
        boolean installed = false;
        try {
           pm.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
           installed = true;
        } catch (PackageManager.NameNotFoundException e) {
           installed = false;
        }
        return installed;
    }


    /**
     * Because the view is shared, a new message replaces the text of a toast that may still be
     * showing.
     */
    private void showToast(String text) {
        TextView textView = (TextView) layoutToast.findViewById(R.id.textView);
        textView.setText(text);

        // The application context lets the toast outlive the caller's activity.
        Toast toast = new Toast(context.getApplicationContext());
        toast.setDuration(Toast.LENGTH_SHORT);
        toast.setView( layoutToast );
        toast.show();
    }

    /**
     * Writes one SessionClick row linked to the most recent SessionInformation session; nothing is
     * written if the type is empty or no session exists. It always returns 0.
     */
    private class SaveToStatisticsTask extends AsyncTask<String, Void, Integer> {
        protected Integer doInBackground(String... temp) {
            JSONObject statistics = new JSONObject();

            try {
                // An empty or null type ends logging before the database is opened; an empty url
                // is only left out of the JSON.
                if ((temp[0]==null) || (temp[0].length()==0))
                    return 0;

                statistics.put("type", temp[0]);

                if ((temp[1]!=null) && (temp[1].length()!=0))
                    statistics.put("url", temp[1]);

                // The JSON time is a UTC string with milliseconds and a "Z" suffix, while the
                // row's own timestamp column below is whole seconds since the epoch.
                statistics.put("timestamp", simpleDateFormat.format(new Date())+"Z");

                StatisticsDbHelper statisticsDbHelper = StatisticsDbHelper.getInstance(context.getApplicationContext());

                SQLiteDatabase database = statisticsDbHelper.openDatabase();
                // Sorting by timestamp descending with a limit of "1" selects only the newest
                // session.
                Cursor cursor = database.query("SessionInformation", new String[] { "sessionId" }, null, null, null, null,
                        "timestamp DESC", "1");

                if (cursor.getCount()>0) {
                    cursor.moveToFirst();

                    ContentValues contentValues = new ContentValues();
                    contentValues.put("sessionId", cursor.getString(cursor.getColumnIndexOrThrow("sessionId")));
                    contentValues.put("timestamp", System.currentTimeMillis()/1000);
                    contentValues.put("click", statistics.toString());

                    database.insert("SessionClick", null, contentValues);
                }
                cursor.close();
                statisticsDbHelper.closeDatabase();
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            } catch (JSONException e) {
                e.printStackTrace();
            }

            return 0;
        }
    }

}
