/*
 * Lists the user's registered beacons and lets them rename one, deregister it, or flag it as
 * stolen or returned. onCreate starts LoadJsonTask, which binds the views, reads the saved rent
 * major ids and fetches the beacon list, falling back to a cached copy. It then builds the
 * adapter, and onPostExecute shows either the list, an error text or the Login screen. A row tap
 * stores the item and opens an option list; dialogResult turns the choice into actionUrl and
 * actionParameters, which ActionTask posts before updating the item or list.
 */
package com.fenbevio.beaconadministration;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.fenbevio.dashoechste.R;
import com.branofen.BaseActivity;
import com.branofen.asynctask.AsyncTask;
import com.branofen.dialog.DialogCustom;
import com.branofen.dialog.DialogList;
import com.branofen.dialog.DialogResult;
import com.branofen.login.Login;
import com.branofen.manager.CacheManager;
import com.branofen.manager.HttpManager;

import java.util.ArrayList;
import java.util.HashMap;

import org.altbeacon.beacon.BeaconManager;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;


/**
 * Receives callbacks from the option lists, the rename dialog and the plain message dialogs
 * through dialogResult, told apart by request code.
 */
public class BeaconAdministration extends BaseActivity implements DialogResult {
	
	/**
	 * Request codes for dialogResult; the message dialogs use 0, which matches none of these, so
	 * closing them triggers nothing.
	 */
	private static int DIALOG_LIST_ITEM = 1;
	private static int DIALOG_LIST_ITEM_RENT = 2;
	private static int DIALOG_RENAME = 3;
	
	private LoadJsonTask loadJsonTask;
	private ActionTask actionTask;
	/**
	 * Filled by dialogResult just before each ActionTask starts; ActionTask posts this pair, and
	 * onPostExecute reads the parameter keys to tell which action succeeded.
	 */
	private String actionUrl;
	/**
	 * Stays null when the preference is absent, and then no row counts as a rent beacon.
	 */
	private ArrayList<Integer> beaconRentMajorIds;
	private ArrayList<BeaconAdministrationItem> beaconAdministrationItems;
	/**
	 * Set on each row tap and read later by dialogResult and ActionTask.onPostExecute, so it
	 * always refers to the row tapped last.
	 */
	private BeaconAdministrationItem activeBeaconAdministrationItem;
	private BeaconAdministrationAdapter beaconAdministrationAdapter;
	private HashMap<String, String> actionParameters;
	private BeaconManager beaconManager;
	private DialogList dialogList;
	/**
	 * The option order fixes the index that dialogResult receives: with rename first, 0 is rename,
	 * 1 delete and 2 stolen/returned; the rent arrays drop rename, so 0 is delete and 1
	 * stolen/returned.
	 */
	private String[] dialogListArray;
	private String[] dialogListArrayRent;
	private String[] dialogListArrayStolen;
	private String[] dialogListArrayStolenRent;
	private DialogCustom dialogCustom;
	/**
	 * Holds the server's "error" text between ActionTask.doInBackground and onPostExecute, where
	 * it is shown for result 4.
	 */
	private String message;
	
	private FrameLayout frameLayoutLoading;
	private ListView listView;
	private FrameLayout frameLayoutLoadingRefresh;
	private TextView textViewMessage;
	private ProgressBar progressBar;
	private TextView textViewText;
	
	
	
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before the task runs, because findViewsById looks its views up.
        setContentView(R.layout.beacon_administration);
        loadJsonTask = new LoadJsonTask();
        loadJsonTask.execute();
    }
    
	/**
	 * Called from LoadJsonTask before generateContent, so the view fields are set by the time
	 * onPostExecute uses them.
	 */
	private void findViewsById() {
		frameLayoutLoading = (FrameLayout) findViewById(R.id.frameLayoutLoading);
		listView = (ListView) findViewById(R.id.listView);
		frameLayoutLoadingRefresh = (FrameLayout) findViewById(R.id.frameLayoutLoadingRefresh);
		textViewMessage = (TextView) findViewById(R.id.textViewMessage);
		progressBar = (ProgressBar) findViewById(R.id.progressBar);
		textViewText = (TextView) findViewById(R.id.textViewText);
	}
    
    // Returns 0: ok, 1: no internet, 2: not logged in, 3: unknown error
    private int generateContent(){
    	// Only called on first load, so only do one time things here
    	
    	int errorType;
		
		// Get beacon rent major ids
		SharedPreferences settings = getSharedPreferences("sharedPreferences", MODE_PRIVATE);
		// The preference holds a JSON array of ints, e.g. "[3,7]" becomes the list [3, 7]; a parse
		// error keeps any ids already added.
		if(settings.contains("beaconRentMajorIds")){
			try {
				JSONArray jsonArray = new JSONArray(settings.getString("beaconRentMajorIds", "[]"));
				beaconRentMajorIds = new ArrayList<Integer>();
				for(int i = 0; i < jsonArray.length(); i++){
					beaconRentMajorIds.add(jsonArray.getInt(i));
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		
		
		// Make arrays to select from in dialog
		dialogListArray = new String[]{getResources().getString(R.string.rename), getResources().getString(R.string.delete_beacon), getResources().getString(R.string.report_as_stolen)};
		dialogListArrayRent = new String[]{getResources().getString(R.string.delete_beacon), getResources().getString(R.string.report_as_stolen)};
		dialogListArrayStolen = new String[]{getResources().getString(R.string.rename), getResources().getString(R.string.delete_beacon), getResources().getString(R.string.report_as_returned)};
		dialogListArrayStolenRent = new String[]{getResources().getString(R.string.delete_beacon), getResources().getString(R.string.report_as_returned)};
		
		
		// Check if cookie works and get beacons
		String urlGetBeacons = getResources().getString(R.string.url_base) + getResources().getString(R.string.url_registered_beacons);
		
		// A null response means no network result; the last cached copy of this URL is used
		// instead, and only if that is also missing does the load fail with 1.
		String jsonString = HttpManager.getInstance(getApplicationContext()).httpGet(urlGetBeacons, true);
		if(jsonString == null){
			jsonString = CacheManager.getInstance(getApplicationContext()).retrieveData(urlGetBeacons);
			if(jsonString == null){
				return 1;
			}
		}
		
		// The server signals an invalid session with the literal body "401".
		if(jsonString.compareToIgnoreCase("401") == 0){
			return 2;
		}
		
		try {
			// Only a JSON object body is cached, so a cached copy is always an object; an array or
			// bare value ends with 3.
			if(!(new JSONTokener(jsonString).nextValue() instanceof JSONObject)){
				return 3;
			}else{
				CacheManager.getInstance(getApplicationContext()).saveData(urlGetBeacons, jsonString);
			}
			
			// A second tokenizer is needed because the first one was used up by the type check.
			JSONObject jsonObject = (JSONObject)new JSONTokener(jsonString).nextValue();
			// A missing "beacons" key throws JSONException, which yields 3 rather than an empty
			// list.
			JSONArray jsonArray = jsonObject.getJSONArray("beacons");
			beaconAdministrationItems = new ArrayList<BeaconAdministrationItem>();
			for (int i = 0; i < jsonArray.length(); i++) {
				String name = "";
				String uuid = "";
				String major = "";
				String minor = "";
				boolean isStolen = false;
				String subtitle = "";
				
				// Missing or null fields keep the defaults above (empty strings, not stolen),
				// since isNull is true for both.
				jsonObject = jsonArray.getJSONObject(i);
				if(!jsonObject.isNull("name")){
					name = jsonObject.getString("name");
				}
				if(!jsonObject.isNull("uuid")){
					uuid = jsonObject.getString("uuid");
				}
				if(!jsonObject.isNull("major")){
					major = jsonObject.getString("major");
				}
				if(!jsonObject.isNull("minor")){
					minor = jsonObject.getString("minor");
				}
				if(!jsonObject.isNull("stolen?")){
					isStolen = jsonObject.getBoolean("stolen?");
				}
				if(!jsonObject.isNull("subtitle")){
					subtitle = jsonObject.getString("subtitle");
				}
				beaconAdministrationItems.add(new BeaconAdministrationItem(name, uuid, major, minor, isStolen, subtitle));
			}
			
			// With no beacons the adapter stays null, and createView then shows the empty-list
			// text instead of the list.
			if(beaconAdministrationItems.size() > 0){
				beaconAdministrationAdapter = new BeaconAdministrationAdapter(getApplicationContext(), beaconAdministrationItems);
			}
			
			errorType = 0;
		} catch (JSONException e) {
			e.printStackTrace();
			errorType = 3;
		}
		
		return errorType;
    }
    
    private void createView(){
    	// The click listener is only attached when there are rows to tap.
    	if(beaconAdministrationAdapter != null){
			listView.setAdapter(beaconAdministrationAdapter);
			listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					activeBeaconAdministrationItem = (BeaconAdministrationItem) parent.getItemAtPosition(position);
					// Rent beacons are matched by major, which must hold a decimal integer here.
					// A beacon without a major ("" default) is no rent beacon.
					if(beaconRentMajorIds != null && !activeBeaconAdministrationItem.getMajor().isEmpty() && isBeaconRentMajorId(Integer.parseInt(activeBeaconAdministrationItem.getMajor()))){
						// Stolen rows get the "report as returned" variant; the request code is
						// unchanged, so indexes still map to the same actions.
						if(!activeBeaconAdministrationItem.isStolen()){
							dialogList = new DialogList(BeaconAdministration.this, DIALOG_LIST_ITEM_RENT, BeaconAdministration.this, null, dialogListArrayRent);
						}else{
							dialogList = new DialogList(BeaconAdministration.this, DIALOG_LIST_ITEM_RENT, BeaconAdministration.this, null, dialogListArrayStolenRent);
						}
						
					}else{
						if(!activeBeaconAdministrationItem.isStolen()){
							dialogList = new DialogList(BeaconAdministration.this, DIALOG_LIST_ITEM, BeaconAdministration.this, null, dialogListArray);
						}else{
							dialogList = new DialogList(BeaconAdministration.this, DIALOG_LIST_ITEM, BeaconAdministration.this, null, dialogListArrayStolen);
						}
					}
					dialogList.show();
				}
			});
		}else{
			textViewText.setVisibility(View.VISIBLE);
		}
		// The full-screen loading overlay is hidden in both the list and empty cases.
		frameLayoutLoading.setVisibility(View.GONE);
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    	// Reached after Login, which is started with request code 0; any result restarts this
    	// activity so a fresh LoadJsonTask reloads the list with the new session.
    	super.onActivityResult(requestCode, resultCode, data);
    	
    	// Refresh page
    	finish();
    	Intent intent = new Intent(getApplicationContext(), BeaconAdministration.class);
		startActivity(intent);
    }
    
    @Override
    public void dialogResult(int requestCode, int resultCode) {
    	// resultCode is the index of the chosen option in the array shown for this row.
    	if(requestCode == DIALOG_LIST_ITEM){
    		if(resultCode == 0){
    			// Show dialog to enter label
    			dialogCustom = new DialogCustom(BeaconAdministration.this, DIALOG_RENAME, BeaconAdministration.this, getResources().getString(R.string.rename), getResources().getString(R.string.cancel), getResources().getString(R.string.enter_skibeacon_name), getResources().getString(R.string.ski_brand_model_label));
    			// When the rename is confirmed, the new name is read from
    			// CacheManager.getMessage() and sent as "name".
    			dialogCustom.setMessageRequired(getResources().getString(R.string.a_name_is_required));
    			dialogCustom.show();
    			
    		}else if(resultCode == 1){
    			// Delete
    			actionParameters = new HashMap<String, String>();
    			// Deregistering sends only uuid, major and minor; lacking "name" and "state" keys,
    			// ActionTask.onPostExecute treats a success as a removal.
    			actionParameters.put("uuid", activeBeaconAdministrationItem.getUuid());
    			actionParameters.put("major", activeBeaconAdministrationItem.getMajor());
    			actionParameters.put("minor", activeBeaconAdministrationItem.getMinor());
    			actionUrl = getResources().getString(R.string.url_base) + getResources().getString(R.string.url_deregister_beacon);
    			frameLayoutLoadingRefresh.setVisibility(View.VISIBLE);
    			actionTask = new ActionTask();
        		actionTask.execute();
    			
    		}else if(resultCode == 2){
    			// Report as stolen or returned
    			actionParameters = new HashMap<String, String>();
    			actionParameters.put("uuid", activeBeaconAdministrationItem.getUuid());
    			actionParameters.put("major", activeBeaconAdministrationItem.getMajor());
    			actionParameters.put("minor", activeBeaconAdministrationItem.getMinor());
    			// The requested state is the opposite of the current one: a beacon not stolen is
    			// reported "stolen", a stolen one "returned".
    			if(!activeBeaconAdministrationItem.isStolen()){
    				actionParameters.put("state", "stolen");
    			}else{
    				actionParameters.put("state", "returned");
    			}
    			actionUrl = getResources().getString(R.string.url_base) + getResources().getString(R.string.url_set_beacon_state);
    			frameLayoutLoadingRefresh.setVisibility(View.VISIBLE);
    			actionTask = new ActionTask();
        		actionTask.execute();
    			
    		}
    	}else if(requestCode == DIALOG_LIST_ITEM_RENT){
    		if(resultCode == 0){
    			// Delete
    			actionParameters = new HashMap<String, String>();
    			actionParameters.put("uuid", activeBeaconAdministrationItem.getUuid());
    			actionParameters.put("major", activeBeaconAdministrationItem.getMajor());
    			actionParameters.put("minor", activeBeaconAdministrationItem.getMinor());
    			actionUrl = getResources().getString(R.string.url_base) + getResources().getString(R.string.url_deregister_beacon);
    			frameLayoutLoadingRefresh.setVisibility(View.VISIBLE);
    			actionTask = new ActionTask();
        		actionTask.execute();
        		
    		}else if(resultCode == 1){
    			// Report as stolen or returned
    			actionParameters = new HashMap<String, String>();
    			actionParameters.put("uuid", activeBeaconAdministrationItem.getUuid());
    			actionParameters.put("major", activeBeaconAdministrationItem.getMajor());
    			actionParameters.put("minor", activeBeaconAdministrationItem.getMinor());
    			if(!activeBeaconAdministrationItem.isStolen()){
    				actionParameters.put("state", "stolen");
    			}else{
    				actionParameters.put("state", "returned");
    			}
    			actionUrl = getResources().getString(R.string.url_base) + getResources().getString(R.string.url_set_beacon_state);
    			frameLayoutLoadingRefresh.setVisibility(View.VISIBLE);
    			actionTask = new ActionTask();
        		actionTask.execute();
    			
    		}
    	}else if(requestCode == DIALOG_RENAME){
    		// Only resultCode 1 from the rename dialog starts a request; other results leave
    		// everything unchanged.
    		if(resultCode == 1){
    			// Rename
    			actionParameters = new HashMap<String, String>();
    			actionParameters.put("uuid", activeBeaconAdministrationItem.getUuid());
    			actionParameters.put("major", activeBeaconAdministrationItem.getMajor());
    			actionParameters.put("minor", activeBeaconAdministrationItem.getMinor());
    			actionParameters.put("name", CacheManager.getInstance(getApplicationContext()).getMessage());
    			actionUrl = getResources().getString(R.string.url_base) + getResources().getString(R.string.url_update_beacon);
    			frameLayoutLoadingRefresh.setVisibility(View.VISIBLE);
    			actionTask = new ActionTask();
        		actionTask.execute();
    			
    		}
    	}
    }
    
	/**
	 * Callers must first check beaconRentMajorIds for null. Each stored Integer is unboxed for the
	 * == test, so values compare numerically at any size.
	 */
	private boolean isBeaconRentMajorId(int major){
		for (int i = 0; i < beaconRentMajorIds.size(); i++) {
			if(beaconRentMajorIds.get(i) == major){
				return true;
			}
		}
		return false;
	}
    
	
	
	
	
	private class ActionTask extends AsyncTask<Void, Void, Integer>{

		// Returns 0: ok, 1: no internet, 2: not logged in, 3: unknown error, 4: error message from server
		@Override
		protected Integer doInBackground(Void... params) {
			
			int errorType;
			
			// Result codes mean the same as in generateContent, plus 4 for a server-side error
			// message.
			String jsonString = HttpManager.getInstance(getApplicationContext()).httpPost(actionUrl, actionParameters, null);
    		if(jsonString == null){
    			errorType = 1;
    			return errorType;
    		}
    		
    		if(jsonString.compareToIgnoreCase("401") == 0){
    			errorType = 2;
    			return errorType;
    		}
    		
    		try {
    			if(!(new JSONTokener(jsonString).nextValue() instanceof JSONObject)){
    				errorType = 3;
    				return errorType;
    			}
    			
    			JSONObject jsonObject = (JSONObject)new JSONTokener(jsonString).nextValue();
    			// Any non-null "error" field marks the action as failed, even if the rest of the
    			// body looks fine; other fields are ignored.
    			if(!jsonObject.isNull("error")){
    				message = jsonObject.getString("error");
    				errorType = 4;
    				return errorType;
    			}
    			
    		} catch (JSONException e) {
    			e.printStackTrace();
    			errorType = 3;
    			return errorType;
    		}
    		
    		errorType = 0;
    		return errorType;
		}
		
		@Override
		protected void onPostExecute(Integer result) {
			// When the inherited backPressed flag is set, the result is dropped and no view or
			// dialog is touched.
			if(!backPressed){
				frameLayoutLoadingRefresh.setVisibility(View.GONE);
				if(result == 0){
					// The parameter keys identify the action: "name" means rename, "state" means a
					// stolen/returned change, and neither means deregistration.
					if(actionParameters.containsKey("name")){
						activeBeaconAdministrationItem.setName(actionParameters.get("name"));	
						beaconAdministrationAdapter.notifyDataSetChanged();
					}else if(actionParameters.containsKey("state")){
						// The local flip only matters until the restart below reloads the list
						// from the server.
						activeBeaconAdministrationItem.setStolen(activeBeaconAdministrationItem.isStolen() ? false : true);	
						// Refresh page
				    	finish();
				    	Intent intent = new Intent(getApplicationContext(), BeaconAdministration.class);
						startActivity(intent);
					}else{
						// Removing from the adapter also updates the list; when the last row goes,
						// the empty-list text is shown.
						beaconAdministrationAdapter.remove(activeBeaconAdministrationItem);
						if(beaconAdministrationAdapter.getCount() == 0){
							textViewText.setVisibility(View.VISIBLE);
						}
					}
				}else if(result == 1){
					dialogCustom = new DialogCustom(BeaconAdministration.this, 0, BeaconAdministration.this, getResources().getString(R.string.ok), null, getResources().getString(R.string.it_no_internet_connection_available), null);
					dialogCustom.show();
				}else if(result == 2){
					// After Login returns, onActivityResult restarts this activity with the new
					// session.
					Intent intent = new Intent(getApplicationContext(), Login.class);
					intent.putExtra("cookie", "doesn't work");
					startActivityForResult(intent, 0);
				}else if(result == 3){
					dialogCustom = new DialogCustom(BeaconAdministration.this, 0, BeaconAdministration.this, getResources().getString(R.string.ok), null, getResources().getString(R.string.it_an_unknown_error_has_occurred), null);
					dialogCustom.show();
				}else{
					dialogCustom = new DialogCustom(BeaconAdministration.this, 0, BeaconAdministration.this, getResources().getString(R.string.ok), null, message, null);
					dialogCustom.show();
				}
			}
		}
	}
	
	
	
	
	private class LoadJsonTask extends AsyncTask<Void, Void, Integer>{
		
		@Override
		protected Integer doInBackground(Void... params) {
			// View lookup happens here so the fields are ready before onPostExecute shows results.
			findViewsById();
			return generateContent();
		}
		
		@Override
		protected void onPostExecute(Integer result) {
			if(!backPressed){
				// Maps generateContent's codes to the list, an inline error text (1 or 3 and any
				// other code) or Login (2).
				if(result == 0){
					createView();
				}else if(result == 1){
					textViewMessage.setText(getResources().getString(R.string.it_no_internet_connection_available));
					progressBar.setVisibility(View.GONE);
					textViewMessage.setVisibility(View.VISIBLE);
				}else if(result == 2){
					Intent intent = new Intent(getApplicationContext(), Login.class);
					intent.putExtra("cookie", "doesn't work");
					startActivityForResult(intent, 0);
				}else{
					textViewMessage.setText(getResources().getString(R.string.it_an_unknown_error_has_occurred));
					progressBar.setVisibility(View.GONE);
					textViewMessage.setVisibility(View.VISIBLE);
				}
			}
		}
	}
}
