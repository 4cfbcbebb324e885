/*
 * Sets up AltBeacon monitoring for a list of regions, ranges beacons once a region is entered, and
 * turns a non-empty ranging batch into system notifications. initializeBeacons hands the regions
 * to a RegionBootstrap, which calls didEnterRegion, and that call starts ranging. Each non-empty
 * batch reaching didRangeBeaconsInRegion then takes one of two paths, chosen by whether
 * setTrackingReminder has stored a message. Without a message, each beacon is looked up through
 * beaconFound. With a message, one throttled trackingReminder check runs. Both paths do their
 * network work in an AsyncTask and call createNotification from onPostExecute. The reminder's
 * last-sent time lives in SharedPreferences, written after a reminder is shown and read by the
 * two-hour throttle.
 */
package com.fenbevio.beacons;

import android.app.ActivityManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.RemoteException;

import com.fenbevio.dashoechste.R;
import com.fenbevio.dialog.DialogActivity;
import com.fenbevio.manager.TypeManager;
import com.branofen.asynctask.AsyncTask;
import com.branofen.manager.HttpManager;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;

import org.altbeacon.beacon.Beacon;
import org.altbeacon.beacon.BeaconManager;
import org.altbeacon.beacon.BeaconParser;
import org.altbeacon.beacon.RangeNotifier;
import org.altbeacon.beacon.Region;
import org.altbeacon.beacon.powersave.BackgroundPowerSaver;
import org.altbeacon.beacon.startup.BootstrapNotifier;
import org.altbeacon.beacon.startup.RegionBootstrap;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class ApplicationBeacons extends Application implements BootstrapNotifier, RangeNotifier {
  private BeaconManager beaconManager;
  private BackgroundPowerSaver backgroundPowerSaver;
  private RegionBootstrap regionBootstrap;

  /**
   * When true, each monitoring callback and each lookup also posts a notification with a fixed
   * label.
   */
  private boolean debug = false;

  /**
   * A non-null message switches ranging results from per-beacon server lookups to reminder mode. A
   * null type makes the reminder open DialogActivity.
   */
  private String trackingReminderMessage;
  private String trackingReminderType;

  public ApplicationBeacons() {
  }

  /**
   * Each call adds another parser to the shared manager's list. The previous bootstrap is disabled
   * before the new one is created, so only the regions passed last stay monitored.
   */
  public void initializeBeacons(ArrayList<Region> regions) {
    // initialize beacon manager
    beaconManager = BeaconManager.getInstanceForApplication(this);

    // layout to parse
    beaconManager.getBeaconParsers().add(new BeaconParser().setBeaconLayout("m:2-3=0215,i:4-19,i:20-21,i:22-23,p:24-24"));

    // in order to use scanning less often and save power setup the background power save
    backgroundPowerSaver = new BackgroundPowerSaver(this);

    // use regionBootstrap for finding/ranging beacons
    disableRegions();
    // Passing this as the BootstrapNotifier routes region enter and exit events to didEnterRegion
    // and didExitRegion.
    regionBootstrap = new RegionBootstrap(this, regions);
  }

  public void disableRegions() {
    // The regions of the running bootstrap stop being monitored.
    if(regionBootstrap != null) {
      regionBootstrap.disable();
    }
    // Builds a bootstrap over a region named after the package, with all three identifiers null,
    // and disables it at once. The regionBootstrap field keeps its old reference, so a later call
    // disables that bootstrap again.
    new RegionBootstrap(this, new Region(getPackageName(), null, null, null)).disable();
  }

  /**
   * message must be non-null, because its hash is both the PendingIntent request code and, when
   * tag is null, the notification id. Equal messages therefore replace one another, and
   * FLAG_UPDATE_CURRENT refreshes the shared intent's extras. A non-null tag always uses id 0, so
   * every notification under that tag replaces the previous one.
   */
  private void createNotification(String message, final String type, String url, String tag) {
    // build notification
    NotificationManager mNotificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
    Notification mNotification = new Notification(R.drawable.ic_launcher, message, System.currentTimeMillis());

    // build intent depening on response type
    Intent mNotificationIntent= new Intent();
    if(type == null) {
      mNotificationIntent = new Intent(getApplicationContext(), DialogActivity.class);
      mNotificationIntent.putExtra("text", message);
    } else {
      mNotificationIntent = TypeManager.getInstance(getApplicationContext()).getIntent(type, url, "", -1, -1, null);
    }
    PendingIntent mContentIntent= PendingIntent.getActivity(getApplicationContext(), message.hashCode(), mNotificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
    mNotification.setLatestEventInfo(getApplicationContext(), getResources().getString(R.string.app_name), message, mContentIntent);
    mNotification.defaults |= Notification.DEFAULT_SOUND;
    mNotification.defaults |= Notification.DEFAULT_VIBRATE;

    // show notification
    if(tag == null) {
      mNotificationManager.notify(message.hashCode(), mNotification);
    } else {
      mNotificationManager.notify(tag, 0, mNotification);
    }
  }

  /**
   * Posts the three identifiers to the server. If that returns null, the local beacon manager is
   * asked instead, so major and minor must be decimal integers for that parseInt. A usable reply
   * becomes a message, type and url triple that is shown as a notification.
   */
  private void beaconFound(String uuid, String major, String minor) {
    if(debug) {
      createNotification("beacon found", null, null, null);
    }
    new AsyncTask<String, Void, String[]>() {
      @Override
      protected String[] doInBackground(String... item) {
        String url = getResources().getString(R.string.url_base) + getResources().getString(R.string.url_beacon_found);
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("uuid", item[0]);
        params.put("major", item[1]);
        params.put("minor", item[2]);

        String result = HttpManager.getInstance(getApplicationContext()).httpPost(url, params, null);

        if(result == null) {
          result = com.fenbevio.beaconmanager.BeaconManager.getInstance(getApplicationContext()).beaconFound(item[0], Integer.parseInt(item[1]), Integer.parseInt(item[2]));
          if(result == null) {
            return null;
          }
        }

        String[] response = null;
        try{
          // check if server response contains command to be excuted (result is JSONObject)
          Object json = new JSONTokener(result).nextValue();
          if(!(json instanceof JSONObject)) {
            return null;
          }
          JSONObject jsonObject = (JSONObject) json;
          // A notification is built only when "status" is missing or null. For example,
          // {"message":"m"} gives ["m", null, ""], which opens DialogActivity with text "m". Any
          // reply that carries a status yields no notification.
          if(jsonObject.isNull("status")) {
            response = new String[3];
            response[0] = jsonObject.getString("message");
            response[2] = "";
            if(!jsonObject.isNull("action")) {
              jsonObject = jsonObject.getJSONObject("action");
              response[1] = jsonObject.getString("type");
              if(!jsonObject.isNull("url")) {
                response[2] = jsonObject.getString("url");
              }
            }
          }
        } catch(JSONException e) {
          e.printStackTrace();
          return null;
        }

        return response;
      }

      @Override
      protected void onPostExecute(String[] response) {
        if(response != null) {
          createNotification(response[0], response[1], response[2], null);
        }
      }
    }.execute(uuid, major, minor);
  }

  /**
   * Fetches the registered beacons and compares each entry's major and minor, as text and ignoring
   * case, against every ranged beacon's second and third identifiers. The first match returns the
   * stored reminder message and type with an empty url. A missing field compares as "".
   */
  private void trackingReminder(Collection<Beacon> beacons) {
    if(debug) {
      createNotification("tracking reminder", null, null, null);
    }
    new AsyncTask<Collection<Beacon>, Void, String[]>() {
      @Override
      protected String[] doInBackground(Collection<Beacon>... beacons) {
        // get registered beacons from server
        String url = getResources().getString(R.string.url_base) + getResources().getString(R.string.url_registered_beacons);
        String result = HttpManager.getInstance(getApplicationContext()).httpGet(url, true);

        // No reply, or the literal body "401", means there is nothing to compare, so no reminder
        // is shown.
        if(result == null) {
          return null;
        } else if(result.compareToIgnoreCase("401") == 0) {
          // not authorised to show registered beacons
          return null;
        }

        try{
          // check if result is JSONObject
          Object json = new JSONTokener(result).nextValue();
          if(json instanceof JSONObject) {
            // load added beacons from response
            JSONObject jsonObject = (JSONObject)new JSONTokener(result).nextValue();
            JSONArray jsonArray = jsonObject.getJSONArray("beacons");

            for(int i = 0; i < jsonArray.length(); i++) {
              String major = "";
              String minor = "";

              jsonObject = jsonArray.getJSONObject(i);

              if(!jsonObject.isNull("major")) {
                major = jsonObject.getString("major");
              }
              if(!jsonObject.isNull("minor")) {
                minor = jsonObject.getString("minor");
              }
              for(Beacon beacon:beacons[0]) {
                try {
                  if(beacon.getId2().toString().compareToIgnoreCase(major) == 0 && beacon.getId3().toString().compareToIgnoreCase(minor) == 0) {
                    String[] response = new String[3];
                    response[0] = trackingReminderMessage;
                    if(trackingReminderType != null) {
                      response[1] = trackingReminderType;
                    } else {
                      response[1] = null;
                    }
                    response[2] = "";
                    return response;
                  }
                } catch(NullPointerException e) {
                  e.printStackTrace();
                }
              }
            }
          } else {
            return null;
          }
        } catch(JSONException e) {
          e.printStackTrace();
          return null;
        }
        return null;
      }

      @Override
      protected void onPostExecute(String[] response) {
        if(response != null) {
          // The fixed tag makes each reminder replace the last one. The timestamp is saved only
          // here, after a reminder was actually shown, so failed checks do not reset the two-hour
          // throttle.
          createNotification(response[0], response[1], response[2], "trackingReminder");
          saveTrackingReminderTimestamp(System.currentTimeMillis());
        }
      }
    }.execute(beacons);
  }

  @Override
  public void didDetermineStateForRegion(int state, Region region) {
  }

  /**
   * Ranging results for this region arrive at didRangeBeaconsInRegion. A RemoteException from the
   * manager is only logged, so ranging simply does not start.
   */
  @Override
  public void didEnterRegion(Region region) {
    if(debug) {
      createNotification("enter region", null, null, null);
    }
    // start looking for beacons
    try {
      beaconManager.startRangingBeaconsInRegion(region);
      beaconManager.setRangeNotifier(this);
    } catch (RemoteException e) {
      e.printStackTrace();
    }
  }

  @Override
  public void didExitRegion(Region region) {
    if(debug) {
      createNotification("exit region", null, null, null);
    }
    // stop looking for beacons
    try {
      beaconManager.stopRangingBeaconsInRegion(region);
    } catch (RemoteException e) {
      e.printStackTrace();
    }
  }

  /**
   * Empty batches are ignored and ranging continues. The first non-empty batch is handled once,
   * then ranging stops, so the next batch needs a fresh didEnterRegion.
   */
  @Override
  public void didRangeBeaconsInRegion(Collection<Beacon> beacons, Region region) {
    if(beacons.size() > 0) {
      if(trackingReminderMessage == null) {
        // trigger executions from added beacons
        for(Beacon beacon:beacons) {
          try {
            beaconFound(beacon.getId1().toString(), beacon.getId2().toString(), beacon.getId3().toString());
          } catch(NullPointerException e) {
            e.printStackTrace();
          }
        }
      } else {
        // check service isn't running
        // check last tracking reminder was more than 2 hours ago
        if(!isServiceRunning() && (((System.currentTimeMillis() - getTrackingReminderTimestamp()) > (1000*60*60*2)))) {
          trackingReminder(beacons);
        }
      }
      try {
        beaconManager.stopRangingBeaconsInRegion(region);
      } catch(RemoteException e) {
        e.printStackTrace();
      }
    }
  }

  /**
   * Looks for the recording service class among this package's running services. If the package
   * lookup fails, packageName stays "" and no service matches. Integer.MAX_VALUE asks for the
   * whole running-service list.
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
    ActivityManager manager = (ActivityManager)getSystemService(ACTIVITY_SERVICE);
    for(ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)){
      if(service.service.getPackageName().compareToIgnoreCase(packageName) == 0) {
        if(service.service.getClassName().compareToIgnoreCase("com.branofen.recording.RecordingService") == 0) {
          isRunning = true;
          break;
        }
      }
    }
    return isRunning;
  }

  /**
   * Passing a null message returns ranging to per-beacon server lookups.
   */
  public void setTrackingReminder(String message, String type) {
    trackingReminderMessage = message;
    trackingReminderType = type;
  }

  public void saveTrackingReminderTimestamp(long timestamp) {
    // save time tracking reminder was last sent
    SharedPreferences sharedPreferences = getSharedPreferences("sharedPreferences", MODE_PRIVATE);
    SharedPreferences.Editor editor = sharedPreferences.edit();
    editor.putLong("trackingReminderTimestamp", timestamp);
    // commit writes synchronously on the calling thread, here the UI thread in onPostExecute.
    editor.commit();
  }

  public long getTrackingReminderTimestamp() {
    // get time tracking reminder was last sent
    SharedPreferences sharedPreferences = getSharedPreferences("sharedPreferences", MODE_PRIVATE);

    return sharedPreferences.getLong("trackingReminderTimestamp", 0);
  }
}
