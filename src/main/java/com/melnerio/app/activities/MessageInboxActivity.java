/*
 * Shows the private message inbox as a list and opens a conversation screen for a chosen entry. On
 * create, loadMessages parses any cached "PMInbox" JSON through ParseInboxAsyncTask. That task
 * re-caches the array, fills or creates the list adapter and, for cached data, starts a network
 * fetch; the fetch's OnInboxLoaded callback runs the same parse task again. The loadInboxAsyncTask
 * field is shared by loading, refresh and onPrepareOptionsMenu, which hides the refresh item and
 * shows the action bar spinner while that task is running. startConversationWith opens a listed
 * user directly, or asks the server through OnCheckPermissionResponse whether messaging is
 * allowed.
 */
package com.melnerio.app.activities;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.ListView;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.melnerio.app.Constants;
import com.melnerio.app.R;
import com.melnerio.app.adapters.DrawerListAdapter;
import com.melnerio.app.adapters.PrivateMessageInboxListAdapter;
import com.melnerio.app.db.DatabaseManager;
import com.melnerio.app.http.API;
import com.melnerio.app.http.OnAPICallCompleted;
import com.melnerio.app.model.oldapi.PrivateMessageInboxItem;
import com.melnerio.app.utils.Logger;
import com.melnerio.app.utils.NotificationManager;

import java.util.ArrayList;
import java.util.Arrays;

public class MessageInboxActivity extends FTFlurryListActivity {
	
	/**
	 * Created only in the setup branch of onCreate; shown while the server permission check runs
	 * and dismissed in OnCheckPermissionResponse.
	 */
	private ProgressDialog progressDialog; 
	
	/**
	 * Handle to the current network inbox fetch, replaced on every fetch so refreshInbox can
	 * cancel it and onPrepareOptionsMenu can test whether it is RUNNING.
	 */
	private AsyncTask<?,?,?> loadInboxAsyncTask;
	
	/**
	 * The two request codes let onActivityResult tell a returning conversation from a returning
	 * user picker.
	 */
	private static final int REQUEST_CODE_CONVERSATION = 1001;
	private static final int REQUEST_CODE_PICK_USER = 1002;
	
	/**
	 * -1 means the launching intent named no user; any other value makes the first adapter
	 * creation jump straight into that conversation.
	 */
	private long intentUserId = -1;
	/**
	 * Passed negated as fromIntent: when false, the inbox finishes after opening the conversation
	 * for intentUserId; when true, it stays open underneath.
	 */
	private boolean fromPush = false;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Window features must be requested before super.onCreate and setContentView; this one
		// enables the indeterminate spinner toggled in onPrepareOptionsMenu.
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.ui_messages_inbox);
		
		getSupportActionBar().setTitle("Inbox");

        int listItemHeight = getResources().getDimensionPixelSize(R.dimen.stream_list_item_user_profile_image_size);
			
		// Setup runs only when there is no logged-in user or that user's hero flag is set;
		// otherwise only the layout and title are shown and an error is logged.
		if(API.getSharedInstance(this).getLoggedInUser() == null || API.getSharedInstance(this).getLoggedInUser().hero) {
			
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
			
			getSupportActionBar().setIcon(R.drawable.feed_type_everyone);
			
			setupDrawerLayout(R.id.ui_messages_inbox_drawer_layout);
			setupMainDrawer(R.id.ui_main_drawer, DrawerListAdapter.DrawerItemEnum.PM);
			
			// The parse and fetch both finish on the main thread after onCreate returns, so the
			// dialog and intent fields set below are already in place when onPostExecute reads
			// them.
			loadMessages();
			
			progressDialog = new ProgressDialog(this);
			progressDialog.setTitle("One Moment");
			progressDialog.setMessage("Checking permissions...");
			progressDialog.setIndeterminate(true);
			progressDialog.setCancelable(false);
			
			// "userId" selects a conversation to open once the list is first built; "fromPush"
			// defaults to false when absent.
			if(getIntent().hasExtra("userId")) {
				intentUserId = getIntent().getLongExtra("userId", -1);
				fromPush = getIntent().getBooleanExtra("fromPush", false);
			}
		} else {
			Logger.log(Log.ERROR, Constants.TAG, "Tried to load up MessageInboxActivity without hero!");
		}
		
		
	}
	
	/**
	 * A non-empty cached "PMInbox" string is read with Jackson and parsed by a task built with
	 * fromCache true, which later starts the network fetch. With no cache, or if Jackson fails to
	 * read it, the fetch starts at once and the menu is invalidated so the spinner shows.
	 */
	private void loadMessages() {

        DatabaseManager dbm = DatabaseManager.getSharedInstance(this);
        String cachedMessages = dbm.getCachedAPIResponse("PMInbox");

        if (cachedMessages == null || cachedMessages.length() == 0) {
            loadInboxAsyncTask = API.getSharedInstance(
                    getApplicationContext()).getMessagesInbox(
                    new OnInboxLoaded());
            supportInvalidateOptionsMenu();
        } else {
            ObjectMapper mapper = new ObjectMapper();
            try {
                JsonNode jsonInbox = mapper.readValue(
                        cachedMessages, JsonNode.class);
                // loadInboxAsyncTask is not assigned on this path; the fetch handle is stored
                // later in onPostExecute.
                new ParseInboxAsyncTask(true).execute(jsonInbox);
            } catch (Exception e) {
                e.printStackTrace();
                loadInboxAsyncTask = API.getSharedInstance(
                        getApplicationContext()).getMessagesInbox(
                        new OnInboxLoaded());
                supportInvalidateOptionsMenu();
            }
        }
    }
	
	/**
	 * Opens the tapped item's conversation, then clears its unread flag locally and redraws the
	 * list so it looks read without waiting for a refresh. A RESULT_OK on return triggers
	 * refreshInbox.
	 */
	public void onListItemClick(ListView l, View v, int position, long id) {
		
		PrivateMessageInboxItem inboxItem = (PrivateMessageInboxItem)getListAdapter().getItem(position);
		
		Intent i = new Intent(getApplicationContext(), MessageConversationActivity.class);
		i.putExtra("userId", inboxItem.userId);
		i.putExtra("userName", inboxItem.username);
		i.putExtra("userPic", inboxItem.userPic);
		startActivityForResult(i, REQUEST_CODE_CONVERSATION);
        overridePendingTransition(R.anim.slide_left_in, R.anim.hold);

		if(inboxItem.isUnread) {
			inboxItem.isUnread = false;
		}
		
		((PrivateMessageInboxListAdapter)getListAdapter()).notifyDataSetChanged();
		
		//Clear the notification icons
		NotificationManager.getSharedInstance().markPMAsRead();

    }
	
	/**
	 * With the drawer open, both actions and the spinner are hidden. Otherwise, while a fetch
	 * runs, the refresh item is hidden and the spinner shown.
	 */
	@Override
	public boolean onPrepareOptionsMenu(com.actionbarsherlock.view.Menu menu) {
        if (isDrawerOpen()) {
            menu.findItem(R.id.actionbar_menu_pm_new).setVisible(false);
            menu.findItem(R.id.actionbar_menu_pm_refresh).setVisible(false);
            setSupportProgressBarIndeterminateVisibility(false);
        } else {
            if (loadInboxAsyncTask != null && loadInboxAsyncTask.getStatus() == AsyncTask.Status.RUNNING) {
                menu.findItem(R.id.actionbar_menu_pm_refresh).setVisible(false);
                setSupportProgressBarIndeterminateVisibility(true);
            } else {
                setSupportProgressBarIndeterminateVisibility(false);
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

	    // Inflate the menu from xml.
		getSupportMenuInflater().inflate(R.menu.pm_inbox_actionbar_menu, menu);
		
	    return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(com.actionbarsherlock.view.MenuItem item) {
	    // Handle item selection.
	    switch(item.getItemId()) {
	        // The home button toggles the navigation drawer rather than navigating up.
	        case android.R.id.home:
	        	toggleDrawer();
	            return true;
	        case R.id.actionbar_menu_pm_refresh:
	        	refreshInbox();
	            return true;
	        // The picker returns the chosen user id to onActivityResult under
	        // REQUEST_CODE_PICK_USER.
	        case R.id.actionbar_menu_pm_new:
	        	Intent i = new Intent(this, MessagePickUserActivity.class);
	        	startActivityForResult(i, REQUEST_CODE_PICK_USER);
	        	overridePendingTransition(R.anim.slide_left_in, R.anim.hold);
	            return true;
	        default:
	            return super.onOptionsItemSelected(item);
	    }
	}
	
	@Override
	public void onBackPressed() {
		// The exit animation is overridden right after finish() so it applies to this activity's
		// closing transition.
		finish();
		overridePendingTransition(0, R.anim.slide_right_out);
	}
	
	/**
	 * A conversation returning RESULT_OK refreshes the inbox. A picker returning RESULT_OK with a
	 * userId other than -1 opens that user with fromIntent false, so the inbox stays open.
	 */
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == REQUEST_CODE_CONVERSATION) {
			if (resultCode == RESULT_OK) {
				refreshInbox();
			}
		} else if (requestCode == REQUEST_CODE_PICK_USER) {
			if (resultCode == RESULT_OK) {
				long userId = data.getLongExtra("userId", -1);
				if (userId != -1) {
					startConversationWith(userId, false);
				}
			}
		}
	}
	
	/**
	 * Network callback for inbox fetches. Only a 200 whose body's class is exactly ArrayNode is
	 * parsed; anything else is logged and the current list is left as it is.
	 */
	private class OnInboxLoaded implements OnAPICallCompleted {

		@Override
		public void onAPICallCompleted(int responseCode, Object responseObj) {
			// Handle result
			if (responseCode == 200 && responseObj != null
					&& responseObj.getClass() == ArrayNode.class) {
				// The no-argument constructor sets fromCache false, so this parse does not start
				// another fetch.
				new ParseInboxAsyncTask().execute((JsonNode) responseObj);
			} else {
				Logger.log(Log.ERROR, Constants.TAG,
						"OnInboxLoaded - Unexpected result from server");
			}
		}

		public Context getContext() {
			return getApplicationContext();
		}
	}

	/**
	 * Turns a JSON array into inbox items off the main thread and swaps them into the list on the
	 * main thread. Each run overwrites the "PMInbox" cache with the array it parsed, even when
	 * that array came from the cache.
	 */
	private class ParseInboxAsyncTask extends AsyncTask<JsonNode, Void, PrivateMessageInboxItem[]> {

		DatabaseManager dbManager;
		
		/**
		 * True only when parsing cached data. onPostExecute then starts one network fetch, whose
		 * result is parsed with this false, so the chain stops there.
		 */
		private boolean fromCache = false;
		
		public ParseInboxAsyncTask() {
			this(false);
		}
		
		public ParseInboxAsyncTask(boolean fromCache) {
			super();
			this.fromCache = fromCache;
		}
		
		@Override
		protected void onPreExecute() {
			// Obtained on the main thread before doInBackground uses it.
			dbManager = DatabaseManager.getSharedInstance(MessageInboxActivity.this);
		}

		@Override
		protected PrivateMessageInboxItem[] doInBackground(JsonNode... responseObjs) {

			JsonNode jsonInbox = responseObjs[0];

			dbManager.putCachedAPIResponse("PMInbox", responseObjs[0].toString());

			// One item per array element, in array order; an empty array gives an empty list on
			// screen.
			PrivateMessageInboxItem[] results = new PrivateMessageInboxItem[jsonInbox.size()];
			
			for (int i=0; i<jsonInbox.size(); i++) {
				results[i] = new PrivateMessageInboxItem(jsonInbox.get(i));
			
			}

			return results;
		}

		@Override
		protected void onPostExecute(PrivateMessageInboxItem[] response) {
			// Update the list view!
			if (response == null || isCancelled()) {
				return;
			}
			if (response != null) {
				// Later loads clear and refill the existing adapter; only the first load creates
				// one.
				if (getListAdapter() != null) {
					PrivateMessageInboxListAdapter adapter = (PrivateMessageInboxListAdapter) getListAdapter();
					adapter.clear();
					for (int ind=0; ind<response.length; ind++) {
						adapter.add(response[ind]);
					}
					adapter.notifyDataSetChanged();
				} else {
					
					// Arrays.asList returns a fixed-size list, so the items are copied into an
					// ArrayList that supports add and remove.
					ArrayList<PrivateMessageInboxItem> arrayList = new ArrayList<>(Arrays.asList(response));
					
					PrivateMessageInboxListAdapter adapter = new PrivateMessageInboxListAdapter(getApplicationContext(), R.id.ui_inbox_list_item_snippet, arrayList);
					setListAdapter(adapter);
					
					// The intent's conversation opens only when the adapter is first created, so
					// later refreshes do not reopen it. Example: launched with userId 42 and
					// fromPush false, user 42 opens with fromIntent true and the inbox finishes.
					if(intentUserId != -1) {
						startConversationWith(getIntent().getLongExtra("userId", -1), !fromPush);
					}
					
				}
			}
			// Showing cached data is followed by a server fetch, stored in loadInboxAsyncTask so
			// the menu spinner covers it.
			if (fromCache) {
				// Grab it from the server
				loadInboxAsyncTask = API.getSharedInstance(getApplicationContext()).getMessagesInbox(new OnInboxLoaded());
			}
			// Re-runs onPrepareOptionsMenu so the spinner and refresh item match the fetch state.
			supportInvalidateOptionsMenu();
		}
	}
	
	/**
	 * Cancels a still-running fetch before starting a new one, so loadInboxAsyncTask holds only
	 * the latest handle.
	 */
	private void refreshInbox() {
		if (loadInboxAsyncTask != null && loadInboxAsyncTask.getStatus() == AsyncTask.Status.RUNNING) {
			loadInboxAsyncTask.cancel(true);
		}
		loadInboxAsyncTask = API.getSharedInstance(getApplicationContext()).getMessagesInbox(new OnInboxLoaded());
		supportInvalidateOptionsMenu();
	}
	
	/**
	 * Looks for the user among the inbox entries first, and a match opens its conversation with
	 * the stored name and picture. With no match, or before the adapter exists, the server is
	 * asked whether messaging is allowed and the progress dialog stays up until it answers.
	 * fromIntent true finishes the inbox after the conversation opens.
	 */
	private void startConversationWith(long userIdToStartConversationWith, boolean fromIntent) {
		
		boolean wasFound = false;
		
		if (getListAdapter() != null) {
		
			// Linear scan that stops at the first entry with a matching userId.
			for(int i=0; i<getListAdapter().getCount(); i++) {
	            if(((PrivateMessageInboxItem)getListAdapter().getItem(i)).userId == userIdToStartConversationWith) {
	            	
	            	PrivateMessageInboxItem inboxItem = (PrivateMessageInboxItem)getListAdapter().getItem(i);
	            	Intent ti = new Intent(getApplicationContext(), MessageConversationActivity.class);
	            	ti.putExtra("userId", inboxItem.userId);
	            	ti.putExtra("userName", inboxItem.username);
	            	ti.putExtra("userPic", inboxItem.userPic);
	            	startActivityForResult(ti, REQUEST_CODE_CONVERSATION);
	                overridePendingTransition(R.anim.slide_left_in, R.anim.hold);
	                
	                if(fromIntent) {
	                	finish();
	                }
	            	
	            	wasFound = true;
	            	break;
	            }
	        }
		}
		
		if(!wasFound) {
			//Make sure they can message this person...
			
			API.getSharedInstance(this).checkIfCanSendMessage(new OnCheckPermissionResponse(fromIntent), userIdToStartConversationWith);
			progressDialog.show();
		}
	}
	
	/**
	 * Handles the messaging permission answer, dismissing the dialog first whatever the result. A
	 * 200 ObjectNode with success true opens the conversation from its "user" id, username and
	 * pic. success false shows an alert whose text depends on "error", and any other response is
	 * only logged.
	 */
	private class OnCheckPermissionResponse implements OnAPICallCompleted {
		
		private boolean fromIntent;
		
		public OnCheckPermissionResponse(boolean fromIntent) {
			this.fromIntent = fromIntent;
		}

		@Override
		public void onAPICallCompleted(int responseCode, Object responseObj) {
			
			if(progressDialog != null && progressDialog.isShowing()) {
				progressDialog.dismiss();
			}
			
			if(responseCode == 200 && responseObj != null && responseObj.getClass() == ObjectNode.class) {
				JsonNode jsonResponse = (JsonNode)responseObj;
				
				// asBoolean(false) makes a missing "success" field count as refused.
				if(jsonResponse.path("success").asBoolean(false)) {
					
        			Intent i = new Intent(MessageInboxActivity.this, MessageConversationActivity.class);
            		i.putExtra("userId", jsonResponse.path("user").path("id").asLong());
            		i.putExtra("userName", jsonResponse.path("user").path("username").asText());
            		i.putExtra("userPic", jsonResponse.path("user").path("pic").asText());
            		startActivityForResult(i, REQUEST_CODE_CONVERSATION);
            		overridePendingTransition(R.anim.slide_left_in, R.anim.hold);
				
            		if(fromIntent) {
            			finish();
            		}
				} else {
					
					// Generic text unless the error code is "not-following" or
					// "recipient-not-hero", each of which gets its own message.
					String errorMessage = "Sorry, you can't message this user because of their settings.";
					
					if(!jsonResponse.path("error").isMissingNode() && jsonResponse.path("error").asText().equals("not-following")) {
						errorMessage = "Sorry, you can't message this user because they're not following you.";
					} else if(!jsonResponse.path("error").isMissingNode() && jsonResponse.path("error").asText().equals("recipient-not-hero")) {
						errorMessage = "Sorry, you can't message this user because they're not a Hero yet.";
					}
					
					AlertDialog.Builder builder = new AlertDialog.Builder(MessageInboxActivity.this);
					builder.setTitle("Error")
						.setMessage(errorMessage)
						.setCancelable(true);
					builder.setPositiveButton("Okay", new DialogInterface.OnClickListener() {
			            @Override
			            public void onClick(DialogInterface dialog, int which) {
		            		dialog.dismiss();
			            }
			        });
					
					builder.create().show();
				}
			} else {
				Logger.log(Log.ERROR, Constants.TAG, "OnCheckPermissionResponse - Unexpected result from server");
			}
		}

		@Override
		public Context getContext() {
			return getApplicationContext();
		}
		
	}

}
