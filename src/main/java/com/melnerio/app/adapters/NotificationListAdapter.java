/*
 * Shows a list of notifications, each row holding an avatar, the cleaned notification text and a
 * relative time, or a single disabled "No notifications." row when the adapter holds no items.
 * getCount reports one row when the list is empty, isEnabled disables that row, and getView checks
 * the real item count to draw either that placeholder or the item. Rows are reused through a view
 * holder kept in the root view's tag, so getView resets visibility, images and backgrounds on each
 * call instead of relying on fresh views.
 */
package com.melnerio.app.adapters;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.melnerio.app.R;
import com.melnerio.app.model.oldapi.NotificationInfoDict;
import com.melnerio.app.utils.ApiHelper;
import com.melnerio.app.utils.FontHelper;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

import org.ocpsoft.pretty.time.PrettyTime;

public class NotificationListAdapter extends ArrayAdapter<NotificationInfoDict> {

    /**
     * Used to inflate rows, load the shared fonts and drive Picasso.
     */
    private Context ctx;
    /**
     * One PrettyTime instance serves every row, formatting each time relative to now.
     */
    private PrettyTime prettyTime;    
	
    public NotificationListAdapter(Context context, int textViewResourceId, ArrayList<NotificationInfoDict> items) {
        super(context, textViewResourceId, items);
		ctx = context;
        prettyTime = new PrettyTime();
    }	
	
    /**
     * Empties the backing list and redraws; with no items left the placeholder row appears.
     */
    public void clearContents() {
        clear();
        notifyDataSetChanged();
    }
    
    @Override
    public int getCount() {
    	
    	// super.getCount() is the real item count; this class's own getCount never returns 0, so
    	// it can't be used to test for an empty list.
    	int count = super.getCount();
    	
    	if( count == 0 ) {
    		// Adds a placeholder row when empty: 0 items gives 1 row, while 3 items gives 3.
    		return 1;
    	}
    	
        return super.getCount();
    }   
    
    /**
     * Returning false makes the list ask isEnabled row by row, which lets the placeholder row be
     * non-clickable.
     */
    public boolean areAllItemsEnabled()
    {
        return false;
    }

    @Override
    public boolean isEnabled(int position)
    {
    	int count = super.getCount();
    	
    	// Only the placeholder, position 0 in an empty adapter, is disabled.
    	if( count == 0 && position == 0 ) {
    		return false;
    	}
    	
        return super.isEnabled(position);
    }	

    @Override
    public View getView(int position, View v, ViewGroup parent) {
        
    	NotificationViewHolder viewHolder = null;
    	
    	// A new row is inflated and its child views and fonts are set up once; a recycled row gets
    	// the cached holder back from its tag.
    	if(v == null) {
            LayoutInflater vi = (LayoutInflater)ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            v = vi.inflate(R.layout.notification_list_item, null);
            
            viewHolder = new NotificationViewHolder();
            
            viewHolder.bgView = v;
            viewHolder.imgView = (ImageView)v.findViewById(R.id.ui_notification_list_item_icon);
            viewHolder.statusView = (TextView)v.findViewById(R.id.ui_notification_list_item_text);
            viewHolder.dateView = (TextView)v.findViewById(R.id.ui_notification_list_item_time);
            
            FontHelper fontUtil = FontHelper.getInstance(ctx);
            
            viewHolder.statusView.setTypeface(fontUtil.getFont());
            // ORs subpixel text positioning into the existing paint flags so flags already set are
            // kept.
            viewHolder.statusView.setPaintFlags(viewHolder.statusView.getPaintFlags() | Paint.SUBPIXEL_TEXT_FLAG); 
            
            viewHolder.dateView.setTypeface(fontUtil.getFont());
            viewHolder.dateView.setPaintFlags(viewHolder.dateView.getPaintFlags() | Paint.SUBPIXEL_TEXT_FLAG); 
            
            v.setTag(viewHolder);
        }
        else {
        	viewHolder = (NotificationViewHolder)v.getTag();
        }
	

        // Placeholder case: getItem(0) would fail on an empty list, so the item branch is skipped
        // entirely.
        if( super.getCount() == 0 ) {
        	
        	viewHolder.statusView.setText("No notifications.");

            // These are hidden only for the placeholder; the item branch sets them VISIBLE again
            // when a recycled placeholder row is reused for an item.
            viewHolder.imgView.setVisibility(View.GONE);
            viewHolder.dateView.setVisibility(View.GONE);
        	
        }
        else {
        	
	        NotificationInfoDict notif = getItem(position);
	        
	        if (notif != null) {
	
	            // pic
	            if( notif != null && notif.notified_by != null ) {
	            	// The avatar URL is the media base URL followed by the sender's pic path.
	            	Picasso.with(ctx).load(ApiHelper.getMediaUrl()+notif.notified_by.pic).into(viewHolder.imgView);
	            } else {
	            	// Cancels any pending load into this reused ImageView so an earlier row's
	            	// avatar can't arrive late, then clears the image.
	            	Picasso.with(ctx).cancelRequest(viewHolder.imgView);
	            	viewHolder.imgView.setImageDrawable(null);
	            }
	            
	            viewHolder.imgView.setVisibility(View.VISIBLE);
	        	viewHolder.dateView.setVisibility(View.VISIBLE);
	        	
	        	
	            if( notif.notified_by != null ) {
		            // Border priority is employee, then vip, then hero; no flag or no sender
		            // clears the background so a recycled row keeps no stale border.
		            if( notif.notified_by.employee ) {
		            	viewHolder.imgView.setBackgroundResource(R.drawable.background_employee_border);
		            } else if( notif.notified_by.vip ) {
		            	viewHolder.imgView.setBackgroundResource(R.drawable.background_vip_border);
		            } else if( notif.notified_by.hero ) {
		            	viewHolder.imgView.setBackgroundResource(R.drawable.background_hero_border);
		            } else {
		            	viewHolder.imgView.setBackgroundDrawable(null);
		            }
	            } else {
	            	viewHolder.imgView.setBackgroundDrawable(null);
	            }
	
	            // status
	            String statusString = notif.getText().replaceAll("\n\n", "");
	            
	            // The blank-line pairs were removed with no separator, so "a\n\nb " becomes "ab "
	            // and the trim then gives "ab".
	            statusString = statusString.trim();
	            
	            viewHolder.statusView.setText(statusString);
	
	            // date
	            String postedTimestamp = prettyTime.format(notif.time);
	            
	            // PrettyTime's phrases for times very close to now, in either direction, are both
	            // shown as "just now"; the exact English strings must match.
	            if( postedTimestamp.equals("moments from now") || postedTimestamp.equals("moments ago")) {
	            	postedTimestamp = "just now";
	            }
	
	            viewHolder.dateView.setText(postedTimestamp); 
	
	            // color
	            int hasViewed = Color.argb(255, 0xF1, 0xF2, 0xF3);
	            int hasNotViewed = Color.argb(160, 0xF1, 0xF2, 0xF3);
	
	            // Unviewed notifications get the light text fully opaque (alpha 255), and viewed
	            // ones get the same colour at alpha 160 so they look dimmer.
	            if( !notif.viewed ) {
	            	viewHolder.statusView.setTextColor(hasViewed);
	            }
	            else {
	            	viewHolder.statusView.setTextColor(hasNotViewed);
	            }
	
	        }
        }
        return v;
    }    
    
    /**
     * Caches a row's child views so findViewById runs only when a row is inflated; bgView is the
     * row root itself.
     */
    static class NotificationViewHolder {
        View bgView;
        ImageView imgView;
        TextView statusView;
        TextView dateView;
    }	
	
}
