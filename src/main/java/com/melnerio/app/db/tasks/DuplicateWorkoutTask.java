/*
 * Copies a workout with its groups, actions and efforts into new rows with hand-assigned ids,
 * queuing every insert in ops and applying them as one batch. params[0] is the source workout id;
 * an optional params[1] is a time that becomes the copy's date instead of the original's. The copy
 * is refused when the source is missing or its day already holds the maximum number of workouts.
 * Ids start from the largest current _id in each table and then count up in fields, and old group
 * and set ids are mapped to new ones, so anything shared in the source stays shared in the copy. A
 * result list of old id, new id and name becomes a DuplicatedWorkoutEvent; a null result becomes
 * an error crouton.
 */
package com.melnerio.app.db.tasks;

import android.content.ContentProviderOperation;
import android.content.ContentValues;
import android.database.Cursor;

import com.melnerio.app.R;
import com.melnerio.app.activities.TrackActivity;
import com.melnerio.app.db.providers.WorkoutProvider;
import com.melnerio.app.event.ActionBarSpinnerEvent;
import com.melnerio.app.event.CroutonEvent;
import com.melnerio.app.model.FullWorkout;
import com.melnerio.app.utils.CroutonHelper;
import com.melnerio.app.utils.SpaceShip;
import com.melnerio.app.utils.TimeHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class DuplicateWorkoutTask extends DatabaseTask<Long, Void, ArrayList<String>> {
	
	public static class DuplicatedWorkoutEvent {
		private long oldWorkoutId;
		private long newWorkoutId;
		private String workoutName;
		
		public DuplicatedWorkoutEvent(String oldWorkoutId, String newWorkoutId, String workoutName) {
			this.oldWorkoutId = Long.valueOf(oldWorkoutId);
			this.newWorkoutId = Long.valueOf(newWorkoutId);
			this.workoutName = workoutName;
		}
		
		public long getOldWorkoutId() {
			return oldWorkoutId;
		}
		
		public long getNewWorkoutId() {
			return newWorkoutId;
		}
		
		public String getWorkoutName() {
			return workoutName;
		}
	}
	
	/**
	 * Positions in the result list that doInBackground passes to onPostExecute.
	 */
	private static final int OLD_WORKOUT_ID = 0;
	private static final int NEW_WORKOUT_ID = 1;
	private static final int WORKOUT_NAME   = 2;
	
	ArrayList<ContentProviderOperation> ops;
	/**
	 * Id of the most recently queued action copy; 0 means the action table has not been read yet.
	 * Subclasses use the same counter.
	 */
	protected long newWorkoutActionId = 0;
	private long oldWorkoutId;
	private long newGroupId;
	/**
	 * Last set id handed out; 0 means the largest SetId has not been read yet.
	 */
	private long newSetId;
	/**
	 * Maps old set ids to new ones for the whole run, so efforts that shared a set, even across
	 * actions, still share one.
	 */
	private HashMap<Long, Long> setIdMap;
	private String workoutName;

	@Override
	protected ArrayList<String> doInBackground(Long... params) {
		
		SpaceShip.hail(new ActionBarSpinnerEvent(true));
		ops = new ArrayList<ContentProviderOperation>();
		
		long newWorkoutId = Long.valueOf(getNewWorkoutId());
		String creationTime = null;
		oldWorkoutId = params[OLD_WORKOUT_ID];
		String workoutId = Long.toString(oldWorkoutId);
		// Nothing is queued for actions when the workout itself was not copied, and the null
		// result reports the error.
		if(dupWorkout(workoutId, newWorkoutId, creationTime, params)) {
			Cursor cursorAction = query(
					WorkoutProvider.WorkoutAction.CONTENT_URI, 
					null, 
					"WorkoutId=?", 
					new String[] {workoutId}, 
					null);
			
			// Maps each source group id to its copy's id; dupGroup fills it before dupAction reads
			// it.
			Map<Long, Long> groupMap = new HashMap<Long, Long>();
			
			// Sub-groups take ids above the copy's root group, which takes the new workout id.
			newGroupId = Math.max(getNewGroupId(), newWorkoutId + 1);
			
			// For each source action, its group is copied on first sight, then the action, then
			// that action's efforts, which need the action id just assigned.
			while(cursorAction.moveToNext()) {
				long oldGroupId = cursorAction.getLong(cursorAction.getColumnIndex("GroupId"));
				dupGroup(groupMap, newWorkoutId, oldGroupId, cursorAction);
				String actionId = dupAction(cursorAction, newWorkoutId, groupMap, oldGroupId);
				dupEffort(actionId, newWorkoutActionId);
			}
			cursorAction.close();
			
			// A failed batch yields null, so onPostExecute shows the error instead of an event.
			if (!applyBatch("com.melnerio.provider.WorkoutProvider", ops)) {
				return null;
			}
			ArrayList<String> result = new ArrayList<String>();
			result.add(OLD_WORKOUT_ID, workoutId);
			result.add(NEW_WORKOUT_ID, String.valueOf(newWorkoutId));
			result.add(WORKOUT_NAME, workoutName);
			
			return result;
		} else {
			return null;
		}
	}
	
	protected String getNewWorkoutId() {
		String newWorkoutId;
		Cursor cursorWorkout = query(
				WorkoutProvider.Workout.CONTENT_URI, 
				new String[]{"_id"}, 
				null, 
				null, 
				"_id DESC");
		// The newest row after sorting by _id descending holds the largest id; the table is
		// expected to have at least one row.
		cursorWorkout.moveToFirst();
		// The next id is one above the largest workout or group _id, since the copy's root group
		// takes the same id. For example, 41 and 44 give 45.
		newWorkoutId = Long.toString(Math.max(cursorWorkout.getLong(0), getNewGroupId() - 1) + 1);
		cursorWorkout.close();
		
		return newWorkoutId;
	}
	
	protected long getNewGroupId() {
		Cursor cursorGroup = query(
				WorkoutProvider.WorkoutGroup.CONTENT_URI, 
				new String[]{"_id"}, 
				null, 
				null, 
				"_id DESC");
		cursorGroup.moveToFirst();
		// One above the largest group _id; for example, 44 gives 45.
		long newGroupId = cursorGroup.getLong(0) + 1;
		cursorGroup.close();
		
		return newGroupId;
	}
	
	protected boolean dupWorkout(
			String workoutId,
			long newWorkoutId,
			String creationTime, 
			Long[] params) {
		Cursor cursorWorkout = query(
				WorkoutProvider.Workout.CONTENT_URI, 
				null, 
				"_id=?", 
				new String[] {workoutId}, 
				null);
		boolean hasDupped = false;
		if(cursorWorkout.moveToFirst()) {
			if(params.length == 2) {
				// An explicit time overrides the source's date, so the copy can be placed on
				// another day.
				creationTime = TimeHelper.getServerTime(params[1]);
			} else {
				creationTime = cursorWorkout.getString(
						cursorWorkout.getColumnIndex("WorkoutDate"));
			}
			
			if(!isDayAtMax(creationTime)) {
			
				workoutName = cursorWorkout.getString(
						cursorWorkout.getColumnIndex("Name"));
				ContentValues workoutValues = new ContentValues();
				// Points and Submitted are reset to 0, so the copy starts as a fresh, unsubmitted
				// workout.
				workoutValues.put("_id", newWorkoutId);
				workoutValues.put("Name", workoutName);
				workoutValues.put("Points", 0);
				workoutValues.put("Submitted", 0);
				workoutValues.put("WorkoutDate", creationTime);
				ops.add(
						ContentProviderOperation.newInsert(
								WorkoutProvider.Workout.CONTENT_URI)
						.withValues(workoutValues)
						.build()
						);
				hasDupped = true;
			}
		}
		cursorWorkout.close();
		return hasDupped;
	}

	protected String dupAction(Cursor cursorAction,
			long newWorkoutId, 
			Map<Long, Long> groupMap,
			long oldGroupId) {
		// The largest action _id is read only once per task; after that the field keeps counting,
		// so actions copied in one run get consecutive ids: for example, a largest id of 200 gives
		// 201, then 202.
		if(newWorkoutActionId == 0) {
			Cursor cursorNewAction = query(
					WorkoutProvider.WorkoutAction.CONTENT_URI, 
					new String[]{"_id"}, 
					null, 
					null, 
					"_id DESC");
			cursorNewAction.moveToFirst();
			newWorkoutActionId = cursorNewAction.getLong(0);
			cursorNewAction.close();
		}
		
		newWorkoutActionId ++;
		
		ContentValues actionValues = new ContentValues();
		String id =
				cursorAction.getString(cursorAction.getColumnIndex("_id"));
		actionValues.put("_id",
				newWorkoutActionId);
		actionValues.put("ActionId", 
				cursorAction.getLong(cursorAction.getColumnIndex("ActionId")));
		actionValues.put("GroupId", 
				groupMap.get(oldGroupId));
		actionValues.put("LastUpdated",
				cursorAction.getString(cursorAction.getColumnIndex("LastUpdated")));
		actionValues.put("Notes", 
				cursorAction.getString(cursorAction.getColumnIndex("Notes")));
		actionValues.put("WorkoutId", 
				newWorkoutId);
		actionValues.put("GroupIndex", 
				cursorAction.getInt(cursorAction.getColumnIndex("GroupIndex")));
		ops.add(ContentProviderOperation.newInsert(
				WorkoutProvider.WorkoutAction.CONTENT_URI)
				.withValues(actionValues)
				.build());
		
		return id;
	}
	
	protected void dupGroup(Map<Long, Long> groupMap, long newWorkoutId, long oldGroupId, Cursor cursorAction) {
		if(!groupMap.containsKey(oldGroupId)) {
			// The root group shares the workout's id, so its copy takes the new workout id; any
			// other group takes the current newGroupId.
			if(oldGroupId == oldWorkoutId) {
				groupMap.put(oldGroupId, newWorkoutId);
			} else {
				groupMap.put(oldGroupId, newGroupId);
			}
			Cursor cursorGroup = query(
					WorkoutProvider.WorkoutGroup.CONTENT_URI, 
					null, 
					"_id=?", 
					new String[]{cursorAction.getString(cursorAction.getColumnIndex("GroupId"))},
					null);
			ContentValues groupValues = new ContentValues();
			cursorGroup.moveToFirst();
			groupValues.put("_id", groupMap.get(oldGroupId));
			groupValues.put("GroupName",
					cursorGroup.getString(cursorGroup.getColumnIndex("GroupName")));
			groupValues.put("IsRoot", 
					cursorGroup.getInt(cursorGroup.getColumnIndex("IsRoot")));
			ops.add(ContentProviderOperation.newInsert(WorkoutProvider.WorkoutGroup.CONTENT_URI)
					.withValues(groupValues)
					.build());
			cursorGroup.close();
			// The counter advances for every first-seen group, the root included.
			newGroupId ++;
		}
	}

	protected void dupEffort(String actionId, long newWorkoutActionId) {
		Cursor cursorEffort = query(
				WorkoutProvider.WorkoutActionEffort.CONTENT_URI, 
				null, 
				"WorkoutActionId=?", 
				new String[]{actionId}, 
				null);
		while(cursorEffort.moveToNext()) {
			ContentValues effortValues = new ContentValues();
			long oldSetId = cursorEffort.getLong(cursorEffort.getColumnIndex("SetId"));
			long newSetId = getSetId(oldSetId);
			effortValues.put("WorkoutActionId",
					newWorkoutActionId);
			effortValues.put("UnitId", 
					cursorEffort.getInt(cursorEffort.getColumnIndex("UnitId")));
			effortValues.put("InputId", 
					cursorEffort.getInt(cursorEffort.getColumnIndex("InputId")));
			int optionIndex = cursorEffort.getColumnIndex("OptionId");
			// A null OptionId is copied as null instead of being read as a number.
			if (cursorEffort.isNull(optionIndex)) {
				effortValues.putNull("OptionId");
			} else {
				effortValues.put("OptionId", cursorEffort.getInt(optionIndex));
			}
			effortValues.put("SetId",
					newSetId);
			effortValues.put("Value", 
					cursorEffort.getDouble(cursorEffort.getColumnIndex("Value")));
			effortValues.put("Description", 
					cursorEffort.getString(cursorEffort.getColumnIndex("Description")));
			ops.add(ContentProviderOperation.newInsert(WorkoutProvider.WorkoutActionEffort.CONTENT_URI)
					.withValues(effortValues).build());
		}
		cursorEffort.close();
	}
	
	/**
	 * The largest SetId is read once, and each new old id then gets the next number: with a
	 * largest SetId of 120, source sets 7, 7, 9 become 121, 121, 122.
	 */
	protected long getSetId(long oldSetId) {
		if(setIdMap == null) {
			setIdMap = new HashMap<Long, Long>();
		}
		if(!setIdMap.containsKey(oldSetId)) {
			if(newSetId == 0) {
				Cursor cursorNewSet = query(
						WorkoutProvider.WorkoutActionEffort.CONTENT_URI, 
						new String[]{"SetId"}, 
						null, 
						null, 
						"SetId DESC");
				cursorNewSet.moveToFirst();
					newSetId = cursorNewSet.getLong(0);
				cursorNewSet.close();
			}
			newSetId ++;
			
			setIdMap.put(oldSetId, newSetId);
		}
		return setIdMap.get(oldSetId);
	}
	
	/**
	 * checks to see if you have 3 workouts in one day.
	 */
	private boolean isDayAtMax(String creationTime) {
		// Counts workouts of type WORKOUT whose date starts with the same first ten characters as
		// creationTime, which the code treats as the same day, and compares the count with
		// TrackActivity.MAX_WORKOUTS_PER_DAY.
		Cursor cursor = query(
				WorkoutProvider.Workout.CONTENT_URI, 
				new String[]{"_id"}, 
				"WorkoutDate LIKE ? AND Type=?", 
				new String[] {creationTime.substring(0, 10) + "%", FullWorkout.WorkoutType.WORKOUT.toString()}, 
				null);
		boolean isDayAtMax = (cursor.getCount() >= TrackActivity.MAX_WORKOUTS_PER_DAY);
		cursor.close();
		return isDayAtMax;
	}
	
	
	@Override
	protected void onPostExecute(ArrayList<String> result) {
		// A null result means the copy was refused or not stored, and an error crouton is shown.
		if(result != null) {
			SpaceShip.hail(new ActionBarSpinnerEvent(false));
			SpaceShip.hail(new DuplicatedWorkoutEvent(result.get(OLD_WORKOUT_ID),
					result.get(NEW_WORKOUT_ID),
					result.get(WORKOUT_NAME)));
		} else {
			SpaceShip.hail(new CroutonEvent(
					R.string.duplicate_workout_error, CroutonHelper.STYLE_ERROR));
		}
		SpaceShip.hail(new ActionBarSpinnerEvent(false));
		super.onPostExecute(result);
	}
}
