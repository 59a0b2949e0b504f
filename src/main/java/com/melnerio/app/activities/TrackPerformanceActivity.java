/*
 * Shows one action's logged history and personal records in two action-bar tabs, each holding a
 * PerformanceFragment picked by a "prs" argument. Each fragment first parses a cached API response
 * stored in the database, then requests fresh data from the server; the first server response is
 * saved back as the cache. Parsing runs on an AsyncTask that turns a JSON object keyed by date
 * into a TreeMap, which addHistoryToList flips newest-first into an expandable list of dates with
 * their sets. The action's efforts are read from the database once and shared by both tabs when
 * drawing set rows. A request still running when a fragment pauses is cancelled and sent again on
 * resume.
 */
package com.melnerio.app.activities;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.ActionBar.Tab;
import com.actionbarsherlock.app.ActionBar.TabListener;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.MenuItem;
import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.melnerio.app.Constants;
import com.melnerio.app.R;
import com.melnerio.app.db.DatabaseManager;
import com.melnerio.app.db.DbEffort;
import com.melnerio.app.fragments.FTExpandableListViewFragment;
import com.melnerio.app.http.API;
import com.melnerio.app.http.OnAPICallCompleted;
import com.melnerio.app.model.oldapi.ActionHistoryInfoDict;
import com.melnerio.app.utils.Logger;
import com.melnerio.app.utils.TrackHelper;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.TreeMap;

public class TrackPerformanceActivity extends SherlockFragmentActivity {
	
	/**
	 * From the "action_id" extra; -1 marks it as missing.
	 */
	private int mActionId;
	private String mActionName;
	/**
	 * A yyyyMMdd date nine months back, used as the lower bound of the history request; the
	 * records request does not use it.
	 */
	private String afterDate;
	
	/**
	 * Filled lazily by getActionEfforts and null until its first call.
	 */
	private DbEffort[] mActionEfforts;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The tabs' fragments are made anew below; saved ones are not restored, as their inner
		// class can't be instantiated by the framework.
		super.onCreate(null);
		
		this.setContentView(R.layout.ui_track_performance);
		
		mActionId = getIntent().getIntExtra("action_id", -1);
		mActionName = getIntent().getStringExtra("action_name");

		// finish() does not end the method; the setup below still runs before the activity closes.
		if(mActionName == null || mActionId == -1) {
			Logger.log(Log.ERROR, Constants.TAG, "TrackPerformanceActivity called without action_name or action_id!");
			this.finish();
		}
		
		this.getSupportActionBar().setTitle(mActionName);
		this.getSupportActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
		this.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		this.getSupportActionBar().setIcon(R.drawable.feed_type_everyone);
		
		// History is requested for the last nine months
		SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMdd");
		// Calendar.add rolls the year back as needed, so month 3 minus nine months gives month 6
		// of the year before.
		Calendar calendarNineMonthsPrior = Calendar.getInstance();
		calendarNineMonthsPrior.add(Calendar.MONTH, -9);
		afterDate = formatter.format(calendarNineMonthsPrior.getTime());

		// Both tabs use one fragment class; the "prs" flag picks which request and cache key it
		// uses.
		PerformanceFragment historyFragment = new PerformanceFragment();
		Bundle b = new Bundle(); b.putBoolean("prs", false);
		historyFragment.setArguments(b);
		PerformanceFragment prsFragment = new PerformanceFragment();
		b = new Bundle(); b.putBoolean("prs", true);
		prsFragment.setArguments(b);
		
		// Each tab listener holds its own fragment instance and adds, attaches or detaches it as
		// tabs change.
		Tab tab = this.getSupportActionBar().newTab();
		tab.setText("History");
		tab.setTabListener(new PickTypeTabListener(historyFragment));
		this.getSupportActionBar().addTab(tab);
		tab = this.getSupportActionBar().newTab();
		tab.setText("Personal Records");
		tab.setTabListener(new PickTypeTabListener(prsFragment));
		this.getSupportActionBar().addTab(tab);
	}
	
	/**
	 * The array is kept after the first read; if the database returns null, the read repeats on
	 * each call.
	 */
	protected DbEffort[] getActionEfforts() {
		if(mActionEfforts != null) {
			return mActionEfforts;
		}
		
		DatabaseManager dbManager = DatabaseManager.getSharedInstance(this);
		mActionEfforts = dbManager.getEffortsForAction(mActionId);
		return mActionEfforts;
	}
	
	/**
	 * A non-static inner class, so it reaches the activity's mActionId, afterDate and
	 * getActionEfforts directly.
	 */
	private class PerformanceFragment extends FTExpandableListViewFragment implements OnAPICallCompleted {
		private PerformanceExpandableListAdapter mListAdapter;

		/**
		 * Set by the first successful server response; it stops a later cache parse from sending
		 * another request.
		 */
		private boolean mAlreadyUpdatedFromServer = false;
		
		/**
		 * The latest API request task, kept so onPause can cancel it.
		 */
		private AsyncTask<?, ?, ?> mAsyncTask = null;
		
		/**
		 * True when onPause cut off a running request, which onResume then sends again.
		 */
		private boolean mRequestPending = false;
		
		/**
		 * Counts successful server responses; only the first, at count 0, is written to the cache.
		 */
		private int mNumPagesLoaded = 0;
		
		private boolean mForPRs;
		
		@Override
		public void onActivityCreated(Bundle savedInstanceState) {
			super.onActivityCreated(savedInstanceState);
			
			// Read before loading, since it chooses the request and the cache key.
			mForPRs = getArguments().getBoolean("prs", false);
			mRequestPending = false;
			setupListView();
			tryToLoadAndParseAGs();
		}
		@Override
		public void onPause() {
			super.onPause();
			if(mAsyncTask != null) {
				// Recorded before cancelling: a task that already finished needs no resend.
				mRequestPending = mAsyncTask.getStatus() != AsyncTask.Status.FINISHED;
				mAsyncTask.cancel(true);
				mAsyncTask = null;
			}
		}
		@Override
		public void onResume() {
			super.onResume();
			if(mRequestPending) {
				mRequestPending = false;
				if(mForPRs) {
					mAsyncTask = API.getSharedInstance(getApplicationContext()).getActivityPRsForUser(this, mActionId);
				} else {
					mAsyncTask = API.getSharedInstance(getApplicationContext()).getActivityLogForUser(this, mActionId, afterDate);
				}
			}
		}
		/**
		 * Zero colours clear the background, dividers and group indicator; the progress view stays
		 * until a parse ends and calls showListView.
		 */
		private void setupListView() {
			mNumPagesLoaded = 0;
			this.getListView().setBackgroundResource(0);
			this.getListView().setCacheColorHint(0);
			this.getListView().setChildDivider(new ColorDrawable(0));
			this.getListView().setGroupIndicator(new ColorDrawable(0));
			showProgressView();
		}
		private void tryToLoadAndParseAGs() {
			try {
				DatabaseManager dbManager = DatabaseManager.getSharedInstance(getActivity());
				// For action 42 the key is "track_performance_42" for history and
				// "track_performance_prs_42" for records.
				String cacheKey = "track_performance_";
				if(mForPRs) {
					cacheKey += "prs_";
				}
				cacheKey += mActionId;
				String cachedResponse = dbManager.getCachedAPIResponse(cacheKey);

				// On a cache hit the cached data is shown first and the server request follows
				// from onPostExecute; on a miss the server is asked directly.
				if(cachedResponse != null && cachedResponse.length() > 0) {
					JsonFactory f = new JsonFactory();
					JsonParser jp = f.createJsonParser(cachedResponse);
					ObjectMapper mapper = new ObjectMapper();
					JsonNode rootNode = mapper.readValue(jp, JsonNode.class);
					new ParseActionGroupsAsyncTask(true).execute(rootNode);
				} else {		
					if(mForPRs) {
						mAsyncTask = API.getSharedInstance(getApplicationContext()).getActivityPRsForUser(this, mActionId);
					} else {
						mAsyncTask = API.getSharedInstance(getApplicationContext()).getActivityLogForUser(this, mActionId, afterDate);
					}
				}
			} catch (Exception e) {
				Logger.log(Log.ERROR, Constants.TAG, "Error while trying to load track perfromance history data from cache");
				
				// Any error while reading or parsing the cache falls back to a server request.
				if(mForPRs) {
					mAsyncTask = API.getSharedInstance(getApplicationContext()).getActivityPRsForUser(this, mActionId);
				} else {
					mAsyncTask = API.getSharedInstance(getApplicationContext()).getActivityLogForUser(this, mActionId, afterDate);
				}
			}
		}

		/**
		 * Responses other than 200, or with a null body, are ignored and leave the screen as it
		 * is.
		 */
		public void onAPICallCompleted(int responseCode, Object object) {
			if(responseCode == 200) {
				if(object != null) {
					JsonNode rootNode = (JsonNode)object;
					
					if(!mAlreadyUpdatedFromServer) {
						// Set before the parse starts, so that parse and any cache parse still
						// running skip their follow-up request.
						mAlreadyUpdatedFromServer = true;
					}
					
					(new ParseActionGroupsAsyncTask(false)).execute(rootNode);
					
					// Only the first server response overwrites the cache; a save failure is
					// logged and the display goes on.
					if(mNumPagesLoaded == 0) {
						try {
							String cacheKey = "track_performance_";
							if(mForPRs) {
								cacheKey += "prs_";
							}
							cacheKey += mActionId;
							DatabaseManager dbManager = DatabaseManager.getSharedInstance(getActivity());
							dbManager.putCachedAPIResponse(cacheKey, rootNode.toString());							
						} catch (Exception e) {
							Logger.log(Log.WARN, Constants.TAG, "Database error while trying to save " +
									"cached performance history for " + mActionId);
							e.printStackTrace();
						}
					}
					
					mNumPagesLoaded++;
				}
			}
		}
		
		// Parses a JSON object of date keys -> arrays of sets into a date-sorted map
		private class ParseActionGroupsAsyncTask extends AsyncTask<JsonNode, Void, TreeMap<Long, ArrayList<ActionHistoryInfoDict>>> {
			private boolean mFromCache;
			
			public ParseActionGroupsAsyncTask(boolean fromCache) {
				mFromCache = fromCache;
			}
			
			@Override
			protected TreeMap<Long, ArrayList<ActionHistoryInfoDict>> doInBackground(JsonNode... lists) {
				// The input is an object keyed by date strings; an empty one yields null, shown as
				// the empty message.
				JsonNode list = lists[0];
				if(list.size() == 0) {
					return null;
				}
				
				TreeMap<Long, ArrayList<ActionHistoryInfoDict>> response = new TreeMap<Long, ArrayList<ActionHistoryInfoDict>>();
				
				List<String> fieldNames = new ArrayList<String>();
				@SuppressWarnings("unchecked")
				Iterator<String> it = (Iterator<String>)list.fieldNames();
				while(it.hasNext()) {
				    fieldNames.add(it.next());
				}
				
				// The TreeMap orders by time whatever this loop's order; fields parsing to the
				// same time overwrite each other, and the earlier field, put last, wins.
				for(int fieldIndex = fieldNames.size() - 1; fieldIndex >= 0; fieldIndex--) {
					String fieldName = fieldNames.get(fieldIndex);
					
					JsonNode setEntries = list.get(fieldName);
					ArrayList<ActionHistoryInfoDict> ahSets = new ArrayList<ActionHistoryInfoDict>(setEntries.size());
					
					for(int setIndex = 0; setIndex < setEntries.size(); setIndex++) {
						ahSets.add(new ActionHistoryInfoDict(setEntries.get(setIndex)));
					}
					
					// "yyyy-MM-dd" parses a key to local midnight of that day.
					SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
					long datetime;
					
					try {
						datetime = formatter.parse(fieldName).getTime();
					} catch(Exception ex) {
						Logger.log(Log.WARN, Constants.TAG, "Unable to parse date in AHSet");
						ex.printStackTrace();
						datetime = Calendar.getInstance().getTimeInMillis();
					}
					
					response.put(datetime, ahSets);
				}
				
				return response;
			}
			
			@Override
			protected void onPostExecute(TreeMap<Long, ArrayList<ActionHistoryInfoDict>> result) {
				showListView();
				
				if(result == null || result.size() == 0) {
					if(mForPRs) {
						getEmptyTextView().setText("No PRs found!");
					} else {
						getEmptyTextView().setText("No history found!");
					}
				} else {
					addHistoryToList(result);
				}
				
				// Runs only after a cache parse when no server response has come; server parses
				// pass false and never start another request.
				if(mFromCache && !mAlreadyUpdatedFromServer) {
					if(mForPRs) {
						// Load from server now.
						mAsyncTask = API.getSharedInstance(getApplicationContext()).getActivityPRsForUser(PerformanceFragment.this, mActionId);
					} else {
						mAsyncTask = API.getSharedInstance(getApplicationContext()).getActivityLogForUser(PerformanceFragment.this, mActionId, afterDate);
					}
				}
			}
		}
		
		// Needs to map TreeMap of Dates -> ASAHs into ArrayList of Dates -> ArrayList<ASAHs>
		private void addHistoryToList(TreeMap<Long, ArrayList<ActionHistoryInfoDict>> history) {
			// TreeMap keys ascend, so they are copied and reversed to put the newest date at group
			// 0: keys 100, 200, 300 become dates 300, 200, 100, with sets matched by index.
			Long[] dateArray = new Long[history.size()];
			history.keySet().toArray(dateArray);
			
			ArrayList <Long> dates = new ArrayList<Long>(dateArray.length);
			for(int dateIndex = dateArray.length - 1; dateIndex >= 0; dateIndex--) {
				dates.add(dateArray[dateIndex]);
			}
			
			ArrayList <ArrayList<ActionHistoryInfoDict>> sets = new ArrayList<ArrayList<ActionHistoryInfoDict>>();

			for(int dateIndex = 0; dateIndex < dates.size(); dateIndex++) {
				sets.add(history.get(dates.get(dateIndex)));
			}
			
			// A new adapter replaces the list each time, so a server parse replaces what the cache
			// parse showed.
			mListAdapter = new PerformanceExpandableListAdapter(dates, sets);
			this.getListView().setAdapter(mListAdapter);
		}
		
		/**
		 * Groups and children are parallel lists: mChildren.get(i) holds the sets for date
		 * mGroups.get(i).
		 */
		private class PerformanceExpandableListAdapter extends BaseExpandableListAdapter { 
			private ArrayList<Long> mGroups;
			private ArrayList<ArrayList<ActionHistoryInfoDict>> mChildren;
							
		    public PerformanceExpandableListAdapter(ArrayList<Long> groups, ArrayList<ArrayList<ActionHistoryInfoDict>> children) {
		    	super();
		    	mGroups = groups;
		    	mChildren = children;
		    }
		    
		    public int getGroupCount() {
		    	return (mGroups == null ? 0 : mGroups.size());
		    }

		    public int getChildrenCount(int groupPosition) {
		    	return (mChildren == null ? 0 : mChildren.get(groupPosition).size());
		    }

		    public Object getGroup(int groupPosition) {
		        return mGroups.get(groupPosition);
		    }

		    public Object getChild(int groupPosition, int childPosition) {
		    	return mChildren.get(groupPosition).get(childPosition);
		    }

		    /**
		     * Ids are positions, and hasStableIds reports them as stable.
		     */
		    public long getGroupId(int groupPosition) {
		        return groupPosition;
		    }

		    public long getChildId(int groupPosition, int childPosition) {
		        return childPosition;
		    }

		    public boolean hasStableIds() {
		        return true;
		    }

		    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
		        LayoutInflater inflater = (LayoutInflater) getApplicationContext().getSystemService( 
		                Context.LAYOUT_INFLATER_SERVICE ); 

		        View v = inflater.inflate(R.layout.track_performance_list_item, null); 

		        TextView titleView = (TextView)v.findViewById(R.id.track_performance_list_item_date);
		        
		        // The group's millisecond key is shown as a long date in the device's locale
		        // format.
		        String timestamp = DateFormat.getLongDateFormat(getApplicationContext()).format(new Date((Long)getGroup(groupPosition)));
		        titleView.setText(timestamp);

		        // Each group is expanded as soon as it is drawn collapsed, so every date shows its
		        // sets and the list cannot stay collapsed.
		        if(!isExpanded) {
		        	PerformanceFragment.this.getListView().expandGroup(groupPosition);
		        }
		        
		        return v; 
		    }
		 
		    public boolean isChildSelectable(int groupPosition, int childPosition) {
		    	return false;
		    }

		    /**
		     * Each set row is built from its position, its data and the action efforts shared by
		     * both tabs.
		     */
		    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
		        ActionHistoryInfoDict child = (ActionHistoryInfoDict) getChild(groupPosition, childPosition);
		        
	        	return TrackHelper.getDisplayViewForEffort(PerformanceFragment.this.getActivity(), childPosition, child,
	        			TrackPerformanceActivity.this.getActionEfforts());
		    }
		    
		}


		/**
		 * Returns the host activity, which is null while the fragment is not attached.
		 */
		public Context getContext() {
			return getActivity();
		}
	}
	
	private class PickTypeTabListener implements TabListener {
		private PerformanceFragment mFragment;
		
		public PickTypeTabListener(PerformanceFragment fragment) {
			mFragment = fragment;
		}
		
	    /**
	     * The first selection adds the fragment to the container and retains its instance; later
	     * selections reattach the detached instance.
	     */
	    public void onTabSelected(Tab tab, FragmentTransaction ft) {
	    	if(mFragment.isDetached()) {
				ft.attach(mFragment);
			} else {
				ft.add(R.id.ui_track_performance_fragment_container, mFragment);
				mFragment.setRetainInstance(true);
			}
	    }

	    public void onTabUnselected(Tab tab, FragmentTransaction ft) {
	    	ft.detach(mFragment);
	    }

	    public void onTabReselected(Tab tab, FragmentTransaction ft) {
	    }
	}
	
	/**
	 * Home finishes without setting a result, then plays the slide-out animation.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    switch (item.getItemId()) {
	        case android.R.id.home:
	            finish();
	            overridePendingTransition(0, R.anim.slide_right_out);
	            return true;
	    }
	    return super.onOptionsItemSelected(item);
	}

	/**
	 * Default back handling, followed by the same slide-out animation as home.
	 */
	public void onBackPressed() {
		super.onBackPressed();
		overridePendingTransition(0, R.anim.slide_right_out);
    }
}
