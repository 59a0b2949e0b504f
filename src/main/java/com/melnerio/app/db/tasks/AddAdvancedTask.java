/*
 * Adds the extra effort rows for one set of a workout action, using the exercise id read from that
 * set's existing effort rows, unless the set already has a row whose HiddenByDefault is 1.
 */
package com.melnerio.app.db.tasks;

import android.content.ContentProviderOperation;
import android.content.ContentValues;
import android.database.Cursor;

import com.melnerio.app.db.providers.WorkoutProvider;

import java.util.ArrayList;

public class AddAdvancedTask extends DatabaseTask<Long, Void, Void> {

    @Override
    protected Void doInBackground(Long... params) {
        ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
        // Expects the workout action id at index 0 and the set id at index 1.
        long workoutActionId = params[0].longValue();
        long setId = params[1].longValue();

        Cursor cursor = query(WorkoutProvider.WorkoutActionEffort.CONTENT_URI_INPUT,
                new String[]{
                        "ActionId",
                        "HiddenByDefault"},
                "WorkoutActionId" + "=? AND "
                        + "SetId" + "=?",
                new String[]{Long.toString(workoutActionId), Long.toString(setId)},
                null);
        int exerciseId = 0;
        // hasAdvanced walks the cursor to its end, and moveToFirst then rewinds it so that
        // ActionId is read from the first row.
        boolean hasAdvanced = hasAdvanced(cursor, setId);
        if (cursor.moveToFirst()) {
            exerciseId = cursor.getInt(cursor.getColumnIndex("ActionId"));
        }
        cursor.close();
        // No matching rows leaves exerciseId at 0, so nothing is inserted; nothing is inserted
        // either when a HiddenByDefault row already exists, which keeps the set from getting these
        // rows twice.
        if (exerciseId == 0 || hasAdvanced) {
            return null;
        }

        ArrayList<ContentValues> advancedInputs = WorkoutHelper.initAdavancedExerciseInputs(workoutActionId, exerciseId, setId);
        for (ContentValues values : advancedInputs) {
            ops.add(ContentProviderOperation
                    .newInsert(WorkoutProvider.WorkoutActionEffort.CONTENT_URI)
                    .withValues(values)
                    .build());
        }
        applyBatch("com.melnerio.provider.WorkoutProvider", ops);
        return null;
    }

    private boolean hasAdvanced(Cursor cursor, long setId) {
        while (cursor.moveToNext()) {
            boolean isDefault = cursor.getInt(cursor.getColumnIndex("HiddenByDefault")) == 1;
            if (isDefault) {
                return true;
            }
        }
        return false;
    }
}
