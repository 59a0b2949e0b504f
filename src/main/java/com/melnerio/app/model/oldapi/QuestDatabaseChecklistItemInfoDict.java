/*
 * Plain data holder for one quest checklist item: its texts, completion value, checked state and
 * two integer lists.
 */
package com.melnerio.app.model.oldapi;

import java.util.List;

public class QuestDatabaseChecklistItemInfoDict
{
    public String summary;
    public String subtext;
    public int completion;
    public boolean checked;
    public List<Integer> actions;
    public List<Integer> actions_contribute;
}
