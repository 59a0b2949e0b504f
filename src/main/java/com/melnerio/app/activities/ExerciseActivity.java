/*
 * Shows one exercise in three tabs: details, history and records. The exercise id and name come
 * from the launching intent. When a workout id is also supplied, the bottom buttons post a
 * DoItNowEvent on the bus. This activity subscribes to that event, adds the exercise to the
 * workout in a background task and remembers the chosen mode. When the ExerciseAddedEvent arrives
 * in "do it" mode, it returns the new workout action id as RESULT_OK and closes.
 */
package com.melnerio.app.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;

import com.actionbarsherlock.app.ActionBar;
import com.astuetz.viewpager.extensions.PagerSlidingTabStrip;
import com.melnerio.app.FitApp;
import com.melnerio.app.R;
import com.melnerio.app.db.tasks.AddExerciseToWorkoutTask;
import com.melnerio.app.fragments.ExerciseDetailsFragment;
import com.melnerio.app.fragments.ExerciseHistoryFragment;
import com.melnerio.app.utils.FontHelper;
import com.melnerio.app.utils.SpaceShip;
import com.google.gdata.util.common.base.Preconditions;
import com.squareup.otto.Subscribe;

public class ExerciseActivity extends BaseFitActivity {
    /**
     * Set in onDoIt and read when ExerciseAddedEvent arrives. False means "add only", so the
     * activity stays open after the add.
     */
    private boolean doIt;

    public static final String WORKOUT_ID = "workoutId", EXERCISE_ID = "exerciseId", EXERCISE_NAME = "exerciseName", NEW_ACTION_WORKOUT_ID = "newActionWorkoutId";
    public static final String ERROR = "A exerciseId and exerciseName must be supplied through the intent";
    private long workoutId, exerciseId;
    private String exerciseName;
    private boolean hideBottomBar;

    private void setupActionBar() {
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setTitle(exerciseName);
    }

    /**
     * getLong returns 0 for a missing key, so 0 counts as absent. A missing exercise id or name
     * throws IllegalArgumentException with ERROR. The intent must carry extras at all.
     */
    private void checkPreconditions() {
        workoutId = getIntent().getExtras().getLong(WORKOUT_ID);
        exerciseId = getIntent().getExtras().getLong(EXERCISE_ID);
        exerciseName = getIntent().getExtras().getString(EXERCISE_NAME);
        Preconditions.checkArgument(exerciseId != 0, ERROR);
        Preconditions.checkArgument(exerciseName != null, ERROR);
        
        // Without a workout there is nothing to add to, so the add and do-it buttons and their
        // shadow are hidden.
        if(workoutId == 0)
            hideBottomBar = true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        checkPreconditions();
        setupActionBar();
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_exercise);
        
        if(hideBottomBar)
        {
            findViewById(R.id.linear_layout_exercise_buttons).setVisibility(hideBottomBar ? View.GONE : View.VISIBLE);
            findViewById(R.id.view_exercise_buttons_shadow).setVisibility(hideBottomBar ? View.GONE : View.VISIBLE);
        }
        else
        {
            // Both buttons only post a DoItNowEvent. The add itself happens in onDoIt, with true
            // meaning finish with a result after adding.
            findViewById(R.id.button_exercise_add).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    SpaceShip.hail(new ExerciseDetailsFragment.DoItNowEvent(false));
                }
            });

            findViewById(R.id.button_exercise_do_it).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    SpaceShip.hail(new ExerciseDetailsFragment.DoItNowEvent(true));
                }
            });
        }

        setupViewpager();
    }

    private void setupViewpager() {
        ViewPager pager = (ViewPager) findViewById(R.id.view_pager_exercise);
        FragmentAdapter adapter = new FragmentAdapter(getSupportFragmentManager(), exerciseId);
        pager.setAdapter(adapter);

        PagerSlidingTabStrip tabs = (PagerSlidingTabStrip) findViewById(R.id.tab_strip_exercise);
        tabs.setViewPager(pager);
        tabs.setTypeface(FontHelper.getTypefaceByPath(R.string.Roboto_Regular), android.graphics.Typeface.NORMAL);
        // Converts 18sp to pixels. For example, a scaledDensity of 2.0 gives 36.
        tabs.setTextSize((int)(18*getResources().getDisplayMetrics().scaledDensity));
    }

    @Override
    protected void onResume() {
        // Registered only while resumed, so ExerciseAddedEvent from a task that ends while paused
        // is not handled here.
        SpaceShip.board(this);
        super.onResume();
    }

    @Override
    protected void onPause() {
        SpaceShip.disembark(this);
        super.onPause();
    }

    @Override
    public void finish() {
        super.finish();
        // Called after super.finish() so the exit animation applies: this screen slides right out
        // while the one beneath holds.
        overridePendingTransition(R.anim.hold, R.anim.slide_right_out);
    }

    @Subscribe
    public void onDoIt(ExerciseDetailsFragment.DoItNowEvent doItNow) {
        // Two Long varargs, workout first then exercise.
        new AddExerciseToWorkoutTask().execute(workoutId, exerciseId);
        doIt = doItNow.doItNow();
    }

    @Subscribe
    public void onExerciseAdded(AddExerciseToWorkoutTask.ExerciseAddedEvent entityWorkoutExerciseEvent) {
        if(doIt) {
            Intent intent = new Intent();
            // The caller receives the id of the workout action created by the add, under
            // NEW_ACTION_WORKOUT_ID.
            intent.putExtra(NEW_ACTION_WORKOUT_ID, entityWorkoutExerciseEvent.getWorkoutActionId());
            setResult(RESULT_OK, intent);
            finish();
        }
    }

    private static class FragmentAdapter extends FragmentPagerAdapter {

        private String[] titles;
        private long exerciseId;
        /**
         * COUNT must match the switch cases and the length of exercise_tab_titles, since
         * getPageTitle indexes the array directly.
         */
        private static final int COUNT = 3, POSITION_DETAILS = 0, POSITION_HISOTRY = 1, POSITION_RECORDS = 2;

        public FragmentAdapter(FragmentManager fm, long exerciseId) {
            super(fm);
            this.exerciseId = exerciseId;
            titles = FitApp.getInstance().getResources().getStringArray(R.array.exercise_tab_titles);
        }

        @Override
        public int getCount() {
            return COUNT;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return titles[position];
        }

        @Override
        public Fragment getItem(int position) {
            Fragment f = null;
            switch (position) {
                case POSITION_DETAILS:
                    // The second argument equals the tab position in every case: 0, 1 and 2.
                    f = ExerciseDetailsFragment.newInstance(exerciseId, position);
                    break;
                case POSITION_HISOTRY:
                    f = ExerciseHistoryFragment.newInstance(exerciseId, 1);
                    break;
                case POSITION_RECORDS:
                    f = ExerciseHistoryFragment.newInstance(exerciseId, 2);
                    break;
            }
            return f;
        }
    }
}
