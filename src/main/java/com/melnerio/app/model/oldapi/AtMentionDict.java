/*
 * Holds one @-mention read from a JSON object, namely who was mentioned and where in the text, and
 * carries it between Android components as a Parcelable. The JSON constructor and the Parcel
 * constructor fill the same four fields, and writeToParcel must write them in the same order the
 * Parcel constructor reads them.
 */
package com.melnerio.app.model.oldapi;

import android.os.Parcel;
import android.os.Parcelable;

import com.fasterxml.jackson.databind.JsonNode;

public class AtMentionDict implements Parcelable{
    public String username;
    public long user_id;
    public int position;
    public int length;

    /* Constructors */

    public AtMentionDict(JsonNode atMentionObj){
        this.username = atMentionObj.path("username").asText();
        // asLong(-1) yields -1 when "user_id" is absent or not numeric, so -1 marks a mention
        // without a usable id. The int fields instead fall back to 0.
        this.user_id = atMentionObj.path("user_id").asLong(-1);
        this.position = atMentionObj.path("pos").asInt();
        this.length = atMentionObj.path("len").asInt();
    }

    /* Parcelable Methods and Constructor */

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.username);
        dest.writeLong(this.user_id);
        dest.writeInt(this.position);
        dest.writeInt(this.length);
    }

    public static final Parcelable.Creator<AtMentionDict> CREATOR = new Parcelable.Creator<AtMentionDict>() {
        @Override
        public AtMentionDict createFromParcel(Parcel source) {
            return new AtMentionDict(source);
        }

        @Override
        public AtMentionDict[] newArray(int size) {
            return new AtMentionDict[size];
        }
    };

    public AtMentionDict(Parcel p){
        this.username = p.readString();
        this.user_id = p.readLong();
        this.position = p.readInt();
        this.length = p.readInt();
    }
}
