/*
 * Lists private message inbox threads, each row showing the partner's avatar, the username in the
 * bold font, a snippet of the message, a relative time, and a background tint when the thread is
 * unread. Rows are recycled through a view holder kept in the root view's tag, so getView sets the
 * tint for both the read and the unread state.
 */
package com.melnerio.app.adapters;

import android.content.Context;
import android.graphics.Paint;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.melnerio.app.R;
import com.melnerio.app.model.oldapi.PrivateMessageInboxItem;
import com.melnerio.app.utils.ApiHelper;
import com.melnerio.app.utils.FontHelper;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

import org.ocpsoft.pretty.time.PrettyTime;

public class PrivateMessageInboxListAdapter extends ArrayAdapter<PrivateMessageInboxItem> {

    /**
     * Used to inflate rows and load fonts.
     */
    private Context ctx;
    /**
     * Shared by all rows to format thread times relative to now.
     */
    private PrettyTime prettyTime;

    public PrivateMessageInboxListAdapter(Context context, int textViewResourceId, ArrayList<PrivateMessageInboxItem> items) {
        super(context, textViewResourceId, items);
		ctx = context;
        prettyTime = new PrettyTime();
    }
	
    /**
     * Empties the inbox list and redraws it.
     */
    public void clearContents() {
        clear();
        notifyDataSetChanged();
    } 	

    @Override
    public View getView(int position, View v, ViewGroup parent) {
    	InboxListItemViewHolder viewHolder = null;
    	
    	// Fonts and paint flags are set only when a row is inflated; recycled rows keep them.
    	if(v == null) {
            LayoutInflater vi = (LayoutInflater)ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            v = vi.inflate(R.layout.ui_inbox_list_item, null);
            
            viewHolder = new InboxListItemViewHolder();
            
            // bgView is the row root, so the unread tint covers the whole row.
            viewHolder.bgView = v;
            viewHolder.imgView = (ImageView)v.findViewById(R.id.ui_inbox_list_item_icon);
            viewHolder.usernameView = (TextView)v.findViewById(R.id.ui_inbox_list_item_username);
            viewHolder.snippetView = (TextView)v.findViewById(R.id.ui_inbox_list_item_snippet);
            viewHolder.dateView = (TextView)v.findViewById(R.id.ui_inbox_list_item_timestamp);
            
            FontHelper fontUtil = FontHelper.getInstance(ctx);
            viewHolder.usernameView.setTypeface(fontUtil.getFontBold());
            viewHolder.snippetView.setTypeface(fontUtil.getFont());
            viewHolder.dateView.setTypeface(fontUtil.getFont());
            
            viewHolder.usernameView.setPaintFlags(viewHolder.usernameView.getPaintFlags() | Paint.SUBPIXEL_TEXT_FLAG); 
            viewHolder.snippetView.setPaintFlags(viewHolder.snippetView.getPaintFlags() | Paint.SUBPIXEL_TEXT_FLAG); 
            viewHolder.dateView.setPaintFlags(viewHolder.dateView.getPaintFlags() | Paint.SUBPIXEL_TEXT_FLAG); 
            
            v.setTag(viewHolder);
        }
        else {
        	viewHolder = (InboxListItemViewHolder)v.getTag();
        }
	
        
        PrivateMessageInboxItem inboxItem = getItem(position);
        
        // pic
        if (inboxItem != null) {
        	// The avatar URL is the media base URL followed by the thread's userPic path.
        	Picasso.with(getContext()).load(ApiHelper.getMediaUrl()+inboxItem.userPic).into(viewHolder.imgView);
        	
        	viewHolder.usernameView.setText(inboxItem.username);
        	viewHolder.snippetView.setText(inboxItem.snippet);

            String postedTimestamp = prettyTime.format(inboxItem.timestamp);
            
            // A time slightly in the future gives "moments from now", which is shown as an empty
            // date.
            if( postedTimestamp.equals("moments from now")) {
            	postedTimestamp = "";
            }
            
            
            viewHolder.dateView.setText(postedTimestamp);
 
            // color
            int hasUnread = 0xffe7f5fb;
            // Unread rows get the opaque tint 0xffe7f5fb, and read rows get alpha 0 (fully
            // transparent); both are set explicitly because rows are reused.
            int hasRead = 0x00000000;

            if( inboxItem.isUnread ) {
            	viewHolder.bgView.setBackgroundColor(hasUnread);
            }
            else {
            	viewHolder.bgView.setBackgroundColor(hasRead);
            }
            
        }

        return v;
    }

    /**
     * Caches the row's child views so lookups run only once per inflated row.
     */
    static class InboxListItemViewHolder {
        View bgView;
        ImageView imgView;
        TextView usernameView;
        TextView snippetView;
        TextView dateView;
    }
}
