/*
 * Holds a prop: its id plus two users, user and propper, each a UserInfoDict built from the
 * matching JSON sub-object or restored from a Parcel.
 */
package com.melnerio.app.model.oldapi;

import android.os.Parcel;
import android.os.Parcelable;

import com.fasterxml.jackson.databind.JsonNode;

public class PropInfoDict implements Parcelable
{
    public long id;
    public UserInfoDict user;
    public UserInfoDict propper;
    
    public static final Parcelable.Creator<PropInfoDict> CREATOR
            = new Parcelable.Creator<PropInfoDict>() {
        public PropInfoDict createFromParcel(Parcel in) {
            return new PropInfoDict(in);
        }

        public PropInfoDict[] newArray(int size) {
            return new PropInfoDict[size];
        }
    };

    public PropInfoDict()
    {
        
    }
    
    /**
     * A missing user or propper key still yields a UserInfoDict, because path() gives a missing
     * node whose fields read as defaults.
     */
    public PropInfoDict(JsonNode propObj)
    {
        id = propObj.path("id").asLong();
        
        user = new UserInfoDict(propObj.path("user"));
        propper = new UserInfoDict(propObj.path("propper"));
    }
    
    public PropInfoDict(Parcel in)
    {
        this.id = in.readLong();
        this.user = in.readParcelable(UserInfoDict.class.getClassLoader());
        this.propper = in.readParcelable(UserInfoDict.class.getClassLoader());
    }
    
    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags)
    {
        // The write order id, user, propper must match the reads in the Parcel constructor; each
        // user is written with its class name, so readParcelable needs the UserInfoDict class
        // loader.
        out.writeLong(this.id);
        out.writeParcelable(this.user, flags);
        out.writeParcelable(this.propper, flags);
    }
}
