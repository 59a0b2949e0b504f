/*
 * Describes a user as sent by the server. It is filled from a JsonNode field by field, from a
 * Parcel, or by Jackson binding onto its public fields through the no-argument constructor. The
 * JSON constructor sets optional values only when their keys are present, and otherwise leaves
 * defaults such as age -1. The join date is held twice: as the raw date_joined text and as a
 * parsed Date. The Parcel path restores only the Date, and getJoinDate fills it lazily from the
 * text.
 */
package com.melnerio.app.model.oldapi;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import com.fasterxml.jackson.annotation.JsonAnySetter;
import com.fasterxml.jackson.databind.JsonNode;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

public class UserInfoDict implements Parcelable
{
    public long id;
    public String title;
    public String username;
    public boolean has_gender;
    public boolean male;
    public int level;
    public boolean hero;
    public boolean vip;
    public boolean employee;
    public boolean imperial;
    public String pic;
    public long points;
    public long points_levelup;
    public long points_level;
    public String info;
    /**
     * -1 means the age is unknown; it stays unless the JSON has a non-null age.
     */
    public int age = -1;
    public String height_imperial_string;
    public String height_metric_string;
    public String date_joined;
    public String gender;
    
    public boolean reverse;
    public boolean forward;
    
    /**
     * Parsed join date; null when the text is missing or not in the expected pattern. Only this,
     * not date_joined, travels through a Parcel.
     */
    private Date date_joined_date;
    
    public static final Parcelable.Creator<UserInfoDict> CREATOR
            = new Parcelable.Creator<UserInfoDict>() {
        public UserInfoDict createFromParcel(Parcel in) {
            return new UserInfoDict(in);
        }

        public UserInfoDict[] newArray(int size) {
            return new UserInfoDict[size];
        }
    };

    public UserInfoDict()
    {
        
    }
    
    /**
     * Reads fields in exactly the order writeToParcel writes them; booleans travel as ints where 1
     * means true, so any other value reads as false.
     */
    public UserInfoDict(Parcel in)
    {
        this.id = in.readLong();
        this.title = in.readString();
        this.username = in.readString();
        this.has_gender = in.readInt() == 1;
        this.male = in.readInt() == 1;
        this.level = in.readInt();
        this.hero = in.readInt() == 1;
        this.vip = in.readInt() == 1;
        this.employee = in.readInt() == 1;
        this.imperial = in.readInt() == 1;
        this.pic = in.readString();
        this.points = in.readLong();
        this.points_levelup = in.readLong();
        this.points_level = in.readLong();
        this.info = in.readString();
        this.age = in.readInt();
        this.height_imperial_string = in.readString();
        this.height_metric_string = in.readString();
        
        // -1 marks a missing join date
        long date_joined_long = in.readLong();
        // writeToParcel writes -1 for a null date, so this check leaves date_joined_date null;
        // date_joined itself is not in the Parcel and stays null.
        if (date_joined_long != -1L)
        {
            date_joined_date = new Date(date_joined_long);
        }
        
        this.reverse = in.readInt() == 1;
        this.forward = in.readInt() == 1;
        this.gender = in.readString();
    }
    
    public UserInfoDict(JsonNode userObj)
    {
        this.id = userObj.path("id").asLong();
        this.title = userObj.path("title").asText();
        this.username = userObj.path("username").asText();
        this.hero = userObj.path("hero").asBoolean();
        this.pic = userObj.path("pic").asText();
        
        // Gender counts only when it is non-empty text. "M..." gives male true, any other text
        // such as "F" gives male false, and in both cases has_gender becomes true; otherwise both
        // stay false.
        if ((!userObj.path("gender").isMissingNode()) && (userObj.path("gender").isTextual()) && (userObj.path("gender").textValue().length() > 0))
        {
            this.male = userObj.path("gender").textValue().startsWith("M");
            this.has_gender = true;
        }
        
        if ((!userObj.path("age").isMissingNode()) && (!userObj.path("age").isNull()))
        {
            // asInt also converts numeric text, so "30" gives 30, while text that is not a number
            // gives 0.
            this.age = userObj.path("age").asInt();
        }
        
        if ((!userObj.path("height_imperial_string").isMissingNode()) && (userObj.path("height_imperial_string").isTextual()) && (userObj.path("height_imperial_string").textValue().length() > 0))
        {
            this.height_imperial_string = userObj.path("height_imperial_string").textValue();
        }
        
        if ((!userObj.path("height_metric_string").isMissingNode()) && (userObj.path("height_metric_string").isTextual()) && (userObj.path("height_metric_string").textValue().length() > 0))
        {
            this.height_metric_string = userObj.path("height_metric_string").textValue();
        }
        
        if ((!userObj.path("reverse").isMissingNode()) && (!userObj.path("reverse").isNull()))
        {
            this.reverse = userObj.path("reverse").asBoolean();
        }
        
        if ((!userObj.path("forward").isMissingNode()) && (!userObj.path("forward").isNull()))
        {
            this.forward = userObj.path("forward").asBoolean();
        }
        
        if ((!userObj.path("employee").isMissingNode()) && (!userObj.path("employee").isNull()))
        {
            this.employee = userObj.path("employee").asBoolean();
        }
        
        if ((!userObj.path("vip").isMissingNode()) && (!userObj.path("vip").isNull()))
        {
            this.vip = userObj.path("vip").asBoolean();
        }
        
        // Only when the info key is present, even as JSON null, are level, imperial, points and
        // info read; otherwise they keep 0, false and null.
        if (!userObj.path("info").isMissingNode())
        {
            this.level = userObj.path("level").asInt();
            this.imperial = userObj.path("imperial").asBoolean();
            this.points = userObj.path("points").asLong();
            this.points_level = userObj.path("points_level").asLong();
            this.points_levelup = userObj.path("points_levelup").asLong();
            this.info = userObj.path("info").asText();
        }
        
        // date_joined keeps the raw text, which is empty when the key is absent; an empty or
        // malformed value fails to parse and leaves the Date null.
        String timeStamp = userObj.path("date_joined").asText();
        this.date_joined = timeStamp;
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        
        try
        {
            this.date_joined_date = format.parse(timeStamp);
        }
        catch (ParseException e)
        {
            this.date_joined_date = null;
        }
    }
    
    /**
     * Jackson calls this for each property with no matching field during binding, so unknown keys
     * are logged as warnings instead of failing the bind.
     */
    @JsonAnySetter
    public void handleUnknown(String key, Object value)
    {
        Log.w("UserInfoDict", "handleUnknown: " + key + " = " + value);
    }

    public Date getJoinDate()
    {
        // Parses only when no Date is cached but raw text exists, for example after Jackson
        // binding has set date_joined alone; a failed parse returns null and is tried again on the
        // next call.
        if (date_joined_date == null && date_joined != null)
        {
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
            format.setTimeZone(TimeZone.getTimeZone("UTC"));
            
            try
            {
                date_joined_date = format.parse(date_joined);
            }
            catch (ParseException e)
            {
                date_joined_date = null;
            }
        }
        
        return date_joined_date;
    }
    
    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags)
    {
        out.writeLong(this.id);
        out.writeString(this.title);
        out.writeString(this.username);
        out.writeInt(this.has_gender ? 1 : 0);
        out.writeInt(this.male ? 1 : 0);
        out.writeInt(this.level);
        out.writeInt(this.hero ? 1 : 0);
        out.writeInt(this.vip ? 1 : 0);
        out.writeInt(this.employee ? 1 : 0);
        out.writeInt(this.imperial ? 1 : 0);
        out.writeString(this.pic);
        out.writeLong(this.points);
        out.writeLong(this.points_levelup);
        out.writeLong(this.points_level);
        out.writeString(this.info);
        out.writeInt(this.age);
        out.writeString(this.height_imperial_string);
        out.writeString(this.height_metric_string);
        // A null date is written as -1, the marker the Parcel constructor checks for.
        out.writeLong(this.date_joined_date != null ? this.date_joined_date.getTime() : -1L);
        out.writeInt(this.reverse ? 1 : 0);
        out.writeInt(this.forward ? 1 : 0);
        out.writeString(this.gender);
    }
}
