/*
 * Stores one edited input on an effort row, then refreshes the descriptions for that row's set, as
 * two batches applied in order, and finally notifies workout observers.
 */
package com.melnerio.app.db.tasks;

import android.content.ContentProviderOperation;
import android.content.ContentValues;

import com.melnerio.app.adapters.InputAdapter;
import com.melnerio.app.db.providers.WorkoutProvider;
import com.melnerio.app.utils.TimeHelper;

import java.util.ArrayList;

public class InputDataTask extends DatabaseTask<InputAdapter.InputData, Void, Void> {

	@Override
	protected Void doInBackground(InputAdapter.InputData... params) {
		InputAdapter.InputData data = params[0];
		
		ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
		ops.addAll(getInputOps(data));
		
		applyBatch("com.melnerio.provider.WorkoutProvider", ops);
		
		// These operations are built only after the first batch is applied, so anything they read
		// from the database already holds the new value.
		ops = WorkoutHelper.getDescriptionOps(data.getSetId());
		applyBatch("com.melnerio.provider.WorkoutProvider", ops);
		
		WorkoutProvider.getInstance().notifyChange(WorkoutProvider.Workout.CONTENT_URI);
		
		return null;
	}
	
	public static ArrayList<ContentProviderOperation> getInputOps(InputAdapter.InputData data) {
		ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
		ContentValues values = new ContentValues();
		values.put("UnitId",
				data.getUnitId());
		// Option inputs store the unit id as their value, time inputs are converted to seconds by
		// TimeHelper.getSecFromTime, and all other inputs store the raw value.
		if(data.isOption()) {
			values.put("Value", data.getUnitId());
		} else if(data.isTime()) {
			values.put("Value", TimeHelper.getSecFromTime(data.getValue()));
		} else {
			values.put("Value", data.getValue());
		}
		// OptionId is written only for weight-assist inputs; for other inputs the update leaves
		// that column unchanged.
		if(data.isWeightAssist()) {
			values.put("OptionId", data.getOptionId());
		}
		// The update targets a single effort row by its _id.
		ops.add(ContentProviderOperation.newUpdate(
				WorkoutProvider.WorkoutActionEffort.CONTENT_URI)
				.withSelection("_id" 
						+ "=?", 
						new String[]{Long.toString(data.getId())})
				.withValues(values)
				.build());
		return ops;
	}

}
