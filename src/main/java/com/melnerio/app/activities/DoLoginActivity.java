/*
 * Runs the login sequence behind a progress screen and then routes the user on. The activity
 * starts a static LoginTask and reacts to its bus events. State events change the status text.
 * Progress events widen the loading bar. Errors and FAILURE return to MainActivity, and SUCCESS
 * leads to launchApp. Because the task is static, a recreated instance finds it in onResume. That
 * instance either launches at once, waits for a cancelled task to end before restarting, or starts
 * a fresh task. Bar updates before layout are held in mProgress and applied once the bar's width
 * is known.
 */
package com.melnerio.app.activities;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.melnerio.app.Constants;
import com.melnerio.app.FitApp;
import com.melnerio.app.R;
import com.melnerio.app.event.TaskProgressEvent;
import com.melnerio.app.http.API;
import com.melnerio.app.utils.FontHelper;
import com.melnerio.app.utils.GCMUtilities;
import com.melnerio.app.utils.Installation;
import com.melnerio.app.utils.Logger;
import com.melnerio.app.utils.SpaceShip;
import com.flurry.android.FlurryAgent;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.squareup.otto.Subscribe;

import retrofit.RetrofitError;

public class DoLoginActivity extends BaseFitActivity {
    private static final int MSG_ABORT = 1;
    private TextView mCurrentStatusView;

    /**
     * Static so the running task outlives a destroyed instance, and the next instance can inspect
     * it in onResume instead of logging in twice.
     */
    private static LoginTask sLoginTask;

    private int mLoadingBarMaxWidth = 0;
    private View mLoadingBar;
    private boolean mIsUiReady = false;

    private boolean mStartAfterCancel;
    private boolean mIsAborting;
    /**
     * Starts at 5, which is the floor of the 5..95 mapping in onLoginProgress.
     */
    private int mProgress = 5;

    /**
     * Created on the main thread, so its messages are handled there. Every message, whatever its
     * code, leads to goBackToLogin.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message m) {
            goBackToLogin();
        }
    };

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        setContentView(R.layout.ui_dologin);
        mCurrentStatusView = (TextView)findViewById(R.id.ui_dologin_currentstatus);
        mLoadingBar = findViewById(R.id.ui_dologin_loading_bar);
        setFonts();

        // Each creation drops any stored last_stream_type. commit() writes synchronously.
        SharedPreferences.Editor editor = FitApp.getAppPrefs().edit();
        editor.remove("last_stream_type");
        editor.commit();

        setSupportProgressBarIndeterminateVisibility(true);

        // The bar's width is zero until the first layout pass. The listener records it as the full
        // width, replays the stored progress, then removes itself so this runs once.
        mLoadingBar.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                /* At this point, we can make measurements */
                mLoadingBarMaxWidth = mLoadingBar.getWidth();

                mIsUiReady = true;
                setProgressBar(mProgress);
                mLoadingBar.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();

        // A task that already finished with SUCCESS launches the app directly.
        if(sLoginTask != null && sLoginTask.getStatus() == AsyncTask.Status.FINISHED && sLoginTask.getCurrentState().state == LoginTask.LoginState.SUCCESS) {
            FitApp.setIsLoggedIn(true);
            launchApp();
        } else if(sLoginTask != null && sLoginTask.isCancelled() && sLoginTask.getStatus() == AsyncTask.Status.RUNNING) {
            // A task that is cancelled but still running cannot be replaced yet. The flag makes
            // the CANCELLED handler start a new task once the old one ends.
            mStartAfterCancel = true;
        }
        else if (sLoginTask == null || sLoginTask.getStatus() != AsyncTask.Status.RUNNING) {
            /* Instantiate a new task rather than reusing a previous one. */
            startLoginTask();
        }

        // Board in onResume and disembark in onPause bracket the period in which the @Subscribe
        // handlers below are used.
        SpaceShip.board(this);
    }

    @Override
    protected void onPause() {
        super.onPause();

        // The task is only cancelled when the activity is really finishing. cancel(false) lets
        // doInBackground run on without a thread interrupt.
        if(isFinishing() && sLoginTask != null && sLoginTask.getStatus() == AsyncTask.Status.RUNNING) {
            /* We'll spare the onPause as it can be triggered a lot. For example
             * when you temporarily click the home button and a notification screen drops down.
             */
            sLoginTask.cancel(false); // not interruptable
        }

        SpaceShip.disembark(this);
    }

    private void startLoginTask() {
        sLoginTask = new LoginTask(getApplicationContext());
        sLoginTask.executeOnCustomExecutor();
    }

    private void setFonts() {
        FontHelper fontUtil = FontHelper.getInstance(this);
        TextView title = (TextView)findViewById(R.id.ui_dologin_title);
        title.setTypeface(fontUtil.getFontBold());
        mCurrentStatusView.setTypeface(fontUtil.getFont());
    }

    @Subscribe
    public void onLoginStateChanged(final LoginStateEvent event) {
        // Events may be posted from the task's background thread. The handler re-posts itself to
        // the UI thread so views are only touched there.
        if(!Looper.getMainLooper().getThread().equals(Thread.currentThread())) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    onLoginStateChanged(event);
                }
            });
        } else {
            switch(event.state) {
                case LOAD_PROFILE: mCurrentStatusView.setText(getString(R.string.dologin_startstatus)); break;
                case LOAD_SETTINGS: mCurrentStatusView.setText(getString(R.string.dologin_startstatus)); break;
                case LOAD_NOTIFICATIONS: mCurrentStatusView.setText(getString(R.string.dologin_status_getting_notifications)); break;
                case LOAD_EXERCISES: mCurrentStatusView.setText(getString(R.string.dologin_status_loading_exercises)); break;
                case LOAD_WORKOUTS: mCurrentStatusView.setText(getString(R.string.dologin_status_loading_workouts)); break;
                case FAILURE: {
                    FitApp.setIsLoggedIn(false);
                    mHandler.sendEmptyMessage(MSG_ABORT);
                    break;
                }
                case SUCCESS: FitApp.setIsLoggedIn(true); launchApp(); break;
                // Only a cancel flagged in onResume triggers a restart. The flag is cleared first
                // so a later CANCELLED event does not start a third task.
                case CANCELLED:
                    if(mStartAfterCancel) {
                        mStartAfterCancel = false;
                        startLoginTask();
                    }
                    break;
            }

            // While a restart is pending, the "please wait" text and a 2% bar overwrite whatever
            // the switch set.
            if(mStartAfterCancel) {
                mCurrentStatusView.setText(getString(R.string.dologin_status_please_wait));
                setProgressBar(2);
            }
        }
    }

    @Subscribe
    public void onLoginProgress(TaskProgressEvent event) {
        // Progress from a task being cancelled is ignored so it cannot move the bar for the
        // replacement task.
        if(!mStartAfterCancel && event.source instanceof LoginTask) {
            if(!event.isAborted()) {
                // Maps normalized progress onto 5..95%, leaving 100 for launchApp. For example,
                // 0.5 gives (int)(45.0) + 5 = 50.
                setProgressBar((int) (90.0f * event.getNormalizedProgress()) + 5);
            }
        }
    }

    @Subscribe
    public void onLoginError(LoginErrorEvent event) {
        if(!mStartAfterCancel) {
            String message = event.message;

            // An explicit event message wins. Otherwise a Retrofit network error gets the network
            // text, and every other case gets the generic retry text.
            if(message == null && event.error != null && event.error instanceof RetrofitError) {
                RetrofitError e = (RetrofitError)event.error;
                if(e.isNetworkError()) {
                    message = getString(R.string.error_login_network_error);
                } else {
                    message = getString(R.string.dologin_error_login_failed_try_again);
                }
            }
            else if (message == null) {
                message = getString(R.string.dologin_error_login_failed_try_again);
            }

            Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG).show();

            /* Clear user credentials */
            FitApp.clearUserCredentials();

            /* go back to login activity */
            mHandler.sendEmptyMessage(MSG_ABORT);
        }
    }

    /**
     * The value is always stored, but only applied once the layout listener has set the full
     * width. For example, 50 on a 400px bar gives a 200px-wide bar.
     */
    private void setProgressBar(int precentageDone) {
        mProgress = precentageDone;

        if(mIsUiReady) {
            mLoadingBar.setLayoutParams(new RelativeLayout.LayoutParams((int)(precentageDone / 100.0 * mLoadingBarMaxWidth), mLoadingBar.getHeight()));
        }
    }

    /**
     * Both FAILURE and onLoginError send MSG_ABORT. The mIsAborting flag lets only the first
     * message act. Clearing sLoginTask makes the next DoLoginActivity start a fresh login.
     */
    private void goBackToLogin() {
        /* so we don't queue up multiple messages */
        if(!mIsAborting) {
            sLoginTask = null;
            mIsAborting = true;
            finish();
            Intent i = new Intent(getApplicationContext(), MainActivity.class);
            i.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivity(i);
        }
    }

    private void launchApp() {
        // Clearing the static task means a later DoLoginActivity will not see this finished task
        // in onResume.
        sLoginTask = null;

        API.getSharedInstance(getApplicationContext()).postInstallationId(Installation.id(getApplicationContext()));

        try {
            GoogleCloudMessaging.getInstance(this);
            String regId = GCMUtilities.getRegistrationId(getApplicationContext());

            // Background GCM registration is requested only when no registration id is stored. Any
            // exception is logged so the login still completes.
            if (regId.isEmpty()) {
                GCMUtilities.registerInBackground(getApplicationContext());
            }
        }
        catch (Exception ex) {
            Logger.log(Log.ERROR, Constants.TAG, "Exception while trying to register wtih GCM. Are you maybe on a emulator?");
        }

        setProgressBar(100);

        // Flurry gets the user id, age and gender only when a logged-in user exists. Gender is
        // sent as 1 when male and 0 otherwise.
        if(API.getSharedInstance(getApplicationContext()).getLoggedInUser() != null) {
            FlurryAgent.setUserId(String.valueOf(API.getSharedInstance(getApplicationContext()).getUserId()));
            FlurryAgent.setAge(API.getSharedInstance(getApplicationContext()).getLoggedInUser().age);

            if(API.getSharedInstance(getApplicationContext()).getLoggedInUser().male){
                FlurryAgent.setGender((byte) 1);
            } else {
                FlurryAgent.setGender((byte) 0);
            }
        }
        startNextActivity();
    }

    /**
     * Show one activity or another depending on where the user was when they closed
     * the app.
     */
    public void startNextActivity() {
        Intent i = null;
        // The empty default means a missing or any other last_page value opens TrackActivity. Only
        // "stream" opens StreamActivity.
        String lastPage = FitApp.getAppPrefs().getString("last_page", "");
        if(lastPage.equals("stream"))
        {
            i = new Intent(getApplicationContext(), StreamActivity.class);
        }
        else
        {
            i = new Intent(getApplicationContext(), TrackActivity.class);
        }
        i.putExtra("from_mainactivity", true);
        startActivity(i);
        finish();
    }
}
