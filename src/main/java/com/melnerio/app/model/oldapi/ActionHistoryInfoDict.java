/*
 * Builds an in-memory record of one logged action history entry from a Jackson JsonNode, and lets
 * Android pass it between components as a Parcelable. The JSON constructor copies the scalar
 * fields and hands the nested user and action objects to UserInfoDict and ActionInfoDict. It then
 * reads the badge, quest or level result only when the parsed action's name matches. Six numbered
 * effort slots are each kept three times, as plain, imperial and metric variants, each with a
 * value, a unit and a display string. The Parcel constructor must read every field in exactly the
 * order writeToParcel writes it, and CREATOR is how the framework reaches that constructor.
 */
package com.melnerio.app.model.oldapi;

import android.os.Parcel;
import android.os.Parcelable;

import com.fasterxml.jackson.databind.JsonNode;

/**
 * All fields are public and are assigned only by the two constructors. Nothing here derives the
 * imperial or metric variants from the plain effort values, so each set stays exactly as it was
 * received.
 */
public class ActionHistoryInfoDict implements Parcelable {

    /**
     * Read with asLong, so a missing or JSON-null id becomes 0.
     */
    public long id;
    public UserInfoDict user;
    /**
     * Kept as raw text with no date or time parsing; for an absent key, asText on the missing node
     * gives an empty string rather than null.
     */
    public String actiontime;
    public String actiondate;
    /**
     * Display text for the whole entry, plus metric and imperial variants, each copied as
     * received.
     */
    public String string;
    public String string_metric;
    public String string_imperial;
    public ActionInfoDict action;
    /**
     * Read with asInt, so each of these three ints falls back to 0 when its key is absent.
     */
    public int subgroup;
    public int subgroup_order;
    public int points;
    /**
     * Read with asBoolean, so an absent key gives false; in the parcel these flags travel as 1 or
     * 0.
     */
    public boolean is_pr;
    public boolean submitted;
    public String notes;
    public boolean allow_share;
    public String api_source;
    public String api_id;
    //optional
    public BadgeInfoDict new_badge;
    /**
     * Stays null unless the action name is questcomplete; the parcel path writes it with
     * writeValue, so a null survives the round trip.
     */
    public QuestInfoDict new_quest;
    /**
     * Stays 0 unless the action name is levelup, and is always written to the parcel as a plain
     * int, so 0 also stands for no new level.
     */
    public int new_level;

    /**
     * Plain effort values for slots 0 to 5. asDouble(0) turns a missing or JSON-null slot into
     * 0.0, so a real zero cannot be told apart from an absent value.
     */
    public double effort0;
    public double effort1;
    public double effort2;
    public double effort3;
    public double effort4;
    public double effort5;

    /**
     * Units for the plain effort values; a unit is null when its key is missing or JSON null.
     */
    public UnitInfoDict effort0_unit;
    public UnitInfoDict effort1_unit;
    public UnitInfoDict effort2_unit;
    public UnitInfoDict effort3_unit;
    public UnitInfoDict effort4_unit;
    public UnitInfoDict effort5_unit;

    /**
     * Preformatted text for each plain effort. textValue yields null for any node that is not a
     * JSON string, so these are null when the value is absent.
     */
    public String effort0_string;
    public String effort1_string;
    public String effort2_string;
    public String effort3_string;
    public String effort4_string;
    public String effort5_string;

    /**
     * Imperial effort values, defaulting to 0.0 the same way as the plain values.
     */
    public double effort0_imperial;
    public double effort1_imperial;
    public double effort2_imperial;
    public double effort3_imperial;
    public double effort4_imperial;
    public double effort5_imperial;

    /**
     * Imperial units; see the constructor for when these stay null.
     */
    public UnitInfoDict effort0_imperial_unit;
    public UnitInfoDict effort1_imperial_unit;
    public UnitInfoDict effort2_imperial_unit;
    public UnitInfoDict effort3_imperial_unit;
    public UnitInfoDict effort4_imperial_unit;
    public UnitInfoDict effort5_imperial_unit;

    public String effort0_imperial_string;
    public String effort1_imperial_string;
    public String effort2_imperial_string;
    public String effort3_imperial_string;
    public String effort4_imperial_string;
    public String effort5_imperial_string;

    /**
     * Metric effort values, defaulting to 0.0 the same way as the plain values.
     */
    public double effort0_metric;
    public double effort1_metric;
    public double effort2_metric;
    public double effort3_metric;
    public double effort4_metric;
    public double effort5_metric;

    public UnitInfoDict effort0_metric_unit;
    public UnitInfoDict effort1_metric_unit;
    public UnitInfoDict effort2_metric_unit;
    public UnitInfoDict effort3_metric_unit;
    public UnitInfoDict effort4_metric_unit;
    public UnitInfoDict effort5_metric_unit;

    public String effort0_metric_string;
    public String effort1_metric_string;
    public String effort2_metric_string;
    public String effort3_metric_string;
    public String effort4_metric_string;
    public String effort5_metric_string;

    /**
     * path returns a missing node instead of null for an absent key, so the lookups chain without
     * null checks. Absent scalars fall back to Jackson's defaults: 0, false or an empty string.
     */
    public ActionHistoryInfoDict(JsonNode ahInfo) {
        this.id = ahInfo.path("id").asLong();
        // Both nested objects are always constructed, even from a missing node, so user and action
        // are non-null once this constructor returns.
        this.user = new UserInfoDict(ahInfo.path("user"));
        this.actiontime = ahInfo.path("actiontime").asText();
        this.actiondate = ahInfo.path("actiondate").asText();
        this.string = ahInfo.path("string").asText();
        this.string_metric = ahInfo.path("string_metric").asText();
        this.string_imperial = ahInfo.path("string_imperial").asText();
        this.action = new ActionInfoDict(ahInfo.path("action"));
        this.subgroup = ahInfo.path("subgroup").asInt();
        this.subgroup_order = ahInfo.path("subgroup_order").asInt();
        this.points = ahInfo.path("points").asInt();
        this.is_pr = ahInfo.path("is_pr").asBoolean();
        this.submitted = ahInfo.path("submitted").asBoolean();
        this.notes = ahInfo.path("notes").asText();
        this.allow_share = ahInfo.path("allow_share").asBoolean();
        this.api_source = ahInfo.path("api_source").asText();
        this.api_id = ahInfo.path("api_id").asText();
        // The three branches compare action.name with different literals, so at most one runs. For
        // example, an action named levelup sets only new_level and leaves new_badge and new_quest
        // null.
        if (action != null && action.name.equals("badgecomplete"))
            this.new_badge = new BadgeInfoDict(ahInfo.path("new_badge"));
        if (action != null && action.name.equals("questcomplete"))
            this.new_quest = new QuestInfoDict(ahInfo.path("new_quest"));
        if (action != null && action.name.equals("levelup"))
            this.new_level = ahInfo.path("new_level").asInt();

        this.effort0 = ahInfo.path("effort0").asDouble(0);
        this.effort1 = ahInfo.path("effort1").asDouble(0);
        this.effort2 = ahInfo.path("effort2").asDouble(0);
        this.effort3 = ahInfo.path("effort3").asDouble(0);
        this.effort4 = ahInfo.path("effort4").asDouble(0);
        this.effort5 = ahInfo.path("effort5").asDouble(0);

        // A plain unit object is built only when the key exists and is not JSON null; for example,
        // {"effort0_unit": null} leaves effort0_unit null.
        if (!ahInfo.path("effort0_unit").isMissingNode() && !ahInfo.path("effort0_unit").isNull())
            this.effort0_unit = new UnitInfoDict(
                    ahInfo.path("effort0_unit"));
        if (!ahInfo.path("effort1_unit").isMissingNode() && !ahInfo.path("effort1_unit").isNull())
            this.effort1_unit = new UnitInfoDict(
                    ahInfo.path("effort1_unit"));
        if (!ahInfo.path("effort2_unit").isMissingNode() && !ahInfo.path("effort2_unit").isNull())
            this.effort2_unit = new UnitInfoDict(
                    ahInfo.path("effort2_unit"));
        if (!ahInfo.path("effort3_unit").isMissingNode() && !ahInfo.path("effort3_unit").isNull())
            this.effort3_unit = new UnitInfoDict(
                    ahInfo.path("effort3_unit"));
        if (!ahInfo.path("effort4_unit").isMissingNode() && !ahInfo.path("effort4_unit").isNull())
            this.effort4_unit = new UnitInfoDict(
                    ahInfo.path("effort4_unit"));
        if (!ahInfo.path("effort5_unit").isMissingNode() && !ahInfo.path("effort5_unit").isNull())
            this.effort5_unit = new UnitInfoDict(
                    ahInfo.path("effort5_unit"));

        // isNull skips only an explicit JSON null. A missing key still reaches textValue, which
        // returns null for the missing node, so in both cases the field ends up null.
        if (!ahInfo.path("effort0_string").isNull())
            this.effort0_string = ahInfo.path("effort0_string").textValue();
        if (!ahInfo.path("effort1_string").isNull())
            this.effort1_string = ahInfo.path("effort1_string").textValue();
        if (!ahInfo.path("effort2_string").isNull())
            this.effort2_string = ahInfo.path("effort2_string").textValue();
        if (!ahInfo.path("effort3_string").isNull())
            this.effort3_string = ahInfo.path("effort3_string").textValue();
        if (!ahInfo.path("effort4_string").isNull())
            this.effort4_string = ahInfo.path("effort4_string").textValue();
        if (!ahInfo.path("effort5_string").isNull())
            this.effort5_string = ahInfo.path("effort5_string").textValue();

        this.effort0_imperial = ahInfo.path("effort0_imperial").asDouble(0);
        this.effort1_imperial = ahInfo.path("effort1_imperial").asDouble(0);
        this.effort2_imperial = ahInfo.path("effort2_imperial").asDouble(0);
        this.effort3_imperial = ahInfo.path("effort3_imperial").asDouble(0);
        this.effort4_imperial = ahInfo.path("effort4_imperial").asDouble(0);
        this.effort5_imperial = ahInfo.path("effort5_imperial").asDouble(0);

        // Unlike the plain unit block, only an explicit JSON null is skipped here. A missing
        // imperial unit key still passes a missing node to UnitInfoDict, so the field is non-null
        // when the key is absent.
        if (!ahInfo.path("effort0_imperial_unit").isNull())
            this.effort0_imperial_unit = new UnitInfoDict(
                    ahInfo.path("effort0_imperial_unit"));
        if (!ahInfo.path("effort1_imperial_unit").isNull())
            this.effort1_imperial_unit = new UnitInfoDict(
                    ahInfo.path("effort1_imperial_unit"));
        if (!ahInfo.path("effort2_imperial_unit").isNull())
            this.effort2_imperial_unit = new UnitInfoDict(
                    ahInfo.path("effort2_imperial_unit"));
        if (!ahInfo.path("effort3_imperial_unit").isNull())
            this.effort3_imperial_unit = new UnitInfoDict(
                    ahInfo.path("effort3_imperial_unit"));
        if (!ahInfo.path("effort4_imperial_unit").isNull())
            this.effort4_imperial_unit = new UnitInfoDict(
                    ahInfo.path("effort4_imperial_unit"));
        if (!ahInfo.path("effort5_imperial_unit").isNull())
            this.effort5_imperial_unit = new UnitInfoDict(
                    ahInfo.path("effort5_imperial_unit"));

        if (!ahInfo.path("effort0_imperial_string").isNull())
            this.effort0_imperial_string = ahInfo.path("effort0_imperial_string").textValue();
        if (!ahInfo.path("effort1_imperial_string").isNull())
            this.effort1_imperial_string = ahInfo.path("effort1_imperial_string").textValue();
        if (!ahInfo.path("effort2_imperial_string").isNull())
            this.effort2_imperial_string = ahInfo.path("effort2_imperial_string").textValue();
        if (!ahInfo.path("effort3_imperial_string").isNull())
            this.effort3_imperial_string = ahInfo.path("effort3_imperial_string").textValue();
        if (!ahInfo.path("effort4_imperial_string").isNull())
            this.effort4_imperial_string = ahInfo.path("effort4_imperial_string").textValue();
        if (!ahInfo.path("effort5_imperial_string").isNull())
            this.effort5_imperial_string = ahInfo.path("effort5_imperial_string").textValue();

        this.effort0_metric = ahInfo.path("effort0_metric").asDouble(0);
        this.effort1_metric = ahInfo.path("effort1_metric").asDouble(0);
        this.effort2_metric = ahInfo.path("effort2_metric").asDouble(0);
        this.effort3_metric = ahInfo.path("effort3_metric").asDouble(0);
        this.effort4_metric = ahInfo.path("effort4_metric").asDouble(0);
        this.effort5_metric = ahInfo.path("effort5_metric").asDouble(0);

        // Same rule as the imperial units: only an explicit JSON null leaves the metric unit field
        // null.
        if (!ahInfo.path("effort0_metric_unit").isNull())
            this.effort0_metric_unit = new UnitInfoDict(
                    ahInfo.path("effort0_metric_unit"));
        if (!ahInfo.path("effort1_metric_unit").isNull())
            this.effort1_metric_unit = new UnitInfoDict(
                    ahInfo.path("effort1_metric_unit"));
        if (!ahInfo.path("effort2_metric_unit").isNull())
            this.effort2_metric_unit = new UnitInfoDict(
                    ahInfo.path("effort2_metric_unit"));
        if (!ahInfo.path("effort3_metric_unit").isNull())
            this.effort3_metric_unit = new UnitInfoDict(
                    ahInfo.path("effort3_metric_unit"));
        if (!ahInfo.path("effort4_metric_unit").isNull())
            this.effort4_metric_unit = new UnitInfoDict(
                    ahInfo.path("effort4_metric_unit"));
        if (!ahInfo.path("effort5_metric_unit").isNull())
            this.effort5_metric_unit = new UnitInfoDict(
                    ahInfo.path("effort5_metric_unit"));

        // textValue rule as for the plain strings: a missing key, a JSON null or a non-string
        // value all leave the metric string null.
        if (!ahInfo.path("effort0_metric_string").isNull())
            this.effort0_metric_string = ahInfo.path("effort0_metric_string").textValue();
        if (!ahInfo.path("effort1_metric_string").isNull())
            this.effort1_metric_string = ahInfo.path("effort1_metric_string").textValue();
        if (!ahInfo.path("effort2_metric_string").isNull())
            this.effort2_metric_string = ahInfo.path("effort2_metric_string").textValue();
        if (!ahInfo.path("effort3_metric_string").isNull())
            this.effort3_metric_string = ahInfo.path("effort3_metric_string").textValue();
        if (!ahInfo.path("effort4_metric_string").isNull())
            this.effort4_metric_string = ahInfo.path("effort4_metric_string").textValue();
        if (!ahInfo.path("effort5_metric_string").isNull())
            this.effort5_metric_string = ahInfo.path("effort5_metric_string").textValue();
    }

    /**
     * Rebuilds an instance from a Parcel that writeToParcel filled. A Parcel carries no field
     * names, so every read must match the write's position and type; one misplaced read shifts
     * every later value.
     */
    public ActionHistoryInfoDict(Parcel in) {
        id = in.readLong();
        // readValue pairs with writeValue, which records the value's type ahead of it, so a null
        // user or action comes back as null.
        user = (UserInfoDict) in.readValue(UserInfoDict.class.getClassLoader());
        actiontime = in.readString();
        actiondate = in.readString();
        string = in.readString();
        string_metric = in.readString();
        string_imperial = in.readString();
        action = (ActionInfoDict) in.readValue(ActionInfoDict.class.getClassLoader());
        subgroup = in.readInt();
        subgroup_order = in.readInt();
        points = in.readInt();
        // Only 1 maps to true, matching the 1 or 0 that writeToParcel emits for each boolean.
        is_pr = (in.readInt() == 1) ? true : false;
        submitted = (in.readInt() == 1) ? true : false;
        notes = in.readString();
        allow_share = (in.readInt() == 1) ? true : false;
        api_source = in.readString();
        api_id = in.readString();

        new_badge = (BadgeInfoDict) in.readValue(BadgeInfoDict.class.getClassLoader());
        // The quest is read as a plain Object and kept only if its runtime class is exactly
        // QuestInfoDict. Anything else, including null or a subclass instance, leaves new_quest
        // null.
        Object questObj = in.readValue(QuestInfoDict.class.getClassLoader());
        if (questObj != null && questObj.getClass() == QuestInfoDict.class)
            new_quest = (QuestInfoDict) questObj;
        else
            new_quest = null;
        // Read unconditionally because writeToParcel always writes new_level, even when it is 0.
        new_level = in.readInt();

        effort0 = in.readDouble();
        effort1 = in.readDouble();
        effort2 = in.readDouble();
        effort3 = in.readDouble();
        effort4 = in.readDouble();
        effort5 = in.readDouble();

        // readParcelable pairs with writeParcelable, which stores the class name or a null marker,
        // so null units round-trip. The UnitInfoDict class loader is used to resolve that class.
        effort0_unit = in.readParcelable(UnitInfoDict.class.getClassLoader());
        effort1_unit = in.readParcelable(UnitInfoDict.class.getClassLoader());
        effort2_unit = in.readParcelable(UnitInfoDict.class.getClassLoader());
        effort3_unit = in.readParcelable(UnitInfoDict.class.getClassLoader());
        effort4_unit = in.readParcelable(UnitInfoDict.class.getClassLoader());
        effort5_unit = in.readParcelable(UnitInfoDict.class.getClassLoader());

        // readString returns null for a string written as null, so display strings absent in the
        // JSON stay null after a round trip.
        effort0_string = in.readString();
        effort1_string = in.readString();
        effort2_string = in.readString();
        effort3_string = in.readString();
        effort4_string = in.readString();
        effort5_string = in.readString();

        effort0_imperial = in.readDouble();
        effort1_imperial = in.readDouble();
        effort2_imperial = in.readDouble();
        effort3_imperial = in.readDouble();
        effort4_imperial = in.readDouble();
        effort5_imperial = in.readDouble();

        effort0_imperial_unit = in.readParcelable(UnitInfoDict.class.getClassLoader());
        effort1_imperial_unit = in.readParcelable(UnitInfoDict.class.getClassLoader());
        effort2_imperial_unit = in.readParcelable(UnitInfoDict.class.getClassLoader());
        effort3_imperial_unit = in.readParcelable(UnitInfoDict.class.getClassLoader());
        effort4_imperial_unit = in.readParcelable(UnitInfoDict.class.getClassLoader());
        effort5_imperial_unit = in.readParcelable(UnitInfoDict.class.getClassLoader());

        effort0_imperial_string = in.readString();
        effort1_imperial_string = in.readString();
        effort2_imperial_string = in.readString();
        effort3_imperial_string = in.readString();
        effort4_imperial_string = in.readString();
        effort5_imperial_string = in.readString();

        effort0_metric = in.readDouble();
        effort1_metric = in.readDouble();
        effort2_metric = in.readDouble();
        effort3_metric = in.readDouble();
        effort4_metric = in.readDouble();
        effort5_metric = in.readDouble();

        effort0_metric_unit = in.readParcelable(UnitInfoDict.class.getClassLoader());
        effort1_metric_unit = in.readParcelable(UnitInfoDict.class.getClassLoader());
        effort2_metric_unit = in.readParcelable(UnitInfoDict.class.getClassLoader());
        effort3_metric_unit = in.readParcelable(UnitInfoDict.class.getClassLoader());
        effort4_metric_unit = in.readParcelable(UnitInfoDict.class.getClassLoader());
        effort5_metric_unit = in.readParcelable(UnitInfoDict.class.getClassLoader());

        effort0_metric_string = in.readString();
        effort1_metric_string = in.readString();
        effort2_metric_string = in.readString();
        effort3_metric_string = in.readString();
        effort4_metric_string = in.readString();
        effort5_metric_string = in.readString();
    }

    /**
     * 0 declares that the parcel holds no file descriptors.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Writes a fixed sequence: the header fields, the three optional results, then the six-slot
     * blocks of value, unit and string for the plain, imperial and metric sets. Adding a field
     * means inserting the matching write and read at the same position in both methods.
     */
    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeLong(id);
        // writeValue accepts only types Parcel knows, such as Parcelable, and throws otherwise; it
        // also writes a type tag, so nulls are allowed.
        out.writeValue(user);
        out.writeString(actiontime);
        out.writeString(actiondate);
        out.writeString(string);
        out.writeString(string_metric);
        out.writeString(string_imperial);
        out.writeValue(action);
        out.writeInt(subgroup);
        out.writeInt(subgroup_order);
        out.writeInt(points);
        // Booleans are encoded as 1 or 0 ints, because the constructor decodes them with an == 1
        // test.
        out.writeInt((is_pr) ? 1 : 0);
        out.writeInt((submitted) ? 1 : 0);
        out.writeString(notes);
        out.writeInt((allow_share) ? 1 : 0);
        out.writeString(api_source);
        out.writeString(api_id);
        // The optional results go through writeValue so they can be null whenever the action did
        // not produce them.
        out.writeValue(new_badge);
        out.writeValue(new_quest);
        out.writeInt(new_level);
        
        out.writeDouble(effort0);
        out.writeDouble(effort1);
        out.writeDouble(effort2);
        out.writeDouble(effort3);
        out.writeDouble(effort4);
        out.writeDouble(effort5);

        // The caller's flags are passed through unchanged to each nested unit.
        out.writeParcelable(effort0_unit, flags);
        out.writeParcelable(effort1_unit, flags);
        out.writeParcelable(effort2_unit, flags);
        out.writeParcelable(effort3_unit, flags);
        out.writeParcelable(effort4_unit, flags);
        out.writeParcelable(effort5_unit, flags);

        out.writeString(effort0_string);
        out.writeString(effort1_string);
        out.writeString(effort2_string);
        out.writeString(effort3_string);
        out.writeString(effort4_string);
        out.writeString(effort5_string);

        out.writeDouble(effort0_imperial);
        out.writeDouble(effort1_imperial);
        out.writeDouble(effort2_imperial);
        out.writeDouble(effort3_imperial);
        out.writeDouble(effort4_imperial);
        out.writeDouble(effort5_imperial);

        out.writeParcelable(effort0_imperial_unit, flags);
        out.writeParcelable(effort1_imperial_unit, flags);
        out.writeParcelable(effort2_imperial_unit, flags);
        out.writeParcelable(effort3_imperial_unit, flags);
        out.writeParcelable(effort4_imperial_unit, flags);
        out.writeParcelable(effort5_imperial_unit, flags);

        out.writeString(effort0_imperial_string);
        out.writeString(effort1_imperial_string);
        out.writeString(effort2_imperial_string);
        out.writeString(effort3_imperial_string);
        out.writeString(effort4_imperial_string);
        out.writeString(effort5_imperial_string);

        out.writeDouble(effort0_metric);
        out.writeDouble(effort1_metric);
        out.writeDouble(effort2_metric);
        out.writeDouble(effort3_metric);
        out.writeDouble(effort4_metric);
        out.writeDouble(effort5_metric);

        out.writeParcelable(effort0_metric_unit, flags);
        out.writeParcelable(effort1_metric_unit, flags);
        out.writeParcelable(effort2_metric_unit, flags);
        out.writeParcelable(effort3_metric_unit, flags);
        out.writeParcelable(effort4_metric_unit, flags);
        out.writeParcelable(effort5_metric_unit, flags);

        out.writeString(effort0_metric_string);
        out.writeString(effort1_metric_string);
        out.writeString(effort2_metric_string);
        out.writeString(effort3_metric_string);
        out.writeString(effort4_metric_string);
        out.writeString(effort5_metric_string);
    }

    /**
     * Android finds this static field by name to rebuild instances. createFromParcel delegates to
     * the Parcel constructor, and newArray returns a typed array of nulls of the requested size.
     */
    public static final Parcelable.Creator<ActionHistoryInfoDict> CREATOR = new Parcelable.Creator<ActionHistoryInfoDict>() {
        public ActionHistoryInfoDict createFromParcel(Parcel in) {
            return new ActionHistoryInfoDict(in);
        }

        public ActionHistoryInfoDict[] newArray(int size) {
            return new ActionHistoryInfoDict[size];
        }
    };
}
