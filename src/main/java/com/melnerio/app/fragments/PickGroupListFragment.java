/*
 * Shows a scrollable list of groups to pick from, filled by the API either with one top-groups
 * request or, for USER lists, page by page as the list is scrolled to its end. Each request's
 * callback hands the JSON array to a background task that turns every element into a
 * GroupInfoDict. The task's result is merged into one GroupListAdapter, skipping entries already
 * present. Adapter items are saved to and restored from the instance state bundle. The callbacks
 * and the scroll listener share the empty-response flag and the page counter, which decide when
 * more is requested. Tapping a row asks the host activity to open that group by name.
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
import com.melnerio.app.activities.PickGroupActivity;
import com.melnerio.app.http.API;
import com.melnerio.app.http.OnAPICallCompleted;
import com.melnerio.app.model.oldapi.GroupInfoDict;
import com.melnerio.app.utils.ApiHelper;
import com.melnerio.app.utils.FontHelper;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class PickGroupListFragment extends SherlockListFragment {

	public enum PickGroupFragmentType {
		TOP(0), USER(1), SEARCH(2);

		private int val;

		PickGroupFragmentType(int val) {
			this.val = val;
		}

		public int value() {
			return val;
		}

		/**
		 * Scans the constants linearly and returns null when none has the given value, for example
		 * 5; with a null type loadMore requests nothing.
		 */
		public static PickGroupFragmentType getTypeByValue(int val) {

			for (PickGroupFragmentType type : PickGroupFragmentType.values()) {
				if (type.value() == val) {
					return type;
				}
			}
			return null;
		}
	}

	protected PickGroupFragmentType mType;

	/**
	 * Holds the latest request and the latest parse task; the scroll listener checks both so no
	 * new page is requested while either is running.
	 */
	protected AsyncTask<?, ?, ?> mLoadMoreAsyncTask;
	protected AsyncTask<?, ?, ?> mProcessAsyncTask;

	/**
	 * Set once a response holds no groups; from then on the scroll listener requests no further
	 * pages.
	 */
	private boolean wasLastResponseEmpty;

	/**
	 * Counts accepted responses and serves as the page index for the USER offsets.
	 */
	private int mPagesLoaded = 0;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		mType = PickGroupFragmentType.getTypeByValue(getArguments().getInt(
				"type"));

		// Restores groups saved by onSaveInstanceState before any view exists; the scroll listener
		// is attached later, in onActivityCreated.
		if (savedInstanceState != null) {
			if (savedInstanceState.containsKey("groups")) {
				try {
					GroupInfoDict[] groups = (GroupInfoDict[]) savedInstanceState
							.getParcelableArray("groups");
					addGroupsToList(Arrays.asList(groups));
				} catch (Exception e) {

				}
			}
		}
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		getListView().requestFocus();
		getListView().setOnItemClickListener(mListViewItemClickListener);

		// With no restored adapter the first page is requested. Otherwise an empty merge runs only
		// to attach the scroll listener, which addGroupsToList skips while getView() is null, as
		// it is during onCreate.
		if (getListAdapter() == null) {
			loadMore();
		} else {
			addGroupsToList(new ArrayList<GroupInfoDict>());
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {

		// Copies every adapter item into a Parcelable array under "groups". An empty or missing
		// adapter saves nothing, so the recreated fragment requests its data again.
		if (getListAdapter() != null && getListAdapter().getCount() > 0) {
			GroupInfoDict[] groups = new GroupInfoDict[getListAdapter()
					.getCount()];

			for (int indx = 0; indx < getListAdapter().getCount(); indx++) {
				groups[indx] = (GroupInfoDict) getListAdapter().getItem(indx);
			}

			outState.putParcelableArray("groups", groups);
		}

		super.onSaveInstanceState(outState);
	}

	/**
	 * USER pages are 30 items wide, so with two pages loaded the request covers offsets 60 to 90.
	 * TOP takes no range.
	 */
	protected void loadMore() {
		if (mType == PickGroupFragmentType.TOP) {
			mLoadMoreAsyncTask = API.getSharedInstance(getActivity())
					.getTopGroupsList(new OnLoadMoreResponse());

		} else if (mType == PickGroupFragmentType.USER) {
			mLoadMoreAsyncTask = API.getSharedInstance(getActivity())
					.getGroupsList(new OnLoadMoreResponse(),
							mPagesLoaded * 30, mPagesLoaded * 30 + 30);

		}
	}

	protected void addGroupsToList(List<GroupInfoDict> groups) {

		GroupListAdapter listAdapter;
		if (getListAdapter() != null) {
			listAdapter = (GroupListAdapter) getListAdapter();
		} else {
			listAdapter = new GroupListAdapter(getSherlockActivity()
					.getSupportActionBar().getThemedContext(),
					R.layout.simple_list_item_always_dark,
					new ArrayList<GroupInfoDict>());
			setListAdapter(listAdapter);

		}

		for (GroupInfoDict group : groups) {
			// getPosition compares with equals, so a group that is already listed is not added
			// twice, for example when a restored page is loaded again.
			if (listAdapter.getPosition(group) == -1) {
				listAdapter.add(group);
			}
		}

		listAdapter.notifyDataSetChanged();

		// Only USER lists page, and the listener needs the list view, so it is attached once rows
		// exist and the view has been created.
		if (listAdapter.getCount() > 0 && getView() != null
				&& mType == PickGroupFragmentType.USER) {
			getListView().setOnScrollListener(mListViewScrollListener);
		}
	}

	protected class OnLoadMoreResponse implements OnAPICallCompleted {

		@Override
		public void onAPICallCompleted(int responseCode, Object responseObj) {
			// Ignored unless the call returned 200 with a body and the fragment is still attached;
			// a failed call leaves mPagesLoaded unchanged, so the next scroll retries the same
			// range.
			if (responseCode == 200 && responseObj != null
					&& isAdded() == true) {

				mProcessAsyncTask = new ParseGroupsAsyncTask()
						.execute((JsonNode) responseObj);

				// Counted when the response is accepted, before parsing finishes, so the next
				// loadMore asks for the following range.
				mPagesLoaded++;
			}
		}

		public Context getContext() {
			return getActivity();
		}
	}

	protected class ParseGroupsAsyncTask extends
			AsyncTask<JsonNode, Void, List<GroupInfoDict>> {

		@Override
		protected List<GroupInfoDict> doInBackground(JsonNode... params) {

			JsonNode rootNode = params[0];
			List<GroupInfoDict> response;

			// An empty JSON array becomes null, which onPostExecute treats as the end of the data.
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

			// Drops the result if the fragment was detached or its view destroyed while parsing.
			if (!isAdded() || getView() == null) {
				return;
			}

			if (result == null) {
				wasLastResponseEmpty = true;
				// When the first response is empty, an empty adapter is set so the list shows the
				// empty text instead of the progress indicator.
				if (getListAdapter() == null) {
					setEmptyText("No Groups Found");
					GroupListAdapter emptyListAdapter = new GroupListAdapter(
							getSherlockActivity().getSupportActionBar()
									.getThemedContext(),
							R.layout.simple_list_item_always_dark,
							new ArrayList<GroupInfoDict>());
					setListAdapter(emptyListAdapter);
				}
			} else {
				addGroupsToList(result);
			}
		}

	}

	protected class GroupListAdapter extends ArrayAdapter<GroupInfoDict> {

		public GroupListAdapter(Context context, int resource,
				List<GroupInfoDict> objects) {
			super(context, resource, objects);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			View v = convertView;
			GroupListViewHolder viewHolder;

			// Inflates profile_list_item rather than the resource given to the constructor. The
			// two child views are cached in a holder tag, so recycled rows skip findViewById and
			// the font setup.
			if (v == null) {
				LayoutInflater vi = (LayoutInflater) getContext()
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				v = vi.inflate(R.layout.profile_list_item, null);

				viewHolder = new GroupListViewHolder();

				viewHolder.photoView = (ImageView) v
						.findViewById(R.id.profile_list_item_user_photo);
				viewHolder.nameView = (TextView) v
						.findViewById(R.id.profile_list_item_username);

				// set the font
				FontHelper fontUtil = FontHelper.getInstance(getContext());
				viewHolder.nameView.setTypeface(fontUtil.getFont());
				viewHolder.nameView.setPaintFlags(viewHolder.nameView
						.getPaintFlags() | Paint.SUBPIXEL_TEXT_FLAG);

				v.setTag(viewHolder);

			} else {
				viewHolder = (GroupListViewHolder) v.getTag();
			}

			GroupInfoDict group = getItem(position);
			viewHolder.nameView.setText(group.name);
			Picasso.with(getContext()).load("" + ApiHelper.getMediaUrl() + group.pic).into(viewHolder.photoView);

			return v;
		}

		class GroupListViewHolder {
			TextView nameView;
			ImageView photoView;
		}

	}

	private AbsListView.OnScrollListener mListViewScrollListener = new AbsListView.OnScrollListener() {

		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {

		}

		@Override
		public void onScroll(AbsListView view, int firstVisibleItem,
				int visibleItemCount, int totalItemCount) {

			// True once the last item is visible: with the first visible at 25, 5 visible and 30
			// in total, 30 > 29 triggers a load.
			boolean loadMore = firstVisibleItem + visibleItemCount > totalItemCount - 1;

			if (loadMore && wasLastResponseEmpty == false) {

				if ((mLoadMoreAsyncTask == null || mLoadMoreAsyncTask.getStatus() != AsyncTask.Status.RUNNING)
						&& (mProcessAsyncTask == null || mProcessAsyncTask
								.getStatus() != AsyncTask.Status.RUNNING)) {

					loadMore();
				}
			}
		}
	};

	private AdapterView.OnItemClickListener mListViewItemClickListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {

			// The host activity must be a PickGroupActivity; it opens the tapped group by its
			// name.
			GroupInfoDict thisGroup = ((GroupListAdapter) getListAdapter())
					.getItem(position);

			((PickGroupActivity) getActivity()).goToGroupByName(thisGroup.name);

		}

	};

}
