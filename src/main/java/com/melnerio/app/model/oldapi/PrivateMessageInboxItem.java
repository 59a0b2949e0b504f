/*
 * Builds one row of the private message inbox from a JSON node: the latest message text, its
 * unread flag, the other user's name, picture and id, and the UTC time of that message. All
 * parsing happens in the constructor, and any failure is logged instead of thrown, so callers
 * always get an object that may be only partly filled.
 */
package com.melnerio.app.model.oldapi;

import android.util.Log;

import com.fasterxml.jackson.databind.JsonNode;
import com.melnerio.app.Constants;
import com.melnerio.app.utils.Logger;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

public class PrivateMessageInboxItem
{
    public String snippet;
    public String username;
    public String userPic;
    public long userId;
    public boolean isUnread = false;
    public Date timestamp;
    
    public PrivateMessageInboxItem(JsonNode inboxItem)
    {
        try
        {
            // path() never returns null, so absent keys read as defaults: false here, and empty
            // text or 0 below.
            this.isUnread = inboxItem.path("latest_message_unread").asBoolean(false);
            this.snippet = inboxItem.path("latest_message").asText();
            this.username = inboxItem.path("user").path("username").asText();
            this.userPic = inboxItem.path("user").path("pic").asText();
            this.userId = inboxItem.path("user").path("id").asLong();
            
            String timeStamp = inboxItem.path("latest_message_timestamp").asText();
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
            format.setTimeZone(TimeZone.getTimeZone("UTC"));
            // The pattern has no zone, so the text is read as UTC; text after the seconds is
            // ignored, while an empty or malformed value throws, leaving timestamp null with the
            // fields above already set.
            this.timestamp = format.parse(timeStamp);
        }
        catch (Exception e)
        {
            Logger.log(Log.ERROR, Constants.TAG, "Unable to parse PrivateMessageInboxItem object!");
        }
    }
}
