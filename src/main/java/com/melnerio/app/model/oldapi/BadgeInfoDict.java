/*
 * Builds a badge description either from an org.json JSONObject or from a Jackson JsonNode, and
 * parcels it for passing between Android components. The two JSON constructors read the same keys
 * but fail differently. The JSONObject one stops at the first missing or mistyped key and logs it.
 * The JsonNode one substitutes defaults. Neither reads pic, so pic is only filled when the object
 * is restored from a parcel.
 */
package com.melnerio.app.model.oldapi;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import com.fasterxml.jackson.databind.JsonNode;
import com.melnerio.app.Constants;
import com.melnerio.app.utils.Logger;

import org.json.JSONException;
import org.json.JSONObject;

public class BadgeInfoDict implements Parcelable {

	public long id;
	public String name;
	public String description;
	public String pic;
	public int badgegroup;
	public int z_index;
	
	public BadgeInfoDict(JSONObject badgeInfo) {
    	// getLong, getString and getInt throw on a missing key, so every field after the failing
    	// key keeps its Java default (0 or null). The object is still constructed.
    	try {
    		this.id = badgeInfo.getLong("id");
            this.name = badgeInfo.getString("name");
            this.description = badgeInfo.getString("description");
            this.badgegroup = badgeInfo.getInt("badgegroup");
            this.z_index = badgeInfo.getInt("z_index");
            
        } catch (JSONException e) {
            Logger.log(Log.ERROR, Constants.TAG, "Unable to parse BadgeInfoDict: " + e.getMessage());
        }
	}
	
	public BadgeInfoDict(JsonNode badgeInfo) {
    	this.id = badgeInfo.path("id").asLong();
        this.name = badgeInfo.path("name").asText();
        this.description = badgeInfo.path("description").asText();
        this.badgegroup = badgeInfo.path("badgegroup").asInt();
        this.z_index = badgeInfo.path("z_index").asInt();
	}
	
	/* Parcelable Methods and Constructor */
	
	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// The write order must match the Parcel constructor exactly. pic may be null here;
		// writeString accepts null and readString returns it as null.
		dest.writeLong(this.id);
		dest.writeString(this.name);
		dest.writeString(this.description);
		dest.writeString(this.pic);
		dest.writeInt(this.badgegroup);
		dest.writeInt(this.z_index);
	}
	
	public static final Parcelable.Creator<BadgeInfoDict> CREATOR = new Parcelable.Creator<BadgeInfoDict>() {
    	public BadgeInfoDict createFromParcel(Parcel in) {
            return new BadgeInfoDict(in);
        }

        public BadgeInfoDict[] newArray(int size) {
            return new BadgeInfoDict[size];
        }
    };
    
    public BadgeInfoDict(Parcel p){
    	this.id = p.readLong();
    	this.name = p.readString();
    	this.description = p.readString();
    	this.pic = p.readString();
    	this.badgegroup = p.readInt();
    	this.z_index = p.readInt();
    }

}
