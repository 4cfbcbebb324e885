/*
 * Loads the locations in LoadJsonTask, falling back to the cache when the server gives nothing.
 * Each location becomes a CheckInListItem with its distance, an in-range flag and a
 * checked-in-today flag; the items are sorted and handed to CheckInListAdapter. A row's button
 * calls checkIn, which starts CheckInTask for that item. Both tasks return small integer codes
 * that onPostExecute turns into the list, a message, a toast or the Login screen. After Login
 * returns, the activity restarts itself with the same extras. The selected item and the server's
 * message pass between CheckInTask's steps through fields of the activity.
 */
package com.fenbevio.iatrophy;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.fenbevio.dashoechste.R;
import com.fenbevio.manager.TypeManager;
import com.fenbevio.manager.UnitsManager;
import com.branofen.BaseActivity;
import com.branofen.asynctask.AsyncTask;
import com.branofen.login.Login;
import com.branofen.manager.CacheManager;
import com.branofen.manager.HttpManager;

import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * The check-in locations around the user, nearest first. A location within check_in_radius can be
 * checked in at once a day; each check-in is also kept in the prefs "checkIns" (location id -> JSON
 * array of {"timestamp"}), where NotificationsService looks up today's check-ins. The answer is
 * cached under its URL, the cache NotificationsService works from. The bell button starts or stops
 * NotificationsService and keeps the choice under "receiveNotifications" in the prefs
 * "notifications". Started by TypeManager with "infoType" and "infoUrl", the info button opens
 * that link.
 */
public class CheckInList extends BaseActivity {
	private LoadJsonTask loadJsonTask;
	private CheckInTask checkInTask;

	private List<CheckInListItem> checkInListItems = new ArrayList<CheckInListItem>();
	private CheckInListAdapter checkInListAdapter;
	/**
	 * Holds the item from the most recent checkIn call. CheckInTask reads it in the background and
	 * again in onPostExecute, so a tap on another row before the task ends changes which item the
	 * running task uses afterwards.
	 */
	private CheckInListItem checkInListItem;
	/**
	 * CheckInTask writes the server's status or error text here in the background, and
	 * onPostExecute shows it as a toast.
	 */
	private String message;

	private FrameLayout frameLayoutLoading;
	private ProgressBar progressBar;
	private TextView textViewMessage;
	private ListView listView;
	private ImageButton imageButtonInfo;
	private ImageButton imageButtonReceiveNotifications;
	private View layoutToast;

	/**
	 * Parses the server's last_check_in; generateContent sets its zone to UTC before the first
	 * parse.
	 */
	private SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS");
	private DateFormat dateFormatDate = DateFormat.getDateInstance(DateFormat.MEDIUM);
	/**
	 * Always shows two decimals, so 1.5 becomes "1.50".
	 */
	private DecimalFormat decimalFormat = new DecimalFormat("0.00");

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.check_in_list);

		// The views are looked up inside the task's doInBackground, so the fields that createView
		// and the click handlers use are set only after the task has run.
		loadJsonTask = new LoadJsonTask();
		loadJsonTask.execute();
	}

	private void findViewsById() {
		frameLayoutLoading = (FrameLayout) findViewById(R.id.frameLayoutLoading);
		progressBar = (ProgressBar) findViewById(R.id.progressBar);
		textViewMessage = (TextView) findViewById(R.id.textViewMessage);
		listView = (ListView) findViewById(R.id.listView);
		imageButtonInfo = (ImageButton) findViewById(R.id.imageButtonInfo);
		imageButtonReceiveNotifications = (ImageButton) findViewById(R.id.imageButtonReceiveNotifications);
		layoutToast = getLayoutInflater().inflate(R.layout.it_layout_toast, (ViewGroup) findViewById(R.id.frameLayoutRoot));
	}

	/**
	 * Returns 0 when the list is built, 1 when neither the server nor the cache has data, 2 on "401"
	 * and 3 when the body is not a JSON object.
	 */
	private int generateContent() {
		String url = getResources().getString(R.string.url_base) + getResources().getString(R.string.url_ia_locations_around_me);
		String data = HttpManager.getInstance(getApplicationContext()).httpGet(url, true);

		// Only a null answer falls back to the cache; any other body, even an error text, is used
		// as it is.
		if (data == null) {
			data = CacheManager.getInstance(getApplicationContext()).retrieveData(url);
			if (data == null)
				return 1;
		}

		// Checked before the JSON test, so a 401 body never reaches the parser and never replaces
		// the cached data.
		if (data.compareToIgnoreCase("401") == 0)
			return 2;

		try {
			if (!(new JSONTokener(data).nextValue() instanceof JSONObject))
				return 3;

			// Only bodies that start with a JSON object are cached, so a cached copy that was read
			// back is saved again unchanged.
			CacheManager.getInstance(getApplicationContext()).saveData(url, data);

			JSONObject jsonObject = (JSONObject) new JSONTokener(data).nextValue();
			int checkInRadius = 0;
			// Without check_in_radius the radius stays 0, so only a distance of exactly 0 counts
			// as in range.
			if (!jsonObject.isNull("check_in_radius"))
				checkInRadius = jsonObject.getInt("check_in_radius");

			Location userLocation = null;
			LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
			// GPS wins only when its fix is strictly newer. A GPS fix at time 1000 and a network
			// fix at 2000, or both at 1000, pick the network fix.
			Location gpsLocation = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
			Location networkLocation = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
			// The newer of the two last fixes; without either no distance is known.
			if (gpsLocation != null && (networkLocation == null || gpsLocation.getTime() > networkLocation.getTime()))
				userLocation = gpsLocation;
			else
				userLocation = networkLocation;

			UnitsManager unitsManager = UnitsManager.getInstance(getApplicationContext());
			// The same array is reused for every location; distanceBetween writes the distance in
			// metres into element 0.
			float[] results = new float[3];
			// Server timestamps carry no zone and are read as UTC.
			simpleDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));

			JSONArray jsonArray = jsonObject.getJSONArray("locations");
			for (int i = 0; i < jsonArray.length(); i++) {
				JSONObject temp = jsonArray.getJSONObject(i);
				int id = temp.getInt("id");
				String title = temp.optString("title");
				String subtitle = temp.optString("subtitle");
				String description = temp.optString("description");
				// A missing count gives -1, which the row treats like 0 and hides.
				int checkIns = temp.optInt("check_ins", -1);
				double latitude = temp.getJSONObject("location").getDouble("latitude");
				double longitude = temp.getJSONObject("location").getDouble("longitude");
				// Without a position the location sorts last and is not in range.
				String distance = "";
				float distanceSort = 40075000f;
				if (userLocation != null) {
					Location.distanceBetween(userLocation.getLatitude(), userLocation.getLongitude(), latitude, longitude, results);
					// distanceSort stays in metres for sorting and for the range test. Only the
					// displayed text goes through UnitsManager, which is given kilometres, and it
					// is formatted with two decimals.
					distanceSort = results[0];
					distance = decimalFormat.format(unitsManager.getDistance(distanceSort / 1000, 2)) + " " + unitsManager.getKilometerMile();
				}
				String lastCheckIn = "";
				boolean checkedInToday = false;
				// A date that fails to parse leaves lastCheckIn empty and checkedInToday false;
				// the location is still listed.
				if (!temp.isNull("last_check_in")) {
					try {
						Date date = simpleDateFormat.parse(temp.getString("last_check_in"));
						lastCheckIn = dateFormatDate.format(date);
						// isToday compares in the device's calendar, so a UTC timestamp near
						// midnight can count for the local day before or after.
						checkedInToday = isToday(date.getTime());
					} catch (ParseException e) {
						e.printStackTrace();
					}
				}

				// In range means distanceSort <= checkInRadius. With a radius of 50, a location
				// 50.0 away is in range and one 50.1 away is not.
				checkInListItems.add(new CheckInListItem(id, title, subtitle, checkIns, latitude, longitude, distance, distanceSort, lastCheckIn, description, checkedInToday, distanceSort <= checkInRadius));
			}

			// Sorts ascending by distance. Collections.sort is stable, so locations at equal
			// distance keep the server's order; without a position all distances are equal.
			Collections.sort(checkInListItems, new Comparator<CheckInListItem>() {
				@Override
				public int compare(CheckInListItem checkInListItem1, CheckInListItem checkInListItem2) {
					return Float.compare(checkInListItem1.getDistanceSort(), checkInListItem2.getDistanceSort());
				}
			});
		} catch (JSONException e) {
			// Locations added before the failing one remain in checkInListItems, but no adapter is
			// built and onPostExecute shows the error text.
			e.printStackTrace();
			return 3;
		}

		checkInListAdapter = new CheckInListAdapter(getApplicationContext(), checkInListItems);
		return 0;
	}

	private void createView() {
		listView.setAdapter(checkInListAdapter);

		// With no locations the loading frame stays up and the message replaces its progress bar;
		// otherwise the whole frame is hidden.
		if (checkInListItems.size() == 0) {
			textViewMessage.setText(getResources().getString(R.string.no_nearby_locations_found));
			progressBar.setVisibility(View.GONE);
			textViewMessage.setVisibility(View.VISIBLE);
		} else {
			frameLayoutLoading.setVisibility(View.GONE);
		}

		// The info button appears only when the extras name an infoType.
		if (getIntent().getExtras() != null && getIntent().getExtras().getString("infoType") != null) {
			imageButtonInfo.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = TypeManager.getInstance(CheckInList.this).getIntent(getIntent().getExtras().getString("infoType"), getIntent().getExtras().getString("infoUrl"), "", -1, -1, null);
					// A null intent makes the tap do nothing.
					if (intent != null)
						startActivity(intent);
				}
			});
			imageButtonInfo.setVisibility(View.VISIBLE);
		}

		final SharedPreferences sharedPreferences = getSharedPreferences("notifications", Context.MODE_PRIVATE);
		// Defaults to false, so the bell starts dimmed until the user turns notifications on.
		showReceiveNotifications(sharedPreferences.getBoolean("receiveNotifications", false));
		imageButtonReceiveNotifications.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				boolean receiveNotifications = !sharedPreferences.getBoolean("receiveNotifications", false);
				// The new choice is committed before the service is started or stopped.
				sharedPreferences.edit().putBoolean("receiveNotifications", receiveNotifications).commit();

				Intent intent = new Intent(getApplicationContext(), NotificationsService.class);
				if (receiveNotifications)
					startService(intent);
				else
					stopService(intent);
				showReceiveNotifications(receiveNotifications);
			}
		});
	}

	/**
	 * The bell is dimmed while no notifications are received.
	 */
	private void showReceiveNotifications(boolean receiveNotifications) {
		imageButtonReceiveNotifications.setAlpha(receiveNotifications ? 1f : 0.4f);
	}

	private boolean isToday(long timestamp) {
		Calendar calendarToCheck = Calendar.getInstance();
		calendarToCheck.setTimeInMillis(timestamp);
		Calendar calendarToday = Calendar.getInstance();
		// Both the year and the day of year must match, so the same day of year in another year is
		// not today.
		return calendarToCheck.get(Calendar.YEAR) == calendarToday.get(Calendar.YEAR) && calendarToCheck.get(Calendar.DAY_OF_YEAR) == calendarToday.get(Calendar.DAY_OF_YEAR);
	}

	/**
	 * Called from the row's check-in button.
	 */
	private void checkIn(CheckInListItem checkInListItem) {
		this.checkInListItem = checkInListItem;
		checkInTask = new CheckInTask();
		checkInTask.execute();
	}

	private void showToast(String message) {
		((TextView) layoutToast.findViewById(R.id.textView)).setText(message);
		// Builds a Toast on the shared layoutToast, whose text view showToast overwrites before
		// each show.
		Toast toast = new Toast(getApplicationContext());
		toast.setDuration(Toast.LENGTH_LONG);
		toast.setView(layoutToast);
		toast.show();
	}

	/**
	 * Coming back from Login reopens the screen.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// requestCode, resultCode and data are ignored, so any return, including a cancelled
		// Login, restarts the screen.
		super.onActivityResult(requestCode, resultCode, data);
		Intent intent = new Intent(getApplicationContext(), CheckInList.class);
		if (getIntent().getExtras() != null)
			intent.putExtras(getIntent().getExtras());
		// A fresh instance reloads everything, and finish removes this one so two copies do not
		// stack up.
		startActivity(intent);
		finish();
	}

	private class LoadJsonTask extends AsyncTask<Void, Void, Integer> {

		@Override
		protected Integer doInBackground(Void... params) {
			findViewsById();
			return generateContent();
		}

		@Override
		protected void onPostExecute(Integer result) {
			// Nothing is shown once backPressed is set.
			if (!backPressed) {
				if (result == 0) {
					createView();
				} else if (result == 1) {
					textViewMessage.setText(getResources().getString(R.string.it_no_internet_connection_available));
					progressBar.setVisibility(View.GONE);
					textViewMessage.setVisibility(View.VISIBLE);
				} else if (result == 2) {
					Intent intent = new Intent(getApplicationContext(), Login.class);
					intent.putExtra("cookie", "doesn't work");
					// startActivityForResult makes onActivityResult run when Login ends.
					startActivityForResult(intent, 0);
				} else {
					textViewMessage.setText(getResources().getString(R.string.it_an_unknown_error_has_occurred));
					progressBar.setVisibility(View.GONE);
					textViewMessage.setVisibility(View.VISIBLE);
				}
			}
		}
	}

	/**
	 * Same result codes as LoadJsonTask, and 4 with the server's "error" in message. A check-in is
	 * added to the prefs "checkIns" only when the server accepted it.
	 */
	private class CheckInTask extends AsyncTask<Void, Void, Integer> {

		@Override
		protected Integer doInBackground(Void... params) {
			// The location id is appended directly to the check-in path.
			String url = getResources().getString(R.string.url_base) + getResources().getString(R.string.url_check_in) + checkInListItem.getId();
			String data = HttpManager.getInstance(getApplicationContext()).httpGet(url, true);

			// Unlike loading, a failed check-in has no cache to fall back on.
			if (data == null)
				return 1;
			if (data.compareToIgnoreCase("401") == 0)
				return 2;

			try {
				if (!(new JSONTokener(data).nextValue() instanceof JSONObject))
					return 3;
				JSONObject jsonObject = (JSONObject) new JSONTokener(data).nextValue();
				// A present, non-null error takes precedence over status. Code 4 reaches the final
				// else of onPostExecute, which shows the error.
				if (!jsonObject.isNull("error")) {
					message = jsonObject.getString("error");
					return 4;
				}
				// optString gives "" when status is missing, so the success toast can be empty.
				message = jsonObject.optString("status");

				SharedPreferences sharedPreferences = getSharedPreferences("checkIns", Context.MODE_PRIVATE);
				String key = String.valueOf(checkInListItem.getId());
				// Read with the default "[]", so the first check-in for a location stores an array
				// of one object and later check-ins append to it.
				JSONArray timestamps = new JSONArray(sharedPreferences.getString(key, "[]"));
				// The stored time is the device clock when the answer arrives, not a time sent by
				// the server.
				timestamps.put(new JSONObject().put("timestamp", System.currentTimeMillis()));
				sharedPreferences.edit().putString(key, timestamps.toString()).commit();
			} catch (JSONException e) {
				e.printStackTrace();
				return 3;
			}
			return 0;
		}

		@Override
		protected void onPostExecute(Integer result) {
			if (result == 0) {
				showToast(message);
				// The item gets today's date in the same format as lastCheckIn before the list
				// redraws.
				checkInListItem.setCheckedIn(dateFormatDate.format(new Date()));
				checkInListAdapter.notifyDataSetChanged();
			} else if (result == 1) {
				showToast(getResources().getString(R.string.it_no_internet_connection_available));
			} else if (result == 2) {
				Intent intent = new Intent(getApplicationContext(), Login.class);
				intent.putExtra("cookie", "doesn't work");
				startActivityForResult(intent, 0);
			} else if (result == 3) {
				showToast(getResources().getString(R.string.it_an_unknown_error_has_occurred));
			} else {
				// Covers code 4 and any other code.
				showToast(message);
			}
		}
	}

	/**
	 * A row shows title, subtitle, description and distance; how often and when the user last
	 * checked in; a check mark when that was today, otherwise the check-in button while in range.
	 */
	private class CheckInListAdapter extends ArrayAdapter<CheckInListItem> {
		private LayoutInflater layoutInflater;

		public CheckInListAdapter(Context context, List<CheckInListItem> objects) {
			super(context, 0, objects);
			layoutInflater = LayoutInflater.from(context);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View rowView = convertView;
			// Inflated without a parent; a new row is made only when convertView is null.
			if (rowView == null)
				rowView = layoutInflater.inflate(R.layout.check_in_list_row, null);

			final CheckInListItem item = getItem(position);

			((TextView) rowView.findViewById(R.id.textViewTitle)).setText(item.getTitle());
			setText((TextView) rowView.findViewById(R.id.textViewSubtitle), item.getSubtitle());
			setText((TextView) rowView.findViewById(R.id.textViewDescription), item.getDescription());
			setText((TextView) rowView.findViewById(R.id.textViewDistance), item.getDistance());
			// Shows the count and the last date only when there are more than 0 check-ins;
			// otherwise the text is empty and setText hides the line.
			setText((TextView) rowView.findViewById(R.id.textViewLastDate), item.getCheckIns() > 0 ? item.getCheckIns() + "\u00d7, " + item.getLastCheckIn() : "");

			ImageView imageViewCheckmark = (ImageView) rowView.findViewById(R.id.imageViewCheckmark);
			imageViewCheckmark.setVisibility(item.isCheckedInToday() ? View.VISIBLE : View.GONE);

			ImageButton imageButton = (ImageButton) rowView.findViewById(R.id.imageButton);
			// The button shows only for a location that is in range and has no check-in today.
			imageButton.setVisibility(item.isInRange() && !item.isCheckedInToday() ? View.VISIBLE : View.GONE);
			// Set again on each call because rows are recycled, so the button always checks in the
			// row's current item.
			imageButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					checkIn(item);
				}
			});

			return rowView;
		}

		/**
		 * An empty text collapses its line.
		 */
		private void setText(TextView textView, String text) {
			textView.setText(text);
			// The text must not be null. optString and the distance default supply "", so for
			// example a missing position hides the distance line.
			textView.setVisibility(text.length() != 0 ? View.VISIBLE : View.GONE);
		}
	}
}
