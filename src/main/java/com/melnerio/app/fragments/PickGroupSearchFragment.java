/*
 * Turns the group list into a name search, with a text field placed above the inherited list view.
 * A query runs 150 ms after the last edit, once the trimmed text has at least
 * MIN_CHARS_BEFORE_SEARCH characters. Clearing the text cancels pending work and empties the list.
 * Searches reuse the parent's task fields, so a new query cancels a running request or parse
 * before it starts. Each parsed result replaces the list rather than being appended. Overriding
 * loadMore turns off the parent's paging, and a progress indicator covers the list from the query
 * until its result or its failure.
 */
package com.melnerio.app.fragments;

import android.content.Context;
import android.graphics.Color;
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
import com.melnerio.app.model.oldapi.GroupInfoDict;

import java.util.ArrayList;
import java.util.List;

public class PickGroupSearchFragment extends
		PickGroupListFragment {

	private EditText mSearchEditText;
	private Handler searchHandler;
	private ImageButton mSearchCancelButton;

	private static int MIN_CHARS_BEFORE_SEARCH = 3;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Overrides the value the parent has just read from the arguments, so this fragment
		// searches whatever type they give.
		mType = PickGroupFragmentType.SEARCH;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		LinearLayout root = new LinearLayout(getActivity());
		root.setOrientation(LinearLayout.VERTICAL);

		View headerView = this.getActivity().getLayoutInflater()
				.inflate(R.layout.ui_track_add_activity_list_header, null);
		headerView.setBackgroundColor(Color.TRANSPARENT);
		mSearchEditText = (EditText) headerView
				.findViewById(R.id.ui_track_add_activity_list_header_edittext);
		mSearchEditText.setHint("Enter a group's name");

		mSearchCancelButton = (ImageButton) headerView.findViewById(R.id.ui_track_add_activity_list_header_button);
		mSearchCancelButton.setOnClickListener(onSearchCancelClick);
		mSearchCancelButton.setEnabled(false);

		root.addView(headerView, new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT));

		// The parent's ListFragment view, with its list and progress container, fills the space
		// under the search header.
		View baseView = super.onCreateView(inflater, container,
				savedInstanceState);
		root.addView(baseView, new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.MATCH_PARENT));

		return root;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		searchHandler = new Handler();

		// Replaces any adapter the parent restored in onCreate, so the list starts empty; the
		// parent's loadMore call just before this does nothing here.
		GroupListAdapter listAdapter = new GroupListAdapter(
				getSherlockActivity().getSupportActionBar()
						.getThemedContext(),
				R.layout.simple_list_item_always_dark,
				new ArrayList<GroupInfoDict>());
		setListAdapter(listAdapter);

		// The text is cleared before the watcher is added, so this reset does not schedule a
		// search.
		mSearchEditText.setText("");
		mSearchEditText.addTextChangedListener(searchTextWatcher);
		mSearchEditText.setOnEditorActionListener(searchEditorActionListener);

	}

	@Override
	public void onDestroy() {
		if (searchHandler != null) {
			// Drops a pending search so it cannot run after the fragment is destroyed.
			searchHandler.removeCallbacks(doSearchRunnable);
		}
		if (mSearchEditText != null) {
			mSearchEditText.removeTextChangedListener(searchTextWatcher);
		}
		super.onDestroy();
	}

	@Override
	protected void loadMore() {
		// don't do anything (no pages with search)
	}

	@Override
	public void onPause() {
		super.onPause();

		if (mSearchEditText.isFocused()) {
			InputMethodManager imm = (InputMethodManager) getActivity()
					.getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(mSearchEditText.getWindowToken(), 0);
		}
	}

	private TextWatcher searchTextWatcher = new TextWatcher() {
		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {

		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {

		}

		@Override
		public void afterTextChanged(Editable s) {

			String searchCriteria = s.toString().trim();

			// Nothing happens until onActivityCreated has set the adapter.
			if (getListAdapter() != null) {
				if (searchCriteria.length() > 0) {
					mSearchCancelButton.setEnabled(true);
				} else {
					mSearchCancelButton.setEnabled(false);
				}

				// Lengths 1 and 2 schedule nothing, while empty text is scheduled so the runnable
				// can clear the list. Each qualifying edit removes the pending run and posts a new
				// one, so typing "abcd" quickly produces one query, for "abcd".
				if (searchCriteria.length() <= 0
						|| searchCriteria.length() >= MIN_CHARS_BEFORE_SEARCH) {

					searchHandler.removeCallbacks(doSearchRunnable);
					searchHandler.postDelayed(doSearchRunnable, 150);
				}
			}
		}
	};

	private TextView.OnEditorActionListener searchEditorActionListener = new TextView.OnEditorActionListener() {

		@Override
		public boolean onEditorAction(TextView v,
				int actionId, KeyEvent event) {

			InputMethodManager imm = (InputMethodManager) getActivity()
					.getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
			// Returning true consumes the editor action, so the field only hides the keyboard.
			return true;

		}
	};

	private Runnable doSearchRunnable = new Runnable() {

		@Override
		public void run() {
			if (mSearchEditText != null) {

				// The text is read at run time, so if "abc" became "ab" before the delay ended,
				// the run finds 2 characters and does nothing.
				String searchCriteria = mSearchEditText.getText()
						.toString().trim();

				if (searchCriteria.length() == 0) {
					// Stops a query that is still running so its results do not refill the list.
					if (mLoadMoreAsyncTask != null) {
						mLoadMoreAsyncTask.cancel(true);
					}
					if (mProcessAsyncTask != null) {
						mProcessAsyncTask.cancel(true);
					}
					setListShown(true);
					setEmptyText("");
					((GroupListAdapter) getListAdapter()).clear();
				} else if (searchCriteria.length() >= MIN_CHARS_BEFORE_SEARCH) {

					if (mLoadMoreAsyncTask != null
							&& mLoadMoreAsyncTask.getStatus() == AsyncTask.Status.RUNNING) {
						mLoadMoreAsyncTask.cancel(true);
					}

					if (mProcessAsyncTask != null
							&& mProcessAsyncTask.getStatus() == AsyncTask.Status.RUNNING) {
						mProcessAsyncTask.cancel(true);
					}

					// The search request is stored in mLoadMoreAsyncTask so the next query can
					// cancel it.
					mLoadMoreAsyncTask = API
							.getSharedInstance(getActivity())
							.searchForGroupByName(
									new OnLoadMoreSearchResponse(), searchCriteria);

					// Shows progress until ParseGroupsSearchAsyncTask finishes or the search fails.
					setListShown(false);
				}
			}
		}

	};

	private View.OnClickListener onSearchCancelClick = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// Goes through the text watcher, which enables the clearing path of doSearchRunnable.
			mSearchEditText.setText("");
		}
	};

	private class OnLoadMoreSearchResponse implements OnAPICallCompleted {

		@Override
		public void onAPICallCompleted(int responseCode, Object responseObj) {
			// On a non-200 status or an empty body, the progress indicator is hidden again while
			// the fragment is attached, and the previous rows stay.
			if (responseCode == 200 && responseObj != null
					&& isAdded() == true) {

				mProcessAsyncTask = new ParseGroupsSearchAsyncTask()
						.execute((JsonNode) responseObj);

			} else if (isAdded()) {
				setListShown(true);
			}
		}

		public Context getContext() {
			return getActivity();
		}
	}

	protected class ParseGroupsSearchAsyncTask extends
			AsyncTask<JsonNode, Void, List<GroupInfoDict>> {

		@Override
		protected List<GroupInfoDict> doInBackground(JsonNode... params) {

			JsonNode rootNode = params[0];
			List<GroupInfoDict> response;

			// An empty array becomes null, which is shown as the empty text.
			if (rootNode.size() == 0) {
				response = null;
			} else {
				response = new ArrayList<GroupInfoDict>(30);

				for (int groupIndex = 0; groupIndex < rootNode.size(); groupIndex++) {

					response.add(new GroupInfoDict(rootNode.get(groupIndex)));
				}
			}

			return response;

		}

		@Override
		protected void onPostExecute(List<GroupInfoDict> result) {

			// Skips results that arrive after the fragment has lost its view.
			if (!isAdded() || getView() == null) {
				return;
			}

			setListShown(true);
			// The rows of the previous query are replaced.
			((GroupListAdapter) getListAdapter()).clear();

			if (result == null) {
				setEmptyText("No Groups Found");
			} else {
				addGroupsToList(result);
			}
		}

	}

}
