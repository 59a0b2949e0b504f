/*
 * Loads the signed-in user's data on a background thread as a fixed sequence of steps: profile,
 * settings, notifications, exercises and workouts. doInBackground runs each step through doStep,
 * which records and posts the current LoginState before it does any blocking work. A failed step
 * or a cancellation skips every later step. Progress is posted on a 0–100 scale, and the
 * subscriber methods map the exercise and workout subtasks' own progress into the 40–70 and 70–100
 * bands. The task boards SpaceShip in its constructor and disembarks in onPostExecute or
 * onCancelled, so its @Produce and @Subscribe methods work only in between.
 */
package com.melnerio.app.activities;

import android.content.Context;
import android.util.Log;

import com.melnerio.app.FitApp;
import com.melnerio.app.R;
import com.melnerio.app.api.response.BaseResponse;
import com.melnerio.app.api.response.UserProfileResponse;
import com.melnerio.app.db.tasks.PopulateExercisesTask;
import com.melnerio.app.db.tasks.SyncWorkouts;
import com.melnerio.app.event.TaskProgressEvent;
import com.melnerio.app.model.Exercise;
import com.melnerio.app.model.oldapi.UserInfoDict;
import com.melnerio.app.model.oldapi.UserSettingsDict;
import com.melnerio.app.utils.Logger;
import com.melnerio.app.utils.NotificationManager;
import com.melnerio.app.utils.OnNotificationsUpdated;
import com.melnerio.app.utils.SpaceShip;
import com.melnerio.app.utils.StringHelper;
import com.melnerio.app.utils.ThreadPoolAsyncTask;
import com.squareup.otto.Produce;
import com.squareup.otto.Subscribe;

import java.util.concurrent.CountDownLatch;

import retrofit.RetrofitError;
import retrofit.client.Response;

class LoginTask extends ThreadPoolAsyncTask<Void, Void, Boolean> {
    /**
     * The five LOAD_ states are entered in declaration order by doStep. SUCCESS, FAILURE and
     * CANCELLED are set only at the end, by notifyFinish or notifyCancelled.
     */
    public enum LoginState {
        LOAD_PROFILE,
        LOAD_SETTINGS,
        LOAD_NOTIFICATIONS,
        LOAD_EXERCISES,
        LOAD_WORKOUTS,
        SUCCESS,
        FAILURE,
        CANCELLED
    }

    // Start without data. Then load profile, settings, notifications,
    // exercises and workouts. Notify about progress.
    private static final int PROGRESS_PROFILE = 10;
    /**
     * Each value is the cumulative percentage posted once the step before it has finished, so
     * PROGRESS_SETTINGS (20) is posted after settings load. PROGRESS_WORKOUTS also serves as the
     * maximum in every TaskProgressEvent.
     */
    private static final int PROGRESS_SETTINGS = 20;
    private static final int PROGRESS_NOTIFICATIONS = 40;
    private static final int PROGRESS_EXERCISES = 70;
    private static final int PROGRESS_WORKOUTS = 100;

    /**
     * Both fields are written on the background thread and read by the producer methods. volatile
     * lets a reader on another thread see the latest step and value.
     */
    private volatile LoginState mCurrentState;
    private volatile int mCurrentProgress;
    private Context mContext;

    LoginTask(Context ctx) {
        mCurrentState = LoginState.LOAD_PROFILE;
        // Only ApplicationContext should be in here
        mContext = ctx.getApplicationContext();

        SpaceShip.board(this);
    }
    
    @Override
    protected Boolean doInBackground(Void... params) {
        boolean isSuccess = true;

        try {

            // Load profile
            if (isSuccess && !isCancelled()) {
                isSuccess = doStep(LoginState.LOAD_PROFILE);
            }

            // Load settings
            if (isSuccess && !isCancelled()) {
                // Progress for a step is posted only after that step returns true, just before the
                // next step starts.
                notifyProgress(PROGRESS_PROFILE);

                isSuccess = doStep(LoginState.LOAD_SETTINGS);
            }

            // Load notifications
            if (isSuccess && !isCancelled()) {
                notifyProgress(PROGRESS_SETTINGS);

                isSuccess = doStep(LoginState.LOAD_NOTIFICATIONS);
            }

            // Update exercises
            if (isSuccess && !isCancelled()) {
                notifyProgress(PROGRESS_NOTIFICATIONS);

                isSuccess = doStep(LoginState.LOAD_EXERCISES);
            }

            // Load workouts
            if (isSuccess && !isCancelled()) {
                notifyProgress(PROGRESS_EXERCISES);

                isSuccess = doStep(LoginState.LOAD_WORKOUTS);
            }

            // On failure or cancellation, -1 is posted in place of 100, so listeners can tell an
            // aborted run from a completed one.
            if (isSuccess && !isCancelled()) {
                notifyProgress(PROGRESS_WORKOUTS);
            } else {
                notifyProgress(-1);
            }

        } catch (Throwable e) {
            isSuccess = false;
            notifyProgress(-1);
            notifyError(e, null, null);
        }

        return isSuccess;
    }
    
    @Override
    protected void onPostExecute(Boolean isSuccess) {
        // AsyncTask calls either this method or onCancelled on the main thread, so each path
        // disembarks exactly once before it posts the final state.
        SpaceShip.disembark(LoginTask.this);
        
        notifyFinish(isSuccess.booleanValue());
    }

    @Override
    protected void onCancelled() {
        SpaceShip.disembark(LoginTask.this);

        notifyCancelled();
    }

    /**
     * As an Otto producer, this hands the current state to a listener that subscribes partway
     * through the run.
     */
    @Produce
    public LoginStateEvent getCurrentState() {
        return new LoginStateEvent(mCurrentState);
    }

    @Produce
    public TaskProgressEvent getCurrentProgressEvent() {
        return new TaskProgressEvent(LoginTask.this, this.mCurrentProgress, PROGRESS_WORKOUTS);
    }

    @Subscribe
    public void onPopulateExercisesProgress(PopulateExercisesTask.PopulateTaskProgressEvent event) {
        // Zero progress is ignored. Example: step 3 of 6 maps to 40 + 3*30/6 = 55.
        if (event.progress > 0) {
            notifyProgress(
                    PROGRESS_NOTIFICATIONS + event.progress * (PROGRESS_EXERCISES - PROGRESS_NOTIFICATIONS) / event.progressSteps
            );
        }
    }

    @Subscribe
    public void onPopulateExercisesError(PopulateExercisesTask.PopulateTaskErrorEvent event) {
        Logger.log(Log.DEBUG, "LoginTask.onPopulateExercisesError", event.errorType.toString(), event.error);

        // Known error types map to localized messages. The CORRUPTED_DATA case is also logged at
        // error level. Any other type forwards the raw throwable when there is one, and a generic
        // login message otherwise.
        switch(event.errorType) {
            case DATABASE_ERROR:
                notifyError(mContext.getString(R.string.error_database_access_fail));
                break;

            case NETWORK_PROBLEM:
                notifyError(mContext.getString(R.string.error_login_network_error));
                break;

            case NO_DATA:
                notifyError(mContext.getString(R.string.error_no_data));
                break;

            case CORRUPTED_DATA:
                notifyError(mContext.getString(R.string.error_corrupted_data));

                Logger.log(Log.ERROR, "LoginTask", "onPopulateExercisesError: " + event.errorType.toString(), event.error);
                break;

            default:
                if (event.error != null) {
                    notifyError(event.error, null, null);
                } else {
                    notifyError(mContext.getString(R.string.error_login_generic_error));
                }

                break;
        }
    }

    @Subscribe
    public void onSubtaskProgress(TaskProgressEvent event) {
        // TaskProgressEvent is also the type this task posts itself, so only events whose source
        // is a SyncWorkouts are mapped. Division is integer: step 1 of 4 gives 70 + (1*30)/4 = 70
        // + 7 = 77.
        if (event.source instanceof SyncWorkouts) {
            if (event.progress > 0)
                notifyProgress(
                        PROGRESS_EXERCISES + event.progress * (PROGRESS_WORKOUTS - PROGRESS_EXERCISES) / event.progressSteps
                );
        }
    }

    private void notifyError(Throwable error, BaseResponse response, Response httpResponse) {
        String myError = null;
        // The server's error text is used only when it is non-empty. Otherwise the event carries
        // just the throwable, which may be null.
        if (response != null && !StringHelper.isNullOrEmpty(response.getError())) {
            myError = response.getError();
        }

        // mCurrentState was set by doStep, so the error names the step that failed.
        SpaceShip.hail(new LoginErrorEvent(mCurrentState, error, myError));
    }

    private void notifyError(String errDesc) {
        SpaceShip.hail(new LoginErrorEvent(mCurrentState, null, errDesc));
    }

    /**
     * The stored value is what getCurrentProgressEvent reports, both to this post and to later
     * subscribers.
     */
    private void notifyProgress(int progress) {
        this.mCurrentProgress = progress;
        SpaceShip.hail(getCurrentProgressEvent());
    }

    private void notifyFinish(boolean success) {
        mCurrentState = (success)
                ? LoginState.SUCCESS
                : LoginState.FAILURE;
        SpaceShip.hail(new LoginStateEvent(mCurrentState));
    }

    private void notifyCancelled() {
        mCurrentState = LoginState.CANCELLED;
        SpaceShip.hail(new LoginStateEvent(mCurrentState));
    }

    private boolean doStep(LoginState step) {
        boolean isSuccess = false;
        // State is set before the work so that errors posted during this step, and producer
        // queries, report this step.
        mCurrentState = step;
        SpaceShip.hail(new LoginStateEvent(step));

        switch (step) {
            case LOAD_PROFILE:
                try {
                    UserProfileResponse response = FitApp.getApi().getUserProfile();
                    // Success needs both a null error and a profile for the logged-in user id. A
                    // missing profile returns false without posting an error.
                    if (response.getError() == null) {
                        UserInfoDict profile = response.getProfile(FitApp.getLoggedInUserId());
                        if (profile != null) {
                            FitApp.setUserProfile(profile);
                            isSuccess = true;
                        }
                    } else {
                        notifyError(null, response, null);
                    }

                } catch (RetrofitError e) {
                    Logger.log(Log.DEBUG, "LoginTask", "doStep(): PROFILE", e);
                    notifyError(e, null, null);
                }
                break;

            case LOAD_SETTINGS:
                try {
                    UserSettingsDict settings = FitApp.getApi().getUserSettings();
                    if (settings.getError() == null) {
                        FitApp.setUserSettings(settings);
                        isSuccess = true;
                    } else {
                        notifyError(null, settings, null);
                    }

                } catch (RetrofitError e) {
                    Logger.log(Log.DEBUG, "LoginTask", "doStep(): SETTINGS", e);
                    notifyError(e, null, null);
                }
                break;

            case LOAD_NOTIFICATIONS:
                // refreshNotifications reports back through a callback, so the background thread
                // blocks on the latch until onNotificationsUpdated fires. This step always returns
                // true, whatever the unread count.
                final CountDownLatch lock = new CountDownLatch(1);
                NotificationManager.getSharedInstance().refreshNotifications(new OnNotificationsUpdated() {
                    @Override
                    public void onNotificationsUpdated(int unread_count) {
                        lock.countDown();
                    }

                    @Override
                    public Context getContext() {
                        return mContext;
                    }
                });

                try {
                    lock.await();
                } catch (InterruptedException e) {
                }

                isSuccess = true;
                break;


            case LOAD_EXERCISES:
                // The exercise task's doInBackground runs directly on this thread, so the step
                // blocks until it finishes. Its progress and error events reach
                // onPopulateExercisesProgress and onPopulateExercisesError while it runs.
                isSuccess = new PopulateExercisesTask(mContext).doInBackground(new Exercise[0]);
                break;

            case LOAD_WORKOUTS:
                final CountDownLatch lock2 = new CountDownLatch(1);
                // SyncWorkouts runs on its own executor. Its callback stores the result in
                // mIsWorkoutsSyncSuccess, and this thread reads that field only after the latch is
                // released.
                new SyncWorkouts(new SyncWorkouts.SyncWorkoutsCallback() {
                    @Override
                    public void onSyncFinished(boolean success) {
                        mIsWorkoutsSyncSuccess = success;
                        lock2.countDown();
                    }
                }).executeOnCustomExecutor();

                try {
                    lock2.await();
                } catch (InterruptedException e) {
                    isSuccess = mIsWorkoutsSyncSuccess;
                } finally {
                    isSuccess = mIsWorkoutsSyncSuccess;
                }
                break;

            default:
                break;
        }

        return isSuccess;
    }

    /**
     * This field is written only by the SyncWorkouts callback and read in the LOAD_WORKOUTS step
     * after the wait.
     */
    private boolean mIsWorkoutsSyncSuccess;
}
