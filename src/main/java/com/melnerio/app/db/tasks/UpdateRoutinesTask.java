/*
 * Synchronizes the locally stored routines with the user's routine list from the server in the
 * background, and announces each stage through SpaceShip events for the UI. doInBackground fetches
 * the list, compares it with the local ids and update times, and collects
 * ContentProviderOperations into the inherited ops list. attemptFinish applies that list in one
 * batch once routinesToAdd is empty. A static flag stops a second run from starting while one is
 * in progress, and it stays set until attemptFinish finishes or a failure path clears it.
 */
package com.melnerio.app.db.tasks;

import android.content.ContentProviderOperation;
import android.text.format.DateUtils;
import android.util.Log;

import com.crashlytics.android.Crashlytics;
import com.melnerio.app.FitApp;
import com.melnerio.app.MelnerioException;
import com.melnerio.app.R;
import com.melnerio.app.activities.BaseFitActivity;
import com.melnerio.app.api.ApiCallback;
import com.melnerio.app.api.response.DateRepsonse;
import com.melnerio.app.api.response.RoutineListResponse;
import com.melnerio.app.event.ActionBarSpinnerEvent;
import com.melnerio.app.event.CroutonEvent;
import com.melnerio.app.utils.ApiHelper;
import com.melnerio.app.utils.CroutonHelper;
import com.melnerio.app.utils.Logger;
import com.melnerio.app.utils.SpaceShip;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import retrofit.RetrofitError;

public class UpdateRoutinesTask extends SyncWorkouts {

    /**
     * Set just before the download or finish stage so attemptFinish can measure how long that
     * stage took; the path that has nothing to do and the failure paths never set it.
     */
    private long mStartTime;

    /**
     * Static and volatile so every instance sees the same flag; it is cleared on each failure
     * return, on the nothing-to-do path and in attemptFinish.
     */
    private static volatile boolean mIsRunning = false;

    @Override
    public Boolean doInBackground(Void... voids) {
        // A call made while another run holds the flag returns false without sending any event.
        if (mIsRunning) return false;

        mIsRunning = true;

        try {
            SpaceShip.hail(new ActionBarSpinnerEvent(true));
            SpaceShip.hail(new UpdateRoutinesEvent(UpdateRoutinesEvent.State.STARTED));

            // Map from each local routine id to its stored update time, read before the network
            // call.
            final Map<Long, Long> currentRoutineIdList = getCurrentRoutineIds();
            final List<Long> notSubmittedList = getCurrentNotSubmittedIds();

            ops = new ArrayList<>();

            RoutineListResponse routineList;

            try {
                long userId = ApiHelper.getUserId();

                SpaceShip.hail(
                        new UpdateRoutinesEvent(UpdateRoutinesEvent.State.CHECKING_FOR_ROUTINE_UPDATES));

                routineList = FitApp.getApi().getUserRoutines(userId);

                // On a token error the run fails without a crouton: it only hides the spinner and
                // sends FAILED.
                if (ApiCallback.checkTokenError(routineList)) {
                    SpaceShip.hail(new ActionBarSpinnerEvent(false));
                    SpaceShip.hail(
                            new UpdateRoutinesEvent(UpdateRoutinesEvent.State.FAILED));

                    mIsRunning = false;
                    return false;
                }
            } catch (RetrofitError e) {
                e.printStackTrace();

                SpaceShip.hail(
                        new CroutonEvent(
                                R.string.api_sync_workout_error, CroutonHelper.STYLE_ERROR));

                SpaceShip.hail(new ActionBarSpinnerEvent(false));

                SpaceShip.hail(new UpdateRoutinesEvent(UpdateRoutinesEvent.State.FAILED));

                mIsRunning = false;
                return false;
            }

            // Must run before the two calls below because it removes every routine that is already
            // current locally from routineList, so those calls and routinesToAdd see only the ids
            // that still need downloading. Its ops are added last, after the update and conflict
            // ops.
            ArrayList<ContentProviderOperation> removeDeletedOps =
                    createRemoveDeletedWorkoutOps(currentRoutineIdList, routineList);

            ops.addAll(deleteUpdatedWorkouts(currentRoutineIdList, routineList));
            ops.addAll(adjustConflictingIds(notSubmittedList, routineList));
            ops.addAll(removeDeletedOps);

            routinesToAdd = routineList.getIds();

            // There are three outcomes. With nothing to add or remove, the run finishes at once
            // without calling attemptFinish. With only removals, it goes straight to
            // attemptFinish, which applies ops because routinesToAdd is empty. Otherwise the
            // overlay is shown and the download starts, and mIsRunning stays set.
            if (routinesToAdd.isEmpty() && removeDeletedOps.isEmpty()) {
                SpaceShip.hail(new UpdateRoutinesEvent(UpdateRoutinesEvent.State.FINISHED));
                SpaceShip.hail(new ActionBarSpinnerEvent(false));
                mIsRunning = false;
            } else if (routinesToAdd.isEmpty() && !removeDeletedOps.isEmpty()) {
                SpaceShip.hail(
                        new UpdateRoutinesEvent(UpdateRoutinesEvent.State.DOWNLOADING_ROUTINES));

                mStartTime = System.currentTimeMillis();
                attemptFinish();
            } else {
                SpaceShip.hail(
                        new UpdateRoutinesEvent(UpdateRoutinesEvent.State.DOWNLOADING_ROUTINES));

                SpaceShip.hail(
                        new UpdateRoutinesEvent(
                                UpdateRoutinesEvent.State.ADDING_ROUTINES_TO_DATABASE));

                SpaceShip.hail(new BaseFitActivity.ShowOverlayEvent(R.string.routines_updating));

                mStartTime = System.currentTimeMillis();
                addRoutinesToDatabase();
            }
        } catch (Throwable t) {
            mIsRunning = false;
            Logger.log(Log.ERROR, "UpdateRoutinesTask", "doInBackground(): ", t);
            SpaceShip.hail(new BaseFitActivity.HideOverlayEvent());
            SpaceShip.hail(new ActionBarSpinnerEvent(false));
            SpaceShip.hail(new UpdateRoutinesEvent(UpdateRoutinesEvent.State.FAILED));
            return false;
        }

        return true;
    }

    /**
     * For each local routine: if the local update time is at least the server's and the server
     * still lists it, the routine is kept and its id is dropped from dateList; otherwise deletion
     * of its local workouts is queued. E.g. local 500, server 400, listed: kept and not
     * downloaded. Local 300, server 400: deleted, and its id stays in dateList to be downloaded
     * again. An id the server no longer lists is deleted.
     */
    protected ArrayList<ContentProviderOperation> createRemoveDeletedWorkoutOps(
            Map<Long, Long> currentIdsAndTimes, DateRepsonse dateList) {
        ArrayList<ContentProviderOperation> ops = new ArrayList<>();

        Set<Long> keys = currentIdsAndTimes.keySet();

        for (long key: keys) {
            long keyTime = currentIdsAndTimes.get(key);
            long serverTime = dateList.getUpdateTimeById(key);

            if (keyTime >= serverTime && dateList.containsId(key)) {
                dateList.removeById(key);
            } else {
                ops.addAll(WorkoutHelper.deleteWorkoutsFromDatabase(key));
            }
        }

        return ops;
    }

    /**
     * Does nothing until routinesToAdd is empty; then it applies the collected ops to the workout
     * provider, sends FINISHED and hides the overlay and spinner. The finally block clears the run
     * flag even if the batch throws. It also reports any run longer than 10 seconds, e.g. 12,000
     * ms, to Crashlytics and the log.
     */
    @Override
    protected void attemptFinish() {
        if (routinesToAdd.size() == 0) {
            try {
                applyBatch("com.melnerio.provider.WorkoutProvider", ops);

                // ops is null after a successful apply; the next run assigns a fresh list in
                // doInBackground.
                ops = null;

                SpaceShip.hail(new UpdateRoutinesEvent(UpdateRoutinesEvent.State.FINISHED));

                SpaceShip.hail(new BaseFitActivity.HideOverlayEvent());
                SpaceShip.hail(new ActionBarSpinnerEvent(false));
            } finally {
                mIsRunning = false;

                long duration = System.currentTimeMillis() - mStartTime;
                if (duration > DateUtils.SECOND_IN_MILLIS * 10) {
                    Crashlytics.setLong("routines_update_duration", duration);

                    Logger.log(
                            Log.WARN,
                            "UpdateRoutinesTask",
                            "attemptFinish(): duration = " + duration,
                            new MelnerioException("Routines update took too long."));
                }
            }
        }
    }

    /**
     * Progress marker sent over SpaceShip at each stage; its private constructor means only code
     * in UpdateRoutinesTask creates these.
     */
    public static class UpdateRoutinesEvent {

        public final State state;

        private UpdateRoutinesEvent(State state) {
            this.state = state;
        }

        /**
         * Listed in the order a full run with routines to add sends them; FINISHED or FAILED ends
         * a run.
         */
        public enum State {
            STARTED,
            CHECKING_FOR_ROUTINE_UPDATES,
            DOWNLOADING_ROUTINES,
            ADDING_ROUTINES_TO_DATABASE,
            FINISHED,
            FAILED
        }
    }
}
