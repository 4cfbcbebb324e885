/*
 * Scans for nearby beacons of one UUID, lists them and registers the chosen one with a server.
 * onCreate starts ScanBeaconsTask, which checks device support and Bluetooth, reads the "url"
 * (UUID) and "rent" extras, loads the rental major ids and binds the BeaconManager. Binding leads
 * to onBeaconServiceConnect, which collects unique major/minor pairs for a fixed scan window and
 * then fills the list. A list click opens a DialogCustom. Its confirmation reaches dialogResult,
 * which builds the POST parameters and runs ActionTask. A 401 response opens Login, and
 * onActivityResult then restarts this activity with the same extras.
 */
package com.fenbevio.beaconregistration;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.RemoteException;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.fenbevio.dashoechste.R;
import com.branofen.BaseActivity;
import com.branofen.asynctask.AsyncTask;
import com.branofen.dialog.DialogCustom;
import com.branofen.dialog.DialogResult;
import com.branofen.login.Login;
import com.branofen.manager.CacheManager;
import com.branofen.manager.HttpManager;

import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.TimeZone;

import org.altbeacon.beacon.Beacon;
import org.altbeacon.beacon.BeaconConsumer;
import org.altbeacon.beacon.BeaconManager;
import org.altbeacon.beacon.BeaconParser;
import org.altbeacon.beacon.Identifier;
import org.altbeacon.beacon.RangeNotifier;
import org.altbeacon.beacon.Region;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Acts as the beacon service consumer for the scan and as the DialogResult receiver for the
 * registration dialog.
 */
public class BeaconRegistration extends BaseActivity
	implements
		BeaconConsumer,
		DialogResult
{
	/**
	 * Major values read from shared preferences. It stays null when the key is absent or its JSON
	 * can't be parsed, and then no major-based filtering is applied in either mode.
	 */
	private ArrayList<Integer> beaconRentMajorIds;
	
	private BeaconManager beaconManager;
	
	private String uuid;
	private Region region;
	
	/**
	 * Set true when the scan window ends so that range callbacks arriving later add nothing. The
	 * retry button resets it to false before a new scan.
	 */
	private boolean stopMonitoring;
	
	/**
	 * One entry per distinct major/minor pair, keeping the RSSI of its first sighting. It is
	 * recreated each time the beacon service connects.
	 */
	private ArrayList<BeaconItem> beaconItems;
	
	private ArrayList<BeaconRegistrationItem> beaconRegistrationItems;
	private BeaconRegistrationAdapter beaconRegistrationAdapter;
	
	private FrameLayout frameLayoutLoading;
	private ListView listView;
	private Button buttonRetry;
	private TextView textViewText;
	private FrameLayout frameLayoutLoadingRefresh;

	/**
	 * Read from the intent extra. It chooses the major filter, the list label, the dialog form and
	 * whether a rent_until date is sent.
	 */
	private boolean rent;
	
	/**
	 * Request code of the registration dialog. The result dialogs use 0, so dialogResult ignores
	 * them.
	 */
	private static int DIALOG_REGISTRATION = 1;
	
	/**
	 * Seven rental durations, for 1 to 7 days. The chosen index is later read back as
	 * CacheManager's position.
	 */
	private String[] spinnerArray;
	
	/**
	 * Strings of the clicked list item, saved on click and read by dialogResult when the dialog is
	 * confirmed.
	 */
	private String major;
	private String minor;
	private String name;

	private DialogCustom dialogCustom;
	
	private View layoutToast;
	private TextView textViewMessage;
	
	/**
	 * Set by dialogResult before ActionTask starts, which reads both fields.
	 */
	private String actionUrl;
	private HashMap<String, String> actionParameters;
	private ActionTask actionTask;
	/**
	 * Written by ActionTask: the server's error text or the success string. It is shown by
	 * showToast or by the error dialog.
	 */
	private String message;

	private ProgressBar progressBar;
	
	private ScanBeaconsTask scanBeaconsTask;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    	// The layout must be set before ScanBeaconsTask, because the task calls findViewsById.
    	setContentView(R.layout.beacon_registration);
    	
    	scanBeaconsTask = new ScanBeaconsTask();
		scanBeaconsTask.execute();
    }

    private void findViewsById()
	{
		frameLayoutLoading = (FrameLayout)findViewById(R.id.frameLayoutLoading);
		listView = (ListView)findViewById(R.id.listView);
		buttonRetry = (Button)findViewById(R.id.buttonRetry);
		textViewText = (TextView)findViewById(R.id.textViewText);
		frameLayoutLoadingRefresh = (FrameLayout)findViewById(R.id.frameLayoutLoadingRefresh);
		textViewMessage = (TextView)findViewById(R.id.textViewMessage);
		progressBar = (ProgressBar)findViewById(R.id.progressBar);

		LayoutInflater layoutInflater = getLayoutInflater();
		ViewGroup viewGroup = (ViewGroup)findViewById(R.id.frameLayoutRoot);
		// With a non-null root, inflate attaches the toast layout to frameLayoutRoot and returns
		// that root, so showToast looks up R.id.textView within it.
		layoutToast = layoutInflater.inflate(R.layout.it_layout_toast, viewGroup);
	}
	
	/**
	 * Requires beaconRegistrationAdapter to be built first. It hides both loading overlays and the
	 * retry button.
	 */
	private void createViewList()
	{
		textViewText.setText(getResources().getString(R.string.choose_a_beacon));

		buttonRetry.setVisibility(View.GONE);
		
		listView.setAdapter(beaconRegistrationAdapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
		    @Override 
		    public void onItemClick(AdapterView<?> parent, View view, int position, long id)
		    {
		    	BeaconRegistrationItem beaconItem = (BeaconRegistrationItem)parent.getItemAtPosition(position);
		    	
		    	major = beaconItem.getMajor();
		    	minor = beaconItem.getMinor();
		    	name = beaconItem.getName();
		    	
		    	// A normal registration asks for a required name. A rental uses spinnerArray to
		    	// pick a duration and sends the item's own label as the name.
		    	if (rent == false)
		    	{
		    		dialogCustom =
		    			new DialogCustom
						(
							BeaconRegistration.this,
							DIALOG_REGISTRATION,
							BeaconRegistration.this,
							getResources().getString(R.string.register),
							getResources().getString(R.string.cancel),
							getResources().getString(R.string.enter_skibeacon_name),
							getResources().getString(R.string.ski_brand_model_label)
						);
		    		dialogCustom.setMessageRequired
		    		(
			    		getResources().getString(R.string.a_name_is_required)
		    		);
		    	}
		    	else
		    	{
		    		dialogCustom =
		    			new DialogCustom
						(
							BeaconRegistration.this,
							DIALOG_REGISTRATION,
							BeaconRegistration.this,
							getResources().getString(R.string.register),
							getResources().getString(R.string.cancel),
							getResources().getString(R.string.register_rent_skibeacon),
							null,
							spinnerArray
						);
		    	}

		    	dialogCustom.show();
		    }
		});
		
		frameLayoutLoadingRefresh.setVisibility(View.GONE);
		
		frameLayoutLoading.setVisibility(View.GONE);
	}
	
	/**
	 * Shows a message with a retry button. A retry unbinds the old manager, re-enables collection
	 * and starts a fresh ScanBeaconsTask.
	 */
	private void createViewTextAndButton(String text)
	{
		textViewText.setText(text);
		
		buttonRetry.setOnClickListener
		(
			new View.OnClickListener()
			{		 
	            public void onClick(View v)
				{
					if (beaconManager != null)
					{
						// Unbinding first matters because the new task binds this activity again.
						beaconManager.unbind(BeaconRegistration.this);
					}
					stopMonitoring = false;

					frameLayoutLoadingRefresh.setVisibility(View.VISIBLE);
					scanBeaconsTask = new ScanBeaconsTask();
					scanBeaconsTask.execute();
	            }
			}
		);
		buttonRetry.setVisibility(View.VISIBLE);
		
		frameLayoutLoadingRefresh.setVisibility(View.GONE);
		
		frameLayoutLoading.setVisibility(View.GONE);
	}
	
	/**
	 * The only activity started for a result here is Login. Whatever it returns, this screen
	 * finishes and relaunches itself with the same UUID and rent extras, so the scan runs again.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) 
	{
		super.onActivityResult(requestCode, resultCode, data);
		
		finish();
		
		Intent intent = new Intent(getApplicationContext(), BeaconRegistration.class);
		intent.putExtra("url", uuid);
		intent.putExtra("rent", rent);
		startActivity(intent);
	}
	
	/**
	 * Returns false below API 18. Otherwise it reads PackageManager.FEATURE_BLUETOOTH_LE by
	 * reflection and asks whether the system has that feature. Any reflection failure counts as
	 * unsupported.
	 */
	private boolean areRequirementsMet()
	{
		boolean areRequirementsMet;
		
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2)
		{
			areRequirementsMet = false;
		}
		else
		{
			try
			{
				Field field =
					Class.forName
						(
							"android.content.pm.PackageManager"
						).getField
						(
							"FEATURE_BLUETOOTH_LE"
						);
				// The field is static, so the argument to get is ignored. The value is the
				// feature-name string passed to hasSystemFeature.
				areRequirementsMet =
					getPackageManager().hasSystemFeature
					(
						(String)(field.get(getPackageManager()))
					);
			} catch (SecurityException e) {
				e.printStackTrace();
				areRequirementsMet = false;
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
				areRequirementsMet = false;
			} catch (ClassNotFoundException e) {
				e.printStackTrace();
				areRequirementsMet = false;
			} catch (NoSuchFieldException e) {
				e.printStackTrace();
				areRequirementsMet = false;
			} catch (IllegalAccessException e) {
				e.printStackTrace();
				areRequirementsMet = false;
			}
		}
			
		return areRequirementsMet;
	}

	/**
	 * Runs once bind has connected the manager. It installs the collector, starts ranging and
	 * schedules the end of the scan window.
	 */
	@Override
	public void onBeaconServiceConnect()
	{
		beaconManager.setRangeNotifier
		(
			new RangeNotifier()
			{
				@Override
				public void didRangeBeaconsInRegion(Collection<Beacon> beacons, Region region)
				{
					if (beacons.size() > 0 && stopMonitoring == false)
					{
						for (Beacon beacon : beacons)
						{
							if (stopMonitoring == false)
							{
								boolean beaconExists = false;
								
								// Per the parser layout, id2 and id3 are the 2-byte major and
								// minor identifiers.
								int major = beacon.getId2().toInt();
								int minor = beacon.getId3().toInt();
								int rssi = beacon.getRssi();

								// Non-rent mode keeps majors not in the rental list. Rent mode
								// keeps only listed majors. With the list [5], beacon 5/2 appears
								// only when renting, while 7/1 appears only otherwise.
								if (rent == false)
								{
									if (beaconRentMajorIds == null
										|| isBeaconRentMajorId(major) == false)
									{
										// A linear duplicate check, so a repeated sighting never
										// updates the stored RSSI.
										for (int i = 0; i < beaconItems.size(); i++)
										{
											BeaconItem beaconItem = beaconItems.get(i);
											if (beaconItem.getMajor() == major
												&& beaconItem.getMinor() == minor)
											{
												beaconExists = true;
												break;
											}
										}

										if (beaconExists == false)
										{
											beaconItems.add
											(
												new BeaconItem
												(
													major,
													minor,
													rssi
												)
											);
										}
									}
								}
								else
								{
									if (beaconRentMajorIds == null
										|| isBeaconRentMajorId(major) == true)
									{
										for (int i = 0; i < beaconItems.size(); i++)
										{
											BeaconItem beaconItem = beaconItems.get(i);
											if (beaconItem.getMajor() == major
												&& beaconItem.getMinor() == minor)
											{
												beaconExists = true;
												break;
											}
										}

										if (beaconExists == false)
										{
											beaconItems.add
											(
												new BeaconItem
												(
													major,
													minor,
													rssi
												)
											);
										}
									}
								}
							}
						}
					}
				}
			}
		);
		// The list is created before ranging starts, so the notifier always has a list to fill.
		beaconItems = new ArrayList<BeaconItem>();
		try
		{
			beaconManager.startRangingBeaconsInRegion(region);
		}
		catch (RemoteException e)
		{
			e.printStackTrace();
		}
		
		// After beacon_scan_duration milliseconds, taken from resources, ranging stops and the
		// collected items become the list. This is the only path that shows results after a
		// successful bind.
		new Handler().postDelayed
		(
			new Runnable()
			{
				@Override
				public void run()
				{
					try
					{
						beaconManager.stopRangingBeaconsInRegion(region);
					}
					catch (RemoteException e)
					{
						e.printStackTrace();
					}
					
					// If the user has already backed out, the UI is left untouched and
					// stopMonitoring stays false.
					if (backPressed == false)
					{
						stopMonitoring = true;
						
						frameLayoutLoadingRefresh.setVisibility(View.GONE);
						
						if (beaconItems.size() != 0)
						{
							// Sorts strongest signal first, so the nearest beacon usually heads
							// the list.
							Collections.sort
							(
								beaconItems,
								new ComparatorRssi()
							);
							
							beaconRegistrationItems = new ArrayList<BeaconRegistrationItem>();
							for (int i = 0; i < beaconItems.size(); i++)
							{
								BeaconItem beaconItem = beaconItems.get(i);
								
								BeaconRegistrationItem beaconRegistrationItem = null;
	
								if (rent == false)
								{
									// Major 5 and minor 2 give the label "Beacon 5/2" with the
									// strings "5" and "2". Rent mode uses the rent_beacon string
									// as the prefix instead.
									beaconRegistrationItem =
										new BeaconRegistrationItem
										(
											(
												"Beacon "
												+ beaconItem.getMajor() + "/" + beaconItem.getMinor()
											),
											(
												"" + beaconItem.getMajor()
											),
											(
												"" + beaconItem.getMinor()
											)
										);
								}
								else
								{
									beaconRegistrationItem =
										new BeaconRegistrationItem
										(
											(
												getResources().getString(R.string.rent_beacon)
												+ " " + beaconItem.getMajor() + "/" + beaconItem.getMinor()
											),
											(
												"" + beaconItem.getMajor()
											),
											(
												"" + beaconItem.getMinor()
											)
										);
								}
								
								beaconRegistrationItems.add(beaconRegistrationItem);
							}
	
							beaconRegistrationAdapter =
								new BeaconRegistrationAdapter
								(
									getApplicationContext(),
									beaconRegistrationItems
								);
							
							createViewList();
						}
						else
						{
							createViewTextAndButton(getResources().getString(R.string.no_beacons_found));
						}
					}
				}
			},
			getResources().getInteger(R.integer.beacon_scan_duration)
		);
	}
	
	/**
	 * Unbinds only if a scan got far enough to create the manager.
	 */
	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		
		if (beaconManager != null)
		{
			beaconManager.unbind(this);
		}
	}
	
	@Override
	public void dialogResult(int requestCode, int result)
	{
		// Only result 1 of the registration dialog sends a request. Other results, and the result
		// dialogs with code 0, do nothing.
		if (requestCode == DIALOG_REGISTRATION && result == 1)
		{
			actionParameters = new HashMap<String, String>();
			actionParameters.put("uuid", uuid);
			actionParameters.put("major", major);
			actionParameters.put("minor", minor);
			
			if (rent == false)
			{
				// The name is taken from CacheManager's message, not from the list item.
				actionParameters.put
				(
					"name",
					CacheManager.getInstance(getApplicationContext()).getMessage()
				);
			}
			else
			{
				actionParameters.put("name", name);

				// The spinner index is zero-based, so index 0 gives 1 day and index 6 gives 7
				// days, matching spinnerArray.
				int rentUntilDays = CacheManager.getInstance(getApplicationContext()).getPosition();
				rentUntilDays += 1;
				String rentUntilDate = addDaysToCurrentDate(rentUntilDays);

				actionParameters.put
				(
					"rent_until",
					rentUntilDate
				);
			}
			
			actionUrl =
				getResources().getString(R.string.url_base)
				+ getResources().getString(R.string.url_register_beacon);

			frameLayoutLoadingRefresh.setVisibility(View.VISIBLE);

			actionTask = new ActionTask();
			actionTask.execute();
		}
	}

    private void showToast()
	{
   	    TextView textViewTextView = (TextView)layoutToast.findViewById(R.id.textView);
   	    textViewTextView.setText(message);
   		 
   	    Toast toast = new Toast(getApplicationContext());
   	    toast.setDuration(Toast.LENGTH_LONG);
   	    toast.setView(layoutToast);
   	    toast.show();
	}

    /**
     * A linear search of the rental majors. Callers check for null first, because the loop would
     * fail on a null list.
     */
    private boolean isBeaconRentMajorId(int majorId)
	{
    	boolean isBeaconRentMajorId = false;
    	
    	for (int i = 0; i < beaconRentMajorIds.size(); i++)
    	{
    		int beaconRentMajorId = beaconRentMajorIds.get(i);
    		
    		if (beaconRentMajorId == majorId)
    		{
    			isBeaconRentMajorId = true;
    			break;
    		}
    	}
    	
    	return isBeaconRentMajorId;
	}

	/**
	 * Adds the days to the current time and formats the result in UTC with a literal Z. Now at
	 * 10:15:30.250 UTC plus 1 gives the next day's date with "T10:15:30.250Z".
	 */
	private String addDaysToCurrentDate(int days)
	{
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(new Date());
		calendar.add(Calendar.DAY_OF_MONTH, days);
		
		SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
		simpleDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
		
		return simpleDateFormat.format(calendar.getTime());
	}

	private class BeaconItem
	{
		private int major;
		private int minor;
		private int rssi;
		
		public BeaconItem
		(
			int major,
			int minor,
			int rssi
		)
		{
			this.major = major;
			this.minor = minor;
			this.rssi = rssi;
		}
		
		public int getMajor()
		{
			return major;
		}
		
		public int getMinor()
		{
			return minor;
		}
		
		public int getRssi()
		{
			return rssi;
		}
	}
	
	/**
	 * Orders by descending RSSI, so -60 sorts before -80 and equal values keep their relative
	 * order under Collections.sort.
	 */
	private class ComparatorRssi implements Comparator<BeaconItem>
	{
		public int compare(BeaconItem beaconItem1, BeaconItem beaconItem2)
		{
			int rssi1 = beaconItem1.getRssi();
			int rssi2 = beaconItem2.getRssi();
			
			if (rssi1 > rssi2)
			{
				return -1;
			}
			else if (rssi1 < rssi2)
			{
				return 1;
			}
			else
			{
				return 0;
			}
		}
	}
	
	/**
	 * Posts the registration and maps the outcome to a code: 0 success, 1 no response, 2 a body of
	 * "401", 3 not a JSON object or unparseable, 4 an error reported by the server.
	 */
	private class ActionTask extends AsyncTask<Void, Void, Integer>
	{
		@Override
		protected Integer doInBackground(Void... params)
		{
			String data =
				HttpManager.getInstance(getApplicationContext()).httpPost
				(
					actionUrl,
					actionParameters,
					null
				);
			
			int returnValue;
			if (data == null)
			{
				returnValue = 1;
			}
			else if (data.compareToIgnoreCase("401") == 0)
			{
				returnValue = 2;
			}
			else
			{
				JSONObject jsonObject;
				try
				{
					// The first parse only checks the top-level type. A body like "[]" or "true"
					// returns 3 without reading further.
					if (new JSONTokener(data).nextValue() instanceof JSONObject == true)
					{
						jsonObject = (JSONObject)(new JSONTokener(data).nextValue());
					}
					else
					{
						return 3;
					}
					
					// isNull is true both when "error" is absent and when it is JSON null, and
					// both count as success.
					if (jsonObject.isNull("error") == false)
					{
						message = jsonObject.getString("error");
						returnValue = 4;
					}
					else
					{
						message = getResources().getString(R.string.successfully_registered);
						returnValue = 0;
					}
                } catch (JSONException e) {
				    e.printStackTrace();
				    returnValue = 3;
				}
			}
			
			return returnValue;
		}
		 
		@Override
		protected void onPostExecute(Integer result)
		{
			if (backPressed == false)
			{
				frameLayoutLoadingRefresh.setVisibility(View.GONE);
				
		    	if (result == 0)
		    	{
		    		showToast();
		    	}
		    	else if (result == 1)
		    	{
		    		dialogCustom =
		    			new DialogCustom
		    			(
		    				BeaconRegistration.this,
		    				0,
		    				BeaconRegistration.this,
		    				getResources().getString(R.string.ok),
		    				null,
		    				getResources().getString(R.string.it_no_internet_connection_available),
		    				null
		    			);
		    		dialogCustom.show();
		    	}
		    	else if (result == 2)
		    	{
			    	// The result of Login is handled in onActivityResult, which restarts this
			    	// screen.
			    	Intent intent = new Intent(getApplicationContext(), Login.class);
			    	intent.putExtra
			    	(
			    		"cookie",
			    		"doesn't work"
			    	);
			    	startActivityForResult(intent, 0);
		    	}
		    	else if (result == 3)
		    	{
		    		dialogCustom =
		    			new DialogCustom
		    			(
		    				BeaconRegistration.this,
		    				0,
		    				BeaconRegistration.this,
		    				getResources().getString(R.string.ok),
		    				null,
		    				getResources().getString(R.string.it_an_unknown_error_has_occurred),
		    				null
		    			);
		    		dialogCustom.show();
		    	}
		    	else
		    	{
		       		dialogCustom =
		    			new DialogCustom
		    			(
		    				BeaconRegistration.this,
		    				0,
		    				BeaconRegistration.this,
		    				getResources().getString(R.string.ok),
		    				null,
		    				message,
		    				null
		    			);
		    		dialogCustom.show();
		    	}
			}
		}
	}
	
	/**
	 * Prepares scanning and returns 0 when bound, 1 when BLE is unsupported and 2 when Bluetooth
	 * is off. On 0 nothing is shown here, because onBeaconServiceConnect drives the UI.
	 */
	private class ScanBeaconsTask extends AsyncTask<Void, Void, Integer>
	{
		@Override
		protected Integer doInBackground(Void... params)
		{
			findViewsById();
			
			int returnValue;
			if (areRequirementsMet() == false)
			{
				returnValue = 1;
			}
			else
			{
				BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
				if (bluetoothAdapter.isEnabled() == false)
				{
					returnValue = 2;
				}
				else
				{
					// The "url" extra holds the UUID string that Identifier.parse uses for the
					// region and that is sent as "uuid".
					uuid = getIntent().getExtras().getString("url");
					rent = getIntent().getExtras().getBoolean("rent");

					SharedPreferences sharedPreferences =
						getSharedPreferences("sharedPreferences", Context.MODE_PRIVATE);
					
					// The ids are stored as a JSON array string of integers, for example "[5,12]".
					if (sharedPreferences.contains("beaconRentMajorIds") == true)
					{
						try
						{
							JSONArray jSONArray =
								new JSONArray
								(
									sharedPreferences.getString("beaconRentMajorIds", "[]")
								);
							beaconRentMajorIds = new ArrayList<Integer>();
							for (int i = 0; i < jSONArray.length(); i++)
							{
								beaconRentMajorIds.add
								(
									jSONArray.getInt(i)
								);
							}
						}
						catch (JSONException e)
						{
							e.printStackTrace();
						}
					}
					
					if (rent == true)
					{
						// Index 0 formats x_day with 1. Indices 1 to 6 format x_days with 2 to 7.
						spinnerArray = new String[7];
						
						spinnerArray[0] =
							String.format
							(
								getResources().getString(R.string.x_day),
								(1)
							);
						String messageFormat = getResources().getString(R.string.x_days); 
						for (int i = 1; i < 7; i++)
						{
							spinnerArray[i] =
								String.format
								(
									messageFormat,
									(i + 1)
								);
						}
					}
								
					// The null major and minor make the region match every beacon with this UUID.
					// Filtering happens later in the notifier.
					region =
            			new Region
        				(
        					"com.fenbevio.beaconadministration", 
        					Identifier.parse(uuid),
        					null,
        					null
        				);

					// beaconManager is the root class for managing the BeaconService and its consumers
					beaconManager =
						BeaconManager.getInstanceForApplication
						(
							getApplicationContext()
						);

					// The layout declares three identifiers at bytes 4-19, 20-21 and 22-23 and a
					// power byte at 24. This gives the id2 and id3 read as major and minor.
					beaconManager.getBeaconParsers().add
					(
						new BeaconParser().setBeaconLayout("m:2-3=0215,i:4-19,i:20-21,i:22-23,p:24-24")
					);

					// beaconManager needs to bind to start monitoring and ranging
					beaconManager.bind(BeaconRegistration.this);
					
					returnValue = 0;
				}
			}
			
			return returnValue;
		}
		 
		@Override
		protected void onPostExecute(Integer result)
		{
			if (backPressed == false)
			{
				// Unsupported devices get a permanent message with no retry. A disabled Bluetooth
				// adapter gets the retry button.
				if (result == 1)
				{
	    			textViewMessage.setText
					(
						getResources().getString(R.string.we_are_sorry_the_beacon_technology_is_not_supported_by_your_device)
					);
					
					progressBar.setVisibility(View.GONE);
		    		textViewMessage.setVisibility(View.VISIBLE);
				}
				else if (result == 2)
				{
					createViewTextAndButton(getResources().getString(R.string.please_turn_on_bluetooth));
				}
			}
		}
	}
}
