/*
 * Shows a snow report screen for one location. onCreate starts LoadJsonTask, which in the
 * background reads optional sponsor header settings and downloads the JSON named by the intent's
 * "url" extra, using the cached copy when the download returns null. It then parses the JSON with
 * generateContent into fields. On success its onPostExecute calls createView on the UI thread,
 * which fills the views from those fields and adds one list row per parsed item. If a header image
 * was configured, createView then starts LoadHeaderTask to fetch it; if anything fails, a message
 * layout replaces the loading layout.
 */
package com.fenbevio.snowreport;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Picture;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fenbevio.dashoechste.R;
import com.fenbevio.manager.CacheManager;
import com.fenbevio.manager.HttpManager;
import com.fenbevio.manager.SponsorManager;
import com.fenbevio.manager.TypeManager;
import com.fenbevio.manager.UnitsManager;
import com.fenbevio.statistics.ActivityStatistics;
import com.branofen.asynctask.AsyncTask;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Report values live in fields written by generateContent and read later by createView; null, -1
 * and false defaults mean the JSON lacked that part.
 */
public class SnowReport extends ActivityStatistics {
	
	/* --- Main methods --- */
	
	protected void onCreate(Bundle icicle) {
		
		super.onCreate(icicle);
		
		setContentView(R.layout.snow_report);
		
		initializeActionBar(true, false);
		
		// Stored so the tasks and click listeners can hand a Context to the manager singletons.
		context = this;
		
		// All network and parsing work happens in this task, so createView only runs after it has
		// finished.
		loadJsonTask = new LoadJsonTask();
		loadJsonTask.execute();
		
	}
	
	/* --- Interface --- */
	
	private void findViewsByID() {
		
		// These lookups must run before createView, which uses every field set here; LoadJsonTask
		// calls this just before generateContent.
		frameLayoutLoading = (FrameLayout) findViewById(R.id.frameLayoutLoading);
		linearLayoutItems = (LinearLayout) findViewById(R.id.linearLayoutItems);
		webViewBackground = (WebView) findViewById(R.id.webViewBackground);
		textViewNewSnowText = (TextView) findViewById(R.id.textViewNewSnowText);
		textViewNewSnow = (TextView) findViewById(R.id.textViewNewSnow);
		textViewAvalancheWarningText = (TextView) findViewById(R.id.textViewAvalancheWarningText);
		imageViewAvalancheWarningLevel = (ImageView) findViewById(R.id.imageViewAvalancheWarningLevel);
		textViewExistingSnowHeight = (TextView) findViewById(R.id.textViewExistingSnowHeight);
		textViewExistingSnowCondition = (TextView) findViewById(R.id.textViewExistingSnowCondition);
		textViewDate = (TextView) findViewById(R.id.textViewDate);
		frameLayoutAvalancheWarning = (FrameLayout) findViewById(R.id.frameLayoutAvalancheWarning);
		linearLayoutNewSnow = (LinearLayout) findViewById(R.id.linearLayoutNewSnow);
		linearLayoutExistingSnow = (LinearLayout) findViewById(R.id.linearLayoutExistingSnow);
		textViewNameAltitude = (TextView) findViewById(R.id.textViewNameAltitude);
		imageViewPowderAlert = (ImageView) findViewById(R.id.imageViewPowderAlert);
		frameLayoutHeader = (FrameLayout) findViewById(R.id.frameLayoutHeader);
		frameLayoutLoadingHeader = (FrameLayout) findViewById(R.id.frameLayoutLoadingHeader);
		imageViewHeader = (ImageView) findViewById(R.id.imageViewHeader);
		layoutInflater = getLayoutInflater();

	}
	
	private void createView() {
		
		// headerBackgroundImage is only set when the sponsor JSON had both height and
		// backgroundImage, so headerHeight is a real value here.
		if(headerBackgroundImage != null) {

			Display display = getWindowManager().getDefaultDisplay();
			int displayWidth = display.getWidth();
			// Scales the header height from a 640-pixel-wide layout to the screen width, keeping
			// the aspect ratio: a headerHeight of 100 on a 1080-pixel screen gives round(1080 /
			// 640 * 100) = round(168.75) = 169 pixels.
			int displayHeight = Math.round(((float)displayWidth / (float)640) * (float)headerHeight);
			LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(displayWidth, displayHeight);
			frameLayoutHeader.setLayoutParams(layoutParams);
			frameLayoutHeader.setVisibility(View.VISIBLE);
			// The frame is sized and shown before the download starts, so its loading placeholder
			// fills the final space while the image loads.
			loadHeaderTask = new LoadHeaderTask();
			loadHeaderTask.execute();
			
		}
		
		if(powderAlert) imageViewPowderAlert.setVisibility(View.VISIBLE);
		
		textViewDate.setText(date);
		
		// With both values the line reads "height (date)"; with one it shows only that one; with
		// neither the row becomes INVISIBLE and keeps its space. The colon is appended to the
		// label only when a value follows.
		if(newSnowDate != null) {

			textViewNewSnowText.setText(textViewNewSnowText.getText() + ":");
			
			if(newSnowHeight != null) textViewNewSnow.setText(newSnowHeight + " (" + newSnowDate + ")");
			else textViewNewSnow.setText(newSnowDate);
			
		} else if(newSnowHeight != null) {
			
			textViewNewSnowText.setText(textViewNewSnowText.getText() + ":");
			textViewNewSnow.setText(newSnowHeight);
			
		} else linearLayoutNewSnow.setVisibility(View.INVISIBLE);
		
		// -1 is the default, left when the JSON had no warningLevel.
		if(avalancheWarningLevel != -1) {

			try {
				
				// Finds the drawable by reflection on R.drawable, so level 3 looks up the field
				// warning_level_3. A level without a matching drawable throws, and the exception
				// is only printed, leaving the image unset.
				imageViewAvalancheWarningLevel.setImageResource(R.drawable.class.getField("warning_level_" + avalancheWarningLevel).getInt(null));

			} catch(Exception exception) {

				exception.printStackTrace();

			}			
			if(avalancheWarningText != null) textViewAvalancheWarningText.setText(avalancheWarningText);
			
			if(avalancheWarningReport != null) {
				
				// A tap opens the report address through TypeManager as type "web"; if the intent
				// carries ignoreOnRestartForCount, setIgnoreOnRestartForCount runs before the
				// activity starts.
				frameLayoutAvalancheWarning.setOnClickListener(new View.OnClickListener() {
				
					public void onClick(View view) {
						
						Intent intent = TypeManager.getInstance(context).getIntent("web", avalancheWarningReport, "", -1, -1, null);
						
						if(intent != null) {
							
							if((intent.getExtras() != null) && intent.getExtras().getBoolean("ignoreOnRestartForCount")) {
								
								setIgnoreOnRestartForCount();
								startActivity(intent);
								
							} else startActivity(intent);
							
						}
						
					}
					
				});
				
			} else frameLayoutAvalancheWarning.setClickable(false);
			
		} else frameLayoutAvalancheWarning.setVisibility(View.INVISIBLE);
		
		// The condition text is shown only together with a height, because both sit in the same
		// row.
		if(existingSnowHeight != null) {
			
			textViewExistingSnowHeight.setText(existingSnowHeight);
			
			if(existingSnowCondition != null) textViewExistingSnowCondition.setText(existingSnowCondition);
			else textViewExistingSnowCondition.setVisibility(View.INVISIBLE);
			
		} else linearLayoutExistingSnow.setVisibility(View.INVISIBLE);
		
		textViewNameAltitude.setText(nameAltitude);
		
		// Items with a date become day header rows, and items with a null date become period rows
		// showing "timeFrom - timeTo". Rows keep the order generateContent added them, with each
		// day followed by its periods.
		for(int i = 0; i < listItems.size(); i++) {
			
			SnowReportItem snowReportItem = listItems.get(i);
			
			if(snowReportItem.getDate() == null) {
				
				LinearLayout linearLayoutRowItem = (LinearLayout) layoutInflater.inflate(R.layout.snow_report_item_row, null);
				TextView textViewTime = (TextView) linearLayoutRowItem.findViewById(R.id.textViewTime);
				textViewTime.setText(snowReportItem.getTimeFrom() + " - " + snowReportItem.getTimeTo());
				TextView textViewSnowHeight = (TextView) linearLayoutRowItem.findViewById(R.id.textViewSnowHeight);
				textViewSnowHeight.setText(snowReportItem.getSnowHeight());
				linearLayoutItems.addView(linearLayoutRowItem);
				
			} else {
				
				LinearLayout linearLayoutRowHeaderItem = (LinearLayout) layoutInflater.inflate(R.layout.snow_report_header_item_row, null);
				TextView textViewDate= (TextView) linearLayoutRowHeaderItem.findViewById(R.id.textViewDate);
				textViewDate.setText(snowReportItem.getDate());
				TextView textViewSnowHeight = (TextView) linearLayoutRowHeaderItem.findViewById(R.id.textViewSnowHeight);
				textViewSnowHeight.setText(snowReportItem.getSnowHeight());
				linearLayoutItems.addView(linearLayoutRowHeaderItem);
				
			}
			
		}
		
		// A final row, reusing the day row layout, carries the attribution text, and its snow
		// height column is removed with GONE.
		LinearLayout linearLayoutLastRow = (LinearLayout) layoutInflater.inflate(R.layout.snow_report_day_row, null);
		TextView textViewWeekday = (TextView) linearLayoutLastRow.findViewById(R.id.textViewWeekday);
		textViewWeekday.setText("Powered by NRK, Alpenkarte & Partner");
		textViewWeekday.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
		TextView textViewSnowHeight = (TextView) linearLayoutLastRow.findViewById(R.id.textViewSnowHeight);
		textViewSnowHeight.setVisibility(View.GONE);
		linearLayoutItems.addView(linearLayoutLastRow);
		
		// html exists only when existingSnowHeight was parsed. The WebView then draws the
		// background image, and the loading overlay is hidden when the first picture arrives.
		if(html != null) {
			
			webViewBackground.loadDataWithBaseURL("", html, "text/html", null, null);
			webViewBackground.setVerticalScrollBarEnabled(false);
			webViewBackground.setPictureListener(new WebView.PictureListener() {
						
				public void onNewPicture(WebView webView, Picture picture) {
					
					// onNewPicture can fire repeatedly; after the first call the overlay is
					// already GONE, so later calls do nothing.
					if(frameLayoutLoading.getVisibility() == View.VISIBLE) frameLayoutLoading.setVisibility(View.GONE);
							
				}
						
			}); 
			
		} else {
			
			// Without a background, the summary views and the loading overlay are removed with
			// GONE, leaving only the forecast list.
			textViewDate.setVisibility(View.GONE);
			linearLayoutExistingSnow.setVisibility(View.GONE);
			frameLayoutAvalancheWarning.setVisibility(View.GONE);
			linearLayoutNewSnow.setVisibility(View.GONE);
			textViewNameAltitude.setVisibility(View.GONE);
			imageViewPowderAlert.setVisibility(View.GONE);
			frameLayoutLoading.setVisibility(View.GONE);
			
		}
		
	}
	
	/* --- Sub methods --- */
		
	private boolean generateContent() {

		UnitsManager unitsManager = UnitsManager.getInstance(context);

		try {

			// Parse JSON
			
			if(!(new JSONTokener(data).nextValue() instanceof JSONObject)) return false;

			// data is parsed again for each top-level section because jsonObject is reassigned to
			// sub-objects. Sections general, current and forecast are required: getJSONObject
			// throws if one is absent, and the method then returns false.
			JSONObject jsonObject = (JSONObject) new JSONTokener(data).nextValue();
			jsonObject = jsonObject.getJSONObject("general");
			nameAltitude = jsonObject.getString("name");
			// Appends the altitude, converted by UnitsManager, followed by its unit label after
			// the location name.
			nameAltitude += ", " + unitsManager.getAltitude(jsonObject.getInt("altitude")) + " " + unitsManager.getMeterFoot();
			jsonObject = (JSONObject) new JSONTokener(data).nextValue();
			jsonObject = jsonObject.getJSONObject("current");
			String dateStr;
			// Dates in the JSON must match yyyy-MM-dd; a date that fails to parse becomes an empty
			// string instead of failing the whole report.
			SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
			
			try {
				
				dateStr = DateFormat.getDateInstance(DateFormat.FULL).format(dateFormat.parse(jsonObject.getString("date")));
				
			} catch (ParseException exception) {
				
				exception.printStackTrace();
				dateStr = "";
				
			}
			
			date = dateStr;

			// isNull is true both for a missing key and for a JSON null, so absent optional parts
			// keep their defaults.
			if(!jsonObject.isNull("avalancheWarning")) {

				JSONObject jsonObject2 = jsonObject.getJSONObject("avalancheWarning");
				if(!jsonObject2.isNull("report")) avalancheWarningReport = jsonObject2.getString("report");
				if(!jsonObject2.isNull("warningLevel")) avalancheWarningLevel = jsonObject2.getInt("warningLevel");
				if(!jsonObject2.isNull("warningText")) avalancheWarningText = jsonObject2.getString("warningText");

			}

			if(!jsonObject.isNull("existingSnow")) {

				JSONObject jsonObject2 = jsonObject.getJSONObject("existingSnow");
				if(!jsonObject2.isNull("condition")) existingSnowCondition = jsonObject2.getString("condition");

				// The range form wins: when snowHeightMin is present the text becomes "min-max
				// unit", and snowHeightMax is then required. If neither key is present,
				// existingSnowHeight stays null, which hides the row and also suppresses the
				// background html.
				if(!jsonObject2.isNull("snowHeightMin")) existingSnowHeight = unitsManager.getSnowHeight(jsonObject2.getInt("snowHeightMin")) + "-" + unitsManager.getSnowHeight(jsonObject2.getInt("snowHeightMax")) + " " + unitsManager.getCentimeterInch();
				else if(!jsonObject2.isNull("snowHeight")) existingSnowHeight = unitsManager.getSnowHeight(jsonObject2.getInt("snowHeight")) + " " + unitsManager.getCentimeterInch();

			}

			if(!jsonObject.isNull("newSnow")) {

				JSONObject jsonObject2 = jsonObject.getJSONObject("newSnow");

				if(!jsonObject2.isNull("date")) {
					
					try {
						
						// Uses the short locale date style; a parse failure leaves newSnowDate
						// null, so the row falls back to the height alone.
						newSnowDate = DateFormat.getDateInstance(DateFormat.SHORT).format(dateFormat.parse(jsonObject2.getString("date")));
						
					} catch (ParseException exception) {
						
						exception.printStackTrace();
						
					}
					
				} 
				
				if(!jsonObject2.isNull("snowHeight")) newSnowHeight = unitsManager.getSnowHeight(jsonObject2.getInt("snowHeight")) + " " + unitsManager.getCentimeterInch();

			}
			
			if(!jsonObject.isNull("powderAlert")) {
				
				powderAlert = jsonObject.getBoolean("powderAlert");
				
			}

			// Returns to the root object to read the required forecast array.
			jsonObject = (JSONObject) new JSONTokener(data).nextValue();
			JSONArray jsonArray = jsonObject.getJSONArray("forecast");
			String dateFromStr, dateToStr;

			// Period times must match HH:mm:ss and are shown in the locale's short time style; a
			// time that fails to parse becomes an empty string.
			SimpleDateFormat dateTimeFormat = new SimpleDateFormat("HH:mm:ss");

			// Build the forecast rows: one per day, followed by its periods

			for(int i = 0; i < jsonArray.length(); i++) {

				jsonObject = jsonArray.getJSONObject(i);
				
				try {
					
					dateStr = DateFormat.getDateInstance(DateFormat.FULL).format(dateFormat.parse(jsonObject.getString("date")));
					
				} catch (ParseException e) {
					
					e.printStackTrace();
					dateStr = "";
					
				}
				
				String snowHeightStr = unitsManager.getSnowHeight(jsonObject.getInt("snowHeight")) + " " + unitsManager.getCentimeterInch();
				// A day header item: times are null and the height is the day's total.
				listItems.add(new SnowReportItem(dateStr, null, null, snowHeightStr));

				JSONArray jsonArray2 = jsonObject.getJSONArray("periods");
				
				for(int j = 0; j < jsonArray2.length(); j++) {

					jsonObject = jsonArray2.getJSONObject(j);

					try{
						
						dateFromStr = DateFormat.getTimeInstance(DateFormat.SHORT).format(dateTimeFormat.parse(jsonObject.getString("timeFrom")));
						
					} catch (ParseException exception) {
						
						exception.printStackTrace();
						dateFromStr = "";
						
					}
					
					try {
						
						dateToStr = DateFormat.getTimeInstance(DateFormat.SHORT).format(dateTimeFormat.parse(jsonObject.getString("timeTo")));
						
					} catch (ParseException exception) {
						
						exception.printStackTrace();
						dateToStr = "";
						
					}
						
					snowHeightStr = unitsManager.getSnowHeight(jsonObject.getInt("snowHeight")) + " " + unitsManager.getCentimeterInch();
					// A null date marks this as a period row for createView.
					listItems.add(new SnowReportItem(null, dateFromStr, dateToStr, snowHeightStr));

				}

			}

		} catch(JSONException exception) {
			
			// Any JSON error fails the whole report, although fields assigned before the error
			// keep their values.
			exception.printStackTrace();
			return false;
			
		}
		
		// The fresh-snow image is used only when a new snow height was also parsed; otherwise the
		// standard image is used.
		if(existingSnowHeight != null) {
			
			String imageFile = "snow_report_standard.jpg";
			
			if(newSnowHeight != null) imageFile = "snow_report_fresh_snow.jpg";
			
			html = "<html><head><meta name=\"viewport\" content=\"width=device-width\"><style>html,body{width:100%;height:100%;margin:0;padding:0;}img{width:100%;margin:0;padding:0;}</style></head><body><img src=\"file:///android_res/drawable/" + imageFile + "\"/></body></html>"; 
			
		}
		
		return true;

	}
	
	/* --- Callback methods --- */
	
	public void onBackPressed() {

		super.onBackPressed();
		// LoadJsonTask checks this flag after parsing and returns -1, which matches neither branch
		// of its onPostExecute, so no view is built.
		backPressed = true;

	}
	
	/* --- AsyncTasks --- */
	
	private class LoadHeaderTask extends AsyncTask<Void, Void, Integer> {

		/**
		 * Returns 0 when a bitmap was decoded and 1 when the download or both decode attempts
		 * failed.
		 */
		protected Integer doInBackground(Void... unused) {

			byte[] byteArray = HttpManager.getInstance(context).httpGetByteArray(headerBackgroundImage);
			
			if(byteArray == null) return 1;
			
			bitmap = BitmapFactory.decodeByteArray(byteArray, 0, byteArray.length);

			if(bitmap == null) {
				
				// Retry with a trailing JPEG end-of-image byte appended
				byte[] newByteArray = new byte[byteArray.length + 1];
				byte endByte = (byte) 0xd9;
				byte[] endByteArray = new byte[]{endByte};
				// Copies the original bytes and puts the extra byte at the last index, so a
				// 1000-byte download becomes a 1001-byte array with the added byte at index 1000.
				System.arraycopy(byteArray, 0, newByteArray, 0, byteArray.length);
				System.arraycopy(endByteArray, 0, newByteArray, newByteArray.length - 1, endByteArray.length);
				bitmap = BitmapFactory.decodeByteArray(newByteArray, 0, newByteArray.length);
				if(bitmap == null) return 1;
			
			}

			return 0;
			
		}
		
		protected void onPostExecute(Integer result) {
			
			// The header becomes clickable only when the sponsor supplied a type; headerUrl may
			// still be null.
			if(result == 0) {
				
				imageViewHeader.setImageBitmap(bitmap);
				
				if(headerType != null) {
				
					frameLayoutHeader.setOnClickListener(new View.OnClickListener() {
				
						public void onClick(View v) {
							
							Intent intent = TypeManager.getInstance(context).getIntent(headerType, headerUrl, "", -1, -1, null);
							
							if(intent != null) {
								
								if((intent.getExtras() != null) && intent.getExtras().getBoolean("ignoreOnRestartForCount")) {
									
									setIgnoreOnRestartForCount();
									startActivity(intent);
									
								} else startActivity(intent);
								
							}
							
						}
						
					});
					
					// The selector foreground is added only to clickable headers, so that only
					// they show it.
					frameLayoutHeader.setForeground(getResources().getDrawable(R.drawable.foreground_selector));
				
				}
				
				// On success only the loading placeholder is removed; on failure the whole header
				// frame is hidden.
				frameLayoutLoadingHeader.setVisibility(View.GONE);
				
			} else if(result == 1) frameLayoutHeader.setVisibility(View.GONE);
			
		}

	}

	private class LoadJsonTask extends AsyncTask<Void, Void, Integer> {
		
		protected Integer doInBackground(Void... unused) {
			
			// The "snowYr" sponsor entry is optional. A header is configured only if both height
			// and backgroundImage are non-null, and JSON errors here are ignored so the report
			// still loads.
			JSONObject jsonObject = SponsorManager.getInstance(context).getSponsor("snowYr");
			
			try {

				if(jsonObject != null) {
					
					if(!jsonObject.isNull("height") && !jsonObject.isNull("backgroundImage")) {
					
						headerHeight = jsonObject.getInt("height");
						headerBackgroundImage = jsonObject.getString("backgroundImage");
						
						if(!jsonObject.isNull("type")) headerType = jsonObject.getString("type");
						if(!jsonObject.isNull("url")) headerUrl = jsonObject.getString("url");
					
					}
					
				}

			} catch(JSONException exception) {
				
				exception.printStackTrace();
				
			}
			
			url = getIntent().getExtras().getString("url");
			// A successful download is saved to the cache under its url, so a later failed
			// download can fall back to it.
			data = HttpManager.getInstance(context).httpGet(url);
			
			if(data != null) {

				CacheManager.getInstance(context).save(url, data);

				findViewsByID();

				if(!generateContent()) return 1;

			} else {

				// A null download result switches to the cached copy; if there is no cached copy,
				// the task returns 1 and the message layout is shown.
				data = CacheManager.getInstance(getApplicationContext()).retrieve(url);

				if(data == null) return 1;

				findViewsByID();

				if(!generateContent()) return 1;

			}
			
			// Checked after the slow work so nothing is built once the user has left.
			if(backPressed) return -1;
			
			return 0;

		}

		protected void onPostExecute(Integer result) {

			if(result == 0) createView();
			else if(result == 1) {

				// Result 1 swaps the loading layout for the message layout; result -1 leaves the
				// screen as it is.
				LinearLayout linearLayoutLoading = (LinearLayout) findViewById(R.id.linearLayoutLoading);
				LinearLayout linearLayoutMessage = (LinearLayout) findViewById(R.id.linearLayoutMessage);
				linearLayoutLoading.setVisibility(View.GONE);
				linearLayoutMessage.setVisibility(View.VISIBLE);

			}

		}

	}
	
	/* --- Variables --- */
	
	private Context context;
	private FrameLayout frameLayoutLoading;
	private FrameLayout frameLayoutLoadingHeader;
	private FrameLayout frameLayoutHeader;
	private FrameLayout frameLayoutAvalancheWarning;
	private ImageView imageViewHeader;
	private LinearLayout linearLayoutItems;
	private LinearLayout linearLayoutNewSnow;
	private LinearLayout linearLayoutExistingSnow;
	private LayoutInflater layoutInflater;
	private TextView textViewNameAltitude;
	private TextView textViewNewSnowText;
	private TextView textViewNewSnow;
	private TextView textViewAvalancheWarningText;
	private TextView textViewExistingSnowHeight;
	private ImageView imageViewAvalancheWarningLevel;
	private TextView textViewExistingSnowCondition;
	private TextView textViewDate;
	private ImageView imageViewPowderAlert;
	private WebView webViewBackground;
	private LoadHeaderTask loadHeaderTask;
	private LoadJsonTask loadJsonTask;
	private Bitmap bitmap;
	private String data;
	private String url;
	private boolean backPressed = false;

	private String nameAltitude;
	private String date;
	private String newSnowDate = null;
	private String newSnowHeight = null;
	private String existingSnowCondition = null;
	private String existingSnowHeight = null;
	private String avalancheWarningReport = null;
	/**
	 * -1 is the sentinel for no warning level, and createView tests for it.
	 */
	private int avalancheWarningLevel = -1;
	private String avalancheWarningText = null;
	private boolean powderAlert = false;
	/**
	 * Stays null unless existingSnowHeight was parsed, and createView uses that to choose between
	 * background and no background.
	 */
	private String html = null;
	/**
	 * Filled by generateContent in day-then-periods order and rendered in that order.
	 */
	private List<SnowReportItem> listItems = new ArrayList<SnowReportItem>();
	/**
	 * -1 until sponsor JSON with height and backgroundImage sets it.
	 */
	private int headerHeight = -1;
	private String headerBackgroundImage = null;
	private String headerType = null;
	private String headerUrl = null;

}
