/*
 * Holds one prop, a user and a timestamp, read from the feed. createFakeFromLoggedInUser builds a
 * local one for the logged-in user, which StreamItem.addFakeProp can append.
 */
package com.melnerio.app.model;

import android.content.Context;

import com.melnerio.app.utils.TimeHelper;

import java.io.Serializable;

public class StreamProp implements Serializable {
    private static final long serialVersionUID = 364604254041053820L;

    private long id;
    private String timestamp;
    private StreamUser user;

    public long getId() { return id; }
    public String getTimestamp() { return timestamp; }
    public StreamUser getUser() { return user; }
    
    public static StreamProp createFakeFromLoggedInUser(Context ctx) {
    	StreamProp prop = new StreamProp();
    	// Math.random() * -1000 lies in (-1000, 0], and the int cast truncates toward zero to give
    	// -999..0. Subtracting 5000 puts the id in -5999..-5000, always negative.
    	prop.id = (int) (Math.random() * -1000.0d) - 5000;
    	prop.timestamp = TimeHelper.getCurrentServerDate();
    	prop.user = StreamUser.createFakeFromLoggedInUser(ctx);
    	return prop;
    }
}
