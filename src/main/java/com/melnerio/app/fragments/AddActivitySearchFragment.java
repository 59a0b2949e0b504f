/*
 * Lets the user search every action stored in the local database through an edit text placed above
 * the list. On the first load it reads all actions sorted by name into mBaseArrayList and gives
 * the adapter a separate copy. Typing is debounced through a Handler: each edit cancels the
 * pending runnable and posts it again 150 ms later. The runnable either restores the full list or
 * starts the adapter's filter, and the filter reports back through onActivitySearchFiltered. Fast
 * scroll is on for the full list and off for partial results.
 */
package com.melnerio.app.fragments;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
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
import android.widget.ListView;
import android.widget.TextView;

import com.melnerio.app.R;
import com.melnerio.app.activities.TrackAddActivity;
import com.melnerio.app.adapters.ActivitySearchListAdapter;
import com.melnerio.app.adapters.ActivitySearchListAdapter.OnAddActivitySearchFilter;
import com.melnerio.app.adapters.ActivitySearchListAdapter.SearchActionItem;
import com.melnerio.app.db.DatabaseManager;
import com.melnerio.app.db.DbAction;

import java.util.ArrayList;

@SuppressLint("NewApi")
public class AddActivitySearchFragment extends AddActivityListFragment
	implements OnAddActivitySearchFilter {

	private EditText mSearchEditText; 
	private ImageButton mSearchCancelButton;
	
	private ArrayList<SearchActionItem> mBaseArrayList;
	private Handler filterHandler;
	
	/**
	 * Set to the number of loaded actions and compared against filtered result sizes. Because it
	 * is static, it is shared by every instance and stays -1 until a first load.
	 */
	private static int TOTAL_ACTIVITY_COUNT = -1;
	/**
	 * Trimmed terms of 1 or 2 characters never start a filter.
	 */
	private static int MIN_CHARS_BEFORE_SEARCH = 3;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// The fragment instance is kept when the activity is recreated, so mBaseArrayList,
		// filterHandler and the adapter survive, and onActivityCreated then skips the database
		// reload.
		setRetainInstance(true);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		LinearLayout root = new LinearLayout(getActivity());
		root.setOrientation(LinearLayout.VERTICAL);
		
		View headerView = getActivity().getLayoutInflater().inflate(R.layout.ui_track_add_activity_list_header, null);
		mSearchEditText = (EditText) headerView.findViewById(R.id.ui_track_add_activity_list_header_edittext);
		mSearchEditText.addTextChangedListener(searchTextWatcher);
		mSearchEditText.setOnEditorActionListener(searchEditorActionListener);
		mSearchCancelButton = (ImageButton) headerView.findViewById(R.id.ui_track_add_activity_list_header_button);
		mSearchCancelButton.setOnClickListener(onSearchChancelClick);
		// The search field starts empty, so there is nothing to cancel yet.
		mSearchCancelButton.setEnabled(false);// start in disabled state
		
		root.addView(headerView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		// The list view from the superclass is added below the header. The header wraps its
		// height, and the list fills the rest.
		View baseView = super.onCreateView(inflater, container, savedInstanceState);
		root.addView(baseView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		
		return root;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		getListView().requestFocus();
		if (getListAdapter() == null) {
			// load arraylist of actions from database table
			DatabaseManager dbManager = DatabaseManager.getSharedInstance(getActivity());
			DbAction[] allActions = dbManager.getAllActionsSortedByName();
			// The adapter gets its own copy, so clearing or refilling the adapter never changes
			// mBaseArrayList, which stays the source for restoring the full list.
			mBaseArrayList = new ArrayList<ActivitySearchListAdapter.SearchActionItem>(allActions.length);
			for (int i = 0; i < allActions.length; i++) {
				mBaseArrayList.add(new SearchActionItem(allActions[i].name, allActions[i].action_id));
			}
			ArrayList<SearchActionItem> listAdapterArrayList = new ArrayList<SearchActionItem>(mBaseArrayList);
			ActivitySearchListAdapter listAdapter = new ActivitySearchListAdapter(getActivity(),
				android.R.layout.simple_list_item_1, android.R.id.text1, listAdapterArrayList, this);
			listAdapter.setActionsInWorkout(((TrackAddActivity) getActivity()).getActionsAlreadyInWorkout());
			setListAdapter(listAdapter);
			
			// create handler for search filter thread work
			TOTAL_ACTIVITY_COUNT = mBaseArrayList.size();
			// filterHandler is only created here, alongside the adapter. The text watcher's
			// getListAdapter() null check ensures the handler exists before it is used.
			filterHandler = new Handler();
		}
	}
	
	public void updateActionsInWorkout() {
		ActivitySearchListAdapter listAdapter = (ActivitySearchListAdapter) getListAdapter();
		
		if (listAdapter != null) {
			listAdapter.setActionsInWorkout(((TrackAddActivity) getActivity()).getActionsAlreadyInWorkout());
			listAdapter.notifyDataSetChanged();
		}
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		
		if (outState.isEmpty()) {
			outState.putBoolean("fixin", true);
		}
	}
	
	@Override
	public void onPause() {
		super.onPause();
		// The soft keyboard is hidden only when the search field holds focus.
		if (mSearchEditText.isFocused()) {
			// hide keyboard
			InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(mSearchEditText.getWindowToken(), 0);
		}
	}
	
	@Override
	public void onResume() {
		super.onResume();
		getListView().setCacheColorHint(0);
		getListView().setDivider(null);
		getListView().setBackgroundColor(0xfff2f1f5);
		getListView().setScrollBarStyle(ListView.SCROLLBARS_INSIDE_OVERLAY);
		toggleFastScroll(true);
	}
	
	/**
	 * Turns fast scroll, the scrolling cache and scrollbar fading on or off together.
	 * Always-visible fast scroll is set only on Honeycomb (API 11) or later.
	 */
	private void toggleFastScroll(boolean on) {
		getListView().setFastScrollEnabled(on);
		getListView().setScrollingCacheEnabled(on);
		getListView().setScrollbarFadingEnabled(on);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			getListView().setFastScrollAlwaysVisible(on);
		}
	}
	
	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		// launch details dialog
		
		SearchActionItem actionItem = ((ActivitySearchListAdapter) getListAdapter()).getItem(position);
		int action_id = actionItem.action_id;
		
		((TrackAddActivity) getActivity()).showDetailsDialog(action_id);
	}
	
	/**
	 * Runs on the main thread after the debounce delay. An empty term restores every base item and
	 * fast scroll. A term of 3 or more characters starts filtering and hides the list until
	 * onActivitySearchFiltered shows it again. A term of 1 or 2 characters does nothing.
	 */
	private Runnable applyFilterRunnable = new Runnable() {
		@Override
		public void run() {
			if (mSearchEditText != null) {
				String searchTerm = mSearchEditText.getText().toString().trim();
				
				if (searchTerm.length() == 0) {
					((ActivitySearchListAdapter) getListAdapter()).clear();
					for (SearchActionItem actionItem : mBaseArrayList) {
						((ActivitySearchListAdapter) getListAdapter()).add(actionItem);
					}
					toggleFastScroll(true);
				} else if (searchTerm.length() >= MIN_CHARS_BEFORE_SEARCH) {
					((ActivitySearchListAdapter) getListAdapter()).getFilter().filter(searchTerm);
					setListShown(false);
				}
			}
		}
	};
	
	private TextWatcher searchTextWatcher = new TextWatcher() {
		@Override
		public void afterTextChanged(Editable s) {
			String search = s.toString().trim();
			
			if (getListAdapter() != null) {
				// enable the cancel search button
				if (search.length() > 0) {
					mSearchCancelButton.setEnabled(true);
				} else {
					mSearchCancelButton.setEnabled(false);
				}
				
				// For example, "r" and "ru" return here but still enable the cancel button. "run"
				// or clearing the field schedules the filter runnable.
				if (search.length() > 0 && search.length() < MIN_CHARS_BEFORE_SEARCH) {
					return; // allow user to type in a few chars before filtering again
				}

				// remove outstanding searches from the handler queue and start it back over again
				filterHandler.removeCallbacks(applyFilterRunnable);
				filterHandler.postDelayed(applyFilterRunnable, 150);
			}
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) { }

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) { }
	};
	
	private TextView.OnEditorActionListener searchEditorActionListener = new TextView.OnEditorActionListener() {
		@Override
		public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
			// force done, and hide soft keyboard
			InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
			// Returning true consumes the editor action, so no other handling of the done key
			// follows.
			return true;
		}
	};
	
	private View.OnClickListener onSearchChancelClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Clearing the text fires the text watcher, which disables this button and schedules
			// the full-list restore.
			mSearchEditText.setText("");
		}
	};

	@Override
	public void onActivitySearchFiltered(ArrayList<SearchActionItem> filteredList) {
		// update the list; empty means no items found
		setListShown(true);
		
		boolean overrideFastScroll = false;
		// For example, with 200 actions, a 12-item result replaces the rows and turns fast scroll
		// off. A 0-item result clears the rows and shows "No activities found." A 200-item result
		// leaves the adapter's rows unchanged and only turns fast scroll back on.
		if (filteredList.size() < TOTAL_ACTIVITY_COUNT) {
			overrideFastScroll = true;
		}
		
		if (overrideFastScroll) {
			if (filteredList.size() == 0) {
				toggleFastScroll(true);
				((ActivitySearchListAdapter) getListAdapter()).clear();
				setEmptyText("No activities found.");
			} else {
				toggleFastScroll(false);
				((ActivitySearchListAdapter) getListAdapter()).clear();
				for (SearchActionItem actionItem : filteredList) {
					((ActivitySearchListAdapter) getListAdapter()).add(actionItem);
				}
			}
		} else {
			toggleFastScroll(true);
		}
	}
}
