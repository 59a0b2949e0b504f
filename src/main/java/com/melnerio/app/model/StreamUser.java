/*
 * Describes a feed user as read from JSON, mapping snake_case keys onto four picture URLs and an
 * avatar style. createFakeFromLoggedInUser builds the same shape of object for the logged-in user,
 * for props made on the device.
 */
package com.melnerio.app.model;

import android.content.Context;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnerio.app.http.API;
import com.melnerio.app.utils.ApiHelper;

import java.io.Serializable;

public class StreamUser implements Serializable {
    private static final long serialVersionUID = -7433824797361973271L;

    public static enum StreamUserAvatarStyle {
        plain, hero, vip, staff
    }

    private long id;
    private String username;
    @JsonProperty("profile_picture_small")
    private String profilePictureSmallUrl;
    @JsonProperty("profile_picture_medium")
    private String profilePictureMediumUrl;
    @JsonProperty("profile_picture_large")
    private String profilePictureLargeUrl;
    @JsonProperty("profile_picture_original")
    private String profilePictureOriginalUrl;
    @JsonProperty("avatar_style")
    private StreamUserAvatarStyle avatarStyle;

    public long getId() { return id; }
    public String getUsername() { return username; }
    /**
     * Returns the original-size picture URL. The small, medium and large URLs have no getters
     * here.
     */
    public String getProfilePicture() { return profilePictureOriginalUrl; }
    public StreamUserAvatarStyle getAvatarStyle() { return avatarStyle; }
    
    /**
     * Fills every field from the current session: the id comes from ApiHelper, and the name and
     * picture come from the API's logged-in user. All four picture URLs get the same value, the
     * media URL prefix joined with that user's pic. The avatar style is always plain.
     */
    public static StreamUser createFakeFromLoggedInUser(Context ctx) {
    	StreamUser user = new StreamUser();
    	user.id = ApiHelper.getUserId();
    	user.username = API.getSharedInstance(ctx).getLoggedInUser().username;
    	user.profilePictureSmallUrl = ApiHelper.getMediaUrl() + API.getSharedInstance(ctx).getLoggedInUser().pic;
    	user.profilePictureMediumUrl = ApiHelper.getMediaUrl() + API.getSharedInstance(ctx).getLoggedInUser().pic;
    	user.profilePictureLargeUrl = ApiHelper.getMediaUrl() + API.getSharedInstance(ctx).getLoggedInUser().pic;
    	user.profilePictureOriginalUrl = ApiHelper.getMediaUrl() + API.getSharedInstance(ctx).getLoggedInUser().pic;
    	user.avatarStyle = StreamUserAvatarStyle.plain;
    	return user;
    }
}
