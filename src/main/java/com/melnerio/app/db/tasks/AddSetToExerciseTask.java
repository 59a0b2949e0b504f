/*
 * Adds a new set to an existing workout action by inserting its effort rows in one batch and
 * description operations for that set in a second, then notifies observers of the Workout URI.
 */
package com.melnerio.app.db.tasks;

import android.content.ContentProviderOperation;
import android.content.ContentValues;

import com.melnerio.app.db.providers.WorkoutProvider;
import com.google.gdata.util.common.base.Preconditions;

import java.util.ArrayList;

public class AddSetToExerciseTask extends DatabaseTask<Long, Void, Void> {

    @Override
    protected Void doInBackground(Long... params) {
        // Any parameter count other than two makes Preconditions throw IllegalArgumentException
        // before anything is written; the order is workout action id, then exercise id.
        Preconditions.checkArgument(params.length == 2, "This task must have both the WorkoutActionId and ExerciseId");
        long workoutActionId = params[0];
        long exerciseId = params[1];
        ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();

        ArrayList<ContentValues> inputIds = WorkoutHelper.initExerciseInputs(workoutActionId, exerciseId);
        for (ContentValues inputId : inputIds) {
            ops.add(ContentProviderOperation
                    .newInsert(WorkoutProvider.WorkoutActionEffort.CONTENT_URI)
                    .withValues(inputId)
                    .build());
        }
        applyBatch("com.melnerio.provider.WorkoutProvider", ops);

        // The set id is read from the first input's SetId; with no inputs, or no SetId, the second
        // batch is skipped.
        ops = addDescriptions(inputIds);
        if (ops != null) {
            applyBatch("com.melnerio.provider.WorkoutProvider", ops);
        }
        WorkoutProvider.getInstance().notifyChange(WorkoutProvider.Workout.CONTENT_URI);
        return null;
    }

    private ArrayList<ContentProviderOperation> addDescriptions(ArrayList<ContentValues> inputs) {
        if (inputs.size() > 0 && inputs.get(0).containsKey("SetId")) {
            long setId = (Long) inputs.get(0).get("SetId");
            return WorkoutHelper.getDescriptionOps(setId);
        }
        return null;
    }
}
