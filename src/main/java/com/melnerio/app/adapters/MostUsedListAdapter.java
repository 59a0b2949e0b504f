/*
 * Lists actions by name in the track-add-activity row layout, coloring each one green if its id is
 * in the workout's action id list and dark gray otherwise. The header text of the layout stays
 * hidden for every row.
 */
package com.melnerio.app.adapters;

import android.content.Context;
import android.graphics.Paint;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.melnerio.app.R;
import com.melnerio.app.utils.FontHelper;

import java.util.ArrayList;

public class MostUsedListAdapter extends ArrayAdapter<MostUsedListAdapter.MostUsedAction> {
	private Context mContext;
	
	/**
	 * Starts empty, so every row is gray until the list is set.
	 */
	private ArrayList<Integer> actionIdsInWorkout;
	
	public MostUsedListAdapter(Context context, int resource,
			int textViewResourceId, ArrayList<MostUsedAction> objects) {
		
		super(context, resource, textViewResourceId, objects);
		mContext = context;
		actionIdsInWorkout = new ArrayList<Integer>();
	}
	
	/**
	 * Stores the given list as it is; rows recolor only when getView next runs, since no refresh
	 * is triggered here.
	 */
	public void setActionsInWorkout(ArrayList<Integer> actionIdsInWorkout){
		this.actionIdsInWorkout = actionIdsInWorkout;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View v = convertView;
		ActivityListItemViewHolder viewHolder;
		
		// Fonts and paint flags are set only when the view is inflated; recycled views keep them
		// through their holder.
		if (v == null) {
			viewHolder = new ActivityListItemViewHolder();
			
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
		
		MostUsedAction action = this.getItem(position);
		
		// A null item leaves a recycled view showing its previous content.
		if(action != null) {
			viewHolder.nameViewHeader.setVisibility(View.GONE);
			viewHolder.nameViewActivity.setVisibility(View.VISIBLE);
			viewHolder.dividerView.setVisibility(View.VISIBLE);
			
			viewHolder.nameViewActivity.setText(action.name);
			if(actionIdsInWorkout.contains(action.action_id))
				viewHolder.nameViewActivity.setTextColor(0xFF8BC53F);//Green
			else
				viewHolder.nameViewActivity.setTextColor(0xFF333333);//Very Dark Gray
		}
		
		return v;
	}
	
	private static class ActivityListItemViewHolder {
		TextView nameViewHeader;
		TextView nameViewActivity;
		View dividerView;
	}
	
	/**
	 * Plain holder for one list entry; the adapter's getView uses only name and action_id.
	 */
	public static class MostUsedAction {
		public String name;
		public int count;
		public int action_id;
		
		public MostUsedAction(String name, int count, int id) {
			this.name = name;
			this.count = count;
			this.action_id = id;
		}
	}
}
