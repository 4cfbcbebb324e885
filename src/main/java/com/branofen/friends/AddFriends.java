/*
 * A friend screen that loads incoming friendship invitations and nearby users from the server into
 * one list, lets the user search by name or send a request to an email address, and confirm or
 * decline invitations. onCreate starts LoadJsonTask, which builds invitationsListItems off the UI
 * thread through generateContent; createView then binds the adapter and click handlers and starts
 * LoadImagesTask. Clicks open a DialogCustom, and dialogResult starts a send, confirm or decline
 * task. These tasks read fUsername, fToken, fPos and email, which the click handlers set before
 * the dialog, and they write message for the toast. A search rebuilds a copy of the rows that
 * createViewSearchForBuddies swaps in. A friends-changed broadcast or a returning Login screen
 * restarts the activity with the same type extra.
 */
package com.branofen.friends;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.branofen.BaseActivity;
import com.branofen.asynctask.AsyncTask;
import com.branofen.dialog.DialogCustom;
import com.branofen.dialog.DialogResult;
import com.branofen.dialog.ProgressDialogCustom;
import com.branofen.login.Login;
import com.branofen.manager.CacheManager;
import com.branofen.manager.HttpManager;

import fenbevio.branofen.R;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class AddFriends extends BaseActivity implements DialogResult {
	private static final String EMAIL_PATTERN = "^[_A-Za-z0-9-\\+]+(\\.[_A-Za-z0-9-]+)*@[A-Za-z0-9-]+(\\.[A-Za-z0-9]+)*(\\.[A-Za-z]{2,})$";
	
	/**
	 * Request codes handed to DialogCustom and returned to dialogResult, so each answer can be
	 * matched to the dialog that produced it.
	 */
	private static final int DIALOG_SEND_FRIEND_REQUEST = 0;
	private static final int DIALOG_MANAGE_INCOMING_FRIEND_REQUEST = 1;
	private static final int DIALOG_SEND_FRIEND_REQUEST_EMAIL = 2;
	
	/**
	 * Rows shown by the adapter, with header and blank rows mixed in among the entries. In grid
	 * mode each row carries up to three entries, the second and third attached through
	 * setInvitationsListItem2/3. Both adapter constructors receive this list object, so it is
	 * refilled in place and never replaced.
	 */
	private List<InvitationsListItem> invitationsListItems = new ArrayList<InvitationsListItem>();
	/**
	 * Copy of the rows built by a search on the background thread and moved into
	 * invitationsListItems on the UI thread.
	 */
	private List<InvitationsListItem> searchListItems;
	private InvitationsListAdapter invitationsListAdapter;
	private SendFriendRequestTask sendFriendRequestTask;
	private ConfirmFriendRequestTask confirmFriendRequestTask;
	private DeclineFriendRequestTask declineFriendRequestTask;
	private DialogCustom dialogCustom;
	private ProgressDialogCustom progressDialogCustom;
	private LoadImagesTask loadImagesTask;
	private LoadJsonTask loadJsonTask;
	private LoadJsonTaskSearchForBuddies loadJsonTaskSearchForBuddies;

	private FrameLayout frameLayoutLoading;
	private View layoutToast;
	private ListView listView;
	private EditText editTextEmailUsername;
	private Button buttonFindFriends;
	private Pattern pattern;
	private Matcher matcher;

	/**
	 * Number of rows at the end of the list that belong to the invitations and around-me block,
	 * headers and blank rows included. A search inserts its results just above these rows, and a
	 * confirm or decline lowers the count by one.
	 */
	private int friendshipInvitations = 0;
	/**
	 * Row index, invitation token and recipient name taken from the clicked row before its dialog
	 * opens. The confirm, decline and send tasks read them later.
	 */
	private int fPos;
	private String fToken;
	private String fUsername;
	/**
	 * Server "status" or "error" text, written by a task in the background and shown in its
	 * onPostExecute.
	 */
	private String message;
	
	/**
	 * Result intent handed back in finish(). It gains a "refresh" extra after a successful confirm
	 * or decline.
	 */
	private Intent intent = new Intent();
	/**
	 * Set only by the email dialog. SendFriendRequestTask clears it before building its URL, so
	 * the next send goes by username again.
	 */
	private boolean email = false;
	/**
	 * Screen mode from the "type" extra. Null or "trophyFriendships" gives one entry per row; any
	 * other value groups entries three to a row. "trophyFriendships2" also hides the dividers and
	 * reads names for nearby users.
	 */
	private String type = null;
	private boolean moreResultsAvailable;
	
	private BroadcastReceiver broadcastReceiver = null;
	private boolean refresh = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.it_add_friends);
		
		// The receiver only sets a flag. The reload itself waits for the next onResume, so a
		// change that arrives while this screen is in front takes effect only after it is left and
		// resumed.
		this.broadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                refresh = true;
            }
        };
        IntentFilter intentFilter = new IntentFilter();
        // The action name is prefixed with the app's package name, so only broadcasts that use
        // this exact string are received.
        intentFilter.addAction(this.getPackageName() + ".FRIENDS_CHANGED_ACTION");
        this.registerReceiver(this.broadcastReceiver, intentFilter);
		
		// LoadJsonTask performs the view lookups and the invitations request off the UI thread,
		// then calls createView or opens Login.
		this.loadJsonTask = new LoadJsonTask();
		this.loadJsonTask.execute();
	}

	/**
	 * Find the Views in the layout
	 */
	private void findViewsById() {
		this.frameLayoutLoading = (FrameLayout) findViewById(R.id.frameLayoutLoading);
		this.listView = (ListView) findViewById(R.id.listView);
		this.editTextEmailUsername = (EditText) findViewById(R.id.editTextEmailUsername);
		this.buttonFindFriends = (Button) findViewById(R.id.buttonFindFriends);
		
		// With a non-null root, inflate attaches the toast layout to frameLayoutRoot and returns
		// that root view. showToast then finds R.id.textView inside it.
		this.layoutToast = getLayoutInflater().inflate(R.layout.it_layout_toast, (ViewGroup) findViewById(R.id.frameLayoutRoot));
	}

	/**
	 * Runs on the UI thread after the first load for every result except 2. The adapter is still
	 * null when the load failed or the reflective constructor failed, so images are skipped and
	 * the ListView gets a null adapter.
	 */
	private void createView() {
		if (this.invitationsListAdapter != null) {
			this.loadImagesTask = new LoadImagesTask();
			this.loadImagesTask.execute();
		}

		this.buttonFindFriends.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// The pattern is compiled in generateContent, so this click handler needs the
				// first load to have run.
				matcher = pattern.matcher(editTextEmailUsername.getText().toString());
				
				if (!matcher.matches()) {
					loadJsonTaskSearchForBuddies = new LoadJsonTaskSearchForBuddies();
					loadJsonTaskSearchForBuddies.execute();
				}
				else {
					dialogCustom = new DialogCustom(AddFriends.this, DIALOG_SEND_FRIEND_REQUEST_EMAIL, AddFriends.this, getResources().getString(R.string.it_send_request), getResources().getString(R.string.it_cancel), getResources().getString(R.string.it_do_you_want_to_send_a_friend_request_to_this_email_address), null);
					dialogCustom.setCancelable(false);
					dialogCustom.show();
				}
			}
		});

		// The grid variant "trophyFriendships2" draws its rows without dividers.
		if (this.type != null && this.type.compareToIgnoreCase("trophyFriendships2") == 0) {
			this.listView.setDividerHeight(0);
		}

		this.listView.setAdapter(this.invitationsListAdapter);

		this.listView.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				
				// Row clicks are handled only in list mode; a grid row holding three entries gets
				// no action from this listener.
				if (type == null || type.compareToIgnoreCase("trophyFriendships") == 0) {
					InvitationsListItem listItem = (InvitationsListItem) parent.getItemAtPosition(position);
					
					if (!listItem.isDivider()) {
						// Search results and nearby users are built with an empty token, so they
						// lead to the send dialog. A row with a token is an incoming invitation,
						// which leads to the confirm/decline dialog.
						if (listItem.getToken().length() == 0) {
							fUsername = listItem.getUsername();					
							// Nearby users in list mode keep their username in the firstname field
							// and leave username empty, so the request is addressed by that value.
							if (fUsername.length() == 0) {
								fUsername = listItem.getFirstname();
							}
							
							String editTextHint = null;
							// A message hint is passed only in library builds; otherwise the hint
							// stays null.
							if (getResources().getBoolean(R.bool.used_as_library)) {
								editTextHint = getResources().getString(R.string.it_message);
							}
							
							String temp = listItem.getFirstname();
							if (listItem.getLastname().length() != 0) {
								temp = temp + " " + listItem.getLastname();
							}
							
							dialogCustom = new DialogCustom(AddFriends.this, DIALOG_SEND_FRIEND_REQUEST, AddFriends.this, getResources().getString(R.string.it_send), getResources().getString(R.string.it_cancel), String.format(getResources().getString(R.string.it_do_you_want_to_send_a_friend_request_to_placeholder), temp), editTextHint);
							dialogCustom.setCancelable(false);
							dialogCustom.show();
						}
						else {
							// fPos is the adapter position, which equals the index in
							// invitationsListItems that the confirm and decline tasks later
							// remove.
							fPos = position;
							fToken = listItem.getToken();							
							
							String text;
							if (listItem.getUserMessage().length() == 0) {
								text = String.format(getResources().getString(R.string.it_friend_request_from_placeholder), listItem.getUsername());
							}
							else {
								text = String.format(getResources().getString(R.string.it_friend_request_from_placeholder_placeholder), listItem.getUsername(), listItem.getUserMessage());
							}
							
							// dialogResult maps result 1 to confirm and 2 to decline for this
							// dialog. Unlike the other dialogs it is not made non-cancelable.
							dialogCustom = new DialogCustom(AddFriends.this, DIALOG_MANAGE_INCOMING_FRIEND_REQUEST, AddFriends.this, getResources().getString(R.string.it_confirm), getResources().getString(R.string.it_decline), text, null);
							dialogCustom.show();					
						}
					}
				}
			}
		});

		// Hides the loading overlay once the list and listeners are set, even when the list is
		// empty.
		this.frameLayoutLoading.setVisibility(View.GONE);
	}

	/**
	 * Generate items for the list
	 */
	private int generateContent() {
		
		// Runs on the background thread. It returns 0 on success and also after a JSONException,
		// with the list built up to that point. It returns 1 when there is no response, 2 when the
		// body is exactly "401" (case-insensitive), and 3 when the body is not a JSON object.
		if (getIntent().getExtras() != null) {
			this.type =  getIntent().getExtras().getString("type");
		}
		
		this.pattern = Pattern.compile(EMAIL_PATTERN);
		
		String url = getResources().getString(R.string.url_base) + getResources().getString(R.string.url_friendship_invitations);
		String data = HttpManager.getInstance(getApplicationContext()).httpGet(url, true);

		if (data == null) {
			return 1;
		}
		else if (data.compareToIgnoreCase("401") == 0) {
			return 2;
		}
		else {
			JSONObject jsonObject;
			try {
				// The body is tokenized twice: first to test its type, then to take the object.
				if (!(new JSONTokener(data).nextValue() instanceof JSONObject)) {
					return 3;
				}
				jsonObject = (JSONObject) new JSONTokener(data).nextValue();

				JSONArray jsonArray = new JSONArray();
				if (!jsonObject.isNull("invitations")) {
					jsonArray = jsonObject.getJSONArray("invitations");
				}
				
				// The count is in rows, not entries. With 7 invitations, list mode gives 7 rows
				// and grid mode gives ceil(7/3.0) = 3; the header added below brings these to 8
				// and 4.
				if (this.type == null || this.type.compareToIgnoreCase("trophyFriendships") == 0) {
					this.friendshipInvitations = jsonArray.length();
				}
				else {
					this.friendshipInvitations = (int) Math.ceil((float) jsonArray.length() / 3);
				}
				// The invitations header is added only when there is at least one invitation, and
				// it is counted in the block.
				if (this.friendshipInvitations > 0) {
					this.invitationsListItems.add(new InvitationsListItem(getResources().getString(R.string.it_friend_requests), "", "", "", "", true, false));
					// friendshipInvitations enthält nun entweder alle Freundschaftseinladungen oder die Anzahl der Zeilen, je nachdem ob ein trophyFriendships-Bildschirm dargestellt wird
					// +1 für den Header der Freundschaftsanfragen
					this.friendshipInvitations++;
				}
				
				// Generate list items.
				for(int i = 0; i < jsonArray.length(); i++) {
					String username = "";
					String firstname = "";
					String lastname = "";
					String token = "";
					String imageUrl = "";

					// Missing or null fields stay as empty strings, so later length checks never
					// meet a null.
					JSONObject temp = jsonArray.getJSONObject(i);
					if (!temp.isNull("username")) {
						username = temp.getString("username");
					}
					if (!temp.isNull("firstname")) {
						firstname = temp.getString("firstname");
					}
					if (!temp.isNull("lastname")) {
						lastname = temp.getString("lastname");
					}
					if (!temp.isNull("token")) {
						token = temp.getString("token");
					}
					if (!temp.isNull("image_url")) {
						imageUrl = temp.getString("image_url");
					}

					InvitationsListItem invitationsListItem = new InvitationsListItem(username, firstname, lastname, token, imageUrl, false, false);
					
					// The sender's message is read only in library builds; otherwise the item
					// keeps its default message.
					if (getResources().getBoolean(R.bool.used_as_library)) {
						if (!temp.isNull("message")) {
							invitationsListItem.setUserMessage(temp.getString("message"));
						}
					}
					
					if (this.type == null || this.type.compareToIgnoreCase("trophyFriendships") == 0) {
						this.invitationsListItems.add(invitationsListItem);
					}
					else {
						// Entries 0, 3, 6… start a new row, and the others attach to the last row.
						// For example, i = 4 gives 4 % 3 = 1 and joins the row started by i = 3.
						// Because the header was added before the loop, the last row in that case
						// is always one this loop started.
						if (i % 3 == 0) {
							this.invitationsListItems.add(invitationsListItem);
						}
						else if (i % 3 == 1){
							this.invitationsListItems.get(this.invitationsListItems.size() - 1).setInvitationsListItem2(invitationsListItem);
						}
						else {
							this.invitationsListItems.get(this.invitationsListItems.size() - 1).setInvitationsListItem3(invitationsListItem);
						}
					}
				}

				JSONArray aroundMeJsonArray = new JSONArray();
				if (!jsonObject.isNull("around_me")) {
					aroundMeJsonArray = jsonObject.getJSONArray("around_me");
				}
				
				// Nearby users are counted the same way as invitations. Once both blocks are
				// added, friendshipInvitations equals the list size whenever parsing completed.
				// For example, 2 invitations and 3 nearby users in list mode give 2 + 1 header + 3
				// + 1 blank + 1 header = 8 rows.
				if (this.type == null || this.type.compareToIgnoreCase("trophyFriendships") == 0) {
					this.friendshipInvitations += aroundMeJsonArray.length();
				}
				else {
					this.friendshipInvitations += (int) Math.ceil((float) aroundMeJsonArray.length() / 3);
				}
				if (aroundMeJsonArray.length() > 0) {
					// The blank separator is added only when invitations were listed above, so a
					// screen with only nearby users starts directly with their header.
					if (this.invitationsListItems.size() > 0) {
						this.invitationsListItems.add(new InvitationsListItem("", "", "", "", "", true, false));
						this.friendshipInvitations++;
					}
					this.invitationsListItems.add(new InvitationsListItem(getResources().getString(R.string.it_buddies_around_me), "", "", "", "", true, false));
					// +1 für den "Buddies around me"-Header
					this.friendshipInvitations++;
				}
				
				// Generate list items.
				for(int i = 0; i < aroundMeJsonArray.length(); i++) {
					String username = "";
					String firstname = "";
					String lastname = "";
					String imageUrl = "";

					JSONObject temp = aroundMeJsonArray.getJSONObject(i);
					if (!temp.isNull("username")) {
						// In list mode the username goes into firstname and username stays empty.
						// The click handler relies on this by falling back to firstname as the
						// recipient.
						if (this.type == null || this.type.compareToIgnoreCase("trophyFriendships") == 0) {
							firstname = temp.getString("username");
						}
						else {
							username = temp.getString("username");
						}
					}
					// Real first and last names are read only in "trophyFriendships2" mode; other
					// modes show just the username.
					if (this.type != null && this.type.compareToIgnoreCase("trophyFriendships2") == 0) {
						if (!temp.isNull("firstname")) {
							firstname = temp.getString("firstname");
						}
						if (!temp.isNull("lastname")) {
							lastname = temp.getString("lastname");
						}
					}
					if (!temp.isNull("image_url")) {
						imageUrl = temp.getString("image_url");
					}

					// Nearby users get an empty token, so clicking them offers to send a request
					// rather than to confirm one.
					InvitationsListItem invitationsListItem = new InvitationsListItem(username, firstname, lastname, "", imageUrl, false, false);
					
					if (this.type == null || this.type.compareToIgnoreCase("trophyFriendships") == 0) {
						this.invitationsListItems.add(invitationsListItem);
					}
					else {
						if (i % 3 == 0) {
							this.invitationsListItems.add(invitationsListItem);
						}
						else if (i % 3 == 1){
							this.invitationsListItems.get(this.invitationsListItems.size() - 1).setInvitationsListItem2(invitationsListItem);
						}
						else {
							this.invitationsListItems.get(this.invitationsListItems.size() - 1).setInvitationsListItem3(invitationsListItem);
						}
					}
				}
				
				// In library builds with the app id tested here, the adapter is created by
				// reflection from a class looked up by name, with a (Context, List) constructor,
				// and assigned as an InvitationsListAdapter. Any reflection failure is only
				// printed and leaves the adapter null.
				if (getResources().getBoolean(R.bool.used_as_library) && getResources().getString(R.string.app_id).compareToIgnoreCase("2901") == 0) {
					try {
						@SuppressWarnings("rawtypes")
						Class classInvitationsListAdapter = Class.forName("com.fenbevio.InvitationsListAdapter");
						@SuppressWarnings("unchecked")
						Constructor<InvitationsListAdapter> invitationsListAdapterConstructor = classInvitationsListAdapter.getConstructor(new Class[] { Context.class, List.class });
						this.invitationsListAdapter = invitationsListAdapterConstructor.newInstance(getApplicationContext(), this.invitationsListItems);
					} catch (IllegalArgumentException e) {
						e.printStackTrace();
					} catch (SecurityException e) {
						e.printStackTrace();
					} catch (ClassNotFoundException e) {
						e.printStackTrace();
					} catch (InstantiationException e) {
						e.printStackTrace();
					} catch (IllegalAccessException e) {
						e.printStackTrace();
					} catch (InvocationTargetException e) {
						e.printStackTrace();
					} catch (NoSuchMethodException e) {
						e.printStackTrace();
					}
				}
				else {
					// In every other build the adapter also receives the mode and this activity.
					this.invitationsListAdapter = new InvitationsListAdapter(getApplicationContext(), this.invitationsListItems, this.type, AddFriends.this);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		// Reached after a JSONException as well, so a malformed body still counts as success with
		// whatever rows were built.
		return 0;
	}
	
	/**
	 * Runs on the UI thread after a search. It puts the rows the search built in place, reattaches
	 * the adapter (built here if the first load left none) and loads images for the new rows.
	 */
	private void createViewSearchForBuddies() {
		if (this.invitationsListAdapter == null) {
			this.invitationsListAdapter = new InvitationsListAdapter(getApplicationContext(), this.invitationsListItems, this.type, AddFriends.this);
		}
		// The list object is refilled rather than replaced, because the adapter was constructed
		// with this same list.
		this.invitationsListItems.clear();
		this.invitationsListItems.addAll(this.searchListItems);
		this.invitationsListAdapter.notifyDataSetChanged();
		this.listView.setAdapter(this.invitationsListAdapter);
		
		this.loadImagesTask = new LoadImagesTask();
		this.loadImagesTask.execute();
	}
	
	/**
	 * Search results are placed above the last friendshipInvitations rows, which hold the
	 * invitations and around-me block. Same return codes as generateContent. It works on a copy
	 * of the rows, which createViewSearchForBuddies puts in place on the UI thread.
	 */
	private int generateContentSearchForBuddies() {
		// The field and the local point to the same new copy, so this thread never touches the
		// list the UI is showing.
		List<InvitationsListItem> invitationsListItems = this.searchListItems = new ArrayList<InvitationsListItem>(this.invitationsListItems);
		
		// Drops every row above the block, which is the previous search's header, results, notice
		// and separator. For example, 12 rows with a block of 8 remove the first 4.
		if (invitationsListItems.size() > this.friendshipInvitations) {
			int temp = invitationsListItems.size() - this.friendshipInvitations;
			for (int i = 0; i < temp; i++) {
				invitationsListItems.remove(0);
			}
		}
		
		// The text field is read here on the background thread, and the search term is URL-encoded
		// into the query.
		String url = getResources().getString(R.string.url_base) + getResources().getString(R.string.url_search_for_buddies) + URLEncoder.encode(this.editTextEmailUsername.getText().toString());
		String data = HttpManager.getInstance(getApplicationContext()).httpGet(url, true);

		if (data == null) {
			return 1;
		}
		else if (data.compareToIgnoreCase("401") == 0) {
			return 2;
		}
		else {
			JSONObject jsonObject;
			try {
				if (!(new JSONTokener(data).nextValue() instanceof JSONObject)) {
					return 3;
				}
				// The results header goes to index 0 only once the body is known to be a JSON
				// object.
				invitationsListItems.add(0, new InvitationsListItem(getResources().getString(R.string.it_search_results), "", "", "", "", true, false));
				jsonObject = (JSONObject) new JSONTokener(data).nextValue();

				// Reset before each search, so a reply without the field counts as having no
				// further results.
				this.moreResultsAvailable = false;
				if (!jsonObject.isNull("more_results_available")) {
					this.moreResultsAvailable = jsonObject.getBoolean("more_results_available");
				}
			
				// A missing "results" array throws JSONException, which leaves only the header and
				// the separator below.
				JSONArray jsonArray = jsonObject.getJSONArray("results");
				
				// Generate list items.
				for(int i = 0; i < jsonArray.length(); i++) {
					String username = "";
					String firstname = "";
					String lastname = "";
					String imageUrl = "";

					JSONObject temp = jsonArray.getJSONObject(i);
					if (!temp.isNull("username")) {
						username = temp.getString("username");
					}
					if (!temp.isNull("firstname")) {
						firstname = temp.getString("firstname");
					}
					if (!temp.isNull("lastname")) {
						lastname = temp.getString("lastname");
					}
					if (!temp.isNull("image_url")) {
						imageUrl = temp.getString("image_url");
					}

					InvitationsListItem invitationsListItem = new InvitationsListItem(username, firstname, lastname, "", imageUrl, false, false);
					
					if (this.type == null || this.type.compareToIgnoreCase("trophyFriendships") == 0) {
						// Inserting at size minus the block length puts each result just above the
						// block, so results keep server order. With a block of 8 and the header at
						// index 0, the first result goes to index 1 and the next to index 2.
						invitationsListItems.add(invitationsListItems.size() - this.friendshipInvitations, invitationsListItem);
					}
					else {
						if (i % 3 == 0) {
							invitationsListItems.add(invitationsListItems.size() - this.friendshipInvitations, invitationsListItem);
						}
						else if (i % 3 == 1){
							// In grid mode the last row above the block is at size -
							// friendshipInvitations - 1, and entries 1 and 2 of each group join
							// it.
							invitationsListItems.get(invitationsListItems.size() - this.friendshipInvitations - 1).setInvitationsListItem2(invitationsListItem);
						}
						else {
							invitationsListItems.get(invitationsListItems.size() - this.friendshipInvitations - 1).setInvitationsListItem3(invitationsListItem);
						}
					}
				}
				
				// An empty result list gets a "no results" row; otherwise the server's
				// more_results_available flag adds a refine-your-search row.
				if (jsonArray.length() == 0) {
					invitationsListItems.add(invitationsListItems.size() - this.friendshipInvitations, new InvitationsListItem(getResources().getString(R.string.it_no_results_found), "", "", "", "", true, true));
				}
				else if (this.moreResultsAvailable) {
					invitationsListItems.add(invitationsListItems.size() - this.friendshipInvitations, new InvitationsListItem(getResources().getString(R.string.it_there_are_still_more_results_available_please_refine_your_search), "", "", "", "", true, true));
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			
			// The blank separator between results and block is not counted in
			// friendshipInvitations, so the next search trims it together with the old results.
			if (this.friendshipInvitations > 0) {
				invitationsListItems.add(invitationsListItems.size() - this.friendshipInvitations, new InvitationsListItem("", "", "", "", "", true, false));
			}
		}
		return 0;
	}

	


	/**
	 * Each call puts new text into the same inflated view and shows it as a long toast.
	 */
	private void showToast(String message) {
		// Set message
		TextView textView = (TextView) this.layoutToast.findViewById(R.id.textView);
		textView.setText(message);

		Toast toast = new Toast(getApplicationContext());
		toast.setDuration(Toast.LENGTH_LONG);
		toast.setView(this.layoutToast);
		toast.show();
	}

	/**
	 * Restart the whole screen whenever a started activity returns
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		// Only the Login screen is started for a result here, after a "401" answer. The restart
		// passes the mode on, and finish() below returns the result intent.
		Intent intent = new Intent(getApplicationContext(), AddFriends.class);
		if (type != null) {
			intent.putExtra("type", type);
		}
		startActivity(intent);
		finish();
	}

	@Override
	public void finish() {
		// Every exit returns RESULT_OK with the shared intent, which carries "refresh" after a
		// confirm or decline succeeded.
		setResult(RESULT_OK, this.intent);

		super.finish();
	}

	@Override
	public void dialogResult(int requestCode, int result) {
		// Result 1 starts the action of each dialog, and for invitations 2 starts the decline. Any
		// other value does nothing.
		if (requestCode == DIALOG_SEND_FRIEND_REQUEST) {					
			if (result == 1) {
				this.sendFriendRequestTask = new SendFriendRequestTask();
				this.sendFriendRequestTask.execute();
			}
		}
		else if (requestCode == DIALOG_MANAGE_INCOMING_FRIEND_REQUEST) {
			if (result == 1) {
				this.confirmFriendRequestTask = new ConfirmFriendRequestTask();
				this.confirmFriendRequestTask.execute();
			}
			else if (result == 2) {
				this.declineFriendRequestTask = new DeclineFriendRequestTask();
				this.declineFriendRequestTask.execute();		
			}
		}
		else if (requestCode == DIALOG_SEND_FRIEND_REQUEST_EMAIL) {
			if (result == 1) {
				// Set here on the UI thread and read and cleared in SendFriendRequestTask's
				// background step.
				this.email = true;
				this.sendFriendRequestTask = new SendFriendRequestTask();
				this.sendFriendRequestTask.execute();
			}
		}
	}
	
	/**
	 * Opens the detail screen for an entry's username. It is started without a result, so
	 * returning from it does not restart this screen.
	 */
	public void onClick(InvitationsListItem invitationsListItem) {
		Intent intent = new Intent(getApplicationContext(), FriendsDetail.class);
		intent.putExtra("username", invitationsListItem.getUsername());
		startActivity(intent);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
		// A friends-changed broadcast received earlier causes a reload: the same mode is restarted
		// and this instance is finished.
		if (this.refresh) {
			Intent intent = new Intent(getApplicationContext(), AddFriends.class);
			if (type != null) {
				intent.putExtra("type", type);
			}
			startActivity(intent);
			finish();
		}
	}
	
	@Override
    public void onDestroy() {
        super.onDestroy();

        // An unregister failure is only printed, so onDestroy always completes.
        if (this.broadcastReceiver != null) {
        	try {
        		unregisterReceiver(this.broadcastReceiver);
        	}
        	catch (IllegalArgumentException e) {
        		e.printStackTrace();
        	}
        }
    }

	/**
	 * Sending a friendship request to the ISKI-server, either for the chosen
	 * username or for the entered email address.
	 * 
	 */
	private class SendFriendRequestTask extends AsyncTask<Void, Void, Integer> {

		@Override
		protected void onPreExecute() {
			progressDialogCustom = new ProgressDialogCustom(AddFriends.this);
			progressDialogCustom.setCancelable(false);
			progressDialogCustom.show();
		}

		@Override
		protected Integer doInBackground(Void... arg0) {
			String url;
			String data;
			// The email branch clears the flag first and sends the text field's address; otherwise
			// the request goes to fUsername.
			if (!email) {
				url = getResources().getString(R.string.url_base) + getResources().getString(R.string.url_request_friendship) + URLEncoder.encode(AddFriends.this.fUsername);
				// A non-empty message held by CacheManager is appended as the message parameter.
				if (CacheManager.getInstance(getApplicationContext()).getMessage().length() > 0) {
					url += "&message=" + URLEncoder.encode(CacheManager.getInstance(getApplicationContext()).getMessage());
				}
				data = HttpManager.getInstance(getApplicationContext()).httpGet(url, true);
			}
			else {
				email = false;
				url = getResources().getString(R.string.url_base) + getResources().getString(R.string.url_request_friendship_email) + URLEncoder.encode(editTextEmailUsername.getText().toString());
				data = HttpManager.getInstance(getApplicationContext()).httpGet(url, true);
			}

			// Codes: 0 success or JSONException, 1 no response, 2 a "401" body, 3 a non-object
			// body, 4 a server "error" text stored in message.
			if (data == null) {
				return 1;
			}
			else if (data.compareToIgnoreCase("401") == 0) {
				return 2;
			}
			else {
				JSONObject jsonObject;
				try {
					if (!(new JSONTokener(data).nextValue() instanceof JSONObject)) {
						return 3;
					}
					jsonObject = (JSONObject) new JSONTokener(data).nextValue();

					if (!jsonObject.isNull("error")) {
						message = jsonObject.getString("error");
						return 4;
					}
					if (!jsonObject.isNull("status")) {
						message = jsonObject.getString("status");
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

			return 0;
		}

		@Override
		protected void onPostExecute(Integer result) {
			progressDialogCustom.dismiss();

			// On 0 the toast shows message, which keeps its earlier value when the reply carried
			// no "status".
			if (result == 0) {
				showToast(message);
			}
			else if (result == 1) {
				showToast(getResources().getString(R.string.it_no_internet_connection_available));
			}
			else if (result == 2) {
				Intent intent = new Intent(getApplicationContext(), Login.class);
				// Login is started for a result, and its return restarts this screen through
				// onActivityResult.
				intent.putExtra("cookie", "doesn't work");
				startActivityForResult(intent, 0);
			}
			else if (result == 3) {
				showToast(getResources().getString(R.string.it_an_unknown_error_has_occurred));
			}
			else {
				showToast(message);
			}
		}
	}

	/**
	 * Sending the decline invitation to the ISKI-server. The chosen invitation
	 * will be declined and has to be deleted if the output is successful.
	 * 
	 */
	private class DeclineFriendRequestTask extends AsyncTask<Void, Void, Integer> {

		@Override
		protected void onPreExecute() {
			progressDialogCustom = new ProgressDialogCustom(AddFriends.this);
			progressDialogCustom.setCancelable(false);
			progressDialogCustom.show();
		}

		@Override
		protected Integer doInBackground(Void... arg0) {
			// The invitation token from the clicked row is appended to the URL as is.
			String url = getResources().getString(R.string.url_base) + getResources().getString(R.string.url_decline_friendrequest) + fToken;
			String data = HttpManager.getInstance(getApplicationContext()).httpGet(url, true);

			if (data == null) {
				return 1;
			}
			else if (data.compareToIgnoreCase("401") == 0) {
				return 2;
			}
			else {
				JSONObject jsonObject;
				try {
					if (!(new JSONTokener(data).nextValue() instanceof JSONObject)) {
						return 3;
					}
					jsonObject = (JSONObject) new JSONTokener(data).nextValue();

					if (!jsonObject.isNull("error")) {
						message = jsonObject.getString("error");
						return 4;
					}
					if (!jsonObject.isNull("status")) {
						message = jsonObject.getString("status");
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

			return 0;
		}

		@Override
		protected void onPostExecute(Integer result) {
			progressDialogCustom.dismiss();

			if (result == 0) {
				showToast(message);
				// Removes the clicked row on the UI thread. This also runs after a JSONException,
				// because that path falls through to result 0.
				invitationsListItems.remove(fPos);
				// Keeps the block count in line with the removed row, so later searches still
				// insert above the right position.
				AddFriends.this.friendshipInvitations--;
				// A lone remaining row is the invitations header left with nothing under it, so it
				// is removed as well.
				if (invitationsListItems.size() == 1) {
					invitationsListItems.remove(invitationsListItems.size() - 1);
				}
				// Tells the caller, through finish(), that the friend data changed.
				intent.putExtra("refresh", true);
				invitationsListAdapter.notifyDataSetChanged();
			}
			else if (result == 1) {
				showToast(getResources().getString(R.string.it_no_internet_connection_available));
			}
			else if (result == 2) {
				Intent intent = new Intent(getApplicationContext(), Login.class);
				intent.putExtra("cookie", "doesn't work");
				startActivityForResult(intent, 0);
			}
			else if (result == 3) {
				showToast(getResources().getString(R.string.it_an_unknown_error_has_occurred));
			}
			else {
				showToast(message);
			}
		}
	}

	/**
	 * Confirming a friend request in which the invitation will be deleted if it's successfull.
	 * 
	 */
	private class ConfirmFriendRequestTask extends AsyncTask<Void, Void, Integer> {

		@Override
		protected void onPreExecute() {
			progressDialogCustom = new ProgressDialogCustom(AddFriends.this);
			progressDialogCustom.setCancelable(false);
			progressDialogCustom.show();
		}

		@Override
		protected Integer doInBackground(Void... arg0) {
			// Confirms the invitation whose token the click handler stored. The steps after it
			// match the decline task.
			String url = getResources().getString(R.string.url_base) + getResources().getString(R.string.url_confirm_friendrequest) + fToken;
			String data = HttpManager.getInstance(getApplicationContext()).httpGet(url, true);

			if (data == null) {
				return 1;
			}
			else if (data.compareToIgnoreCase("401") == 0) {
				return 2;
			}
			else {
				JSONObject jsonObject;
				try {
					if (!(new JSONTokener(data).nextValue() instanceof JSONObject)) {
						return 3;
					}
					jsonObject = (JSONObject) new JSONTokener(data).nextValue();

					if (!jsonObject.isNull("error")) {
						message = jsonObject.getString("error");
						return 4;
					}
					if (!jsonObject.isNull("status")) {
						message = jsonObject.getString("status");
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

			return 0;
		}

		@Override
		protected void onPostExecute(Integer result) {
			progressDialogCustom.dismiss();

			if (result == 0) {
				showToast(message);
				// Removes the confirmed invitation at fPos, and with it a header left alone in the
				// list.
				invitationsListItems.remove(fPos);
				AddFriends.this.friendshipInvitations--;
				if (invitationsListItems.size() == 1) {
					invitationsListItems.remove(invitationsListItems.size() - 1);
				}
				intent.putExtra("refresh", true);
				invitationsListAdapter.notifyDataSetChanged();
			}
			else if (result == 1) {
				showToast(getResources().getString(R.string.it_no_internet_connection_available));
			}
			else if (result == 2) {
				Intent intent = new Intent(getApplicationContext(), Login.class);
				intent.putExtra("cookie", "doesn't work");
				startActivityForResult(intent, 0);
			}
			else if (result == 3) {
				showToast(getResources().getString(R.string.it_an_unknown_error_has_occurred));
			}
			else {
				showToast(message);
			}
		}
	}
	
	private class LoadJsonTaskSearchForBuddies extends AsyncTask<Void, Void, Integer> {

		@Override
		protected void onPreExecute() {
			progressDialogCustom = new ProgressDialogCustom(AddFriends.this);
			progressDialogCustom.setCancelable(false);
			progressDialogCustom.show();
		}

		@Override
		protected Integer doInBackground(Void... params) {
			// The whole search, including its network request, runs here; onPostExecute swaps the
			// rows in only on result 0.
			return generateContentSearchForBuddies();
		}

		@Override
		protected void onPostExecute(Integer result) {
			progressDialogCustom.dismiss();

			// The inherited backPressed flag skips all UI work once the user has left the screen.
			if (!backPressed) {
				if (result == 0) {
					createViewSearchForBuddies();
				}
				else if (result == 1) {
					showToast(getResources().getString(R.string.it_no_internet_connection_available));
				}
				else if (result == 2) {
					Intent intent = new Intent(getApplicationContext(), Login.class);
					intent.putExtra("cookie", "doesn't work");
					startActivityForResult(intent, 0);
				}
				else {
					showToast(getResources().getString(R.string.it_an_unknown_error_has_occurred));
				}
			}
		}
	}

	/**
	 * Loading the JSON data to create the view
	 * 
	 */
	private class LoadJsonTask extends AsyncTask<Void, Void, Integer> {


		@Override
		protected Integer doInBackground(Void... arg0) {
			// View lookup and loading both run before onPostExecute, which relies on the views and
			// the adapter being set.
			findViewsById();
			return generateContent();
		}

		@Override
		protected void onPostExecute(Integer result) {
			if (!backPressed) {
				
				// Every result other than 2 builds the view, including 1 and 3, where the adapter
				// may still be null.
				if (result != 2) {
					createView();
				}
				else {
					Intent intent = new Intent(getApplicationContext(), Login.class);
					intent.putExtra("cookie", "doesn't work");
					startActivityForResult(intent, 0);
				}
			}
		}

	}

	/**
	 * Loading images from the ISKI-server.
	 *
	 */
	private class LoadImagesTask extends AsyncTask<Void, Void, Integer> {

		@Override
		protected Integer doInBackground(Void... params) {
			// Walks every adapter row and fetches the images of the row and of its two grouped
			// entries. Entries already marked loaded are skipped, so a run after a search fetches
			// only the new ones.
			for (int i = 0; i < invitationsListAdapter.getCount(); i++) {
				
				// Stops as soon as the user leaves and returns -1; onPostExecute still refreshes
				// the adapter.
				if (backPressed) {
					return -1;
				}
				
				InvitationsListItem listItem = invitationsListAdapter.getItem(i);

				if (!listItem.isImageLoaded()) {
					byte[] imageData = null;
					if (listItem.getImageUrl().length() != 0) {
						String url = getResources().getString(R.string.url_base_no_versioning) + listItem.getImageUrl();
						imageData = HttpManager.getInstance(getApplicationContext()).httpGetImage(url);
					}
					// set image data and variable
					if (imageData != null) {
						listItem.setImageData(imageData);

						listItem.setImageDataLoaded();
					}
					else {
						listItem.setImageDataLoaded();
					}
				}
				
				if (listItem.getInvitationsListItem2() != null) {
					InvitationsListItem listItem2 = listItem.getInvitationsListItem2();
					
					if (!listItem2.isImageLoaded()) {
						byte[] imageData = null;
						if (listItem2.getImageUrl().length() != 0) {
							String url = getResources().getString(R.string.url_base_no_versioning) + listItem2.getImageUrl();
							imageData = HttpManager.getInstance(getApplicationContext()).httpGetImage(url);
						}
						// set image data and variable
						if (imageData != null) {
							listItem2.setImageData(imageData);
		
							listItem2.setImageDataLoaded();
						}
						else {
							listItem2.setImageDataLoaded();
						}
					}
				}
				
				if (listItem.getInvitationsListItem3() != null) {
					InvitationsListItem listItem3 = listItem.getInvitationsListItem3();
					
					if (!listItem3.isImageLoaded()) {
						byte[] imageData = null;
						if (listItem3.getImageUrl().length() != 0) {
							String url = getResources().getString(R.string.url_base_no_versioning) + listItem3.getImageUrl();
							imageData = HttpManager.getInstance(getApplicationContext()).httpGetImage(url);
						}
						// set image data and variable
						if (imageData != null) {
							listItem3.setImageData(imageData);
		
							listItem3.setImageDataLoaded();
						}
						else {
							listItem3.setImageDataLoaded();
						}
					}
				}

				// Refreshes after each full grid row, otherwise on row indexes 0, 3, 6 and so on,
				// so list mode redraws every third image.
				if (listItem.getInvitationsListItem3() != null) {
					publishProgress();
				}
				else {
					if (i % 3 == 0) {
						publishProgress();
					}
				}
			}
			
			return 0;
		}
		
		@Override
		protected void onProgressUpdate(Void... values) {
			invitationsListAdapter.notifyDataSetChanged();
		}

		@Override
		protected void onPostExecute(Integer result) {
			// The final refresh shows images loaded after the last progress update.
			invitationsListAdapter.notifyDataSetChanged();
		}
	}
}
