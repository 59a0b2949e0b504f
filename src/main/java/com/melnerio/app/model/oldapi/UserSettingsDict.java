/*
 * Holds a user's account settings as returned by the server: identity, linked-service flags,
 * email, birthdate, height and gender. The JSON constructor reads most keys directly and guards
 * the optional ones, so absent or null keys keep their defaults. The object can also be bound by
 * Jackson through the no-argument constructor.
 */
package com.melnerio.app.model.oldapi;

import android.util.Log;

import com.fasterxml.jackson.annotation.JsonAnySetter;
import com.fasterxml.jackson.databind.JsonNode;
import com.melnerio.app.Constants;
import com.melnerio.app.api.response.BaseResponse;
import com.melnerio.app.utils.Logger;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

public class UserSettingsDict extends BaseResponse
{
    private static final long serialVersionUID = 1L;
    
    public long id;
    public String title;
    public String username;
    public boolean hero;
    public boolean imperial;
    public String pic;
    public String info;
    public boolean has_runkeeper;
    public boolean has_facebook;
    public boolean has_twitter;
    public boolean has_tumblr;
    public double height;
    public String email;
    public Date birthdate;
    public String gender;
    
    /**
     * The JSON constructor does not read these, so they stay false unless set elsewhere.
     */
    public boolean hideGender;
    public boolean hideHeight;
    
    public UserSettingsDict()
    {
        
    }
    
    public UserSettingsDict(JsonNode userObj)
    {
        this.id = userObj.path("id").asLong();
        this.title = userObj.path("title").asText();
        this.username = userObj.path("username").asText();
        this.hero = userObj.path("hero").asBoolean();
        this.imperial = userObj.path("imperial").asBoolean();
        this.pic = userObj.path("pic").asText();
        this.info = userObj.path("info").asText();
        this.has_runkeeper = userObj.path("has_runkeeper").asBoolean();
        this.has_facebook = userObj.path("has_facebook").asBoolean();
        this.has_twitter = userObj.path("has_twitter").asBoolean();
        this.has_tumblr = userObj.path("has_tumblr").asBoolean();
        
        // email stays null, not empty text, when the key is absent or JSON null.
        if ((!userObj.path("email").isMissingNode()) && (!userObj.path("email").isNull()))
        {
            this.email = userObj.path("email").asText();
        }
        
        if ((!userObj.path("birthdate").isMissingNode()) && (!userObj.path("birthdate").isNull()))
        {
            // Birthdate is date-only and read as midnight UTC, so the text must start with
            // year-month-day; a value that fails to parse is logged as a warning and leaves
            // birthdate null.
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
            format.setTimeZone(TimeZone.getTimeZone("UTC"));
            
            try
            {
                this.birthdate = format.parse(userObj.path("birthdate").asText());
            }
            catch (ParseException e)
            {
                Logger.log(Log.WARN, Constants.TAG, "Unable to parse UserSettingsDict birthdate from " + userObj.path("birthdate").asText());
            }
        }
        
        if ((!userObj.path("height").isMissingNode()) && (!userObj.path("height").isNull()))
        {
            // height keeps 0.0 when the key is absent or null; asDouble also accepts numeric text.
            this.height = userObj.path("height").asDouble();
        }
    }
    
    /**
     * Jackson calls this for each unmatched property during binding, so unknown keys only produce
     * a warning.
     */
    @JsonAnySetter
    public void handleUnknown(String key, Object value)
    {
        Log.w("UserSettingsDict", "handleUnknown: " + key + " = " + value);
    }
}
