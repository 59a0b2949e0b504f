/*
 * Moves some of a workout's actions into a new group. The first parameter is the workout id and
 * the rest are action ids. The task picks the first free letter name, allocates a group id one
 * above the table's highest, and applies one batch. The batch inserts the group, points each
 * action at it with an index, and marks a submitted workout as edited.
 */
package com.melnerio.app.db.tasks;

import android.content.ContentProviderOperation;
import android.content.ContentValues;
import android.database.Cursor;

import com.melnerio.app.db.providers.WorkoutProvider;

import java.util.ArrayList;

public class CreateNewGroupTask extends DatabaseTask<Long, Void, Void>
{

	public static final String GROUP = "Group ";

	@Override
	protected Void doInBackground(Long... params)
	{
		// Needs a workout id and at least one action id; fewer parameters do nothing.
		if ((params == null) || (params.length <= 1))
		{
			return null;
		}
		String workoutId = Long.toString(params[0]);
		String groupName = getGroupName(workoutId);
		String groupId = getGroupId();
		ArrayList<ContentProviderOperation> ops =
			new ArrayList<ContentProviderOperation>();
		// The group insert goes first, ahead of the action updates that refer to its id.
		ops.add(createNewGroup(groupName, groupId));
		for (int i = 1; i < params.length; i++)
		{
			ContentValues values = new ContentValues();
			values.put("GroupId", groupId);
			// GroupIndex follows parameter order from zero: parameters (w, 7, 9) give action 7
			// index 0 and action 9 index 1.
			values.put("GroupIndex", i - 1);
			ops.add(ContentProviderOperation.
				newUpdate(WorkoutProvider.WorkoutAction.CONTENT_URI).
				withSelection("_id=?",
					new String[]{Long.
						toString(params[i])}).
				withValues(values).build());
		}
		ContentProviderOperation markForUpdate = markForUpdate(workoutId);
		if (markForUpdate != null)
		{
			ops.add(markForUpdate);
		}
		applyBatch("com.melnerio.provider.WorkoutProvider", ops);
		return null;
	}

	/**
	 * Returns null, which the caller skips, unless the workout's Submitted value is exactly 2;
	 * other states, including 3, stay as they are.
	 */
	private ContentProviderOperation markForUpdate(String workoutId)
	{
		Cursor cursor =
			query(WorkoutProvider.Workout.CONTENT_URI,
				new String[]{"Submitted"},
				"_id=?", new String[]{workoutId}, null);
		int submitted = 0;
		if (cursor.moveToFirst())
		{
			submitted = cursor.getInt(0);
		}
		cursor.close();
		// A submitted workout (2) gets marked as edited (3)
		if (submitted == 2)
		{
			return ContentProviderOperation.newUpdate(WorkoutProvider.Workout.CONTENT_URI).
				withSelection("_id=?",
					new String[]{workoutId}).
				withValue("Submitted",
					3).
				build();
		}
		return null;
	}

	/**
	 * Reads the group names of this workout that start with "Group ". It keeps the character after
	 * that six-character prefix, so "Group C" yields "C".
	 */
	private String getGroupName(String workoutId)
	{
		Cursor cursor =
			query(WorkoutProvider.WorkoutAction.CONTENT_URI_Effort_ACTION_LINKED,
				new String[]{"GroupName"},
				"WorkoutId=? AND GroupName LIKE ?",
				new String[]{workoutId, GROUP + "%"},
				"GroupName ASC");
		ArrayList<String> stringList = new ArrayList<String>();
		while (cursor.moveToNext())
		{
			stringList.add(cursor.getString(0).substring(6, 7));
		}
		cursor.close();
		String letter = "A";
		// Steps the letter until it is unused: with A and B taken it returns "Group C". Past Z it
		// carries on with the following characters.
		while (stringList.contains(letter))
		{
			char ch = letter.charAt(0);
			ch++;
			letter = new String(new char[]{ch});
		}
		return GROUP + letter;
	}

	private String getGroupId()
	{
		Cursor cursor =
			query(WorkoutProvider.WorkoutGroup.CONTENT_URI,
				new String[]{"MAX(_id) AS max_id"},
				null, null, null);
		long groupId = 0;
		if (cursor.moveToFirst())
		{
			groupId = cursor.getLong(0);
		}
		cursor.close();
		// One above the highest existing group id, e.g. 41 when the largest is 40.
		return Long.toString(groupId + 1);
	}

	private ContentProviderOperation createNewGroup(String groupName,
		String groupId)
	{
		ContentValues values = new ContentValues();
		values.put("GroupName", groupName);
		// The id is set explicitly, so that the action updates built earlier in the same batch
		// match the inserted row.
		values.put("_id", groupId);
		return ContentProviderOperation.newInsert(WorkoutProvider.WorkoutGroup.CONTENT_URI).
			withValues(values).build();
	}
}
