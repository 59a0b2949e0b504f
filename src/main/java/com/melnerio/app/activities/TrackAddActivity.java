/*
 * Lets the user pick actions to add to a workout, through a three-page ViewPager (search,
 * routines, most used) whose fragments call back into this activity. onCreate reads the workout id
 * from the intent and caches the ids of actions already in that workout. The pages and dialogs
 * query that list through isActionInWorkout and getActionsAlreadyInWorkout. Adding an action
 * writes it to the database, records it in the cached list, then refreshes the search and
 * most-used pages. Choosing "do now", pressing back or pressing home finishes the activity with a
 * result intent for the caller.
 */
package com.melnerio.app.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.MenuItem;
import com.melnerio.app.R;
import com.melnerio.app.db.DatabaseManager;
import com.melnerio.app.db.DbAction;
import com.melnerio.app.fragments.AddActivityDialogActionFragment;
import com.melnerio.app.fragments.AddActivityDialogRoutineFragment;
import com.melnerio.app.fragments.AddActivityMostUsedFragment;
import com.melnerio.app.fragments.AddActivityRoutineFragment;
import com.melnerio.app.fragments.AddActivitySearchFragment;
import com.melnerio.app.model.oldapi.ActionGroupInfoDict;
import com.melnerio.app.utils.FontHelper;
import com.viewpagerindicator.TitlePageIndicator;

import java.util.ArrayList;

public class TrackAddActivity extends SherlockFragmentActivity {

    /**
     * Both dialog kinds are shown under this one tag, so hideDetailsDialog needs only one lookup
     * to dismiss whichever is showing.
     */
    public static final String DETAILS_DIALOG_TAG = "details_dialog";

    /**
     * Keys of the extras put on the result intent returned to the caller.
     */
    public static final String ACTION_ID = "action_id";
    public static final String DO_NOW = "do_now";
    public static final String ADDED_ROUTINE = "added_routine";
    public static final String FIRST_ACTION_ID = "first_action_id";

    /**
     * Intent extra key for the workout; when it is absent the id becomes -1 and is passed to the
     * database query as is.
     */
    public static final String WORKOUT_ID = "currentWorkoutId";
    private TitlePageIndicator viewPagerIndicator;
    private ViewPager viewPager;
    private int currentWorkoutId;

    /**
     * Ids of actions in the current workout, loaded once in onCreate and appended in
     * onDialogAddButton, so it keeps pace with the database writes made here.
     */
    private ArrayList<Integer> actionsAlreadyInWorkout;
    /**
     * Read from the "from_tracksets" extra, default false, and passed on to each action details
     * dialog.
     */
    private boolean fromTrackSets;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Fails at once without extras, since the workout id and the from_tracksets flag are read
        // from them.
        if(getIntent().getExtras() == null) {
            throw new NullPointerException("This activity must have extras.");
        }

        setupActionBar();
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ui_track_add_activity);
        setupViewPager();
        setupViewPagerIndicator();
        currentWorkoutId = getIntent().getIntExtra(WORKOUT_ID, -1);

        DatabaseManager dbManager = DatabaseManager.getSharedInstance(this);
        DbAction[] dbActionsInWorkout = dbManager.getActionsForWorkout(currentWorkoutId);
        actionsAlreadyInWorkout = new ArrayList<Integer>();

        // The database may return null; the list then stays empty rather than null, so later
        // contains checks never see null.
        if(dbActionsInWorkout != null) {
            for(int actionIndex = 0; actionIndex < dbActionsInWorkout.length; actionIndex++) {
                actionsAlreadyInWorkout.add(dbActionsInWorkout[actionIndex].action_id);
            }
        }

        fromTrackSets = getIntent().getBooleanExtra("from_tracksets", false);
    }

    private void setupActionBar() {
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    private void setupViewPager() {
        viewPager = (ViewPager)findViewById(R.id.ui_track_add_activity_fragment_container);
        viewPager.setAdapter(new TrackAddActivityPagerAdapter(getSupportFragmentManager()));
    }

    private void setupViewPagerIndicator() {
        viewPagerIndicator = (TitlePageIndicator)findViewById(R.id.ui_track_add_activity_fragment_indicator);
        viewPagerIndicator.setViewPager(viewPager);
        viewPagerIndicator.setTypeface(FontHelper.getTypefaceByPath(R.string.Roboto_Light));
    }

    /**
     * The back-stack entry makes the back button close the dialog rather than the activity; the
     * dialog is told whether the action is already in the workout.
     */
    public void showDetailsDialog(int actionId) {
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        ft.addToBackStack(null);

        DialogFragment newFragment = AddActivityDialogActionFragment.newInstance(
                actionId, isActionInWorkout(actionId), fromTrackSets);
        newFragment.show(ft, DETAILS_DIALOG_TAG);
    }

    public void showDetailsDialog(ActionGroupInfoDict dbRoutine) {
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        ft.addToBackStack(null);
        DialogFragment newFragment = AddActivityDialogRoutineFragment.newInstance(dbRoutine);
        newFragment.show(ft, DETAILS_DIALOG_TAG);
    }

    public int getWorkoutId() {
        return currentWorkoutId;
    }

    public ArrayList<Integer> getActionsAlreadyInWorkout() {
        return actionsAlreadyInWorkout;
    }

    public boolean isActionInWorkout(int actionId) {
        return actionsAlreadyInWorkout.contains(actionId);
    }

    /**
     * Does nothing when no dialog with the shared tag is found.
     */
    public void hideDetailsDialog() {
        Fragment frag = getSupportFragmentManager().findFragmentByTag(DETAILS_DIALOG_TAG);

        if (frag != null) {
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            ft.remove(frag);
            ft.commit();
        }
    }

    /**
     * The result marks that a routine was chosen and carries the action to begin with, together
     * with DO_NOW.
     */
    public void onDialogDoNowButtonRoutine(int nextActionId) {
        hideDetailsDialog();

        Intent i = new Intent();
        i.putExtra(ADDED_ROUTINE, true);
        i.putExtra(FIRST_ACTION_ID, nextActionId);
        i.putExtra(DO_NOW, true);

        setResult(RESULT_OK, i);
        finish();
        overridePendingTransition(0, R.anim.slide_right_out);
    }

    /**
     * Unlike the routine version, this finishes without hiding the details dialog first.
     */
    public void onDialogDoNowButton(int actionId) {
        Intent i = new Intent();
        i.putExtra(ACTION_ID, actionId);
        i.putExtra(DO_NOW, true);

        setResult(RESULT_OK, i);
        finish();
        overridePendingTransition(0, R.anim.slide_right_out);
    }

    /**
     * Duplicate ids are skipped, so pressing add twice writes once; an id missing from the
     * database writes nothing and leaves the list unchanged. The pages are refreshed in every
     * case.
     */
    public void onDialogAddButton(int actionId) {
        hideDetailsDialog();

        if(!actionsAlreadyInWorkout.contains(actionId)) {
            // If action isn't already added, add it.
            DatabaseManager dbManager = DatabaseManager.getSharedInstance(this);
            DbAction dbAction = dbManager.getActionById(actionId);

            if(dbAction != null) {
                dbManager.addActionToWorkout(currentWorkoutId, dbAction.action_id);
                actionsAlreadyInWorkout.add(actionId);
            }
        }

        updateFragmentStates();
    }

    /**
     * Pages are found by the tag FragmentPagerAdapter gives them, "android:switcher:" + container
     * id + ":" + position; position 1 (routines) is not refreshed. The null and isAdded checks
     * cover pages not yet created or not attached.
     */
    private void updateFragmentStates() {
        // Fragment 1: Search
        AddActivitySearchFragment searchFrag = (AddActivitySearchFragment) getSupportFragmentManager().findFragmentByTag(
                "android:switcher:" + R.id.ui_track_add_activity_fragment_container + ":0");

        if (searchFrag != null && searchFrag.isAdded()) {
            searchFrag.updateActionsInWorkout();
        }

        // Fragment 3: Most used
        AddActivityMostUsedFragment mostUsedFrag = (AddActivityMostUsedFragment) getSupportFragmentManager().findFragmentByTag(
                "android:switcher:" + R.id.ui_track_add_activity_fragment_container + ":2");

        if(mostUsedFrag != null && mostUsedFrag.isAdded()) {
            mostUsedFrag.updateActionsInWorkout();
        }
    }


    /**
     * Home leaves like back: cancelled result, then the slide-out animation.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                setResult(RESULT_CANCELED);
                finish();
                overridePendingTransition(0, R.anim.slide_right_out);
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onBackPressed() {
        setResult(RESULT_CANCELED);
        finish();
        overridePendingTransition(0, R.anim.slide_right_out);
    }

    /**
     * Page order in TITLES must match the switch in getItem and the ":0" and ":2" tags used in
     * updateFragmentStates.
     */
    public static class TrackAddActivityPagerAdapter extends FragmentPagerAdapter {
        private static String[] TITLES = { "All", "Routines", "Most Used" };

        public TrackAddActivityPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public int getCount() {
            return TITLES.length;
        }

        @Override
        public Fragment getItem(int position) {
            // Each page gets an empty Bundle as its arguments.
            Bundle b = new Bundle();
            Fragment frag = null;

            // Positions outside 0 to 2 would leave frag null; getCount keeps the pager to those
            // three.
            switch(position) {
                case 0:
                    frag = new AddActivitySearchFragment();
                    break;
                case 1:
                    frag = new AddActivityRoutineFragment();
                    break;
                case 2:
                    frag = new AddActivityMostUsedFragment();
                    break;
            }

            frag.setArguments(b);
            return frag;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // The modulo keeps the index in range, and titles are upper-cased, so "Most Used"
            // shows as "MOST USED".
            return TITLES[position % TITLES.length].toUpperCase();
        }
    }
}
