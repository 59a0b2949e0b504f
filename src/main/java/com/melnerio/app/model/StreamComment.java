/*
 * Holds a stream comment: its id, text, timestamp, author and props. getDisplayText builds styled
 * text with the author's username, coloured and optionally clickable, then a newline and the
 * comment text, where detected web links are replaced with the app's own span types.
 * createFakeFromLoggedInUser and addFakeProp build a local comment for the logged-in user and add
 * props to it.
 */
package com.melnerio.app.model;

import android.content.Context;
import android.net.Uri;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.URLSpan;
import android.text.util.Linkify;
import android.view.View;

import com.melnerio.app.R;
import com.melnerio.app.ui.StreamURLSpan;
import com.melnerio.app.ui.StreamWebViewURLSpan;
import com.melnerio.app.utils.TimeHelper;

import java.io.Serializable;

public class StreamComment implements Serializable {
	private static final long serialVersionUID = 439892063489550108L;
	
	private long id;
	private String text;
	private String timestamp;
	private StreamUser user;
	private StreamProp[] props;
	
	public long getId() {
		return id;
	}
	
	public String getText() {
		return text;
	}
	
	public String getTimestamp() {
		return timestamp;
	}
	
	public StreamUser getUser() {
		return user;
	}
	
	public StreamProp[] getProps() {
		return props;
	}

	/**
	 * Requires a non-null user. Example: username "sam" has length 3, so after the newline
	 * statusTextStart is 4, and only link spans found from index 4 onward are replaced.
	 */
	public CharSequence getDisplayText(Context ctx, final View.OnClickListener userNameClickListener) {
	    SpannableStringBuilder displayText = new SpannableStringBuilder(getUser().getUsername());

	    // The username is clickable only when a listener is given; updateDrawState turns off the
	    // underline the click span would otherwise draw.
	    if(userNameClickListener != null) {
	        displayText.setSpan(new ClickableSpan() {

                @Override
                public void updateDrawState(TextPaint ds) {
                    super.updateDrawState(ds);
                    ds.setUnderlineText(false);
                }

                @Override
                public void onClick(View widget) {
                    userNameClickListener.onClick(widget);
                }
            }, 0, displayText.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
	    }
	    // Colours only the username, because the span ends at the current length, before the
	    // newline is appended.
	    displayText.setSpan(new ForegroundColorSpan(ctx.getResources().getColor(R.color.fitcolor_purple)), 0, displayText.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        // With EXCLUSIVE_EXCLUSIVE flags, the username spans do not grow to cover text appended
        // after them.
        displayText.append("\n");

	    int statusTextStart = displayText.length();

	    displayText.append(getText());

	    Linkify.addLinks(displayText, Linkify.WEB_URLS);
        URLSpan[] urlSpans = displayText.getSpans(statusTextStart, displayText.length(), URLSpan.class);
        for(URLSpan urlSpan : urlSpans) {
            int start = displayText.getSpanStart(urlSpan);
            int end = displayText.getSpanEnd(urlSpan);
            int flags = displayText.getSpanFlags(urlSpan);

            // The replacement span keeps the original span's start, end and flags. http and https
            // links get StreamWebViewURLSpan, and any other scheme gets StreamURLSpan.
            String scheme = Uri.parse(urlSpan.getURL()).getScheme();
            if(!(scheme.equalsIgnoreCase("http") || scheme.equalsIgnoreCase("https"))) {
                displayText.removeSpan(urlSpan);
                StreamURLSpan customSpan = new StreamURLSpan(urlSpan.getURL());
                displayText.setSpan(customSpan,  start, end, flags);
            }
            else {
                displayText.removeSpan(urlSpan);
                StreamWebViewURLSpan customSpan = new StreamWebViewURLSpan(urlSpan.getURL());
                displayText.setSpan(customSpan,  start, end, flags);
            }
        }
	    return displayText;
	}
	
	public static StreamComment createFakeFromLoggedInUser(Context ctx, String text) {
		StreamComment sc = new StreamComment();
		// Math.random gives a value in [0, 1). Multiplied by -1000 and truncated by the int cast,
		// this yields -999 to 0, and subtracting 5000 gives an id from -5999 to -5000. For
		// example, 0.25 gives -250, and so -5250.
		sc.id = (int)(Math.random() * -1000) - 5000;
		sc.text = text;
		sc.timestamp = TimeHelper.getCurrentServerDate();
		sc.user = StreamUser.createFakeFromLoggedInUser(ctx);
		// An empty array, so the first addFakeProp copies zero elements and yields a one-element
		// array.
		sc.props = new StreamProp[0];
		return sc;
	}
	
	/**
	 * Replaces props with a new array one element longer, with the new prop placed last. A
	 * length-2 array becomes length 3, with prop at index 2, and a null props gives a one-element
	 * array.
	 */
	public void addFakeProp(StreamProp prop) {
		StreamProp[] newProps;
		if (props == null) {
			newProps = new StreamProp[1];
		}
		else {
			newProps = new StreamProp[props.length + 1];
			for (int i = 0; i < props.length; i++) {
				newProps[i] = props[i];
			}
		}
		
		newProps[newProps.length - 1] = prop;
		props = newProps;
	}
}
