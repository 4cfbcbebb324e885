/*
 * Loads one ski day into a JSONObject and fills the detail views from it. The day comes either
 * from the JSON file inside its recording folder, when a fileName extra is given, or from the
 * server by trackId. LoadTask, SendTask and DeleteTask do their work off the UI thread and return
 * an integer code, which onPostExecute turns into views, toasts or the login screen. The tasks
 * share jsonObject, folder and fileName. SendTask reads the jsonObject that LoadTask filled, and
 * linearLayoutSend becomes visible only after a successful load.
 */
package com.branofen.skidays;

import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.branofen.BaseActivity;
import com.branofen.asynctask.AsyncTask;
import com.branofen.login.Login;
import com.branofen.manager.HttpManager;

import fenbevio.branofen.R;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Shows one ski day: a sent one from the server by "trackId", an unsent one from the JSON file of
 * its recording folder "fileName". An unsent day can be sent, an own day deleted; the result
 * carries "refresh" (and "sent") so that SkiDays reloads.
 */
public class SkiDaysDetail extends BaseActivity {

	private FrameLayout frameLayoutLoading;
	private ProgressBar progressBar;
	private TextView textViewMessage;
	private TextView textViewStartdateResortName;
	private TextView textViewInProgress;
	private TextView textViewDuration;
	private TextView textViewDistanceTotal;
	private TextView textViewDistanceDownAltitudeDown;
	private TextView textViewDistanceUpAltitudeUpLifts;
	private TextView textViewSpeedMaxAvg;
	private TextView textViewHighestPoint;
	private LinearLayout linearLayoutSend;
	private LinearLayout linearLayoutDelete;
	private LinearLayout linearLayoutDeleteLocalDamagedJsonFile;

	/**
	 * Server id of the track, used only when fileName is null; it is 0 when the extra is missing.
	 */
	private int trackId;
	/**
	 * -1 for the user's own day; a friend's day cannot be deleted.
	 */
	private int id;
	/**
	 * Folder name of an unsent recording. When it is non-null, loading, sending and deleting all
	 * work on the local folder, and the JSON file inside that folder has the same name.
	 */
	private String fileName;
	/**
	 * Recording folder under external storage, built from path_recordings plus fileName; it stays
	 * null when fileName is null.
	 */
	private File folder;
	/**
	 * Parsed day, written by LoadTask and read by showValues and SendTask.
	 */
	private JSONObject jsonObject;

	/**
	 * Parses the stored startdate string; onCreate sets it to UTC, while the two DateFormat fields
	 * below display the time in the device's default zone.
	 */
	private SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS");
	private DateFormat dateFormatDate = DateFormat.getDateInstance(DateFormat.MEDIUM);
	private DateFormat dateFormatTime = DateFormat.getTimeInstance(DateFormat.SHORT);
	/**
	 * Two fixed decimals for the kilometre values, e.g. 12.3456 is shown as "12.35".
	 */
	private DecimalFormat decimalFormat = new DecimalFormat("0.00");

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.it_ski_days_detail);
		// Without UTC, the parsed startdate would be read as local time and shift by the zone
		// offset.
		simpleDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));

		frameLayoutLoading = (FrameLayout) findViewById(R.id.frameLayoutLoading);
		progressBar = (ProgressBar) findViewById(R.id.progressBar);
		textViewMessage = (TextView) findViewById(R.id.textViewMessage);
		textViewStartdateResortName = (TextView) findViewById(R.id.textViewStartdateResortName);
		textViewInProgress = (TextView) findViewById(R.id.textViewInProgress);
		textViewDuration = (TextView) findViewById(R.id.textViewDuration);
		textViewDistanceTotal = (TextView) findViewById(R.id.textViewDistanceTotal);
		textViewDistanceDownAltitudeDown = (TextView) findViewById(R.id.textViewDistanceDownAltitudeDown);
		textViewDistanceUpAltitudeUpLifts = (TextView) findViewById(R.id.textViewDistanceUpAltitudeUpLifts);
		textViewSpeedMaxAvg = (TextView) findViewById(R.id.textViewSpeedMaxAvg);
		textViewHighestPoint = (TextView) findViewById(R.id.textViewHighestPoint);
		linearLayoutSend = (LinearLayout) findViewById(R.id.linearLayoutSend);
		linearLayoutDelete = (LinearLayout) findViewById(R.id.linearLayoutDelete);
		linearLayoutDeleteLocalDamagedJsonFile = (LinearLayout) findViewById(R.id.linearLayoutDeleteLocalDamagedJsonFile);

		trackId = getIntent().getIntExtra("trackId", 0);
		// Defaults to -1 when the extra is absent, which makes the day count as the user's own and
		// lets it be deleted.
		id = getIntent().getIntExtra("id", -1);
		fileName = getIntent().getStringExtra("fileName");
		if (fileName != null) {
			folder = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + getResources().getString(R.string.path_recordings) + "/" + fileName);
		}

		findViewById(R.id.imageButtonSend).setOnClickListener(new OnClickListener() {

			public void onClick(View v) {
				new SendTask().execute();
			}
		});
		// Shared by the normal delete button and the one offered for a damaged file; DeleteTask
		// chooses between removing the folder and deleting on the server according to fileName.
		OnClickListener onClickListenerDelete = new OnClickListener() {

			public void onClick(View v) {
				new DeleteTask().execute();
			}
		};
		findViewById(R.id.imageButtonDelete).setOnClickListener(onClickListenerDelete);
		findViewById(R.id.imageButtonDeleteLocalDamagedJsonFile).setOnClickListener(onClickListenerDelete);

		// Loading starts at once; frameLayoutLoading stays over the values until LoadTask reports
		// success.
		new LoadTask().execute();
	}

	/**
	 * Back from the login screen: load again.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Any result returned to this screen, including the login screen started after a "401"
		// answer, triggers a fresh load.
		new LoadTask().execute();
	}

	private void showValues() {
		String startdate = "";
		try {
			// A missing or unparseable startdate leaves the date part empty, but the resort name
			// is still shown.
			Date date = simpleDateFormat.parse(jsonObject.getString("startdate"));
			startdate = dateFormatDate.format(date) + " " + dateFormatTime.format(date);
		} catch (ParseException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		textViewStartdateResortName.setText(startdate + " " + jsonObject.optString("resort_name"));

		int duration = jsonObject.optInt("duration");
		// Seconds are shown as h:mm:ss; e.g. 3725 gives 3725/3600 = 1, 3725/60 % 60 = 2 and 3725 %
		// 60 = 5, so "1:02:05".
		textViewDuration.setText(getResources().getString(R.string.it_duration) + " " + String.format("%d:%02d:%02d", duration / 3600, duration / 60 % 60, duration % 60));
		textViewDistanceTotal.setText(getResources().getString(R.string.it_total_distance) + " " + decimalFormat.format(jsonObject.optDouble("distance", 0)) + " km");
		textViewDistanceDownAltitudeDown.setText(getResources().getString(R.string.it_slopes) + " " + decimalFormat.format(jsonObject.optDouble("distance_down", 0)) + " km, " + jsonObject.optInt("altitude_down") + " m");
		textViewDistanceUpAltitudeUpLifts.setText(getResources().getString(R.string.it_lifts) + " " + decimalFormat.format(jsonObject.optDouble("distance_up", 0)) + " km, " + jsonObject.optInt("altitude_up") + " m");
		// Speeds are rounded to whole km/h, e.g. 57.6 shows as 58.
		textViewSpeedMaxAvg.setText(getResources().getString(R.string.it_max) + " " + Math.round(jsonObject.optDouble("speed_max", 0)) + " km/h, " + getResources().getString(R.string.it_avg) + " " + Math.round(jsonObject.optDouble("speed_avg", 0)) + " km/h");
		textViewHighestPoint.setText(getResources().getString(R.string.it_highest_point) + " " + jsonObject.optInt("highest_point") + " m");

		// A sent day shows "in progress" until the server has processed its geometry.
		if (fileName == null && !jsonObject.optBoolean("geometry_processed", true)) {
			textViewInProgress.setVisibility(View.VISIBLE);
		}
		// Only a local recording can be sent.
		if (fileName != null) {
			linearLayoutSend.setVisibility(View.VISIBLE);
		}
		// Delete is offered only for the user's own day.
		if (id == -1) {
			linearLayoutDelete.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Hides the progress bar and shows the message text; frameLayoutLoading stays visible, so no
	 * day values appear.
	 */
	private void showMessage(int message) {
		textViewMessage.setText(getResources().getString(message));
		progressBar.setVisibility(View.GONE);
		textViewMessage.setVisibility(View.VISIBLE);
	}

	private void showToast(int message) {
		Toast.makeText(getApplicationContext(), getResources().getString(message), Toast.LENGTH_LONG).show();
	}

	/**
	 * Ends the screen with the result that makes SkiDays reload.
	 */
	private void finishWithRefresh(boolean sent) {
		Intent intent = new Intent();
		intent.putExtra("refresh", true);
		intent.putExtra("sent", sent);
		setResult(RESULT_OK, intent);
		finish();
	}

	/**
	 * Deletes the files one level deep and only then the folder itself, because File.delete does
	 * not remove a folder that still has entries.
	 */
	private void deleteFolder() {
		File[] files = folder.listFiles();
		if (files != null) {
			for (int i=0; i<files.length; i++) {
				files[i].delete();
			}
		}
		folder.delete();
	}

	/**
	 * True for a JSON object without "error", the answer of a successful request.
	 */
	private boolean isSuccess(String data) {
		try {
			// nextValue is used rather than the JSONObject constructor, so an answer that is an
			// array or a plain value returns false; isNull is true both for a missing "error" key
			// and for a JSON null.
			Object json = new JSONTokener(data).nextValue();
			return json instanceof JSONObject && ((JSONObject) json).isNull("error");
		} catch (JSONException e) {
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * Result 0 shows the day, 1 no connection, 2 the login screen, 3 a local file that does not
	 * parse (it can be deleted), 4 an error answer of the server.
	 */
	private class LoadTask extends AsyncTask<Void, Void, Integer> {

		@Override
		protected Integer doInBackground(Void... params) {
			String data;
			// Local recording: the JSON file has the folder's name and sits inside that folder.
			if (fileName != null) {
				try {
					File file = new File(folder, fileName);
					// The buffer is sized from the file length and readFully fills it exactly; any
					// IOException counts as a damaged recording (3).
					byte[] buffer = new byte[(int) file.length()];
					DataInputStream dataInputStream = new DataInputStream(new FileInputStream(file));
					dataInputStream.readFully(buffer);
					dataInputStream.close();
					// Decoded with the platform's default charset.
					data = new String(buffer);
				} catch (IOException e) {
					e.printStackTrace();
					return 3;
				}
			}
			else {
				data = HttpManager.getInstance(getApplicationContext()).httpGet(getResources().getString(R.string.url_base) + getResources().getString(R.string.url_track_details) + trackId, true);
				// null means no answer was received (1); the literal text "401" leads to the login
				// screen (2).
				if (data == null) {
					return 1;
				}
				if (data.compareToIgnoreCase("401") == 0) {
					return 2;
				}
			}

			// An answer that is not a JSON object without "error" counts as a damaged file for
			// local data (3) but as a server error (4) for fetched data.
			if (!isSuccess(data)) {
				return fileName != null ? 3 : 4;
			}
			try {
				// isSuccess has already confirmed that data parses to a JSONObject, so the cast
				// holds here.
				jsonObject = (JSONObject) new JSONTokener(data).nextValue();
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return 0;
		}

		@Override
		protected void onPostExecute(Integer result) {
			// Results that arrive after back was pressed are dropped, so no views are touched and
			// no screen is started.
			if (!backPressed) {
				if (result == 0) {
					showValues();
					frameLayoutLoading.setVisibility(View.GONE);
				}
				else if (result == 1) {
					showMessage(R.string.it_no_internet_connection_available);
				}
				else if (result == 2) {
					Intent intent = new Intent(getApplicationContext(), Login.class);
					intent.putExtra("cookie", "doesn't work");
					// Started for a result, so onActivityResult reloads the day once the login
					// screen closes.
					startActivityForResult(intent, 0);
				}
				else if (result == 3) {
					showMessage(R.string.it_we_are_sorry_the_recording_is_corrupted);
					// The shared delete handler then removes the whole recording folder.
					linearLayoutDeleteLocalDamagedJsonFile.setVisibility(View.VISIBLE);
				}
				else {
					showMessage(R.string.it_an_unknown_error_has_occurred);
				}
			}
		}
	}

	/**
	 * Sends the unsent day to url_submit_track with the fields Recording sends and at most five of
	 * its photos, then removes its folder. Result 0 sent, 1 no connection, 2 refused.
	 */
	private class SendTask extends AsyncTask<Void, Void, Integer> {

		@Override
		protected Integer doInBackground(Void... params) {
			// Only these keys are sent, each as track[key]; keys that are missing or null in the
			// JSON are left out.
			String[] fields = {"distance", "distance_up", "distance_down", "altitude_up", "altitude_down", "speed_avg", "speed_max", "duration", "startdate", "track", "highest_point", "type"};
			HashMap<String, String> hashMapParameters = new HashMap<String, String>();
			for (int i=0; i<fields.length; i++) {
				if (!jsonObject.isNull(fields[i])) {
					hashMapParameters.put("track[" + fields[i] + "]", jsonObject.optString(fields[i]));
				}
			}
			// The photos are the folder's files named "<folder>_<time>".
			List<String> listFileNames = null;
			// Only names containing an underscore are taken, at most the first five in the order
			// folder.list() returns them; listFileNames stays null when none match.
			String[] names = folder.list();
			for (int i=0; names != null && i<names.length; i++) {
				if (names[i].contains("_")) {
					if (listFileNames == null) {
						listFileNames = new ArrayList<String>();
					}
					if (listFileNames.size() < 5) {
						listFileNames.add(folder.getAbsolutePath() + "/" + names[i]);
					}
				}
			}

			// The recording folder is deleted only after the server has accepted the day, so on
			// failure the day stays local for another try.
			String data = HttpManager.getInstance(getApplicationContext()).httpPost(getResources().getString(R.string.url_base) + getResources().getString(R.string.url_submit_track), hashMapParameters, listFileNames);
			if (data == null) {
				return 1;
			}
			if (!isSuccess(data)) {
				return 2;
			}
			deleteFolder();
			return 0;
		}

		@Override
		protected void onPostExecute(Integer result) {
			// Success closes the screen with sent=true; both failures keep the screen open and
			// only show a toast.
			if (result == 0) {
				showToast(R.string.it_recording_sent);
				finishWithRefresh(true);
			}
			else if (result == 1) {
				showToast(R.string.it_no_internet_connection_available);
			}
			else {
				showToast(R.string.it_an_unknown_error_has_occurred);
			}
		}
	}

	/**
	 * Deletes the day: an unsent or damaged one by removing its folder, a sent one through
	 * url_delete_track. Result 0 deleted, 1 no connection, 2 refused.
	 */
	private class DeleteTask extends AsyncTask<Void, Void, Integer> {

		@Override
		protected Integer doInBackground(Void... params) {
			// An unsent or damaged recording needs no server call and always reports success.
			if (fileName != null) {
				deleteFolder();
				return 0;
			}
			String data = HttpManager.getInstance(getApplicationContext()).httpDelete(getResources().getString(R.string.url_base) + getResources().getString(R.string.url_delete_track) + trackId, true);
			if (data == null) {
				return 1;
			}
			// A reply that isn't a JSON object without "error" counts as refused (2).
			return isSuccess(data) ? 0 : 2;
		}

		@Override
		protected void onPostExecute(Integer result) {
			if (result == 0) {
				showToast(R.string.it_recording_deleted);
				finishWithRefresh(false);
			}
			else if (result == 1) {
				showToast(R.string.it_no_internet_connection_available);
			}
			else {
				showToast(R.string.it_an_unknown_error_has_occurred);
			}
		}
	}
}
