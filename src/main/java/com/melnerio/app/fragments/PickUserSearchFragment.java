/*
 * Adds a search field above the inherited user list and replaces paging with a live username
 * search. Each text change of length 0 or at least 3 cancels any queued doSearchRunnable and posts
 * a new one 150 ms later, so fast typing sends one request. The runnable either clears the list
 * and cancels running tasks, or cancels them and starts searchForUserByUsername.
 * OnLoadMoreSearchResponse passes the JSON to ParseUsersSearchAsyncTask, whose onPostExecute
 * replaces the list's contents. loadMore is a no-op, so none of the inherited paging runs.
 */
package com.melnerio.app.fragments;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fasterxml.jackson.databind.JsonNode;
import com.melnerio.app.R;
import com.melnerio.app.http.API;
import com.melnerio.app.http.OnAPICallCompleted;
import com.melnerio.app.model.oldapi.UserInfoDict;

import org.apache.http.HttpStatus;

import java.util.ArrayList;
import java.util.List;

public class PickUserSearchFragment extends PickUserListFragment {
	
	private EditText mSearchEditText;
	private ImageButton mSearchCancelButton;
	
	/**
	 * Created in onActivityCreated and used to delay searches on the main thread.
	 */
	private Handler searchHandler;
	private static int MIN_CHARS_BEFORE_SEARCH = 3;
	
	private TextWatcher searchTextWatcher = new TextWatcher() {

        @Override 
        public void afterTextChanged(Editable s) {
        	String search = s.toString().trim();
        	
        	
        	
        	// Disable / Enable the cancel button based on how much text is
        	// in the search field
        	if(getListAdapter() != null) {
        		if(search.length() > 0) {
                	mSearchCancelButton.setEnabled(true);
                } else {
                	mSearchCancelButton.setEnabled(false);
                } 
        		
        		// Lengths 1 and 2 post nothing: typing "a", "b", "c" quickly leaves one search for
        		// "abc" 150 ms after the last key.
        		if(search.length() <= 0 || search.length() >= MIN_CHARS_BEFORE_SEARCH) {
        			// Search text has changed. Remove any queued up
                	// search
                	searchHandler.removeCallbacks(doSearchRunnable);
                	// Queue the new search
    	        	searchHandler.postDelayed(doSearchRunnable, 150);
        		}
        		
        	}
        }

        @Override 
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            
        }

        @Override 
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            
        }
    };
    
    private TextView.OnEditorActionListener searchEditorActionListener = new TextView.OnEditorActionListener() {

		@Override
		public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
			 // hide keyboard
            InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            // Returning true consumes the editor action, so it only hides the keyboard; searching
            // stays driven by the text watcher.
            imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
            
            return true;
		}
    };
	
    private Runnable doSearchRunnable = new Runnable() {

		@Override
		public void run() {
			
	    	if(mSearchEditText != null) {
	    		String s = mSearchEditText.getText().toString().trim();
	    		
	    		// Check length of string
	    		if(s.length() == 0) {
	    			// empty string, stop any running search and unload any listings first
	    			if(mLoadMoreAsyncTask != null) {
	    				mLoadMoreAsyncTask.cancel(true);
	    			}
	    			if(mProcessAsyncTask != null) {
	    				mProcessAsyncTask.cancel(true);
	    			}
	    			setListShown(true);
	    			setEmptyText("");
        			ProfileListAdapter listAdapter = (ProfileListAdapter) getListAdapter();
        			listAdapter.clear();
	    		} else if(s.length() >= MIN_CHARS_BEFORE_SEARCH) {
	    			// Long enough, do search now
	    			
	    			// Don't queue the requests as quickly typing the api calls will
	    			// overlap and potentially not display the proper data. That is
	    			// why we cancel the earlier task
	    			if(mLoadMoreAsyncTask != null
	        					&& mLoadMoreAsyncTask.getStatus() == AsyncTask.Status.RUNNING) {
	        			mLoadMoreAsyncTask.cancel(true);
	        		}
	        		if(mProcessAsyncTask != null 
	        					&& mProcessAsyncTask.getStatus() == AsyncTask.Status.RUNNING) {
	        			mProcessAsyncTask.cancel(true);
	        		}
	    			
	    			mLoadMoreAsyncTask = API.getSharedInstance(getActivity())
		        			.searchForUserByUsername(
		        					new OnLoadMoreSearchResponse(), s );
	    			
	    			// The list stays hidden behind the progress view until the parse task, or a
	    			// failed search, calls setListShown(true).
	    			setListShown(false);
	    		}
	    	}
		}
    	
    };
    
    
    private View.OnClickListener onSearchCancelClick = new View.OnClickListener() {
        @Override
		public void onClick(View v) {
        	// Setting empty text fires the watcher, which posts the clearing search with the usual
        	// delay.
        	mSearchEditText.setText("");
		}
    };
	
	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    // Set after super.onCreate, which first read the type from the arguments and may have
	    // restored saved users.
	    mType = PickUserFragmentType.SEARCH;
	 }
	 
	 public View onCreateView(LayoutInflater inflater, ViewGroup container,
	         Bundle savedInstanceState) {
		 
		// Stacks the header with the search field above the list.
		LinearLayout root = new LinearLayout(getActivity());
		root.setOrientation(LinearLayout.VERTICAL);
		
		// Set up search field and add it to root layout
		View headerView = getActivity().getLayoutInflater().inflate(
				R.layout.ui_track_add_activity_list_header, null);
		// A colour of 0 is fully transparent.
		headerView.setBackgroundColor(0);	// background transparent
		
		mSearchEditText = (EditText) headerView.findViewById(R.id.ui_track_add_activity_list_header_edittext);
		mSearchEditText.setHint("Enter a username");
		
		mSearchCancelButton = (ImageButton) headerView.findViewById(R.id.ui_track_add_activity_list_header_button);
		mSearchCancelButton.setOnClickListener(onSearchCancelClick);
		
		// Stays disabled until the field holds text.
		mSearchCancelButton.setEnabled(false);
		
		root.addView(headerView, new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT));
		
		
		// Use super to load off the list view
		View baseView = super.onCreateView(inflater, container, savedInstanceState);
		
		// Add to the root layout view
		root.addView(baseView, new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.MATCH_PARENT));
		
		
		return root;
	 }

	 public void onActivityCreated(Bundle savedInstanceState) {
	     super.onActivityCreated(savedInstanceState);
	     
	     searchHandler = new Handler();
	     
	     // A fresh empty adapter replaces any one restored by the superclass, so the list always
	     // starts empty.
	     ProfileListAdapter listAdapter = new ProfileListAdapter(
	    		 getSherlockActivity().getSupportActionBar().getThemedContext(),
				R.layout.simple_list_item_always_dark,
				new ArrayList<UserInfoDict>() );
	     setListAdapter(listAdapter);
	     
	     // Cleared before the watcher is added, so this reset posts no search.
	     mSearchEditText.setText("");
	     mSearchEditText.addTextChangedListener(searchTextWatcher);
	     mSearchEditText.setOnEditorActionListener(searchEditorActionListener);
	 }

	 
	 @Override
	 public void onDestroy() {
		 if(searchHandler != null) {
			 // Drops a pending search so it cannot run after destroy.
			 searchHandler.removeCallbacks(doSearchRunnable);
		 }
		 if(mSearchEditText != null) {
			 mSearchEditText.removeTextChangedListener(searchTextWatcher);
		 }
		 
		 super.onDestroy();
	 }
	 
	/**
	 * No-op, so the superclass's first load and scroll paging never start a request; searches come
	 * only from doSearchRunnable.
	 */
	@Override
	protected void loadMore() {
	    // Ignore loadMore for search fragments
	}

	@Override
	public void onPause() {
		super.onPause();
		// hide keyboard if the search field has focus
		if(mSearchEditText.isFocused()) {
			InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(mSearchEditText.getWindowToken(), 0);
		}
	}
	    
	/**
	 * On a good response parsing starts; any other outcome while attached shows the list with
	 * "Search failed".
	 */
	private class OnLoadMoreSearchResponse implements OnAPICallCompleted {

		@Override
		public void onAPICallCompleted(int responseCode,
				Object responseObj) {

			// Process the response object if we have been added to the view
			if(responseCode == HttpStatus.SC_OK && responseObj != null
					&& isAdded() ) {
				mProcessAsyncTask =
						new ParseUsersSearchAsyncTask()
							.execute((JsonNode) responseObj);
			} else if(isAdded()) {
				setListShown(true);
				setEmptyText("Search failed");
			}
		}
		
		@Override
		public Context getContext() {
			return getActivity();
		}
	}
	
	/**
	 * Parses like ParseUsersAsyncTask, but its result replaces the list instead of extending it,
	 * and it leaves wasLastResponseEmpty untouched.
	 */
	protected class ParseUsersSearchAsyncTask extends AsyncTask<JsonNode, Void, List<UserInfoDict>> {

		@Override
		protected List<UserInfoDict> doInBackground(JsonNode... inputs) {
			JsonNode rootNode = inputs[0];
			List<UserInfoDict> response;
			
			if(rootNode.size() == 0)
				response = null;
			else {
				response = new ArrayList<UserInfoDict>(30);
				
				// Process users
				for(int userIndex=0; userIndex < rootNode.size(); userIndex++) {
					UserInfoDict user = new UserInfoDict( rootNode.get(userIndex) );
					
					response.add(user);
				}
			}
				return response;
		}

		@Override
		protected void onPostExecute(List<UserInfoDict> responseObj) {
			// The fragment may have been detached or lost its view while parsing ran.
			if (!isAdded() || getView() == null) {
				return;
			}
			// Show the list
			setListShown(true);
			// The rows of the previous query are replaced.
			((ProfileListAdapter) getListAdapter()).clear();
					
			// Because the list was just cleared, an empty result shows "No Users Found", and
			// addUsersToList drops duplicates only within this one response.
			if(responseObj == null) {
				setEmptyText("No Users Found");
			} else {
				
				addUsersToList(responseObj);
			}
		}    	
    }
}
