/*
 * Holds a group's id, name, picture, creator, info text, creation date and the optional user_check
 * flag, parsed from JSON or restored from a parcel. has_usercheck records whether user_check was
 * present at all, so a false user_check can be told apart from an absent one. The parcel format
 * uses ints for booleans and -1 for a missing date.
 */
package com.melnerio.app.model.oldapi;

import android.os.Parcel;
import android.os.Parcelable;

import com.fasterxml.jackson.databind.JsonNode;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

public class GroupInfoDict implements Parcelable {

	public long id;
	public String name;
	public String pic;
	public UserInfoDict creator;
	public boolean user_check;
	public Date created_date;
	public String info;
	public boolean has_usercheck;
	
	public GroupInfoDict(){
		this.has_usercheck = false;
	}

    public GroupInfoDict(JsonNode groupInfo){
        this.has_usercheck = false;
        this.id = groupInfo.path("id").asLong();
        this.name = groupInfo.path("name").asText().trim();
        this.pic = groupInfo.path("pic").asText();
        // creator is always built, even when "creator" is missing, from whatever path() returns
        // for that key.
        this.creator = new UserInfoDict(groupInfo.path("creator"));
        if (!groupInfo.path("user_check").isMissingNode()){
            this.user_check = groupInfo.path("user_check").asBoolean();
            this.has_usercheck = true;
        }
        if (!(groupInfo.path("info").isMissingNode())) {
            // textValue gives null for non-text nodes such as JSON null or a number, unlike
            // asText.
            this.info = groupInfo.path("info").textValue();
        }
        if (!groupInfo.path("created_date").isMissingNode()){
            String timeStamp = groupInfo.path("created_date").asText();
            // Only the date part is parsed, in UTC. An unparseable value sets created_date to
            // null, and a missing key leaves it null as well.
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
            format.setTimeZone(TimeZone.getTimeZone("UTC"));
            try {
                this.created_date = format.parse(timeStamp);
            } catch (ParseException e) {
                this.created_date = null;
            }
        }
    }
	
	/* Parcelable Methods and Constructor */
	
	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeLong(this.id);
		dest.writeString(this.name);
		dest.writeString(this.pic);
		dest.writeParcelable(this.creator, flags);
		dest.writeInt(this.user_check ? 1 : 0);
		// -1 marks a null date, and the Parcel constructor maps it back to null by skipping the
		// assignment.
		dest.writeLong(this.created_date != null ? this.created_date.getTime() : -1);
		dest.writeString(this.info);
		dest.writeInt(this.has_usercheck ? 1 : 0);
	}
	
	public static final Parcelable.Creator<GroupInfoDict> CREATOR = new Parcelable.Creator<GroupInfoDict>() {
    	public GroupInfoDict createFromParcel(Parcel in) {
            return new GroupInfoDict(in);
        }

        public GroupInfoDict[] newArray(int size) {
            return new GroupInfoDict[size];
        }
    };
    
    public GroupInfoDict(Parcel p){
    	this.id = p.readLong();
    	this.name = p.readString();
    	this.pic = p.readString();
    	this.creator = p.readParcelable(UserInfoDict.class.getClassLoader());
    	this.user_check = p.readInt() == 1;
    	long created_date_long = p.readLong();
    	if (created_date_long != -1)
    		this.created_date = new Date(created_date_long);
    	this.info = p.readString();
    	this.has_usercheck = p.readInt() == 1;
    }

}
