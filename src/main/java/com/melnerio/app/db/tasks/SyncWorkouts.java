/*
 * Brings the local workout and routine tables in line with the server for the last DAYS_TO_SYNC
 * days. doInBackground snapshots local ids and update times, fetches the server's workout and
 * routine id lists synchronously, and builds one batch that deletes old and outdated local rows
 * and renumbers unsubmitted local workouts whose ids clash with server ones. It then requests
 * every missing or newer item asynchronously, and each result is processed on a one-at-a-time
 * worker that moves clashing local action and group ids and appends insert operations. The
 * pending-id lists, guarded by this object's monitor, are the shared state: attemptFinish applies
 * the workout and award batches once both are empty and reports success, while early failures and
 * cancellation report false. Progress events go from 5 to 25 during setup, then step toward 100.
 */
package com.melnerio.app.db.tasks;

import android.content.ContentProviderOperation;
import android.database.Cursor;
import android.net.Uri;
import android.util.Log;

import com.melnerio.app.FitApp;
import com.melnerio.app.R;
import com.melnerio.app.activities.BaseFitActivity;
import com.melnerio.app.api.ApiCallback;
import com.melnerio.app.api.MelnerioApi;
import com.melnerio.app.api.response.BaseResponse;
import com.melnerio.app.api.response.DateRepsonse;
import com.melnerio.app.api.response.FullWorkoutResponse;
import com.melnerio.app.api.response.RoutineListResponse;
import com.melnerio.app.api.response.RoutineResponse;
import com.melnerio.app.api.response.WorkoutDateList;
import com.melnerio.app.db.providers.WorkoutProvider;
import com.melnerio.app.event.ActionBarSpinnerEvent;
import com.melnerio.app.event.CroutonEvent;
import com.melnerio.app.event.TaskProgressEvent;
import com.melnerio.app.model.FullWorkout;
import com.melnerio.app.utils.ApiHelper;
import com.melnerio.app.utils.CroutonHelper;
import com.melnerio.app.utils.Logger;
import com.melnerio.app.utils.SpaceShip;
import com.melnerio.app.utils.StringHelper;
import com.melnerio.app.utils.TimeHelper;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * A true result from doInBackground only means the fetches were started; success is reported later
 * from attemptFinish, while a false result is reported through onPostExecute.
 */
public class SyncWorkouts extends DatabaseTask<Void, Void, Boolean> {

    /**
     * Called at most once per task, because notifySyncFinishedListener drops the callback after
     * calling it.
     */
    public interface SyncWorkoutsCallback {
        void onSyncFinished(boolean result);
    }


    /**
     * Width of the sync window in days; workout rows dated more than one day before its start are
     * deleted locally.
     */
    private static int DAYS_TO_SYNC = 14;
    /**
     * Total progress steps: one per fetched workout, two per routine and one for each of the two
     * batches.
     */
    private int maxProgress;
    private int currentProgress;
    /**
     * Last percentage sent by notifyInitialProgress; notifyProgress scales its steps into the
     * range from this value to 100.
     */
    private int initialProgress;
    /**
     * Next id for a local unsubmitted workout whose id clashes with a server id; zero means not
     * computed yet, and it keeps counting up across the workout and routine passes.
     */
    private long nextUsableId;
    /**
     * The response not being scanned in the current conflict pass, so that the highest server id
     * is taken over both workouts and routines.
     */
    private DateRepsonse otherConflictList;

    //List of all exercise ids to check for conflicting key ids
    private CopyOnWriteArrayList<Long> workoutActionIds;
    /**
     * Group ids already taken locally or by processed server workouts, loaded on first use and
     * grown as new ids are handed out.
     */
    private CopyOnWriteArrayList<Long> groupIds;

    /**
     * Created on first use by handleResponse; see there for why it runs tasks one at a time.
     */
    private Executor mExecutor;
    private SyncWorkoutsCallback callback;

    /**
     * Batched changes for the workout provider: deletes and renames built in doInBackground, then
     * id fixes and inserts appended per response; applied and set to null in attemptFinish.
     */
    ArrayList<ContentProviderOperation> ops;
    /**
     * Award inserts, applied as a separate batch after ops.
     */
    ArrayList<ContentProviderOperation> achieveOps;
    /**
     * Ids still awaiting a server response or processing; every removal from this list and from
     * routinesToAdd happens while holding this object's monitor, and attemptFinish applies the
     * batches once both are empty.
     */
    ArrayList<Long> workoutsToAdd;
    ArrayList<Long> routinesToAdd;

    /**
     * Without a callback the outcome is seen only through the hailed events and progress.
     */
    public SyncWorkouts() {
        this.setAsync(false);
    }

    public SyncWorkouts(SyncWorkoutsCallback callback) {
        this.callback = callback;
        this.setAsync(false);
    }

    @Override
    public Boolean doInBackground(Void... params) {
        //If exercises have not loaded, do nothing
        if(!FitApp.hasExercises()) {
            // Returns before any query or request, so onPostExecute reports failure.
            return false;
        }

        // Snapshots taken before any network call; the two maps hold the newest LastUpdated per id
        // and feed deleteUpdatedWorkouts.
        Map<Long, Long> currentIdsAndTimes = getCurrentWorkoutIds();
        Map<Long, Long> currentRoutineIdsAndTimes = getCurrentRoutineIds();
        List<Long> currentNotSubmittedIds = getCurrentNotSubmittedIds();

        Calendar cal = Calendar.getInstance();
        long currentTime = cal.getTimeInMillis();
        long start = currentTime - TimeUnit.DAYS.toMillis(DAYS_TO_SYNC);
        String startDate = TimeHelper.getServerDateInUTC(start);
        String endDate = TimeHelper.getServerDateInUTC(currentTime);
        // Offset in whole hours, truncated toward zero: a zone at UTC+5:30 gives 19800000 / 1000 /
        // 60 / 60 = 5, and UTC-8 gives -8.
        String timezoneOffset = ""+(TimeZone.getDefault().getOffset(new Date().getTime())/1000/60/60);

        //Fetch all workouts from the server for the last DAYS_TO_SYNC days
        notifyInitialProgress(5);
        WorkoutDateList dateList;
        RoutineListResponse routineList;
        try {
            long userId = ApiHelper.getUserId();
            // Both list requests run synchronously on this task's thread; only the per-item
            // fetches later are asynchronous.
            dateList = FitApp.getApi().getWorkByDateRange(userId, startDate, endDate, timezoneOffset);
            notifyInitialProgress(10);
            routineList = FitApp.getApi().getUserRoutines(userId);
            notifyInitialProgress(15);

            // A token error in either response stops the sync before any database change.
            if(ApiCallback.checkTokenError(dateList) || ApiCallback.checkTokenError(routineList)) {
                return false;
            }
        } catch (RetrofitError e) {
            e.printStackTrace();
            // The spinner and overlay are hidden here because attemptFinish, which normally hides
            // them, is never reached on this path.
            SpaceShip.hail( new CroutonEvent(R.string.api_sync_workout_error, CroutonHelper.STYLE_ERROR) );
            SpaceShip.hail(new ActionBarSpinnerEvent(false));
            SpaceShip.hail(new BaseFitActivity.HideOverlayEvent());

            return false;
        }

        //A cancel could have come in while all of the network
        //requests are happening. Check if a cancel was requested
        //right before making all of the batch updates to save time
        if(isCancelled()) {
            return false;
        }

        // Fresh lists for each run; attemptFinish sets them to null after applying them.
        ops = new ArrayList<ContentProviderOperation>();
        achieveOps = new ArrayList<ContentProviderOperation>();

        //Delete old workouts from the db
        ops.addAll(deleteOldWorkouts(start));

        //Delete every workout and workout action that has been updated
        ops.addAll(deleteUpdatedWorkouts(currentIdsAndTimes, dateList));
        // Removing up-to-date ids from the responses here is what shrinks the fetch lists read
        // below.
        ops.addAll(deleteUpdatedWorkouts(currentRoutineIdsAndTimes, routineList));

        //Special case: The local db contains workouts that have not been synced
        //to the server and has the same workout id as a recent workout on the server.
        //Go through the keys in this case and create a new id for the local workout(s). Then insert the
        //new id into the db to prevent it from being deleted below.
        ops.addAll(adjustConflictingIds(currentNotSubmittedIds, dateList, routineList));

        //Any workouts remaining at this point need to be inserted into
        //to the local database
        workoutsToAdd = dateList.getIds();
        // These lists now hold only ids missing locally or newer on the server.
        routinesToAdd = routineList.getIds();
        notifyInitialProgress(25);
        // For example 3 workouts and 2 routines give 3 + 2 * 2 + 1 + 1 = 9 steps.
        maxProgress = workoutsToAdd.size() + routinesToAdd.size() *2 + 1 + 1; //All worksouts from server, all workout routines both before and after processing, apply ops to workout, apply ops to achieve
        // routinesToAdd is already filled, so an attemptFinish reached with no workouts still
        // waits while routines are pending.
        addWorkoutsToDatabase();
        addRoutinesToDatabase();

        //Mark that workouts no longer need to be synced
        FitApp.setNeedsWorkoutSync(false);

        // Success itself is reported later by attemptFinish, once every fetch has been handled.
        return true;
    }

    @Override
    protected void onPostExecute(Boolean isSuccess) {
        // Success is not reported here because the fetches may still be running.
        if(!isSuccess) {
            notifySyncFinishedListener(false);
        }
    }

    @Override
    protected void onCancelled() {
        // If success was already reported the callback has been cleared, so nothing more is sent.
        notifySyncFinishedListener(false);
    }

    /**
     * Scans every workout row of both types, with no Type filter; the result is checked against
     * both server responses for clashing ids.
     */
    protected List<Long> getCurrentNotSubmittedIds() {
        //Cache list of workoutids and their submitted status from the db
        Cursor cursor = query(
            WorkoutProvider.Workout.CONTENT_URI,
            new String[]{ "_id", "Submitted" },
            null, null,
            null
        );

        List<Long> currentNotSubmittedIds = new ArrayList<Long>();
        while(cursor.moveToNext()) {
            long id = cursor.getLong(cursor.getColumnIndex("_id"));
            int submitted = cursor.getInt(cursor.getColumnIndex("Submitted"));

            // Rows with Submitted < 2 are collected here: those never stored on the server.
            if(submitted < 2) {
                currentNotSubmittedIds.add(id);
            }
        }
        cursor.close();

        return currentNotSubmittedIds;
    }

    /**
     * The join yields one row per joined action, so the loop keeps the largest LastUpdated per
     * WorkoutId: rows (7, 100) and (7, 200) give 7 mapped to 200. Only rows with Submitted of 2 or
     * more count.
     */
    private Map<Long, Long> getCurrentWorkoutIds() {
        //Cache list of workoutids and their last update times from the db
        Cursor cursor = query(
            WorkoutProvider.Workout.CONTENT_URI_JOIN_ACTION,
            new String[]{ "WorkoutId", "Submitted", "LastUpdated" },
            "Type=?", new String[] { FullWorkout.WorkoutType.WORKOUT.toString() },
            null
        );

        Map<Long, Long> currentIdsAndTimes = new HashMap<Long, Long>();
        while(cursor.moveToNext()) {
            long id = cursor.getLong(cursor.getColumnIndex("WorkoutId"));
            String lastUpdateString = cursor.getString(cursor.getColumnIndex("LastUpdated"));
            long lastUpdatedTime = TimeHelper.convertDatabaseTimeToMillis(lastUpdateString);
            int submitted = cursor.getInt(cursor.getColumnIndex("Submitted"));

            if(submitted >= 2) {
                if(!currentIdsAndTimes.containsKey(id) || currentIdsAndTimes.get(id) < lastUpdatedTime) {
                    currentIdsAndTimes.put(id, lastUpdatedTime);
                }
            }
        }
        cursor.close();

        return currentIdsAndTimes;
    }

    /**
     * Unlike getCurrentWorkoutIds there is no Submitted filter, and a null or empty LastUpdated
     * counts as 0, so any later server time makes the routine be replaced.
     */
    protected Map<Long, Long> getCurrentRoutineIds() {
        //Cache list of routine ids and their last update times from the db
        Cursor cursor = query(
            WorkoutProvider.Workout.CONTENT_URI_JOIN_ACTION,
            new String[]{ "WorkoutId", "LastUpdated" },
            "Type=?", new String[] { FullWorkout.WorkoutType.ROUTINE.toString() },
            null
        );

        Map<Long, Long> currentIdsAndTimes = new HashMap<Long, Long>();
        while(cursor.moveToNext()) {
            long id = cursor.getLong(cursor.getColumnIndex("WorkoutId"));
            String lastUpdateString = cursor.getString(cursor.getColumnIndex("LastUpdated"));
            long lastUpdatedTime = 0;
            if(!StringHelper.isNullOrEmpty(lastUpdateString)) {
                lastUpdatedTime = TimeHelper.convertDatabaseTimeToMillis(lastUpdateString);
            }

            if(!currentIdsAndTimes.containsKey(id) || currentIdsAndTimes.get(id) < lastUpdatedTime) {
                currentIdsAndTimes.put(id, lastUpdatedTime);
            }
        }
        cursor.close();

        return currentIdsAndTimes;
    }

    /**
     * Mutates dateList: ids whose local copy is at least as new, equal times included, are removed
     * from it, leaving only what must be fetched.
     */
    protected ArrayList<ContentProviderOperation> deleteUpdatedWorkouts(Map<Long, Long> currentIdsAndTimes, DateRepsonse dateList) {
        ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
        //Delete every workout and workout action that has been updated
        Set<Long> keys = currentIdsAndTimes.keySet();
        for(long key : keys) {
            long keyTime = currentIdsAndTimes.get(key);
            long serverTime = dateList.getUpdateTimeById(key);

            if(keyTime < serverTime) {
                //The server has a newer version, so delete the local one
                ops.addAll(WorkoutHelper.deleteWorkoutsFromDatabase(key));
            } else {
                //Remove the value from the server response
                //since the db already has the same version
                dateList.removeById(key);
            }
        }
        return ops;
    }

    /**
     * Only WORKOUT rows are pruned, by comparing the formatted date strings in SQL; routines are
     * never removed here.
     */
    private ArrayList<ContentProviderOperation> deleteOldWorkouts(long oldestWorkout) {
        // Cutoff is one day earlier than the window start, 15 days back with the default window.
        String time = TimeHelper.getServerDateInUTC(oldestWorkout - TimeUnit.DAYS.toMillis(1));
        ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
        Cursor cursor = query(
            WorkoutProvider.Workout.CONTENT_URI,
            new String[]{ "_id" },
            "WorkoutDate<? AND Type=?", new String[] { time, FullWorkout.WorkoutType.WORKOUT.toString() },
            null
        );

        while(cursor.moveToNext()) {
            //Delete workout and all workout actions for that workout
            ArrayList<ContentProviderOperation> deleteOps = WorkoutHelper.deleteWorkoutsFromDatabase(cursor.getLong(0));
            ops.addAll(deleteOps);
        }
        cursor.close();

        return ops;
    }

    /**
     * Checks local unsubmitted ids against the workouts, then the routines; otherConflictList
     * points at the other response each time so a new id lies above both.
     */
    private ArrayList<ContentProviderOperation> adjustConflictingIds(List<Long> currentNotSubmittedIds, DateRepsonse dateList, DateRepsonse routineList) {
        ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
        otherConflictList = routineList;
        ops.addAll(adjustConflictingIds(currentNotSubmittedIds, dateList));
        otherConflictList = dateList;
        ops.addAll(adjustConflictingIds(currentNotSubmittedIds, routineList));
        return ops;
    }

    /**
     * These updates precede the server inserts in ops, so the local workout vacates its id before
     * the server workout with the same id is inserted.
     */
    protected ArrayList<ContentProviderOperation> adjustConflictingIds(List<Long> currentNotSubmittedIds, DateRepsonse dateList) {
        ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
        for(long id : currentNotSubmittedIds) {
            if(dateList.containsId(id)) {
                // The starting id is computed once per task and reused by later passes and later
                // clashes.
                if(nextUsableId == 0) {
                    Cursor maxCursor = query(
                            WorkoutProvider.Workout.CONTENT_URI,
                            new String[]{"_id"},
                            null, null,
                            "_id DESC "
                    );

                    //The first row holds the highest local id
                    while (maxCursor.moveToNext()) {
                        // Example: local max 40 and server max 55 give 56, and two clashes then
                        // take 56 and 57. An empty table leaves nextUsableId at 0.
                        long max = maxCursor.getLong(0);
                        long serverMax = dateList.getMaxId();
                        if (otherConflictList != null) {
                            serverMax = Math.max(serverMax, otherConflictList.getMaxId());
                        }

                        if (max > serverMax) {
                            nextUsableId = max + 1;
                        } else {
                            nextUsableId = serverMax + 1;
                        }
                        break;
                    }
                    maxCursor.close();
                }

                ops.add(ContentProviderOperation.newUpdate(WorkoutProvider.Workout.CONTENT_URI)
                    .withSelection("_id=?",
                        new String[]{Long.toString(id)})
                        .withValue("_id", nextUsableId)
                        .build());
                // The workout's actions, root group (same id) and sponsorship move with it.
                ops.add(ContentProviderOperation.newUpdate(WorkoutProvider.WorkoutAction.CONTENT_URI)
                    .withSelection("WorkoutId=?", new String[]{Long.toString(id)})
                    .withValue("WorkoutId", nextUsableId)
                    .build());
                ops.add(ContentProviderOperation.newUpdate(WorkoutProvider.WorkoutAction.CONTENT_URI)
                    .withSelection("GroupId=?", new String[]{Long.toString(id)})
                    .withValue("GroupId", nextUsableId)
                    .build());
                ops.add(ContentProviderOperation.newUpdate(WorkoutProvider.WorkoutGroup.CONTENT_URI)
                    .withSelection("_id=?", new String[]{Long.toString(id)})
                    .withValue("_id", nextUsableId)
                    .build());
                ops.add(ContentProviderOperation.newUpdate(WorkoutProvider.WorkoutSponsorship.CONTENT_URI)
                    .withSelection("WorkoutId=?", new String[]{Long.toString(id)})
                    .withValue("WorkoutId", nextUsableId)
                    .build());
                nextUsableId++;
            }
        }
        return ops;
    }

    /**
     * With an empty list nothing is requested; the finish is then driven by the workout callbacks.
     */
    protected void addRoutinesToDatabase() {
        if(routinesToAdd != null && routinesToAdd.size() == 0) {
            return;
        }

        MelnerioApi api = FitApp.getApi();
        long userId = ApiHelper.getUserId();
        // Iterates a copy because callbacks remove ids from routinesToAdd while this loop may
        // still run.
        for(final long routineId : new ArrayList<Long>(routinesToAdd)) {
            api.getRoutineById(userId, routineId, new ApiCallback<RoutineResponse>() {
                @Override
                public void onSuccess(RoutineResponse apiResponse, Response response) {
                    FullWorkout routine = apiResponse.getWorkout();
                    if(routine != null) {
                        // handleResponse removes the id itself once the routine's operations are
                        // built.
                        handleResponse(routine, FullWorkout.WorkoutType.ROUTINE);
                    } else {
                        synchronized (SyncWorkouts.this) {
                            // A missing routine or failed request is dropped from the pending list
                            // so the sync can still finish, and the sync is then reported as a
                            // success without it.
                            routinesToAdd.remove(routineId);
                            attemptFinish();
                        }
                    }
                }

                @Override
                public void onFailure(RetrofitError rError, BaseResponse apiResponse, Response response) {
                    synchronized (SyncWorkouts.this) {
                        routinesToAdd.remove(routineId);
                        attemptFinish();
                    }
                }
            });
        }
    }

    /**
     * With no workouts pending it calls attemptFinish directly, so the delete and rename batch is
     * still applied.
     */
    private void addWorkoutsToDatabase() {
        if(workoutsToAdd.size() > 0) {
            MelnerioApi api = FitApp.getApi();
            long userId = ApiHelper.getUserId();

            for (final long id : new ArrayList<Long>(workoutsToAdd)) {
                api.getWorkoutById(userId, id, new ApiCallback<FullWorkoutResponse>() {
                    @Override
                    public void onSuccess(FullWorkoutResponse apiResponse, Response response) {
                        FullWorkout workout = apiResponse.getWorkout();
                        if (workout != null) {
                            handleResponse(workout, FullWorkout.WorkoutType.WORKOUT);
                        } else {
                            synchronized (SyncWorkouts.this) {
                                workoutsToAdd.remove(id);
                                attemptFinish();
                            }
                        }
                    }

                    @Override
                    public void onFailure(RetrofitError rError, BaseResponse apiResponse, Response response) {
                        synchronized (SyncWorkouts.this) {
                            workoutsToAdd.remove(id);
                            attemptFinish();
                        }
                    }
                });
            }
            return;
        }

        // Finishes only if routinesToAdd is also empty; otherwise it just advances progress.
        attemptFinish();
    }

    private void handleResponse(final FullWorkout fullWorkout, final FullWorkout.WorkoutType type) {
        if(mExecutor == null) {
            // With an unbounded queue a ThreadPoolExecutor never grows past its core size, so
            // tasks run one at a time in arrival order; this keeps two tasks from changing the id
            // caches and ops together. The idle thread ends after 10 seconds.
            ThreadPoolExecutor executor = new ThreadPoolExecutor(1, 2, 10, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>());
            executor.allowCoreThreadTimeOut(true);
            mExecutor = executor;
        }

        mExecutor.execute(new Runnable() {
            @Override
            public void run() {
                if(FullWorkout.WorkoutType.ROUTINE == type) {
                    // Routines take two progress steps, this one and the one in attemptFinish,
                    // matching the doubled routine count in maxProgress.
                    notifyProgress(currentProgress + 1);
                }
                // Stored as submitted so the next sync's getCurrentWorkoutIds compares it with the
                // server.
                fullWorkout.setSubmitted(2);
                fullWorkout.setType(type);
                // Id fixes are appended before the inserts, so local rows move off an id before
                // the server row takes it.
                adjustConflictingWorkoutActionIds(fullWorkout);
                adjustConflictingGroupIds(fullWorkout);

                //Now that conflicting ids are adjusted, add the workout to the database
                ops.addAll(WorkoutHelper.insertWorkoutToDatabase(fullWorkout));
                achieveOps.addAll(WorkoutHelper.insertAwardsToDatabase(fullWorkout));
                // Removal and the finish check share the monitor with the callbacks, so the
                // pending check sees every completed item.
                synchronized (SyncWorkouts.this) {
                    if(FullWorkout.WorkoutType.WORKOUT == type) {
                        workoutsToAdd.remove(fullWorkout.getId());
                    } else if(FullWorkout.WorkoutType.ROUTINE == type) {
                        routinesToAdd.remove(fullWorkout.getId());
                    }
                    attemptFinish();
                }
            }
        });

    }

    /**
     * The server's action ids are kept; a local action holding the same id moves to one above the
     * largest known id, with its efforts. Example: known ids {3, 9} and incoming 9 give 10, local
     * action 9 becomes 10 and incoming 9 is inserted unchanged.
     */
    protected void adjustConflictingWorkoutActionIds(FullWorkout workout) {
        if(workoutActionIds == null) {
            //Cache used workoutactionids
            workoutActionIds = getAllIds(
                WorkoutProvider.WorkoutAction.CONTENT_URI,
                "_id"
            );
        }

        List<FullWorkout.WorkoutExerciseHolder> eHolders = workout.getAllEHolders();
        for(FullWorkout.WorkoutExerciseHolder eHolder : eHolders) {
            //If this exercise id was seen before, change ID
            if(!workoutActionIds.contains(eHolder.getId())) {
                workoutActionIds.add(eHolder.getId());
            } else {

                // Collections.max scans the whole list on each clash.
                long newId = Collections.max(workoutActionIds);
                workoutActionIds.add(++newId);
                ops.add(ContentProviderOperation.newUpdate(WorkoutProvider.WorkoutAction.CONTENT_URI)
                    .withSelection("_id=?",
                        new String[] { Long.toString(eHolder.getId()) })
                    .withValue("_id", newId)
                    .build());

                ops.add(ContentProviderOperation.newUpdate(WorkoutProvider.WorkoutActionEffort.CONTENT_URI)
                    .withSelection("WorkoutActionId=?",
                        new String[] { Long.toString(eHolder.getId()) })
                    .withValue("WorkoutActionId", newId)
                    .build());
            }
        }
    }

    /**
     * Same scheme as adjustConflictingWorkoutActionIds for groups: a clashing local group gets max
     * + 1, and actions pointing to it by GroupId follow.
     */
    protected void adjustConflictingGroupIds(FullWorkout workout) {
        if(groupIds == null) {
            //Cache used group ids
            groupIds = getAllIds(
                WorkoutProvider.WorkoutGroup.CONTENT_URI,
                "_id"
            );
        }

        List<FullWorkout.WorkoutGroup> groups = workout.getAllGroups();
        for(FullWorkout.WorkoutGroup group : groups) {
            //If this group id was seen before, change ID
            if(!groupIds.contains(group.getId())) {
                groupIds.add(group.getId());
            } else {

                long newId = Collections.max(groupIds);
                groupIds.add(++newId);
                ops.add(ContentProviderOperation.newUpdate(WorkoutProvider.WorkoutGroup.CONTENT_URI)
                    .withSelection("_id=?",
                        new String[] { Long.toString(group.getId()) })
                    .withValue("_id", newId)
                    .build());

                ops.add(ContentProviderOperation.newUpdate(WorkoutProvider.WorkoutAction.CONTENT_URI)
                    .withSelection("GroupId=?",
                        new String[] { Long.toString(group.getId()) })
                    .withValue("GroupId", newId)
                    .build());
            }
        }
    }

    /**
     * Reads the one projected column of every row, so index 0 is used.
     */
    private CopyOnWriteArrayList<Long> getAllIds(Uri uri, String column) {
        CopyOnWriteArrayList<Long> ids = new CopyOnWriteArrayList<Long>();

        Cursor cursor = query(
            uri,
            new String[] { column },
            null, null,
            null
        );

        while(cursor.moveToNext()) {
            ids.add(cursor.getLong(0));
        }
        cursor.close();

        return ids;
    }

    /**
     * Runs after each completed item; the monitor keeps the emptiness check and the batch
     * application together.
     */
    protected synchronized void attemptFinish() {
        //Once all of the workouts have been fetched, apply
        //the batched operations to the local database
        if(workoutsToAdd.size() == 0 && routinesToAdd.size() == 0) {
            // Operations run in the order built: deletes, renames, then per-response id fixes and
            // inserts.
            applyBatch("com.melnerio.provider.WorkoutProvider", ops);
            notifyProgress(currentProgress + 1);
            applyBatch("com.melnerio.provider.AwardProvider", achieveOps);
            notifyProgress(currentProgress + 1);
            ops = null;
            achieveOps = null;

            SpaceShip.hail(new ActionBarSpinnerEvent(false));
            SpaceShip.hail(new BaseFitActivity.HideOverlayEvent());

            Logger.log(Log.INFO, getTag(), "Finished syncing workouts.");
            notifySyncFinishedListener(true);
            // Forces the bar to 100% even when fewer steps were taken, as when a failed routine
            // counts one step instead of two.
            notifyProgress(maxProgress);
        } else {
            // Each completion before the last advances one step.
            notifyProgress(currentProgress + 1);
        }
    }

    /**
     * Maps a step count onto initialProgress to 100: with initial 25, max 9 and progress 3, 25 + 3
     * / 9 * 75 = 50.
     */
    protected void notifyProgress(int progress) {
        currentProgress = progress;
        //Min progress of 25
        //Max progress of 100
        int percentage = (int)(initialProgress + (float)progress / (float)maxProgress * (100 - initialProgress));
        SpaceShip.hail(new TaskProgressEvent(this, percentage, 100));
    }

    /**
     * The last value sent, 25 from doInBackground, becomes the base for notifyProgress.
     */
    protected void notifyInitialProgress(int percentage) {
        initialProgress = percentage;
        SpaceShip.hail(new TaskProgressEvent(this, percentage, 100));
    }

    /**
     * Clearing the callback makes later calls do nothing, so a cancel after a reported success
     * does not send false.
     */
    protected void notifySyncFinishedListener(boolean isSuccess) {
        if(callback != null) {
            callback.onSyncFinished(isSuccess);
            //Free callback for garbage collection
            callback = null;
        }
    }

}
