/*
 * Plain data holder for one quest database entry, with nested creator data, a checklist array and
 * one of three difficulty levels; it has no parsing or logic of its own.
 */
package com.melnerio.app.model.oldapi;

public class QuestDatabaseEntryInfoDict
{
    public int id;
    public String name;
    public String description;
    public String shorttext;
    public String longtext;
    public QuestDatabaseCreatorInfoDict creator;
    public int completion;
    public int points;
    public QuestDifficultyEnum difficulty;
    public boolean isObsolete;
    public boolean isFemale;
    public boolean isMale;
    public QuestDatabaseChecklistItemInfoDict[] checklist;
    public boolean favorite;
    public boolean active;
    public boolean completed;
    
    public enum QuestDifficultyEnum
    {
        Beginner,
        Intermediate,
        Advanced
    };
}
