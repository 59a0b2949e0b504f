/*
 * Creates empty workouts, one per given time. For each day it counts the existing workouts of type
 * WORKOUT. A day below the per-day limit gets a new id, a lettered name and two inserts sharing
 * that id: a Workout row and a root WorkoutGroup row. A full day only hails an error. All inserts
 * go in one batch, an event then lists the new ids and names, and the task result is always null.
 */
package com.melnerio.app.db.tasks;

import android.content.ContentProviderOperation;
import android.content.ContentValues;
import android.content.res.Resources;
import android.database.Cursor;
import android.util.Log;

import com.melnerio.app.FitApp;
import com.melnerio.app.R;
import com.melnerio.app.activities.TrackActivity;
import com.melnerio.app.db.providers.WorkoutProvider;
import com.melnerio.app.event.CroutonEvent;
import com.melnerio.app.model.FullWorkout;
import com.melnerio.app.utils.CroutonHelper;
import com.melnerio.app.utils.Logger;
import com.melnerio.app.utils.SpaceShip;
import com.melnerio.app.utils.TimeHelper;

import java.util.ArrayList;

public class CreateWorkoutTask extends DatabaseTask<Long, Void, ArrayList<Long>>
{
	/**
	 * The last id handed out. 0 means it has not yet been read, so the table maxima are queried
	 * once per task instance and later ids just count up.
	 */
	long currentWorkoutId;

	@Override
	protected String getTag()
	{
		return CreateWorkoutTask.class.getSimpleName();
	}

	@Override
	protected ArrayList<Long> doInBackground(Long... dates)
	{
		// An empty array still gets through: it applies an empty batch and hails an event with
		// empty lists.
		if (dates == null)
		{
			Logger.log(Log.ERROR, getTag(), "You have to feed me!");
			return null;
		}
		ArrayList<Long> ids = new ArrayList<Long>();
		ArrayList<String> names = new ArrayList<String>();
		ArrayList<ContentProviderOperation> ops =
			new ArrayList<ContentProviderOperation>();
		for (long time : dates)
		{
			int workoutCountForThisDay = getWorkoutCounts(time);
			// A day already holding three workouts is skipped with an error message.
			if (workoutCountForThisDay < TrackActivity.MAX_WORKOUTS_PER_DAY)
			{
				// Add to Workout table
				long newWorkoutId = getNewWorkoutId();
				// Ids and names are added together, so index i in both lists refers to the same
				// workout.
				ids.add(newWorkoutId);
				String newWorkoutName = getNewWorkoutName(workoutCountForThisDay);
				names.add(newWorkoutName);
				ContentValues workoutValues = new ContentValues();
				workoutValues.put("_id", newWorkoutId);
				workoutValues.put("Name", newWorkoutName);
				// The date is stored as a server time string; getWorkoutCounts matches on its date
				// prefix.
				workoutValues.put("WorkoutDate", TimeHelper.getServerTime(time));
				ops.add(ContentProviderOperation.
					newInsert(WorkoutProvider.Workout.CONTENT_URI).
					withValues(workoutValues).build());
				// Add to WorkoutGroup table
				ContentValues groupValues = new ContentValues();
				// The root group reuses the workout's id, so getNewWorkoutId must find an id that
				// is free in both tables.
				groupValues.put("_id", newWorkoutId);
				groupValues.put("GroupName", newWorkoutName);
				groupValues.put("IsRoot", true);
				ops.add(ContentProviderOperation.
					newInsert(WorkoutProvider.WorkoutGroup.CONTENT_URI).
					withValues(groupValues).build());
			}
			else
			{
				SpaceShip.hail(new CroutonEvent(R.string.duplicate_workout_error, CroutonHelper.STYLE_ERROR));
			}
		}
		// The event is hailed whatever the batch returns. It lists only times whose day was under
		// the limit.
		applyBatch("com.melnerio.provider.WorkoutProvider", ops);
		SpaceShip.hail(new CreatedWorkoutEvent(ids, names));
		return null;
	}

	/**
	 * Counts WORKOUT rows whose WorkoutDate starts with the day's UTC server date, so any time of
	 * that day counts. A null cursor counts as 0.
	 */
	private int getWorkoutCounts(long time)
	{
		String serverDate = TimeHelper.getServerDateInUTC(time);
		Cursor cursor =
			query(WorkoutProvider.Workout.CONTENT_URI,
				new String[]{"_id"},
				"WorkoutDate LIKE ? AND Type=?",
				new String[]{serverDate + "%", FullWorkout.WorkoutType.WORKOUT.toString()}, null);
		if (cursor == null)
		{
			return 0;
		}
		int count = cursor.getCount();
		cursor.close();
		return count;
	}

	/**
	 * Starts from the larger of the highest Workout and WorkoutGroup ids, then increments. With
	 * maxima 12 and 15, successive calls return 16, 17 and so on.
	 */
	private long getNewWorkoutId()
	{
		if (currentWorkoutId == 0)
		{
			Cursor cursor =
				query(WorkoutProvider.Workout.CONTENT_URI,
					new String[]{"MAX(_id) AS max_id"},
					null, null, null);
			if (cursor != null && cursor.moveToFirst())
			{
				currentWorkoutId = cursor.getLong(0);
			}
			if (cursor != null)
			{
				cursor.close();
			}
			cursor = query(WorkoutProvider.WorkoutGroup.CONTENT_URI,
					new String[]{"MAX(_id) AS max_id"},
					null, null, null);
			if (cursor != null && cursor.moveToFirst())
			{
				long groupId = cursor.getLong(0);
				if (groupId > currentWorkoutId)
				{
					currentWorkoutId = groupId;
				}
			}
			if (cursor != null)
			{
				cursor.close();
			}
		}
		return ++currentWorkoutId;
	}

	/**
	 * Counts 0, 1 and 2 map to the suffixes A, B and C in the name format. Any other count passes
	 * a null suffix.
	 */
	private String getNewWorkoutName(int workoutCountForThisDay)
	{
		String sufix = null;
		switch (workoutCountForThisDay)
		{
			case 0:
			{
				sufix = "A";
				break;
			}
			case 1:
			{
				sufix = "B";
				break;
			}
			case 2:
			{
				sufix = "C";
				break;
			}
		}
		Resources res = FitApp.getInstance().getResources();
		return res.getString(R.string.new_workout_name, sufix);
	}

	/**
	 * Holds parallel lists of the workouts created by one run, in input order.
	 */
	public static class CreatedWorkoutEvent
	{
		ArrayList<Long> workoutIds;
		ArrayList<String> workoutNames;

		public CreatedWorkoutEvent(ArrayList<Long> ids, ArrayList<String> names)
		{
			this.workoutIds = ids;
			this.workoutNames = names;
		}

		public ArrayList<Long> getWorkoutIds()
		{
			return workoutIds;
		}

		public ArrayList<String> getWorkoutNames()
		{
			return workoutNames;
		}
	}
}
