/*
 * Copies one set of a workout action. Every effort row with the given action id and set id is
 * re-inserted with a new set id, all in one batch. Afterwards the workout URI is notified and the
 * optional listener is told the copy is done.
 */
package com.melnerio.app.db.tasks;

import android.content.ContentProviderOperation;
import android.content.ContentValues;
import android.database.Cursor;

import com.melnerio.app.db.providers.WorkoutProvider;
import com.google.gdata.util.common.base.Preconditions;

import java.util.ArrayList;

public class DuplicateSetTask extends DatabaseTask<Long, Void, Void> {
	
	public interface DuplicateTaskListener {
		public void onComplete();
	}
	
	private DuplicateTaskListener mListener;

	public DuplicateSetTask(DuplicateTaskListener listener) {
		super();
		mListener = listener;
	}

	@Override
	public Void doInBackground(Long... params) {
		// Params are positional: params[0] is the workout action id and params[1] is the set id.
		Preconditions.checkArgument(params.length == 2, 
				"This task must have both the WorkoutActionId and SetId");
		long workoutActionId = params[0];
		long setId = params[1];
		ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
		ops.addAll(getOps(workoutActionId, setId));
		applyBatch("com.melnerio.provider.WorkoutProvider", ops);
		// The notification goes to the workout URI rather than the effort URI, so observers of
		// workouts refresh.
		WorkoutProvider.getInstance().notifyChange(WorkoutProvider.Workout.CONTENT_URI);
		return null;
	}
	
	private ArrayList<ContentProviderOperation> getOps(
			long workoutActionid, 
			long setId) {
		ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
		
		Cursor cursor = query
				(WorkoutProvider.WorkoutActionEffort.CONTENT_URI,
				null, 
				"WorkoutActionId=? AND "
				+ "SetId=?", 
				new String[]{Long.toString(workoutActionid),
							 Long.toString(setId)}, 
				null);
		
		// Columns are copied as strings. WorkoutHelper.getNewSetId() is called once per copied
		// row, and WorkoutActionId is kept, so the copy lands in the same action.
		while(cursor.moveToNext()) {
			ContentValues values = new ContentValues();
			values.put("Description",
					cursor.getString(cursor.getColumnIndex("Description")));
			values.put("InputId", 
					cursor.getString(cursor.getColumnIndex("InputId")));
			values.put("Points", 
					cursor.getString(cursor.getColumnIndex("Points")));
			values.put("UnitId", 
					cursor.getString(cursor.getColumnIndex("UnitId")));
			values.put("Value", 
					cursor.getString(cursor.getColumnIndex("Value")));
			values.put("OptionId", 
					cursor.getString(cursor.getColumnIndex("OptionId")));
			values.put("WorkoutActionId", 
					cursor.getString(cursor.getColumnIndex("WorkoutActionId")));
			values.put("SetId", 
					WorkoutHelper.getNewSetId());
			ops.add(ContentProviderOperation.newInsert
					(WorkoutProvider.WorkoutActionEffort.CONTENT_URI)
					.withValues(values)
					.build());
		}
		cursor.close();
		return ops;
	}

	@Override
	protected void onPostExecute(Void result) {
		// The listener may be null, in which case the task finishes without a callback.
		if(mListener != null) {
			mListener.onComplete();
		}
	}

}
