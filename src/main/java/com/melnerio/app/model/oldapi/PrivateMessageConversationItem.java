/*
 * Flattens one private message from JSON into plain fields: the id, the text, the sender's and
 * recipient's id, username and picture, an optional attachment URL and the sent time. Sender and
 * recipient are read from nested objects through path(), so a missing nested object yields Jackson
 * defaults rather than an error.
 */
package com.melnerio.app.model.oldapi;

import android.util.Log;

import com.fasterxml.jackson.databind.JsonNode;
import com.melnerio.app.Constants;
import com.melnerio.app.utils.Logger;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

public class PrivateMessageConversationItem {
	
	public long id;
	public long senderUserId;
	public String senderUsername;
	public String senderUserPic;
	public long recipientUserId;
	public String recipientUsername;
	public String recipientUserPic;
	public Date timestamp;
	public String message;
	public String attachmentUrl;

    public PrivateMessageConversationItem(JsonNode inboxItem){
        try {
            this.id = inboxItem.path("id").asLong();
            this.message = inboxItem.path("message").asText();
            this.senderUsername = inboxItem.path("sender").path("username").asText();
            this.senderUserPic = inboxItem.path("sender").path("pic").asText();
            this.senderUserId = inboxItem.path("sender").path("id").asLong();
            this.recipientUsername = inboxItem.path("recipient").path("username").asText();
            this.recipientUserPic = inboxItem.path("recipient").path("pic").asText();
            this.recipientUserId = inboxItem.path("recipient").path("id").asLong();
            // attachmentUrl stays null when the key is absent or null.
            if (!inboxItem.path("attachment").isMissingNode() && !inboxItem.path("attachment").isNull())
                this.attachmentUrl = inboxItem.path("attachment").asText();
            // "sent_at" is parsed as UTC with a date-time pattern that has no zone. This is the
            // last step, so a parse failure leaves every other field set, while timestamp stays
            // null after the catch logs the error.
            String timeStamp = inboxItem.path("sent_at").asText();
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
            format.setTimeZone(TimeZone.getTimeZone("UTC"));
            this.timestamp = format.parse(timeStamp);
        } catch (Exception e) {
            Logger.log(Log.ERROR, Constants.TAG, "Unable to parse PrivateMessageConversationItem object!");
        }
    }
}
