/*
 * Writes a workout change to the content providers in the background, then announces it with
 * OnWorkoutUpdatedEvent. A single workout is only marked as submitted. A pair is treated as old
 * and new versions: the old one's rows are deleted and the new one's workout and award rows are
 * inserted. Each group of operations is applied as its own batch against its own authority, in
 * list order, and the workout URI is notified once after all of them.
 */
package com.melnerio.app.db.tasks;

import android.content.ContentProviderOperation;

import com.melnerio.app.db.ContentOpsWithAuthority;
import com.melnerio.app.db.providers.WorkoutProvider;
import com.melnerio.app.event.OnWorkoutUpdatedEvent;
import com.melnerio.app.model.FullWorkout;
import com.melnerio.app.utils.SpaceShip;

import java.util.ArrayList;

public class UpdateWorkoutTask extends DatabaseTask<FullWorkout, Void, Boolean> {

    /**
     * Positions in the varargs array when two workouts are passed; the first is replaced by the
     * second.
     */
    private static final int OLD_WORKOUT = 0;
    private static final int NEW_WORKOUT = 1;

    @Override
    protected Boolean doInBackground(FullWorkout... fullWorkouts) {
        // A null array returns false without touching the database.
        if (fullWorkouts == null) return false;

        ArrayList<ContentOpsWithAuthority> opsWithAuth = new ArrayList<>();

        // Exactly one workout takes the submit path; any other count goes to the replace path,
        // which reads only the first two entries.
        if (fullWorkouts.length == 1) {
            opsWithAuth.addAll(scheduleToSubmit(fullWorkouts[0]));
        } else {
            opsWithAuth.addAll(deleteAndInsertWorkouts(fullWorkouts));
        }

        // Batches run in list order: the deletion of the old workout, then the insertion of the
        // new one, then its awards.
        for (ContentOpsWithAuthority batch : opsWithAuth) {
            applyBatch(batch.getAuthority(), batch.getOps());
        }

        WorkoutProvider.getInstance().notifyChange(WorkoutProvider.Workout.CONTENT_URI);

        // Return if workout was submitted.
        return fullWorkouts.length == 2 ? true : false;
    }

    @Override
    protected void onPostExecute(Boolean isSubmitted) {
        super.onPostExecute(isSubmitted);
        SpaceShip.hail(new OnWorkoutUpdatedEvent(isSubmitted));
    }

    /**
     * Marks workout as scheduled to be submitted.
     *
     * @param fullWorkout instance to be submitted
     */
    private ArrayList<ContentOpsWithAuthority> scheduleToSubmit(FullWorkout fullWorkout) {
        ArrayList<ContentOpsWithAuthority> opsWithAuth = new ArrayList<>();
        ArrayList<ContentProviderOperation> ops = new ArrayList<>();

        // Sets the Submitted column to 1 on the row whose _id matches; no other column changes.
        ops.add(
                ContentProviderOperation.newUpdate(WorkoutProvider.Workout.CONTENT_URI)
                        .withSelection(
                                "_id=?", new String[] {Long.toString(fullWorkout.getId())})
                        .withValue("Submitted", 1)
                        .build());

        opsWithAuth.add(new ContentOpsWithAuthority("com.melnerio.provider.WorkoutProvider", ops));

        return opsWithAuth;
    }

    private ArrayList<ContentOpsWithAuthority> deleteAndInsertWorkouts(FullWorkout[] fullWorkouts) {
        ArrayList<ContentOpsWithAuthority> opsWithAuth = new ArrayList<>();

        FullWorkout oldWorkout = fullWorkouts[OLD_WORKOUT];
        FullWorkout newWorkout = fullWorkouts[NEW_WORKOUT];

        opsWithAuth.add(
                new ContentOpsWithAuthority(
                        "com.melnerio.provider.WorkoutProvider",
                        WorkoutHelper.deleteWorkoutsFromDatabase(oldWorkout.getId())));

        opsWithAuth.add(
                new ContentOpsWithAuthority(
                        "com.melnerio.provider.WorkoutProvider",
                        WorkoutHelper.insertWorkoutsToDatabase(newWorkout, 2)));

        opsWithAuth.add(
                new ContentOpsWithAuthority(
                        "com.melnerio.provider.AwardProvider",
                        WorkoutHelper.insertAwardsToDatabase(newWorkout)));

        return opsWithAuth;
    }
}
