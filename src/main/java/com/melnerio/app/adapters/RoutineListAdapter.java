/*
 * Lists action groups by name, using a layout that also contains a header text and a divider.
 * Every bound row hides the header and shows the name and the divider. Rows reuse a view holder
 * kept in the root view's tag, and fonts are set only when a row is first inflated.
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
import com.melnerio.app.model.oldapi.ActionGroupInfoDict;
import com.melnerio.app.utils.FontHelper;

import java.util.ArrayList;

public class RoutineListAdapter extends ArrayAdapter<ActionGroupInfoDict> {

    /**
     * Used to inflate rows and fetch fonts.
     */
    private Context mContext;
    
    /**
     * The resource ids go to ArrayAdapter, but getView inflates its own fixed layout instead.
     */
    public RoutineListAdapter(Context context, int resource, int textViewResourceId, ArrayList<ActionGroupInfoDict> items) {
        super(context, resource, textViewResourceId, items);
        mContext = context;
    }
    
    /**
     * Caches the header text, the name text and the divider of one row.
     */
    private static class ActivityListItemViewHolder {
    	TextView nameViewHeader;
    	TextView nameViewActivity;
    	View dividerView;
    }
    
    @Override
    public View getView(int position, View v, ViewGroup parent) {
    	ActivityListItemViewHolder viewHolder = null;

    	// The layout is inflated once per new row; a recycled row brings back its holder from the
    	// tag.
    	if(v == null) {
    		viewHolder = new ActivityListItemViewHolder();
    		v = LayoutInflater.from(mContext).inflate(R.layout.ui_track_add_activity_list_item, null);
    		viewHolder.nameViewHeader = (TextView)v.findViewById(R.id.ui_track_add_activity_list_item_header_text);
    		viewHolder.nameViewActivity = (TextView)v.findViewById(R.id.ui_track_add_activity_list_item_activity_text);
    		viewHolder.dividerView = v.findViewById(R.id.ui_track_add_activity_list_item_divider);
    		
    		FontHelper fontUtil = FontHelper.getInstance(mContext);
    		 
    		viewHolder.nameViewHeader.setTypeface(fontUtil.getFont());
    		viewHolder.nameViewActivity.setTypeface(fontUtil.getFont());
    		
    		viewHolder.nameViewHeader.setPaintFlags(viewHolder.nameViewHeader.getPaintFlags() | Paint.SUBPIXEL_TEXT_FLAG);
    		viewHolder.nameViewActivity.setPaintFlags(viewHolder.nameViewActivity.getPaintFlags() | Paint.SUBPIXEL_TEXT_FLAG);
    		    		
    		v.setTag(viewHolder);
    	}
    	else {
    		viewHolder = (ActivityListItemViewHolder)v.getTag();
    	}

		ActionGroupInfoDict infoDict = getItem(position);
        
		if (infoDict != null) {
			
			// The header is never shown here; visibility is set on each bind because a recycled
			// row may have been changed elsewhere.
			viewHolder.nameViewHeader.setVisibility(View.GONE);
			viewHolder.nameViewActivity.setVisibility(View.VISIBLE);
			viewHolder.dividerView.setVisibility(View.VISIBLE);

			// The row shows only the action group's name.
			viewHolder.nameViewActivity.setText(infoDict.name);
		}	

        return v;
    }    
}
