/*
 * Describes one piece of embedded media, with its image sizes, an id and a YouTube, image or Vimeo
 * type. It is read from JSON and passed between components as a Parcelable. The type is stored in
 * the parcel by its enum name and read back with valueOf.
 */
package com.melnerio.app.model.oldapi;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Locale;

import com.fasterxml.jackson.databind.JsonNode;

public class EmbeddedMediaInfo implements Parcelable {

	public static enum EmbeddedMediaType{
		YOUTUBE,
		IMAGE,
		VIMEO
	}
	
	public String hash;
	public String original;
	public String large;
	public String small;
	public String id;
	public EmbeddedMediaType type;
	
	/* Constructors */
	
	public EmbeddedMediaInfo(JsonNode jsonObj){
		this.hash = jsonObj.path("hash").asText();
		this.original = jsonObj.path("original").asText();
		this.large = jsonObj.path("large").asText();
		this.small = jsonObj.path("small").asText();
		this.id = jsonObj.path("id").asText();
		// Locale.ROOT keeps upper-casing independent of the device locale. A "type" value that
		// matches none of the three enum names after upper-casing, including a missing key, makes
		// valueOf throw IllegalArgumentException out of the constructor.
		this.type = EmbeddedMediaType.valueOf(jsonObj.path("type").asText().toUpperCase(Locale.ROOT));
	}
	
	/* Parcelable Methods and Constructors */
	
	public static final Parcelable.Creator<EmbeddedMediaInfo> CREATOR = new Parcelable.Creator<EmbeddedMediaInfo>() {
    	public EmbeddedMediaInfo createFromParcel(Parcel in) {
            return new EmbeddedMediaInfo(in);
        }

        public EmbeddedMediaInfo[] newArray(int size) {
            return new EmbeddedMediaInfo[size];
        }
    };
    
    public EmbeddedMediaInfo(Parcel p){
    	this.hash = p.readString();
    	this.original = p.readString();
    	this.large = p.readString();
    	this.small = p.readString();
    	this.id = p.readString();
    	this.type = EmbeddedMediaType.valueOf(p.readString());
    }
	
	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(this.hash);
		dest.writeString(this.original);
		dest.writeString(this.large);
		dest.writeString(this.small);
		dest.writeString(this.id);
		dest.writeString(this.type.name());
	}

}
