package com.melnerio.app.activities;

import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.HorizontalScrollView;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.astuetz.viewpager.extensions.PagerSlidingTabStrip;
import com.melnerio.app.FitApp;
import com.melnerio.app.R;
import com.melnerio.app.adapters.DrawerListAdapter;
import com.melnerio.app.api.response.WorkoutList;
import com.melnerio.app.db.ContentOpsWithAuthority;
import com.melnerio.app.db.providers.WorkoutProvider;
import com.melnerio.app.db.tasks.ContentProviderOpsTask;
import com.melnerio.app.db.tasks.DuplicateWorkoutTask;
import com.melnerio.app.db.tasks.PopulateExercisesTask;
import com.melnerio.app.db.tasks.SyncWorkouts;
import com.melnerio.app.db.tasks.WorkoutHelper;
import com.melnerio.app.event.ActionBarSpinnerEvent;
import com.melnerio.app.event.CreateWorkoutEvent;
import com.melnerio.app.event.CroutonEvent;
import com.melnerio.app.event.CroutonTappedEvent;
import com.melnerio.app.event.ExerciseDatabaseVersionCheckEvent;
import com.melnerio.app.event.OnWorkoutUpdatedEvent;
import com.melnerio.app.event.OpenWorkoutEvent;
import com.melnerio.app.event.SimpleWorkoutEvent;
import com.melnerio.app.fragments.TrackingHomeFragment;
import com.melnerio.app.fragments.TrackingHomeFutureFragment;
import com.melnerio.app.model.FullWorkout;
import com.melnerio.app.utils.CroutonHelper;
import com.melnerio.app.utils.FontHelper;
import com.melnerio.app.utils.LayoutHelper;
import com.melnerio.app.utils.Logger;
import com.melnerio.app.utils.SpaceShip;
import com.squareup.otto.Produce;
import com.squareup.otto.Subscribe;

import de.keyboardsurfer.android.widget.crouton.Crouton;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import org.holoeverywhere.widget.Toast;

/**
 * Home screen for tracking. It shows a two-week pager of days with today always in the second week
 * and later days locked. It also keeps the five newest submitted workouts for other screens.
 */
public class TrackActivity extends BaseNavDrawerActivity
        implements LoaderManager.LoaderCallbacks<Cursor> {

    static final String TAG = TrackActivity.class.getSimpleName();

    private static final int LOADER_ID = 100;

    private HorizontalScrollView horScroll;
    private ViewPager viewPager;
    PopulateExercisesTask mUpdateExercisesTask;

    float scrollPosition;
    float previousX = -1;

    private FragmentAdapter adapter;

    /**
     * The max number of workouts per day.
     */
    public static final int MAX_WORKOUTS_PER_DAY = 3;

    private static final int NUMBER_OF_RECENT_WORKOUTS = 5;

    /**
     * The storage for the five most recent workouts.
     */
    private ArrayList<WorkoutList.SimpleWorkout> recentWorkouts;

    /**
     * Request code for starting {@link TrackWorkoutActivity}.
     */
    private static final int ACTIVITY_FOR_RESULT_WORKOUT = 900;

    private boolean mPerformStartupChecks;

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        setContentView(R.layout.activity_track_home);

        setupDrawerLayout(R.id.ui_track_drawer_layout);
        setupMainDrawer(R.id.ui_main_drawer, DrawerListAdapter.DrawerItemEnum.TRACK);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        adapter = new FragmentAdapter(getSupportFragmentManager());
        viewPager = (ViewPager) findViewById(R.id.tracking_home_view_pager);
        viewPager.setAdapter(adapter);
        setupTabStrip();

        // Start on today, which always lies in the second week.
        viewPager.setCurrentItem(adapter.getCurrentWeekDay() - 1);
        snapWeekScrollView(viewPager.getCurrentItem());
        viewPager.setOnTouchListener(stopViewPagerFromTravelingToTheFuture());

        FitApp.getAppPrefs().edit().putString("last_page", "").commit();

        getSupportLoaderManager().initLoader(LOADER_ID, null, this);

        // This is true only on a fresh start, not when the activity is rebuilt from saved state,
        // so the exercise check in onResume runs once per launch.
        mPerformStartupChecks = savedInstanceState == null;
	}

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getSupportMenuInflater().inflate(R.menu.menu_tracking_home, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean isHandled;

        switch (item.getItemId()) {
            case R.id.menu_tracking_home_today:
                viewPager.setCurrentItem(adapter.getCurrentWeekDay() - 1);
                isHandled = true;
                break;
            case R.id.menu_tracking_home_add_workout:
                SpaceShip.hail(new TrackingHomeFragment.MaxWorkoutEvent(viewPager.getCurrentItem()));
                isHandled = true;
                break;
            default:
                isHandled = super.onOptionsItemSelected(item);
        }

        return isHandled;
    }

    @Override
	protected void onResume() {
        // The bus is joined only between onResume and onPause, so the handlers below get no events
        // while the activity is paused.
        SpaceShip.board(this);

        snapWeekScrollView(viewPager.getCurrentItem());

        // A forced update always runs. An optional update waits until no workout is left
        // unsubmitted, and onWorkoutUpdated retries it after each submission. A database with no
        // exercises at all is always filled.
        if (FitApp.needsExerciseDatabaseUpdate()) {
            if (FitApp.isExerciseDatabaseUpdateForced()) {
                updateExerciseDatabase();
            } else if (getUnsubmittedWorkoutCount() == 0) {
                // We don't want to update the exercise database if there is unsubmitted data.
                updateExerciseDatabase();
            }
        } else if (!FitApp.hasExercises()) {
            updateExerciseDatabase();
        } else if (mPerformStartupChecks) {
            // Check the exercises only on startup.
            mPerformStartupChecks = false;
            checkExercises();
        }

		super.onResume();
	}

    @Override
    protected void onPause() {
        SpaceShip.disembark(this);
        super.onPause();
    }

    private View.OnTouchListener stopViewPagerFromTravelingToTheFuture() {
        return new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                int disabledPosition = adapter.getCurrentWeekDay() - 1;
                float currentItem = ((ViewPager) v).getCurrentItem();
                boolean consumeEvent;

                // Only a drag counts. Moves are swallowed while the pager sits on or past today
                // and the finger keeps moving left or stays put (x not increasing). A move to the
                // right, or any other action, resets previousX to -1 and lets the pager handle the
                // event.
                if (adapter != null
                        // check that the user is currently dragging the view
                        && event.getAction() == MotionEvent.ACTION_MOVE
                        && currentItem >= disabledPosition
                        && scrollPosition >= disabledPosition
                        && (previousX == -1 || previousX >= event.getX())) {
                    previousX = event.getX();
                    // stop event from traveling to viewpager by resetting it to act like a down action
                    cancelViewPagerMotionEvent(event);
                    consumeEvent = true;
                }
                else {
                    previousX = -1;
                    consumeEvent = false;
                }

                return consumeEvent;
            }
        };
    }

    private void setupTabStrip() {
        // set up the 2-week horizontal scroll view to display the 1st and 2nd weeks
        // and snap the scroll view to display the correct week based on the date in the viewpager
        horScroll = (HorizontalScrollView) findViewById(R.id.horizontal_scroll_view_track_header);

        // Explicitly set the width of the tab strip to be 2 times the width of the screen
        // so that the 1st ahd 2nd weeks can be shown simultaneously. Horizontal scroll view only
        // accepts one item as a scrollable child: the parent linear layout.
        int width = LayoutHelper.getScreenDimensions(this).x * 2;
        // The header holds both weeks side by side, so its single child must be twice the screen
        // width.
        findViewById(R.id.linear_layout_track_week).getLayoutParams().width = width;

        final PagerSlidingTabStrip tabStrip = (PagerSlidingTabStrip) findViewById(
                R.id.tracking_home_tab_strip);
        tabStrip.setViewPager(viewPager);
        tabStrip.setTypeface(FontHelper.getTypefaceByPath(R.string.Roboto_Regular), Typeface.NORMAL);
        // Converts 24 scaled pixels to raw pixels for the current font scale.
        tabStrip.setTextSize((int) (24 * getResources().getDisplayMetrics().scaledDensity));
        tabStrip.setDisabledTabs(adapter.getDisabledIndices());
        tabStrip.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                scrollPosition = position + positionOffset;

                // we may have scrolled past the end of the enabled tabs
                if (position >= adapter.getCurrentWeekDay()) {
                    viewPager.setCurrentItem(adapter.getCurrentWeekDay() - 1);
                }
            }

            @Override
            public void onPageSelected(int position) {
                tabChanged(position, adapter.getItemDate(position));
            }

            @Override
            public void onPageScrollStateChanged(int state) {
                // do nothing
            }
        });
    }

    public void tabChanged(int position, String itemDate) {
        scrollPosition = position;
        getSupportActionBar().setTitle(itemDate);
        snapWeekScrollView(position);
    }

    /**
     * Sets the week scroll view to the correct position (scrolled to the
     * left if in the first week, scrolled to the right if in the second week).
     */
    public void snapWeekScrollView(final int position) {
        // This is posted so the scroll happens after the view has been laid out. Tabs 0 to 6 show
        // the left half of the double-width strip, and 7 to 13 show the right half.
        horScroll.post(new Runnable() {
            @Override
            public void run() {
                if (position < 7) { // if in the first week
                    horScroll.fullScroll(View.FOCUS_LEFT);
                } else {            // if in the second week
                    horScroll.fullScroll(View.FOCUS_RIGHT);
                }
            }
        });
    }

    /**
     * Resets the given motion event to have an action down, stopping the event from touching
     * the child view pager and instead having the event treated as part of the parent.
     *
     * @param moveEvent a {@link android.view.MotionEvent} event sent to a {@link android.support.v4.view.ViewPager}.
     */
    public void cancelViewPagerMotionEvent(MotionEvent moveEvent) {
        // Turning the move into a down makes the pager restart its drag from this point instead of
        // scrolling further, which keeps it from reaching future tabs.
        moveEvent.setAction(MotionEvent.ACTION_DOWN);
        viewPager.onTouchEvent(moveEvent);
    }

    @Subscribe
    public void createWorkout(CreateWorkoutEvent event) {
        long workoutTime = adapter.getItemTime(event.getPosition());
        openWorkout(-1, workoutTime, null);
    }

    @Subscribe
    public void openWorkoutEvent(OpenWorkoutEvent event) {
        openWorkout(event.getWorkoutId(), -1, event.getWorkoutName());
    }

    @Subscribe
    public void startDuplicatedWorkout(DuplicateWorkoutTask.DuplicatedWorkoutEvent event) {
        openWorkout(event.getNewWorkoutId(), -1, event.getWorkoutName());
    }

    @Subscribe
    public void onExerciseDatabaseUpdate(ExerciseDatabaseVersionCheckEvent event) {

        if (event.isForced) {
            // If the exercise database is forced to update, then ignore whether or not there is
            // unsubmitted data.
            updateExerciseDatabase();
        } else if (getUnsubmittedWorkoutCount() == 0) {
            // Don't update the exercise database if there is unsubmitted data. We have to wait until
            // the unsubmitted data is submitted to the server.
            updateExerciseDatabase();
        }
    }

    @Subscribe
    public void onWorkoutUpdated(OnWorkoutUpdatedEvent event) {
        if (event.isSubmitted) {
            if (FitApp.needsExerciseDatabaseUpdate() && !FitApp.isExerciseDatabaseUpdateForced()
                    && getUnsubmittedWorkoutCount() == 0) {
                // If the exercise database needs to be updated, and we have nothing left to update
                // to the server, update the exercise database.
                updateExerciseDatabase();
            }
        }
    }

    @Subscribe
    public void onPopulateExercisesProgressUpdate(PopulateExercisesTask.PopulateTaskProgressEvent event) {
        if (event.isFinished()) {
            // Once we finish, sync the database workouts.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The exercise overlay is swapped for a workout-loading one. Once the sync
                    // ends, successful or not, the loader is restarted to re-read the workout
                    // list.
                    hideProgressOverlay();
                    showProgressOverlay(getString(R.string.tracking_home_loading_workouts));
                    new SyncWorkouts(new SyncWorkouts.SyncWorkoutsCallback() {

                        @Override
                        public void onSyncFinished(boolean isSuccess) {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    hideProgressOverlay();
                                    // Reload the workouts.
                                    getSupportLoaderManager().restartLoader(LOADER_ID, null,
                                            TrackActivity.this);
                                }
                            });
                        }
                    }).executeOnCustomExecutor();
                }
            });
        } else if (!isOverlayShowing()) {
            // If the overlay isn't already showing, show it and set the overlay text appropriately.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    showProgressOverlay(getString(R.string.exercise_loading));
                }
            });
        }
    }

    @Subscribe
    public void onPopulateExercisesError(PopulateExercisesTask.PopulateTaskErrorEvent event) {
        Logger.log(Log.ERROR, "TrackActivity.onPopulateExercisesError",
                event.errorType.toString(), event.error);
        // Display an error toast then hide the overlay.
        switch (event.errorType) {
            case DATABASE_ERROR:
                Toast.makeText(getApplicationContext(),
                        R.string.error_database_access_fail, Toast.LENGTH_LONG).show();
                break;
            case NETWORK_PROBLEM:
                Toast.makeText(getApplicationContext(),
                        R.string.error_network_problem, Toast.LENGTH_LONG).show();
                break;
            case NO_DATA:
                Toast.makeText(getApplicationContext(),
                        R.string.error_no_data, Toast.LENGTH_LONG).show();
                break;
            case CORRUPTED_DATA:
                Toast.makeText(getApplicationContext(),
                        R.string.error_corrupted_data, Toast.LENGTH_LONG).show();
                break;
            default:
                break;
        }

        // The overlay is hidden for every error type, including ones that show no toast.
        hideProgressOverlay();
    }

    private int getUnsubmittedWorkoutCount() {
        ContentResolver contentResolver = FitApp.getInstance().getContentResolver();
        // Submitted values 0 and 1 count as not yet on the server. The loader below treats 2 and
        // above as submitted. This query runs on the calling thread.
        Cursor c = contentResolver.query(
                WorkoutProvider.Workout.CONTENT_URI,
                new String[] { "_id" },
                "Submitted=? OR Submitted=?",
                new String[] {
                        Integer.toString(0),
                        Integer.toString(1)
                },
                null
        );
        int count = c.getCount();
        c.close();
        return count;
    }

    private void updateExerciseDatabase() {
        mUpdateExercisesTask = new PopulateExercisesTask(this);
        mUpdateExercisesTask.execute();
    }

    public void openWorkout(long workoutId, long workoutTime, String workoutName) {
        Intent i = new Intent(this, TrackWorkoutActivity.class);
        // -1 means "not given". An existing id wins over a date, and a date is only passed for a
        // new workout.
        if (workoutId > -1) {
            i.putExtra("workoutId", workoutId);
        } else if (workoutTime > -1) {
            i.putExtra("workoutDate", workoutTime);
        }
        if (workoutName != null) {
            i.putExtra("workoutName", workoutName);
        }
        startActivityForResult(i, ACTIVITY_FOR_RESULT_WORKOUT);
        overridePendingTransition(R.anim.slide_left_in, R.anim.hold);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, final Intent data) {
        // Only a result from the workout screen is handled, and an OK result from it means the
        // workout was deleted. The intent is kept so a tap on the crouton can restore the workout.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case ACTIVITY_FOR_RESULT_WORKOUT:
                    // show a crouton that offers to un-delete the workout
                    Crouton crouton = Crouton.makeText(
                            this, R.string.tracking_home_workout_deleted, CroutonHelper.STYLE_ERROR_CLICKABLE);
                    crouton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            SpaceShip.hail(new CroutonTappedEvent(CroutonEvent.CODE_WORKOUT_DELETED, data));
                        }
                    });
                    crouton.show();
                    break;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Subscribe
    public void onDeleteCroutonTapped(CroutonTappedEvent event) {
        // For the crouton shown after a workout was deleted
        if (event.getRequestCode() == CroutonEvent.CODE_WORKOUT_DELETED) {
            FullWorkout workout = (FullWorkout)
                    event.getData().getSerializableExtra("deletedWorkout");
            if (workout == null) {
                throw new NullPointerException("A workout object should be in this intent.");
            }

            // Reset the submission status of the deleted workout before restoring it.
            if (workout.getSubmitted() >= 2) {
                workout.setSubmitted(1);
            }

            // add the workout back to the database
            ContentOpsWithAuthority workoutOps = new ContentOpsWithAuthority("com.melnerio.provider.WorkoutProvider",
                    WorkoutHelper.insertWorkoutsToDatabase(workout, workout.getSubmitted()));
            ContentOpsWithAuthority awardOps = new ContentOpsWithAuthority("com.melnerio.provider.AwardProvider",
                    WorkoutHelper.insertAwardsToDatabase(workout));
            new ContentProviderOpsTask().executeOnCustomExecutor(workoutOps, awardOps);
        }
    }

    @Produce
    public SimpleWorkoutEvent requestRecentWorkouts() {
        return new SimpleWorkoutEvent(recentWorkouts);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        SpaceShip.hail(new ActionBarSpinnerEvent(true));     //show spinner
        return new CursorLoader(
                this,                                        // context
                WorkoutProvider.Workout.CONTENT_URI,         // content uri
                WorkoutProvider.Workout.PROJECTION_SIMPLE_WORKOUT,
                "Submitted>=? AND Type=?",
                new String[] {
                        Integer.toString(2),
                        FullWorkout.WorkoutType.WORKOUT.toString()
                },
                "WorkoutDate DESC" // sort by workout date
        );
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        recentWorkouts = new ArrayList<WorkoutList.SimpleWorkout>();
        // iterate through the cursor, stopping when there are no more workouts
        // or 5 workouts have been found
        for (int i = 0; i < NUMBER_OF_RECENT_WORKOUTS; i++) {
            if (cursor.moveToNext()) {
                recentWorkouts.add(new WorkoutList.SimpleWorkout(
                        cursor.getLong(cursor.getColumnIndex("_id")),
                        cursor.getString(cursor.getColumnIndex("WorkoutDate")),
                        cursor.getString(cursor.getColumnIndex("Name"))
                ));
            }
        }
        // The loader owns the cursor, so it is rewound rather than closed. Anyone else reading it
        // then starts from the first row.
        cursor.moveToPosition(-1);
        SpaceShip.hail(new SimpleWorkoutEvent(recentWorkouts, true));

        SpaceShip.hail(new ActionBarSpinnerEvent(false));              //hide spinner
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // do nothing
    }

    public static class FragmentAdapter extends FragmentPagerAdapter {
        private static final int DAYS_IN_WEEK = 7;
        private static final int DAYS_2_IN_WEEK = 14;
        private List<String> dates;
        Calendar calendar;

        public FragmentAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public int getCount() {
            return DAYS_2_IN_WEEK;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // The day-of-month list is rebuilt for each title request, so labels follow the
            // current date at the time of the call.
            return Integer.toString(getDateRange()[position]);
        }

        @Override
        public Fragment getItem(int position) {
            Fragment fragment;

            // do not allow access to future tracked workouts
            if (position >= getCurrentWeekDay()) {
                fragment = new TrackingHomeFutureFragment();
            } else {
                fragment = TrackingHomeFragment.newInstance(position, getItemTime(position));
            }

            return fragment;
        }

        public long getItemTime(int position) {
            return getFirstDay() + TimeUnit.DAYS.toMillis(position);
        }

        public String getItemDate(int position) {
            int currentWeekDay = getCurrentWeekDay();
            SimpleDateFormat formatter;

            // we need to create the array of dates
            if ( dates == null || dates.size() != currentWeekDay) {
                dates = new ArrayList<String>();
                for (int i = 0; i < DAYS_2_IN_WEEK; i++) {
                    // get the date for each tab
                    Date date = new Date(getItemTime(i));

                    // get the month and day in format e.g. "Jan 30"
                    formatter = new SimpleDateFormat("MMM d", Locale.getDefault());
                    dates.add(formatter.format(date));
                }
            }

            return dates.get(position);
        }

        /**
         * Gets the current day of the week.
         *
         * @return an int of the current day of the week, 1-7, plus 7 for the second week.
         */
        public int getCurrentWeekDay() {
            // DAY_OF_WEEK runs 1 (Sunday) to 7 (Saturday), so this returns 8 to 14. Today's tab
            // index is this value minus 1, which is always 7 to 13. Example: on a Wednesday it
            // returns 11, today is tab 10, and tabs 11 to 13 are in the future.
            return getCalendar().get(Calendar.DAY_OF_WEEK) + 7;
        }

        /**
         * Gets an existing instance of the calendar or creates a new one if one does not exist.
         *
         * @return an instance of the calendar.
         */
        private Calendar getCalendar() {
            // The calendar is created once, so the weekday this adapter reports stays fixed from
            // first use and does not move past midnight while the adapter lives.
            if (calendar == null) {
                calendar = Calendar.getInstance();
            }
            return calendar;
        }

        public List<Integer> getDisabledIndices() {
            List<Integer> indices = new ArrayList<Integer>();
            // add every index past Today since we don't want users to track workouts in the future
            for (int i = getCurrentWeekDay(); i < DAYS_2_IN_WEEK; i++) {
                indices.add(i);
            }
            return indices;
        }

        /**
         * @return the millisecond time for the first day of the 2-week tabs
         */
        private long getFirstDay() {

            // This is a fresh "now", not the cached calendar. Tab times therefore keep the current
            // time of day rather than midnight.
            long currentTime = Calendar.getInstance().getTimeInMillis();
            // This steps back to the Sunday of the previous week. Example: on a Wednesday it
            // subtracts 10 days, so tab 0 is that Sunday and tab 10 is today.
            long dayDif = TimeUnit.DAYS.toMillis(getCurrentWeekDay()-1);

            return currentTime - dayDif;
        }

        private int[] getDateRange() {
            long firstDay = getFirstDay();

            int[] week = new int[DAYS_2_IN_WEEK];

            for (int i = 0; i < DAYS_2_IN_WEEK; i++) {
                // get the day of the month for each tab (e.g. 31 for Jan. 31)
                Calendar calDay = Calendar.getInstance();
                calDay.setTime(new Date(firstDay + TimeUnit.DAYS.toMillis(i)));
                week[i] = calDay.get(Calendar.DAY_OF_MONTH);
            }

            return week;
        }
    }
}
