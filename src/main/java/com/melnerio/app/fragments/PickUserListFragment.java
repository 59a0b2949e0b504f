/*
 * Shows a scrollable list of users of one kind (top, followers, following or search), chosen by
 * the int "type" argument, and opens a user's profile when a row is tapped. Data flows in one
 * direction: loadMore asks the API for a page, OnLoadMoreResponse hands the JSON to
 * ParseUsersAsyncTask on a background thread, and its onPostExecute appends the users through
 * addUsersToList into a ProfileListAdapter. The scroll listener calls loadMore again near the
 * bottom, but not while either task is running or after an empty response. Loaded users are saved
 * as a parcelable array under "users" and restored in onCreate, which makes onActivityCreated skip
 * the first load.
 */
package com.melnerio.app.fragments;

import android.content.Context;
import android.graphics.Paint;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockListFragment;
import com.fasterxml.jackson.databind.JsonNode;
import com.melnerio.app.R;
import com.melnerio.app.activities.PickUserActivity;
import com.melnerio.app.http.API;
import com.melnerio.app.http.OnAPICallCompleted;
import com.melnerio.app.model.oldapi.UserInfoDict;
import com.melnerio.app.utils.ApiHelper;
import com.melnerio.app.utils.FontHelper;
import com.squareup.picasso.Picasso;

import org.apache.http.HttpStatus;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class PickUserListFragment extends SherlockListFragment {
    
	/**
	 * The pending API call; the scroll listener checks its status to avoid overlapping loads, and
	 * subclasses may cancel it.
	 */
	protected AsyncTask<?, ?, ?> mLoadMoreAsyncTask;
	protected AsyncTask<?, ?, ?> mProcessAsyncTask;
	/**
	 * Counts OK responses and sets the paging window, e.g. after 2 pages the next request covers
	 * 60 to 90.
	 */
	private int mPagesLoaded = 0;
	/**
	 * Only ever set to true, which stops all further scroll-triggered loads.
	 */
	private boolean wasLastResponseEmpty;
	
	protected PickUserFragmentType mType;
	
	/*
	 * Types of user lists shown
	 */
	public enum PickUserFragmentType {
		TOP(0),
		FOLLOWERS(1),
		FOLLOWING(2),
		SEARCH(3);
	
		private int val;
		PickUserFragmentType(int val) {
			this.val = val;
		}
		public int value() {
			return val;
		}
		/**
		 * Linear search over the constants; an unknown value such as 7 yields null, which matches
		 * no branch in loadMore, so nothing loads.
		 */
		public static PickUserFragmentType getTypeByValue(int v) {
			for (PickUserFragmentType t: values()) {
				if (t.value() == v) {
					return t;
				}
			}
			return null;
		}
	}
	
	
    @Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	    
	    // Requires arguments to be set; a missing "type" key reads as 0 and so selects TOP.
	    mType = PickUserFragmentType.getTypeByValue(getArguments().getInt("type"));

	    // Check if we have any saved instanced data that we can use
	    if(savedInstanceState != null) {
	    	if(savedInstanceState.containsKey("users")) {
	    		try {
	    			// Any exception while restoring is ignored, leaving the list to be filled by
	    			// the normal first load.
	    			UserInfoDict[] users = (UserInfoDict[]) savedInstanceState.getParcelableArray("users");
	    			// add to list
	    			addUsersToList(Arrays.asList(users));
	    		} catch(Exception e) {
	    			// error while restoring state
	    			
	    		}
	    		
	    	}
	    }
	}
    
    @Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		getListView().requestFocus();
		getListView().setOnItemClickListener(mListViewItemClickListener);
	    
		// Only do the first load if no saved state restored the list
		if(getListAdapter() == null) {
		    loadMore();
		} else {
		    // The restore in onCreate ran before the view existed, so no scroll listener was
		    // attached; this empty call attaches it now that getView is non-null.
		    addUsersToList(new ArrayList<UserInfoDict>());
		}
	}
    
  	@Override
  	public void onSaveInstanceState(Bundle outState) {
  		// Nothing is saved for an empty list, so a restored fragment with no users loads its first
  		// page again.
  		if(getListAdapter() != null) {
  			if(getListAdapter().getCount() > 0) {
  				UserInfoDict users[] = new UserInfoDict[ getListAdapter().getCount() ];
  		    	for(int indx = 0; indx < getListAdapter().getCount(); indx++) {
  		    		users[indx] = (UserInfoDict) getListAdapter().getItem(indx);
  		    	}
  		    	
  		      outState.putParcelableArray("users", users);
  		  	}
  		}
  	    
		super.onSaveInstanceState(outState);
	}

	/**
	 * TOP fetches its whole list in one call; followers and following request a window of 30, e.g.
	 * page 0 asks for 0 to 30 and page 1 for 30 to 60. Other types start no request.
	 */
	protected void loadMore() {
    	if(mType == PickUserFragmentType.TOP) {
    		mLoadMoreAsyncTask = API.getSharedInstance(getActivity())
        			.getTopFriendsList(
        					new OnLoadMoreResponse() );
    	} else if(mType == PickUserFragmentType.FOLLOWERS) {
    		mLoadMoreAsyncTask = API.getSharedInstance(getActivity())
        			.getFollowersList(
        					new OnLoadMoreResponse(),
        					mPagesLoaded * 30, mPagesLoaded*30 + 30 );
    	} else if(mType == PickUserFragmentType.FOLLOWING) {
    		mLoadMoreAsyncTask = API.getSharedInstance(getActivity())
        			.getFollowingList(
        					new OnLoadMoreResponse(),
        					mPagesLoaded * 30, mPagesLoaded*30 + 30 );
    	}
    }
    
    /**
     * Creates the adapter on first use, with the action bar's themed context, and reuses it
     * afterwards, so pages accumulate in one list.
     */
    protected void addUsersToList(List<UserInfoDict> users) {
    	ProfileListAdapter listAdapter;
    	if(getListAdapter() != null) {
    		listAdapter = (ProfileListAdapter) getListAdapter();
    	} else {
    		listAdapter = new ProfileListAdapter(
    				getSherlockActivity().getSupportActionBar().getThemedContext(),
    				R.layout.simple_list_item_always_dark,
    				new ArrayList<UserInfoDict>() );
    		setListAdapter(listAdapter);
    	}
    	
    	// Loop through the users and append
    	// to the list adapter, skipping ones
    	// already present to prevent duplication
		for(UserInfoDict user : users) {
	    	// getPosition returns -1 only when no equal item is present, so a user repeated across
	    	// pages is added once.
	    	if( listAdapter.getPosition(user) == -1) {
	    		listAdapter.add(user);
	    	}
		}
		listAdapter.notifyDataSetChanged();
		// set scroll listener
		if(listAdapter.getCount() > 0) {
	    	// Don't show infinite scroll for search results
			if(getView() != null && mType != PickUserFragmentType.SEARCH
					&& mType != PickUserFragmentType.TOP){
				getListView().setOnScrollListener(mListViewScrollListener);
			}
	    }
    }
 
    /**
     * Ignores non-OK or null responses and responses arriving after detach; mPagesLoaded then
     * stays unchanged, so the next scroll asks for the same page again.
     */
    protected class OnLoadMoreResponse implements OnAPICallCompleted {

		@Override
		public void onAPICallCompleted(int responseCode,
				Object responseObj) {

			// Process the response object if we have been added to the view
			if(responseCode == HttpStatus.SC_OK && responseObj != null
					&& PickUserListFragment.this.isAdded() ) {
				mProcessAsyncTask = new ParseUsersAsyncTask()
						.execute((JsonNode) responseObj);
				// Counted when parsing starts, not when it ends; the running parse task blocks
				// another load in the meantime.
				mPagesLoaded++;
			}
		}
		
		@Override
		public Context getContext() {
			return getActivity();
		}
    	
    }
    
    
    private AbsListView.OnScrollListener mListViewScrollListener = new AbsListView.OnScrollListener() {
		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
		}

		@Override
		public void onScroll(AbsListView view, int firstVisibleItem,
				int visibleItemCount, int totalItemCount) {

			// check if we near the bottom
			boolean isNearBottom = ( (firstVisibleItem + visibleItemCount) > totalItemCount - 1 ) ? true : false;

			
			// Check to see if we are near the bottom and load more if necessary
			if(isNearBottom && !wasLastResponseEmpty
					&& (mLoadMoreAsyncTask == null || mLoadMoreAsyncTask.getStatus() != AsyncTask.Status.RUNNING)
					&& (mProcessAsyncTask == null || mProcessAsyncTask.getStatus() != AsyncTask.Status.RUNNING) ) {
				loadMore();
			}
		}
    };
    
    private AdapterView.OnItemClickListener mListViewItemClickListener = new  AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View v, int position,
				long id) {
			UserInfoDict thisUser = ((ProfileListAdapter) getListAdapter()).getItem(position);
			
			if(thisUser == null)
				return;
    		
			((PickUserActivity) getActivity()).goToUserById(thisUser.id);
		}
    };
    
    
    /**
     * Turns each element of the JSON array into a UserInfoDict, keeping order; an empty array
     * yields null, meaning no more users. The initial capacity of 30 matches the page size.
     */
    protected class ParseUsersAsyncTask extends AsyncTask<JsonNode, Void, List<UserInfoDict>> {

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
			if(responseObj == null) {
				wasLastResponseEmpty = true;
				// When even the first page is empty, an empty adapter is set so the ListFragment
				// swaps its progress indicator for the empty text.
				if(getListAdapter() == null) {
					setEmptyText("No Users Found");
					
					ProfileListAdapter listAdapter = new ProfileListAdapter(
							getSherlockActivity().getSupportActionBar().getThemedContext(),
		    				R.layout.simple_list_item_always_dark,
		    				new ArrayList<UserInfoDict>() );
					setListAdapter(listAdapter);
				}
			} else {
				addUsersToList(responseObj);
			}
		}    	
    }
    
    protected class ProfileListAdapter extends ArrayAdapter<UserInfoDict> {
		public ProfileListAdapter(Context context, int textViewResourceId,
				List<UserInfoDict> objects) {
			super(context, textViewResourceId, objects);
		}
    	
		

		/**
		 * Inflates a row and looks up its child views once, storing them in the tag so recycled
		 * rows skip findViewById; font and subpixel flags are likewise set only on inflation.
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View v = convertView;
			ProfileListViewHolder viewHolder;
			
			if (v == null) {
	            LayoutInflater vi = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	            v = vi.inflate(R.layout.profile_list_item, null);
	            
	            viewHolder = new ProfileListViewHolder();
	            viewHolder.photoView = (ImageView)v.findViewById(R.id.profile_list_item_user_photo);
	            viewHolder.nameView = (TextView)v.findViewById(R.id.profile_list_item_username);
	            
	            // Setup text properties
	            // Change font to thin
	    		FontHelper fontUtil = FontHelper.getInstance(getContext());
	    		viewHolder.nameView.setTypeface( fontUtil.getFont() );
	    		viewHolder.nameView.setPaintFlags( viewHolder.nameView.getPaintFlags() | Paint.SUBPIXEL_TEXT_FLAG);
	            
	            v.setTag(viewHolder);
			} else {
				viewHolder = (ProfileListViewHolder) v.getTag();
			}
			
			// The photo URL is the media base URL with the user's pic path appended; Picasso loads
			// it into the recycled ImageView, replacing any earlier request for that view.
			UserInfoDict user = getItem(position);
			
			// Set name
			viewHolder.nameView.setText(user.username);
			
			// Set image
			Picasso.with(getContext())
				.load(
					new StringBuilder(String.valueOf(ApiHelper.getMediaUrl()))
						.append(user.pic).toString()
				)
				.into(viewHolder.photoView);
				
			
			return v;
		}
		
		/**
		 * Caches a row's two child views between getView calls.
		 */
		class ProfileListViewHolder {
			ImageView photoView;
			TextView nameView;
		}
    }
}
