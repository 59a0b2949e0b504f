/*
 * Plain data holder for a quest's creator: user id, name, summary and picture.
 */
package com.melnerio.app.model.oldapi;

public class QuestDatabaseCreatorInfoDict
{
    public long user_id;
    public String name;
    public String summary;
    public String pic;
}
