/*
 * Adds an exercise to a workout by writing a new WorkoutAction row with the next free id and its
 * effort rows in one batch, then set description operations in a second batch. The result pair
 * carries the workout and exercise ids to onPostExecute. That method looks up the action and its
 * exercise name, posts an ExerciseAddedEvent and an info crouton, and notifies observers of the
 * Workout URI. The ops field is reused for both batches within one doInBackground call.
 */
package com.melnerio.app.db.tasks;

import android.content.ContentProviderOperation;
import android.content.ContentValues;
import android.database.Cursor;
import android.util.Pair;

import com.melnerio.app.FitApp;
import com.melnerio.app.R;
import com.melnerio.app.db.providers.WorkoutProvider;
import com.melnerio.app.event.CroutonEvent;
import com.melnerio.app.utils.CroutonHelper;
import com.melnerio.app.utils.SpaceShip;

import java.util.ArrayList;

public class AddExerciseToWorkoutTask extends DatabaseTask<Long, Void, Pair<Long, Long>> {

    ArrayList<ContentProviderOperation> ops;

    @Override
    protected Pair<Long, Long> doInBackground(Long... params) {
        // Both ids are needed, workout id first and exercise id second; otherwise the task returns
        // null.
        if (params == null || params.length != 2) {
            return null;
        }

        long workoutId = params[0].longValue();
        long exerciseId = params[1].longValue();
        ops = new ArrayList<ContentProviderOperation>();

        // The action id is chosen here rather than by the database, so the effort rows built below
        // can point to it within the same batch.
        int workoutActionId = getWorkoutActionId();
        ops.add(addExercise(workoutActionId, workoutId, exerciseId));

        ArrayList<ContentValues> inputIds = WorkoutHelper.initExerciseInputs(workoutActionId, exerciseId);
        for (ContentValues inputId : inputIds) {
            ops.add(ContentProviderOperation
                    .newInsert(WorkoutProvider.WorkoutActionEffort.CONTENT_URI)
                    .withValues(inputId)
                    .build());
        }
        applyBatch("com.melnerio.provider.WorkoutProvider", ops);

        // Description operations are built only after the first batch has been applied; a null
        // result means there were no inputs or no SetId, and the second batch is skipped.
        ops = addDescriptions(inputIds);
        if (ops != null) {
            applyBatch("com.melnerio.provider.WorkoutProvider", ops);
        }

        return new Pair<Long, Long>(workoutId, exerciseId);
    }

    @Override
    protected void onPostExecute(Pair<Long, Long> results) {
        onFinished(results.first, results.second);
        WorkoutProvider.getInstance().notifyChange(WorkoutProvider.Workout.CONTENT_URI);
    }

    private ArrayList<ContentProviderOperation> addDescriptions(ArrayList<ContentValues> inputs) {
        // The set id comes from the first input's values alone.
        if (inputs.size() > 0 && inputs.get(0).containsKey("SetId")) {
            long setId = (Long) inputs.get(0).get("SetId");
            return WorkoutHelper.getDescriptionOps(setId);
        }
        return null;
    }

    /**
     * Returns one more than the largest WorkoutAction _id; for example, a largest id of 41 gives
     * 42.
     */
    private int getWorkoutActionId() {
        Cursor cursor = query(WorkoutProvider.WorkoutAction.CONTENT_URI, new String[]{"MAX(" + "_id" + ") AS max_id"}, null, null, null);
        int workoutActionId = 0;
        if (cursor.moveToFirst()) {
            workoutActionId = cursor.getInt(0);
        }
        cursor.close();
        return ++workoutActionId;
    }

    private ContentProviderOperation addExercise(long workoutActionId, long workoutId, long exerciseId) {
        ContentValues values = new ContentValues();
        values.put("_id", workoutActionId);
        values.put("ActionId", exerciseId);
        // GroupId is set to the workout id, which is the group that getGroupIndex counts within.
        values.put("GroupId", workoutId);
        values.put("WorkoutId", workoutId);
        values.put("GroupIndex", getGroupIndex(workoutId));
        return ContentProviderOperation.newInsert(WorkoutProvider.WorkoutAction.CONTENT_URI).withValues(values).build();
    }

    /**
     * Places the action after the highest GroupIndex among actions whose WorkoutId and GroupId
     * both equal workoutId; a highest index of 2 gives 3, and no cursor row gives 0.
     */
    private int getGroupIndex(long workoutId) {
        String workoutIdStr = Long.toString(workoutId);
        Cursor cursor = query(WorkoutProvider.WorkoutAction.CONTENT_URI,
                new String[]{"MAX(" + "GroupIndex" + ") AS max_id"},
                "WorkoutId" + "=? AND " + "GroupId" + "=?",
                new String[]{workoutIdStr, workoutIdStr},
                null
        );
        int groupIndex = 0;
        if (cursor.moveToFirst()) {
            groupIndex = cursor.getInt(0) + 1;
        }
        cursor.close();
        return groupIndex;
    }

    /**
     * Reads the highest action id for this workout and exercise together with its exercise name,
     * posts that id through SpaceShip, and formats the crouton text with the name.
     */
    private void onFinished(long workoutId, long actionId) {
        Cursor cursor = query(WorkoutProvider.WorkoutAction.CONTENT_URI_ACTION_NAME,
                new String[]{"MAX(" + "WorkoutAction" + "." + "_id" + ") AS max_id",
                        "ExerciseName"},
                "WorkoutId" + "=? AND " + "WorkoutAction" + "." + "ActionId" + "=?",
                new String[]{Long.toString(workoutId), Long.toString(actionId)},
                null
        );
        int workoutActionId = 0;
        String exerciseName = null;
        if (cursor.moveToFirst()) {
            workoutActionId = cursor.getInt(cursor.getColumnIndex("max_id"));
            exerciseName = cursor.getString(cursor.getColumnIndex("ExerciseName"));
        }
        cursor.close();

        SpaceShip.hail(new ExerciseAddedEvent(workoutActionId));
        exerciseName = FitApp.getInstance().getResources().getString(R.string.search_exercise_added, exerciseName);
        SpaceShip.hail(new CroutonEvent(exerciseName, CroutonHelper.STYLE_INFO));
    }

    /**
     * An event carrying the new action id; its constructor sets only that id.
     */
    public static class ExerciseAddedEvent {
        long workoutActionId;
        String exerciseName;
        private String imageUrl;

        public ExerciseAddedEvent(long workoutActionId) {
            this.workoutActionId = workoutActionId;
        }

        public long getWorkoutActionId() {
            return workoutActionId;
        }

        public String getActionName() {
            return exerciseName;
        }

        public String getImageUrl() {
            return imageUrl;
        }
    }
}
