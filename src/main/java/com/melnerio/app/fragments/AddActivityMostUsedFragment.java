/*
 * Shows the user's most used actions, first from a cached API response stored in the local
 * database and then from a fresh API call. Both sources pass a JSON array to
 * ParseMostUsedAsyncTask. That task builds a MostUsedAction for each element off the main thread,
 * then creates or refills the MostUsedListAdapter on the main thread. The network response is
 * written back to the cache under the same "most_used_list" key the loader reads. Tapping a row
 * passes that row's action id to the host TrackAddActivity.
 */
package com.melnerio.app.fragments;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ListView;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.melnerio.app.Constants;
import com.melnerio.app.activities.TrackAddActivity;
import com.melnerio.app.adapters.MostUsedListAdapter;
import com.melnerio.app.adapters.MostUsedListAdapter.MostUsedAction;
import com.melnerio.app.db.DatabaseManager;
import com.melnerio.app.http.API;
import com.melnerio.app.http.OnAPICallCompleted;
import com.melnerio.app.utils.Logger;

import java.util.ArrayList;

public class AddActivityMostUsedFragment extends AddActivityListFragment {
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		getListView().requestFocus();
		// Loading only when no adapter is set keeps a repeated onActivityCreated call on the same
		// fragment from starting another cache read and API call.
		if (getListAdapter() == null) {
			loadMostUsed();
		}
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// The list styling is applied again on every resume. 0xfff2f1f5 is an ARGB value with
		// alpha ff, so the background is fully opaque.
		getListView().setCacheColorHint(0);
		getListView().setDivider(null);
		getListView().setBackgroundColor(0xfff2f1f5);
		getListView().setScrollingCacheEnabled(true);
	}
	
	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		// launch details dialog
		
		MostUsedAction action = ((MostUsedListAdapter) getListAdapter()).getItem(position);		
		((TrackAddActivity) getActivity()).showDetailsDialog(action.action_id);
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		
		// If the superclass saved nothing, a placeholder boolean is stored so the bundle returned
		// is never empty.
		if (outState.isEmpty()) {
			outState.putBoolean("fixin", true);
		}
	}
	
	/**
	 * Copies the host activity's current set of actions already in the workout into the adapter
	 * and redraws the rows. Before the first parse has created an adapter, this does nothing.
	 */
	public void updateActionsInWorkout() {
		MostUsedListAdapter listAdapter = (MostUsedListAdapter) getListAdapter();
		if (listAdapter != null) {
			listAdapter.setActionsInWorkout(((TrackAddActivity) getActivity()).getActionsAlreadyInWorkout());
			listAdapter.notifyDataSetChanged();
		}
	}
	
	/**
	 * Loads most used actions and populates list
	 */
	private void loadMostUsed() {
		String cachedList = DatabaseManager.getSharedInstance(getActivity()).getCachedAPIResponse("most_used_list");
		// An empty cache string skips straight to the network call. A parse failure is only
		// logged, and the API call below still runs.
		if (cachedList.length() > 0) {
			try {
				JsonFactory jf = new JsonFactory();
				JsonParser jp = jf.createJsonParser(cachedList);
				ObjectMapper m = new ObjectMapper();
				JsonNode responseObj = m.readValue(jp, JsonNode.class);
				
				ParseMostUsedAsyncTask task = new ParseMostUsedAsyncTask();
				task.execute(responseObj);
			} catch (Exception cacheException) {
				Logger.log(Log.ERROR, Constants.TAG, "Exception in parsing most used actions list cache from DB");
			}
		}
		// Runs whether or not a cached list was found, so a cached list shown first is replaced by
		// whichever parse task finishes last.
		API.getSharedInstance(getActivity()).getListOfMostUsedExercises(new OnLoadMostUsedComplete());
	}
	
	private class OnLoadMostUsedComplete implements OnAPICallCompleted {

		@Override
		public void onAPICallCompleted(int responseCode, Object responseObj) {
			// A code of -1 or a null body leaves the list as the cache showed it, and the stored
			// cache is not overwritten.
			if (responseCode == -1 || responseObj == null) {
				return;
			}
			
			ParseMostUsedAsyncTask task = new ParseMostUsedAsyncTask();
			task.execute((JsonNode) responseObj);
			
			// save response to db
			DatabaseManager dbManager = DatabaseManager.getSharedInstance(getContext());
			String jsonString = responseObj.toString(); // converts it from JsonNode into JSON-string, ready for local save
			dbManager.putCachedAPIResponse("most_used_list", jsonString);
		}

		@Override
		public Context getContext() {
			return getActivity();
		}
		
	}
	
	/**
	 * Converts a JSON array of actions into MostUsedAction objects. An empty array yields null,
	 * which onPostExecute shows as "No activities found."
	 */
	private class ParseMostUsedAsyncTask extends AsyncTask<JsonNode, Void, MostUsedAction[]> {
		
		@Override
		protected MostUsedAction[] doInBackground(JsonNode... params) {
			MostUsedAction[] response = null;
			JsonNode responseArr = params[0];
			int numRoutines = responseArr.size();
			if (numRoutines == 0) {
				response = null;
			} else {
				response = new MostUsedAction[numRoutines];				
				for (int actIndex = 0; actIndex < numRoutines; actIndex++) {
					JsonNode node = responseArr.get(actIndex);
					String actionName = node.path("name").asText();
					// path() never returns null, so a missing "count" or "id" becomes 0 and a
					// missing "name" becomes an empty string.
					int actionCount = node.path("count").asInt(0);
					int actionId = node.path("id").asInt(0);
					
					MostUsedAction action = new MostUsedAction(actionName, actionCount, actionId);
					response[actIndex] = action;
				}
			}
			return response;
		}
		
		@Override
		protected void onPostExecute(MostUsedAction[] response) {
			// Results that arrive after the fragment has been detached are dropped, because the
			// code below needs the activity and the list.
			if (isCancelled() || !isAdded()) {
				return;
			}
			
			if (response == null) {
				setEmptyText("No activities found.");
				if (getListAdapter() != null) {
					((MostUsedListAdapter) getListAdapter()).clear();
				}
			} else {
	            // The first result creates the adapter from a copy of the array. Later results
	            // clear and refill that same adapter, so the list keeps its adapter.
	            if (getListAdapter() == null) {
	            	ArrayList<MostUsedAction> listAdapterArrayList = new ArrayList<MostUsedListAdapter.MostUsedAction>();
	            	for (MostUsedAction mostUsed : response) {
	            		listAdapterArrayList.add(mostUsed);
	            	}
	            	MostUsedListAdapter listAdapter = new MostUsedListAdapter(getActivity(),
	            		android.R.layout.simple_list_item_1, android.R.id.text1, listAdapterArrayList);
	            	// Workout marks are set only when the adapter is first created; refills keep
	            	// the marks already set.
	            	listAdapter.setActionsInWorkout(((TrackAddActivity) getActivity()).getActionsAlreadyInWorkout());
	            	setListAdapter(listAdapter);
	            } else {
	            	// update adapter with newly-loaded data
	            	((MostUsedListAdapter) getListAdapter()).clear();
	            	for (MostUsedAction mostUsed : response) {
	            		((MostUsedListAdapter) getListAdapter()).add(mostUsed);
	            	}
	            }
			}
		}
		
	}
}
