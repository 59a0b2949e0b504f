/*
 * Copies a routine into an existing workout by loading the routine as exactly one FullWorkout and
 * applying the operations that add it. It then adds description operations for sets whose
 * description is null or empty. Afterwards it posts a RoutineAddedEvent with the routine's name
 * and notifies observers of the Workout URI, all from the background thread, and it always returns
 * null.
 */
package com.melnerio.app.db.tasks;

import android.content.ContentProviderOperation;

import com.melnerio.app.db.providers.WorkoutProvider;
import com.melnerio.app.model.FullWorkout;
import com.melnerio.app.utils.SpaceShip;
import com.melnerio.app.utils.StringHelper;

import java.util.ArrayList;
import java.util.Map;

public class AddRoutineToWorkoutTask extends DatabaseTask<Long, Void, ArrayList<String>> {
    /**
     * These index constants fix the parameter order: workout id first, routine id second.
     */
    private static final int WORKOUT_ID = 0;
    private static final int ROUTINE_ID = 1;

    @Override
    protected ArrayList<String> doInBackground(Long... params) {
        if (params == null || params.length != 2) {
            return null;
        }
        ArrayList<FullWorkout> workouts = WorkoutHelper.getJsonWorkouts(params[ROUTINE_ID]);
        // Anything other than exactly one loaded workout ends the task without changes.
        if (workouts == null || workouts.size() != 1) {
            return null;
        }
        FullWorkout workout = workouts.get(0);
        ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
        ops.addAll(WorkoutHelper.addRoutineToWorkout(workout, params[WORKOUT_ID]));
        applyBatch("com.melnerio.provider.WorkoutProvider", ops);

        ops = getDescriptions(workout);
        applyBatch("com.melnerio.provider.WorkoutProvider", ops);

        SpaceShip.hail(new RoutineAddedEvent(workout.getWorkoutName()));
        WorkoutProvider.getInstance().notifyChange(WorkoutProvider.Workout.CONTENT_URI);
        return null;
    }

    private ArrayList<ContentProviderOperation> getDescriptions(FullWorkout workout) {
        Map<Long, String> descriptions = workout.getSetDescriptions();
        ArrayList<Long> needDescriptions = new ArrayList<Long>();
        for (long id : descriptions.keySet()) {
            // Sets that already have text are left alone; for example, with descriptions {5: "",
            // 6: "Warm up"} only set 5 gets operations.
            if (StringHelper.isNullOrEmpty(descriptions.get(id))) {
                needDescriptions.add(id);
            }
        }
        ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
        for (long id : needDescriptions) {
            ops.addAll(WorkoutHelper.getDescriptionOps(id));
        }
        return ops;
    }


    public static class RoutineAddedEvent {
        String name;

        public RoutineAddedEvent(String name) {
            this.name = name;
        }

        public String getName() {
            return name;
        }
    }
}
