/*
 * Holds one action definition parsed from a Jackson JsonNode: id, name, description, multiplier
 * and type, plus six effort slots, each with an on/off flag and a label. A label is read only when
 * its slot's flag is set. The object can cross an Android Parcel, with the Parcel constructor
 * reading fields in the same order writeToParcel writes them.
 */
package com.melnerio.app.model.oldapi;

import android.os.Parcel;
import android.os.Parcelable;

import com.fasterxml.jackson.databind.JsonNode;

public class ActionInfoDict implements Parcelable {

    public long id;
    public String name;
    public String description;
    public double multiplier;
    public int actiontype;
    public String set_name;
    public boolean effort0;
    public boolean effort1;
    public boolean effort2;
    public boolean effort3;
    public boolean effort4;
    public boolean effort5;
    public String effort0_label;
    public String effort1_label;
    public String effort2_label;
    public String effort3_label;
    public String effort4_label;
    public String effort5_label;

    /**
     * name comes from asText, so a missing name gives an empty string, never null;
     * ActionHistoryInfoDict calls equals on it directly.
     */
    public ActionInfoDict(JsonNode actionInfo) {
        this.id = actionInfo.path("id").asLong();
        this.name = actionInfo.path("name").asText();
        this.description = actionInfo.path("description").asText();
        // A missing or null multiplier reads as 0.0.
        this.multiplier = actionInfo.path("multiplier").asDouble();
        // actiontype is assigned only when the key is present and not JSON null; otherwise it
        // keeps its default of 0.
        if (!actionInfo.path("actiontype").isNull() && !actionInfo.path("actiontype")
                .isMissingNode())
            this.actiontype = actionInfo.path("actiontype").asInt();

        // A missing or null flag reads as false, which also keeps that slot's label from being
        // read below.
        this.effort0 = actionInfo.path("effort0").asBoolean(false);
        this.effort1 = actionInfo.path("effort1").asBoolean(false);
        this.effort2 = actionInfo.path("effort2").asBoolean(false);
        this.effort3 = actionInfo.path("effort3").asBoolean(false);
        this.effort4 = actionInfo.path("effort4").asBoolean(false);
        this.effort5 = actionInfo.path("effort5").asBoolean(false);

        // Labels depend on the flags set just above. For example, effort0 = false leaves
        // effort0_label null even if the JSON supplies a label.
        if (effort0) {
            this.effort0_label = actionInfo.path("effort0_label").asText();
        }
        if (effort1) {
            this.effort1_label = actionInfo.path("effort1_label").asText();
        }
        if (effort2) {
            this.effort2_label = actionInfo.path("effort2_label").asText();
        }
        if (effort3) {
            this.effort3_label = actionInfo.path("effort3_label").asText();
        }
        if (effort4) {
            this.effort4_label = actionInfo.path("effort4_label").asText();
        }
        if (effort5) {
            this.effort5_label = actionInfo.path("effort5_label").asText();
        }
    }

    /**
     * Mirrors writeToParcel field for field; any change in the order or types of writes must be
     * repeated here.
     */
    public ActionInfoDict(Parcel in) {
        id = in.readLong();
        name = in.readString();
        description = in.readString();
        multiplier = in.readDouble();
        actiontype = in.readInt();
        set_name = in.readString();

        // Only 1 decodes to true, matching the 1 or 0 that writeToParcel writes.
        effort0 = (in.readInt() == 1) ? true : false;
        effort1 = (in.readInt() == 1) ? true : false;
        effort2 = (in.readInt() == 1) ? true : false;
        effort3 = (in.readInt() == 1) ? true : false;
        effort4 = (in.readInt() == 1) ? true : false;
        effort5 = (in.readInt() == 1) ? true : false;

        // readString returns null for labels written as null, so disabled slots keep null labels
        // after a round trip.
        effort0_label = in.readString();
        effort1_label = in.readString();
        effort2_label = in.readString();
        effort3_label = in.readString();
        effort4_label = in.readString();
        effort5_label = in.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeLong(id);
        out.writeString(name);
        out.writeString(description);
        out.writeDouble(multiplier);
        out.writeInt(actiontype);
        out.writeString(set_name);

        out.writeInt((effort0) ? 1 : 0);
        out.writeInt((effort1) ? 1 : 0);
        out.writeInt((effort2) ? 1 : 0);
        out.writeInt((effort3) ? 1 : 0);
        out.writeInt((effort4) ? 1 : 0);
        out.writeInt((effort5) ? 1 : 0);

        out.writeString(effort0_label);
        out.writeString(effort1_label);
        out.writeString(effort2_label);
        out.writeString(effort3_label);
        out.writeString(effort4_label);
        out.writeString(effort5_label);
    }

    /**
     * Android locates this static field by name; createFromParcel delegates to the Parcel
     * constructor.
     */
    public static final Parcelable.Creator<ActionInfoDict> CREATOR = new Parcelable.Creator<ActionInfoDict>() {
        public ActionInfoDict createFromParcel(Parcel in) {
            return new ActionInfoDict(in);
        }

        public ActionInfoDict[] newArray(int size) {
            return new ActionInfoDict[size];
        }
    };
}
