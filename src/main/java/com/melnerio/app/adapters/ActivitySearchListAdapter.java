/*
 * An ArrayAdapter of action rows for the add-activity search. getView reuses row views through a
 * view holder and picks each name's colour from the id list set by setActionsInWorkout. The filter
 * runs performFiltering off the UI thread over the allItems snapshot, and publishResults passes
 * the matches to the listener without touching the adapter. Calling setActionsInWorkout alone
 * redraws nothing; colours change only when getView next runs.
 */
package com.melnerio.app.adapters;

import android.content.Context;
import android.graphics.Paint;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.TextView;

import com.melnerio.app.R;
import com.melnerio.app.utils.FontHelper;

import java.util.ArrayList;
import java.util.Locale;

/**
 * Lists the actions to search, colouring those already in the workout green. The filter always
 * searches the full list given at construction and hands its result to the listener, which
 * refills the adapter.
 */
public class ActivitySearchListAdapter extends ArrayAdapter<ActivitySearchListAdapter.SearchActionItem> {
	private Context mContext;

	/**
	 * Starts empty, so every row is dark gray until setActionsInWorkout is called; the list given
	 * there is kept by reference, not copied.
	 */
	private ArrayList<Integer> actionIdsInWorkout;
	/**
	 * A copy of the full list, so clearing the adapter for a result does not shrink what is
	 * searched next.
	 */
	private ArrayList<SearchActionItem> allItems;
	private OnAddActivitySearchFilter listener;
	private Filter filter;

	public ActivitySearchListAdapter(Context context, int resource, int textViewResourceId,
			ArrayList<SearchActionItem> objects, OnAddActivitySearchFilter listener) {

		// ArrayAdapter shows and edits objects itself, so clear and add act on the caller's list;
		// allItems is copied below for that reason.
		super(context, resource, textViewResourceId, objects);
		mContext = context;
		actionIdsInWorkout = new ArrayList<Integer>();
		allItems = new ArrayList<SearchActionItem>(objects);
		this.listener = listener;
	}

	public void setActionsInWorkout(ArrayList<Integer> actionIdsInWorkout) {
		this.actionIdsInWorkout = actionIdsInWorkout;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View v = convertView;
		ActivityListItemViewHolder viewHolder;

		if (v == null) {
			viewHolder = new ActivityListItemViewHolder();

			// With a null parent, the layout params on the root of the row layout are ignored.
			v = LayoutInflater.from(mContext).inflate(R.layout.ui_track_add_activity_list_item, null);

			viewHolder.nameViewHeader = (TextView) v.findViewById(R.id.ui_track_add_activity_list_item_header_text);
			viewHolder.nameViewActivity = (TextView) v.findViewById(R.id.ui_track_add_activity_list_item_activity_text);
			viewHolder.dividerView = v.findViewById(R.id.ui_track_add_activity_list_item_divider);

			FontHelper fontUtil = FontHelper.getInstance(mContext);
			viewHolder.nameViewHeader.setTypeface(fontUtil.getFont());
			viewHolder.nameViewActivity.setTypeface(fontUtil.getFont());

			// Subpixel text rendering
			viewHolder.nameViewHeader.setPaintFlags(viewHolder.nameViewHeader.getPaintFlags() | Paint.SUBPIXEL_TEXT_FLAG);
			viewHolder.nameViewActivity.setPaintFlags(viewHolder.nameViewActivity.getPaintFlags() | Paint.SUBPIXEL_TEXT_FLAG);

			v.setTag(viewHolder);

		} else {
			viewHolder = (ActivityListItemViewHolder) v.getTag();
		}

		SearchActionItem action = this.getItem(position);

		// A null entry returns the row unchanged, so a recycled view keeps the text and colour it
		// last had.
		if (action != null) {
			viewHolder.nameViewHeader.setVisibility(View.GONE);
			viewHolder.nameViewActivity.setVisibility(View.VISIBLE);
			viewHolder.dividerView.setVisibility(View.VISIBLE);

			viewHolder.nameViewActivity.setText(action.name);
			// The int id is boxed, and Integer.equals compares values, so id 42 turns green when
			// 42 is in the list.
			if (actionIdsInWorkout.contains(action.action_id))
				viewHolder.nameViewActivity.setTextColor(0xFF8BC53F);//Green
			else
				viewHolder.nameViewActivity.setTextColor(0xFF333333);//Very Dark Gray
		}

		return v;
	}

	/**
	 * Keeps the actions whose name contains the query, ignoring case, in their original order.
	 */
	@Override
	public Filter getFilter() {
		if (filter == null) {
			filter = new Filter() {
				@Override
				protected FilterResults performFiltering(CharSequence constraint) {
					// A null constraint becomes the empty query, which every non-null name
					// contains, so all named items come back; " Run " becomes "run" and matches
					// "Treadmill Running".
					String query = constraint == null ? "" : constraint.toString().trim().toLowerCase(Locale.getDefault());
					ArrayList<SearchActionItem> found = new ArrayList<SearchActionItem>();
					for (SearchActionItem item : allItems) {
						// Items with a null name are never found, even for the empty query.
						if (item.name != null && item.name.toLowerCase(Locale.getDefault()).contains(query)) {
							found.add(item);
						}
					}

					FilterResults results = new FilterResults();
					results.values = found;
					results.count = found.size();
					return results;
				}

				@SuppressWarnings("unchecked")
				@Override
				protected void publishResults(CharSequence constraint, FilterResults results) {
					// Without a listener the result is dropped and the list shown stays as it was.
					if (listener != null) {
						listener.onActivitySearchFiltered((ArrayList<SearchActionItem>) results.values);
					}
				}
			};
		}
		return filter;
	}

	private static class ActivityListItemViewHolder {
		TextView nameViewHeader;
		TextView nameViewActivity;
		View dividerView;
	}

	public static class SearchActionItem {
		public String name;
		public int action_id;

		public SearchActionItem(String name, int action_id) {
			this.name = name;
			this.action_id = action_id;
		}

		@Override
		public String toString() {
			return name;
		}
	}

	/**
	 * Receives the result of a search, on the UI thread.
	 */
	public interface OnAddActivitySearchFilter {
		void onActivitySearchFiltered(ArrayList<SearchActionItem> filteredList);
	}
}
