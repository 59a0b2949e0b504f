/*
 * Parses one notification from JSON and builds the sentence shown for it. The constructor sets
 * is_valid_notification to false when the type name is not a known Constants.NotificationType or
 * the time cannot be parsed. getText switches on type to phrase the message from notified_by,
 * comment and group. getActingUser picks which user stands behind the notification.
 */
package com.melnerio.app.model.oldapi;

import android.text.Html;
import android.util.Log;

import com.fasterxml.jackson.databind.JsonNode;
import com.melnerio.app.Constants;
import com.melnerio.app.utils.Logger;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

public class NotificationInfoDict {
	
	public long id;
	public UserInfoDict user;
	public Constants.NotificationType type;
	public boolean viewed;
	public String redirect;
	public UserInfoDict notified_by;
	public GroupInfoDict group;
	public long entry_id;
	public String comment;
	public Date time;
	public boolean is_valid_notification = true;

    public NotificationInfoDict(JsonNode notificationObj){
        try {
            this.id = notificationObj.path("id").asLong();
            this.user = new UserInfoDict(notificationObj.path("user"));
            // The type string is upper-cased to match the enum constant names, and valueOf's
            // IllegalArgumentException for an unknown name is caught below. Because this runs
            // early, the later optional fields stay unset for such notifications.
            this.type = Constants.NotificationType.valueOf(notificationObj.path("type").textValue().toUpperCase());
            this.viewed = notificationObj.path("viewed").asBoolean();
            // Each optional key is read only when it is present and not JSON null. Otherwise
            // redirect, notified_by, group and comment stay null and entry_id stays 0.
            if (!notificationObj.path("redirect").isMissingNode() && !notificationObj.path("redirect").isNull())
                this.redirect = notificationObj.path("redirect").textValue();
            if (!notificationObj.path("notified_by").isMissingNode() && !notificationObj.path("notified_by").isNull())
                this.notified_by = new UserInfoDict(notificationObj.path("notified_by"));
            if (!notificationObj.path("group").isMissingNode() && !notificationObj.path("group").isNull())
                this.group = new GroupInfoDict(notificationObj.path("group"));
            if (!notificationObj.path("entry").isMissingNode() && !notificationObj.path("entry").isNull())
                this.entry_id = notificationObj.path("entry").asLong();
            if (!notificationObj.path("comment").isMissingNode() && !notificationObj.path("comment").isNull())
                this.comment = notificationObj.path("comment").textValue();

            // Time is parsed last, so a ParseException still leaves every earlier field set.
            String timeStamp = notificationObj.path("time").textValue();
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
            format.setTimeZone(TimeZone.getTimeZone("UTC"));
            this.time = format.parse(timeStamp);
        }catch (IllegalArgumentException e){
            Logger.log(Log.DEBUG, Constants.TAG, "Ignoring unknown notification type: " + notificationObj.path("type").textValue());
            this.is_valid_notification = false;
        } catch (ParseException e) {
            Logger.log(Log.ERROR, Constants.TAG, "Unable to parse time for notification: " + notificationObj.path("time").textValue());
            this.is_valid_notification = false;
        }
    }

    public String getText() {
		String notificationText;
		// Most cases read notified_by.username, and GROUP and NEWCHALLENGE read group.name, so the
		// field each type uses must be non-null. NEWCHALLENGE is the only case that does not touch
		// notified_by.
		switch(this.type){
		case FOLLOW:
			notificationText = this.notified_by.username + " started following you. Well isn't that awesome?";
		break;
		
		case COMMENT_ENTRY:
			// Comment text is decoded from HTML before it is appended, so a stored "<b>hi</b>"
			// shows as "hi". Without a comment the sentence ends with a period instead.
			notificationText = this.notified_by.username + " commented on your activity";
			if (this.comment != null)
				notificationText += ": " + Html.fromHtml(this.comment).toString();
			else
				notificationText += ".";
		break;
		
		case COMMENT_THREAD:
			notificationText = this.notified_by.username + " commented on a thread you're on" + (this.comment != null ? ": " + Html.fromHtml(this.comment).toString() : ".");
		break;
		
		case COMMENT:
			notificationText = this.notified_by.username + " commented on a thread you're on" + (this.comment != null ? ": " + Html.fromHtml(this.comment).toString() : ".");
		break;
		
		case STATUS:
			notificationText = this.notified_by.username + " posted a message on your profile" + (this.comment != null ? ": " + Html.fromHtml(this.comment).toString() : ".");
		break;
		
		case SHARE:
			notificationText = this.notified_by.username + " shared your post";
			if (this.comment != null)
				notificationText += ": " + Html.fromHtml(this.comment).toString();
			else
				notificationText += ".";
		break;
		
		case PROPS:
			notificationText = this.notified_by.username + " gave you props. It's a love fest!";
		break;
		
		case COMPROPS:
			notificationText = this.notified_by.username + " gave you props. It's a love fest!";
		break;
		
		case REFERRAL:
			notificationText = this.notified_by.username + " your invitee, has joined Melnerio!";
		break;
		
		case GROUP:
			notificationText = this.notified_by.username + " invited you to join the " + this.group.name + " group!";
		break;
		case NEWCHALLENGE:
			notificationText = "The " + this.group.name + " group has created a new challenge!";
		break;
		default:
			notificationText = this.type + " is an unknown notification type. oh-oh.";
		break;
		}
		
		return notificationText;
	}
	
	public UserInfoDict getActingUser(){
		// Prefers notified_by, falls back to the group's creator, and returns null when neither is
		// set.
		return this.notified_by != null ? this.notified_by : this.group != null ? this.group.creator : null;
	}
}
