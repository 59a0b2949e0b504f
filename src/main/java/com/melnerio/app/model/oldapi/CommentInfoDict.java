/*
 * Models a comment parsed from JSON: its author, optional group, decoded text, timestamp and
 * props. It also turns the comment into styled, clickable display text. getDisplayText and
 * hasUserProppedComment depend on user, comment and props having been filled by the JSON or Parcel
 * constructor. The Parcelable methods carry the same data, using a sentinel for a missing time and
 * an empty list for missing props.
 */
package com.melnerio.app.model.oldapi;

import android.content.Context;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.text.style.URLSpan;
import android.text.util.Linkify;
import android.util.Log;

import com.fasterxml.jackson.databind.JsonNode;
import com.melnerio.app.Constants;
import com.melnerio.app.R;
import com.melnerio.app.ui.ClickableUsernameSpan;
import com.melnerio.app.ui.StreamURLSpan;
import com.melnerio.app.ui.StreamWebViewURLSpan;
import com.melnerio.app.utils.Logger;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.TimeZone;

public class CommentInfoDict implements Parcelable {
	
	public long id;
	public UserInfoDict user;
	public GroupInfoDict group;
	public String comment;
	public Date time;
	public PropInfoDict[] props;
	
	public CommentInfoDict(){
	}

    public CommentInfoDict(JsonNode commentObj){
        // Any exception aborts the rest of parsing and is only logged, so fields after the failing
        // step stay null or 0. For example, a bad "time" still leaves id, user, comment and props
        // set.
        try {
            this.id = commentObj.path("id").asLong();
            this.user = new UserInfoDict(commentObj.path("user"));
            if (!(commentObj.path("group").isMissingNode() || commentObj.path("group").isNull())){
                this.group = new GroupInfoDict(commentObj.path("group"));
            }

            // Html.fromHtml decodes entities and strips tags, so "a &amp; b" is stored as "a & b".
            this.comment = Html.fromHtml(commentObj.path("comment").asText()).toString();

            // props stays null, not a zero-length array, when the key is missing, is not an array,
            // or is an empty array.
            if (!(commentObj.path("props").isMissingNode()) && commentObj.path("props").isArray() && commentObj.path("props").size() > 0){
                JsonNode props = commentObj.path("props");
                this.props = new PropInfoDict[props.size()];
                for (int i=0; i < props.size(); i++){
                    this.props[i] = new PropInfoDict(props.get(i));
                }
            }

            String timeStamp = commentObj.path("time").asText();
            // Timestamps are read as UTC, and the pattern has no zone suffix or fractional
            // seconds. parse(String) only needs a matching prefix, so text after the seconds is
            // ignored.
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
            format.setTimeZone(TimeZone.getTimeZone("UTC"));
            this.time = format.parse(timeStamp);
        } catch (Exception e) {
            Logger.log(Log.ERROR, Constants.TAG, "Unable to parse CommentInfoDict object!");
        }
    }

    public SpannableString getDisplayText(Context context){
        int blue_color = context.getResources().getColor(R.color.primary_blue);
        SpannableString displayText = new SpannableString(user.username + " " + this.comment.trim());
        // The span end is the username length plus one so the following space is styled as well.
        // For "ann" the text starts "ann ", and both spans cover characters 0 to 3 (end index 4).
        displayText.setSpan(new ForegroundColorSpan(blue_color), 0, user.username.length()+1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        displayText.setSpan(new ClickableUsernameSpan(this.user.id), 0, user.username.length()+1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        // Linkify adds plain URLSpans, and the loop then swaps each one for an app span while
        // keeping its start, end and flags. http and https links become StreamWebViewURLSpan.
        // Every other scheme, such as mailto from an email address, becomes StreamURLSpan.
        Linkify.addLinks(displayText, Linkify.WEB_URLS | Linkify.EMAIL_ADDRESSES);
        URLSpan[] urlSpans = displayText.getSpans(0, displayText.length(), URLSpan.class);
        for(URLSpan urlSpan : urlSpans){
            int spanStart = displayText.getSpanStart(urlSpan);
            int spanEnd = displayText.getSpanEnd(urlSpan);
            int flags    = displayText.getSpanFlags(urlSpan);
            String spanScheme = Uri.parse(urlSpan.getURL()).getScheme();
            if(spanScheme.equalsIgnoreCase("http") || spanScheme.equalsIgnoreCase("https")){
                displayText.removeSpan(urlSpan);
                displayText.setSpan(new StreamWebViewURLSpan(urlSpan.getURL()), spanStart, spanEnd, flags);
            }

            else{
                displayText.removeSpan(urlSpan);
                displayText.setSpan(new StreamURLSpan(urlSpan.getURL()), spanStart, spanEnd, flags);
            }
        }

        return displayText;
    }

    public boolean hasUserProppedComment(long userId){
        boolean has_props = false;
        // Returns false for null or empty props. Otherwise it scans until the first prop whose
        // propper has the given id.
        if (this.props == null || this.props.length == 0)
            has_props = false;
        else{
            for (PropInfoDict prop : this.props){
                if (prop.propper.id == userId){
                    has_props = true;
                    break;
                }
            }
        }
        return has_props;
    }

    /* Parcelable Methods and Constructor */
	
	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeLong(this.id);
		dest.writeParcelable(this.user, flags);
		dest.writeParcelable(this.group, flags);
		dest.writeString(this.comment);
		// Long.MIN_VALUE stands for a null time, and the Parcel constructor turns it back into
		// null.
		dest.writeLong(this.time != null ? this.time.getTime() : Long.MIN_VALUE);
		ArrayList<PropInfoDict> propsList = new ArrayList<PropInfoDict>();
		if (this.props != null && this.props.length > 0){
			for (PropInfoDict prop : this.props){
				propsList.add(prop);
			}
		}
		// A null or empty props array is written as an empty typed list, so after a round trip
		// both come back as null props.
		dest.writeTypedList(propsList);
	}
	
	public static final Parcelable.Creator<CommentInfoDict> CREATOR = new Parcelable.Creator<CommentInfoDict>() {
    	public CommentInfoDict createFromParcel(Parcel in) {
            return new CommentInfoDict(in);
        }

        public CommentInfoDict[] newArray(int size) {
            return new CommentInfoDict[size];
        }
    };
    
    public CommentInfoDict(Parcel p){
    	this.id = p.readLong();
    	this.user = p.readParcelable(UserInfoDict.class.getClassLoader());
    	this.group = p.readParcelable(GroupInfoDict.class.getClassLoader());
    	this.comment = p.readString();
    	long timeMillis = p.readLong();
    	this.time = timeMillis == Long.MIN_VALUE ? null : new Date(timeMillis);
    	
    	ArrayList<PropInfoDict> propsList = new ArrayList<PropInfoDict>();
		p.readTypedList(propsList, PropInfoDict.CREATOR);
		if (propsList.size() > 0){
			this.props = new PropInfoDict[propsList.size()];
			for (int i=0; i < propsList.size(); i++){
				this.props[i] = propsList.get(i);
			}
		}
    }

}
