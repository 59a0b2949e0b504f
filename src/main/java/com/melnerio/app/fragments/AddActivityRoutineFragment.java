/*
 * Shows the user's routines, using the same flow as the most used list: a cached "routines_list"
 * response is parsed and shown first, then the API is called. Each non-empty JSON array is turned
 * into ActionGroupInfoDict objects on a background thread. Those objects either fill a new
 * RoutineListAdapter or replace the contents of the existing one. Successful network responses are
 * written back to the same cache key. Tapping a row passes the whole ActionGroupInfoDict to the
 * host TrackAddActivity's details dialog.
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
import com.melnerio.app.adapters.RoutineListAdapter;
import com.melnerio.app.db.DatabaseManager;
import com.melnerio.app.http.API;
import com.melnerio.app.http.OnAPICallCompleted;
import com.melnerio.app.model.oldapi.ActionGroupInfoDict;
import com.melnerio.app.utils.Logger;

import java.util.ArrayList;

public class AddActivityRoutineFragment extends AddActivityListFragment {

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		getListView().requestFocus();
		// The load starts only when no adapter exists yet, so a fragment that already has its list
		// does not hit the cache or API again.
		if (getListAdapter() == null) {
			loadRoutines();
		}
	}
	
	@Override
	public void onResume() {
		super.onResume();
		getListView().setCacheColorHint(0);
		getListView().setDivider(null);
		getListView().setBackgroundColor(0xfff2f1f5);
		getListView().setScrollingCacheEnabled(true);
	}
	
	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		// launch details dialog
		
		ActionGroupInfoDict ag = ((RoutineListAdapter) getListAdapter()).getItem(position);		
		((TrackAddActivity) getActivity()).showDetailsDialog(ag);
	}
	
	/**
	 * Loads routines and populates list
	 */
	private void loadRoutines() {
		String cachedList = DatabaseManager.getSharedInstance(getActivity()).getCachedAPIResponse("routines_list");
		// When nothing is cached, the list stays empty until the API responds. A cache that fails
		// to parse is logged, and the API call still runs.
		if (cachedList.length() > 0) {
			try {
				JsonFactory jf = new JsonFactory();
				JsonParser jp = jf.createJsonParser(cachedList);
				ObjectMapper m = new ObjectMapper();
				JsonNode responseObj = m.readValue(jp, JsonNode.class);
				
				ParseRoutineAsyncTask task = new ParseRoutineAsyncTask();
				task.execute(responseObj);
			} catch (Exception cacheException) {
				Logger.log(Log.ERROR, Constants.TAG, "Exception in parsing routine list cache from DB");
			}
		}
		// Called even when the cache was shown, so fresh data replaces the cached rows once it is
		// parsed.
		API.getSharedInstance(getActivity()).getListOfRoutines(new OnLoadRoutinesComplete());
	}
	
	private class OnLoadRoutinesComplete implements OnAPICallCompleted {

		@Override
		public void onAPICallCompleted(int responseCode, Object responseObj) {
			// Failed calls (code -1 or no body) change neither the list nor the stored cache.
			if (responseCode == -1 || responseObj == null) {
				return;
			}
			
			ParseRoutineAsyncTask task = new ParseRoutineAsyncTask();
			task.execute((JsonNode) responseObj);
			
			// save response to db
			DatabaseManager dbManager = DatabaseManager.getSharedInstance(getContext());
			String jsonString = responseObj.toString(); // converts it from JsonNode into JSON-string, ready for local save
			dbManager.putCachedAPIResponse("routines_list", jsonString);
		}

		@Override
		public Context getContext() {
			return getActivity();
		}
		
	}
	
	/**
	 * Parses a JSON array of routines in the background. Each element is passed whole to the
	 * ActionGroupInfoDict constructor. An empty array returns null.
	 */
	private class ParseRoutineAsyncTask extends AsyncTask<JsonNode, Void, ActionGroupInfoDict[]> {
		
		@Override
		protected ActionGroupInfoDict[] doInBackground(JsonNode... params) {
			ActionGroupInfoDict[] response = null;
			JsonNode responseArr = params[0];
			int numRoutines = responseArr.size();
			if (numRoutines == 0) {
				response = null;
			} else {
				response = new ActionGroupInfoDict[numRoutines];
				
				for (int routineIndex = 0; routineIndex < numRoutines; routineIndex++) {
					response[routineIndex] = new ActionGroupInfoDict(responseArr.get(routineIndex));
				}
			}
			
			return response;
		}
		
		@Override
		protected void onPostExecute(ActionGroupInfoDict[] response) {
			// A task that is cancelled, or that finishes after the fragment is detached, leaves
			// the UI alone.
			if (isCancelled() || !isAdded()) {
				return;
			}

			// A null result sets the empty message and clears any rows left from an earlier load.
			if (response == null) {
				setEmptyText("No routines found! Visit the website on your computer to create some.");
				if (getListAdapter() != null) {
					((RoutineListAdapter) getListAdapter()).clear();
				}
			} else {
	            if (getListAdapter() == null) {
	            	ArrayList<ActionGroupInfoDict> listAdapterArrayList = new ArrayList<ActionGroupInfoDict>();
	            	for (ActionGroupInfoDict agInfoDict : response) {
	            		listAdapterArrayList.add(agInfoDict);
	            	}
	            	RoutineListAdapter listAdapter = new RoutineListAdapter(getActivity(),
	            		android.R.layout.simple_list_item_1, android.R.id.text1, listAdapterArrayList);
	            	// Unlike the most used list, no workout marks are set on this adapter.
	            	setListAdapter(listAdapter);
	            } else {
	            	// update adapter with newly-loaded data
	            	((RoutineListAdapter) getListAdapter()).clear();
	            	for (ActionGroupInfoDict agInfoDict : response) {
	            		((RoutineListAdapter) getListAdapter()).add(agInfoDict);
	            	}
	            }
			}
		}
		
	}
}
