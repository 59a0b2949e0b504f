/*
 * Renders a private message conversation with one row per message, laid out differently depending
 * on whether the sender is the user whose id was passed to the constructor. Each row shows the
 * sender's avatar on that side, an optional attachment thumbnail that opens WebViewActivity with
 * its URL, the message text with emoji spans and clickable web links, and a relative timestamp.
 * Rows are recycled through a holder in the view tag, so each branch of getView sets visibility,
 * images, tags and listeners for both states.
 */
package com.melnerio.app.adapters;

import android.content.Context;
import android.content.Intent;
import android.graphics.Paint;
import android.net.Uri;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.text.util.Linkify;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.melnerio.app.R;
import com.melnerio.app.activities.WebViewActivity;
import com.melnerio.app.model.oldapi.PrivateMessageConversationItem;
import com.melnerio.app.ui.EmojiUtil;
import com.melnerio.app.ui.WebViewURLSpan;
import com.melnerio.app.utils.ApiHelper;
import com.melnerio.app.utils.FontHelper;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

import org.ocpsoft.pretty.time.PrettyTime;

public class PrivateMessageConversationAdapter extends ArrayAdapter<PrivateMessageConversationItem> {

    /**
     * Used for inflating, fonts, emoji conversion, Picasso and starting the attachment activity.
     */
    private Context ctx;
    private PrettyTime prettyTime;
    /**
     * Compared with each message's senderUserId to choose which side's icon and background the row
     * uses.
     */
    private long mUserId;
	
    public PrivateMessageConversationAdapter(Context context, int textViewResourceId, ArrayList<PrivateMessageConversationItem> items, long userId) {
        super(context, textViewResourceId, items);
		ctx = context;
		mUserId = userId;
        prettyTime = new PrettyTime();
    }
	
    /**
     * Empties the backing list and redraws the conversation.
     */
    public void clearContents() {
        clear();
        notifyDataSetChanged();
    }    

    @Override
    public View getView(int position, View v, ViewGroup parent) {
        ConversationListItemViewHolder viewHolder = null;
        
    	// Inflates a row and sets up its fonts and link handling once; recycled rows get the
    	// cached holder from their tag.
    	if(v == null) {
            LayoutInflater vi = (LayoutInflater)ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            v = vi.inflate(R.layout.ui_conversation_list_item, null);
            
            viewHolder = new ConversationListItemViewHolder();
            
            // bgView is the text container, not the row root, so the side-specific background is
            // drawn only behind the message.
            viewHolder.bgView = v.findViewById(R.id.ui_conversation_list_item_text_container);
            viewHolder.imgUserView = (ImageView)v.findViewById(R.id.ui_conversation_list_item_icon_us);
            viewHolder.imgPartnerView = (ImageView)v.findViewById(R.id.ui_conversation_list_item_icon_them);
            viewHolder.attachmentPreviewView = (ImageView)v.findViewById(R.id.ui_conversation_list_item_attachment);
            viewHolder.snippetView = (TextView)v.findViewById(R.id.ui_conversation_list_item_snippet);
            viewHolder.dateView = (TextView)v.findViewById(R.id.ui_conversation_list_item_timestamp);
            
            FontHelper fontUtil = FontHelper.getInstance(ctx);
            viewHolder.snippetView.setTypeface(fontUtil.getFont());
            viewHolder.dateView.setTypeface(fontUtil.getFont());
            
            viewHolder.snippetView.setPaintFlags(viewHolder.snippetView.getPaintFlags() | Paint.SUBPIXEL_TEXT_FLAG);
            viewHolder.dateView.setPaintFlags(viewHolder.dateView.getPaintFlags() | Paint.SUBPIXEL_TEXT_FLAG);
            
            // Without a movement method, the link spans added in getView would be drawn but would
            // not respond to taps.
            viewHolder.snippetView.setMovementMethod(new LinkMovementMethod());
            
            v.setTag(viewHolder);
        }
        else {
        	viewHolder = (ConversationListItemViewHolder)v.getTag();
        }
	
        PrivateMessageConversationItem inboxItem = getItem(position);

        // pic
        if (inboxItem != null) {
        	// Own messages use the "us" icon and background, and others use the "them" ones; the
        	// unused icon is set GONE so a recycled row never shows both.
        	if( inboxItem.senderUserId == mUserId ) {
        		viewHolder.imgUserView.setVisibility(View.VISIBLE);
        		viewHolder.imgPartnerView.setVisibility(View.GONE);
        		
        		viewHolder.bgView.setBackgroundResource(R.drawable.pm_item_background_us);
        		
        		Picasso.with(getContext()).load(ApiHelper.getMediaUrl()+inboxItem.senderUserPic).into(viewHolder.imgUserView);
        	}
        	else {
        		viewHolder.imgPartnerView.setVisibility(View.VISIBLE);
        		viewHolder.imgUserView.setVisibility(View.GONE);
        		
        		viewHolder.bgView.setBackgroundResource(R.drawable.pm_item_background_them);
        		
        		Picasso.with(getContext()).load(ApiHelper.getMediaUrl()+inboxItem.senderUserPic).into(viewHolder.imgPartnerView);
        	}
        	
        	if( inboxItem.attachmentUrl != null ) {
        		viewHolder.attachmentPreviewView.setVisibility(View.VISIBLE);
        		
        		Picasso.with(getContext()).load(inboxItem.attachmentUrl).into(viewHolder.attachmentPreviewView);
        		
        		// The URL is stored in the thumbnail's tag because one shared click listener
        		// serves all rows and reads it from there.
        		viewHolder.attachmentPreviewView.setTag(inboxItem.attachmentUrl);
        		viewHolder.attachmentPreviewView.setOnClickListener(onAttachmentPreviewClickListener);
        	}
        	else {
        		// Image, tag and listener are all cleared so a recycled row neither shows nor
        		// opens an earlier message's attachment.
        		viewHolder.attachmentPreviewView.setVisibility(View.GONE);
        		viewHolder.attachmentPreviewView.setImageBitmap(null);
        		viewHolder.attachmentPreviewView.setTag(null);
        		viewHolder.attachmentPreviewView.setOnClickListener(null);
        	}
        	
        	// collapse runs of line breaks into a single newline
            String message = inboxItem.message;
            // Any run of \r and \n characters becomes a single newline, so "a\r\n\r\nb\n" gives
            // "a\nb\n".
            String messageTrimmed = message.replaceAll("[\r\n]+", "\n");

            // After collapsing there is at most one trailing newline, so dropping one character
            // removes it: "a\nb\n" becomes "a\nb".
            if( messageTrimmed.endsWith("\n") ) {
            	messageTrimmed = messageTrimmed.substring(0, messageTrimmed.length()-1);
            }

            int len = messageTrimmed.length();
            
            // An empty result, such as a message made only of line breaks, hides the snippet view.
            if( len != 0 ) {
            	
            	viewHolder.snippetView.setVisibility(View.VISIBLE);

            	// classify span ranges
                SpannableString messageWithEmoji = EmojiUtil.getInstance(ctx).toEmojiSpannable(messageTrimmed);
            
            	// linkify web links
                Linkify.addLinks(messageWithEmoji, Linkify.WEB_URLS);

                // Collects every URL span Linkify added, across the whole text, so each can be
                // inspected for its scheme.
                URLSpan[] spans = messageWithEmoji.getSpans(0, messageWithEmoji.length(), URLSpan.class);

                for (URLSpan aSpan : spans) {
                    int start = messageWithEmoji.getSpanStart(aSpan);
                    int end = messageWithEmoji.getSpanEnd(aSpan);
                    int flags = messageWithEmoji.getSpanFlags(aSpan);
                    Uri uri = Uri.parse(aSpan.getURL());
                    String urlScheme = uri.getScheme();
                    
                    // only for http(s)
                    if (urlScheme.equalsIgnoreCase("http") || urlScheme.equalsIgnoreCase("https")) {
                        // For http and https links, the span is swapped for a WebViewURLSpan on
                        // the same range with the same flags; links with other schemes keep their
                        // plain URLSpan.
                        messageWithEmoji.removeSpan(aSpan);
                        messageWithEmoji.setSpan(new WebViewURLSpan(aSpan.getURL()), start, end, flags);
                    }
                }                
            	
            	viewHolder.snippetView.setText(messageWithEmoji);
            }
            else {
            	viewHolder.snippetView.setVisibility(View.GONE);
            }
        	
            String postedTimestamp = prettyTime.format(inboxItem.timestamp);
            
            // A timestamp slightly ahead of now yields the phrase "moments from now", which is
            // blanked; "moments ago" is shown as it is.
            if( postedTimestamp.equals("moments from now")) {
            	postedTimestamp = "";
            }
            
            viewHolder.dateView.setText(postedTimestamp);
        }
        return v;
    }
    
    
    /**
     * Shared by all thumbnails: it reads the URL that getView put in the clicked view's tag and
     * passes it as the "url" extra to WebViewActivity.
     */
    private OnClickListener onAttachmentPreviewClickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			String imageUrl = (String)v.getTag();

            Intent intent = new Intent(ctx, WebViewActivity.class);
            intent.putExtra("url", imageUrl);
            ctx.startActivity(intent);
		}
    };    

    /**
     * Caches a row's views; only one of imgUserView and imgPartnerView is visible at a time.
     */
    static class ConversationListItemViewHolder {
        View bgView;
        ImageView imgUserView;
        ImageView imgPartnerView;
        ImageView attachmentPreviewView;
        TextView snippetView;
        TextView dateView;
    }	
}
