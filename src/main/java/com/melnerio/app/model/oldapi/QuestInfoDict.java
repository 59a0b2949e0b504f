/*
 * Holds a quest's id, name, description, points and milestones, read from a JSON node. For Parcel
 * transport it keeps the node's JSON text and writes only that. Reading it back re-parses the JSON
 * and runs the same constructor, which rebuilds every field, including the milestone array. As a
 * result, changes made to fields after construction are not carried across a Parcel.
 */
package com.melnerio.app.model.oldapi;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.melnerio.app.Constants;
import com.melnerio.app.utils.Logger;

public class QuestInfoDict implements Parcelable
{
    public long id;
    public String name;
    public String description;
    public int points;
    public MilestoneInfoDict[] milestones;

    /**
     * Serialized form of the node passed to the constructor; it is set once there and is the only
     * thing writeToParcel writes.
     */
    private String questInfoStr;

    public static final Parcelable.Creator<QuestInfoDict> CREATOR
            = new Parcelable.Creator<QuestInfoDict>() {
        public QuestInfoDict createFromParcel(Parcel in) {
            QuestInfoDict dict;
            
            try
            {
                JsonFactory f = new JsonFactory();
                // On any parse error the creator logs the failure and returns null instead of an
                // object, so callers of readParcelable must handle null.
                JsonParser jp = f.createJsonParser(in.readString());
                ObjectMapper m = new ObjectMapper();
                JsonNode rootNode = m.readValue(jp, JsonNode.class);
                dict = new QuestInfoDict(rootNode);
            }
            catch (Exception e)
            {
                Logger.log(Log.ERROR, Constants.TAG, "Unable to parce parcelable QuestInfoDict!");
                dict = null;
            }
            
            return dict;
        }

        public QuestInfoDict[] newArray(int size) {
            return new QuestInfoDict[size];
        }
    };
    
    public QuestInfoDict(JsonNode questInfo)
    {
        this.id = questInfo.path("id").asLong();
        this.name = questInfo.path("name").asText();
        this.description = questInfo.path("description").asText();
        this.points = questInfo.path("points").asInt();
        
        // milestones stays null when the key is absent or JSON null; a present but empty array
        // gives a zero-length array instead.
        if (!questInfo.path("milestones").isMissingNode() && !(questInfo.path("milestones").isNull()))
        {
            JsonNode milestoneArr = questInfo.path("milestones");
            this.milestones = new MilestoneInfoDict[milestoneArr.size()];

            for (int i = 0; i < milestoneArr.size(); i++)
            {
                this.milestones[i] = new MilestoneInfoDict(milestoneArr.get(i));
            }
        }
        
        // Raw JSON kept so the object can be rebuilt from a Parcel
        questInfoStr = questInfo.toString();
    }


    @Override
    public int describeContents()
    {
        return 0;
    }


    @Override
    public void writeToParcel(Parcel out, int flags)
    {
        out.writeString(questInfoStr);
    }
}
