/*
 * Holds a unit's id, name and abbreviation, read either from JSON or from a Parcel in the same
 * order they are written.
 */
package com.melnerio.app.model.oldapi;

import android.os.Parcel;
import android.os.Parcelable;

import com.fasterxml.jackson.databind.JsonNode;

public class UnitInfoDict implements Parcelable
{
    public long id;
    public String name;
    public String abbr;
    
    public static final Parcelable.Creator<UnitInfoDict> CREATOR
            = new Parcelable.Creator<UnitInfoDict>() {
        public UnitInfoDict createFromParcel(Parcel in) {
            return new UnitInfoDict(in);
        }

        public UnitInfoDict[] newArray(int size) {
            return new UnitInfoDict[size];
        }
    };

    public UnitInfoDict(JsonNode unitObj)
    {
        this.id = unitObj.path("id").asLong();
        // textValue() returns null for any non-text node, missing ones included, so name and abbr
        // can be null here, unlike asText(), which would give empty text.
        this.name = unitObj.path("name").textValue();
        this.abbr = unitObj.path("abbr").textValue();
    }

    public UnitInfoDict(Parcel in)
    {
        this.id = in.readLong();
        this.name = in.readString();
        this.abbr = in.readString();
    }
    
    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags)
    {
        // The order id, name, abbr must match the Parcel constructor; writeString carries null
        // values through.
        out.writeLong(this.id);
        out.writeString(this.name);
        out.writeString(this.abbr);
    }
}
