/*
 * Hosts a single-page pager of workout input fragments for the action named in the launching
 * intent, plus a numeric keyboard that the current fragment drives. A fragment first calls
 * setUnitContainer, which inflates the keyboard once and builds the unit buttons. It then
 * registers itself with setCurrentKeyboardListener and opens the keyboard with showKeyboard. Key
 * presses come back through onKeyPress: Enter closes the keyboard and other keys are forwarded to
 * the registered listener. The fragment on the visible page is told when input starts and stops,
 * and unit button taps change that fragment's selected unit.
 */
package com.melnerio.app.activities;

import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.MenuItem;
import com.melnerio.app.R;
import com.melnerio.app.db.DatabaseManager;
import com.melnerio.app.db.DbAction;
import com.melnerio.app.db.DbEffort;
import com.melnerio.app.db.DbUnit;
import com.melnerio.app.fragments.WorkoutInputFragment;
import com.melnerio.app.ui.keyboard.FTFragmentStatePagerAdapter;
import com.melnerio.app.ui.keyboard.FTKeyboardButton;
import com.melnerio.app.ui.keyboard.FTKeyboardNumeric;
import com.nineoldandroids.view.ViewHelper;
import com.viewpagerindicator.CirclePageIndicator;

/**
 * Receives every key press from the numeric keyboard and decides whether to close it or forward
 * the key.
 */
public class TrackSetsActivity_NPT extends SherlockFragmentActivity implements FTKeyboardNumeric.OnKeyboardPressListener {

    static final String TAG = TrackSetsActivity_NPT.class.getSimpleName();

    private static final int ANIMATION_DURATION = 300;

    public static final String WORKOUT_ACTION_ID = "workoutActionId";
    /**
     * Key for the workout id both in the launching intent and in each page fragment's arguments.
     */
    public static final String WORKOUT_ID = "workout_id";
    public static final String ACTION_NAME = "action_name";

    /**
     * Holds -1 when the launching intent carries no workout id.
     */
    private long currentWorkoutId;

    /**
     * Starts fully transparent, and after the first setUnitContainer its child at index 0 is the
     * keyboard layout.
     */
    private FrameLayout mKeyboardContainer;

    /**
     * Created only by setUnitContainer, so showKeyboard, hideKeyboard and isKeyboardVisible depend
     * on that call having run first.
     */
    private FTKeyboardNumeric numPadLayout;

    /**
     * Target for every non-Enter key, set by the fragment and cleared when the keyboard hides.
     */
    private FTKeyboardNumeric.OnKeyboardPressListener mKeyboardPressListener;

    private ViewPager mViewPager;
    private CirclePageIndicator mViewPagerIndicator;

    /**
     * Page count reported by the adapter.
     */
    private int mNumActions;

    private View.OnClickListener onUnitButtonClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {

            // Only the fragment on the visible page is updated.
            Fragment f = ((WorkoutInputPagerAdapter) mViewPager.getAdapter()).getFragmentByIndex(mViewPager.getCurrentItem());

            if (f != null) {

                // The tag is the button's position in e.units, so the second button (tag 1)
                // selects e.units[1].
                int unitIndex = (Integer) v.getTag();
                ((WorkoutInputFragment) f).setCurrentSelectedEffortUnit(unitIndex);
                DbEffort e = ((WorkoutInputFragment) f).getCurrentSelectedEffort();

                // Rebuilds the row from the keyboard already placed in the container, so the newly
                // chosen unit gets the selected colour.
                setupUnitButtonsForKeyboard(e, e.units[unitIndex], mKeyboardContainer.getChildAt(0));
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.ui_track_sets_npt);

        mViewPager = (ViewPager) findViewById(R.id.ui_track_sets_npt_viewpager);
        mViewPagerIndicator = (CirclePageIndicator) findViewById(R.id.ui_track_sets_npt_indicator);

        mKeyboardContainer = (FrameLayout) findViewById(R.id.activity_workout_keyboard_container);
        // Alpha 0 keeps the container invisible while it still takes part in layout.
        ViewHelper.setAlpha(mKeyboardContainer, 0);

        // Fixed at one, so the pager and its indicator show a single page.
        mNumActions = 1;

        currentWorkoutId = getIntent().getLongExtra(WORKOUT_ID, -1);
        String actionName = getIntent().getStringExtra(ACTION_NAME);

        // The action is looked up by the name extra, and its name becomes the bar title.
        DbAction action =  DatabaseManager.getSharedInstance(this).getActionByName(actionName);

        // Configure the style and navigation of the action bar
        getSupportActionBar().setIcon(R.drawable.feed_type_everyone);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(action.name);

        int startingPageIndex = 0;

        WorkoutInputPagerAdapter adapter = new WorkoutInputPagerAdapter(getSupportFragmentManager());
        mViewPager.setAdapter(adapter);

        mViewPagerIndicator.setViewPager(mViewPager);
        mViewPager.setCurrentItem(startingPageIndex);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    public long getWorkoutId() {
        return currentWorkoutId;
    }

    public DbAction getActionByIndex(int index) {
        String actionName = getIntent().getStringExtra(ACTION_NAME);
        return DatabaseManager.getSharedInstance(this).getActionByName(actionName);
    }

    private int getNumActionsInWorkout() {
        // Just consumes all the actions until we hit a wall
        int numActions = 0;
        while (getActionByIndex(numActions) != null) {
            ++numActions;
        }
        return numActions;
    }

    @Override
    public void onBackPressed() {
        // Back closes an open keyboard first and leaves the activity only when none is showing.
        if(isKeyboardVisible()) {
            hideKeyboard();

        } else {
            super.onBackPressed();
            // Plays no enter animation and slides this screen out to the right.
            overridePendingTransition(0, R.anim.slide_right_out);
        }
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        switch(item.getItemId()) {
            case android.R.id.home:
                handled = true;
                finish();
                overridePendingTransition(0, R.anim.slide_right_out);
                break;
        }
        // Items other than Up fall through to the superclass.
        return handled ? handled : super.onOptionsItemSelected(item);
    }

    public void setUnitContainer(DbEffort e, DbUnit chosenUnit) {

        // The keyboard is inflated once and reused across calls.
        if (numPadLayout == null) {
            // Inflated without a parent so it can be attached to the container further down.
            numPadLayout = (FTKeyboardNumeric) getLayoutInflater().inflate(R.layout.layout_keyboard_numeric, null);
        }
        // Override to handle keypresses
        numPadLayout.setKeyPressListener(this);


        // The unit row appears only when there is a choice, so a single unit leaves it hidden and
        // emptied.
        if (e.units.length > 1) {
            setupUnitButtonsForKeyboard(e, chosenUnit, numPadLayout);
        } else {
            // Hide the unit container
            LinearLayout unitContainer = (LinearLayout) numPadLayout.findViewById(R.id.keyboard_numeric_unit_holder);
            unitContainer.setVisibility(View.GONE);
            unitContainer.removeAllViews();
        }

        // Only add the keyboard view the first time it is requested
        if (numPadLayout.getParent() == null) {
            mKeyboardContainer.addView(numPadLayout);
        }

    }

    public void showKeyboard() {
        // Guarding on visibility means the fragment receives onInputStarted only when the keyboard
        // goes from hidden to shown.
        if (!isKeyboardVisible()) {
            numPadLayout.showKeyboard();

            Fragment f = ((WorkoutInputPagerAdapter) mViewPager.getAdapter()).getFragmentByIndex(mViewPager.getCurrentItem());
            if (f != null) {
                ((WorkoutInputFragment) f).onInputStarted();
            }
        }
    }

    public void hideKeyboard() {

        numPadLayout.hideKeyboard();

        // Dropping the listener stops later keys from reaching a fragment that is no longer
        // editing.
        mKeyboardPressListener = null;

        Fragment f = ((WorkoutInputPagerAdapter) mViewPager.getAdapter()).getFragmentByIndex(mViewPager.getCurrentItem());
        if (f != null) {
            ((WorkoutInputFragment) f).onInputStopped();
        }
    }

    public boolean isKeyboardVisible() {
        return numPadLayout.isKeyboardVisible();
    }

    public void setCurrentKeyboardListener(FTKeyboardNumeric.OnKeyboardPressListener keyboardListener) {
        mKeyboardPressListener = keyboardListener;
    }

    /**
     * Returns the container's resting screen position with any translation removed. For example, a
     * y of 1000 while translated down by 200 gives 800.
     */
    public int[] getKeyboardPositionOnScreen() {
        int[] pos = new int[2];
        mKeyboardContainer.getLocationOnScreen(pos);

        float tranY = ViewHelper.getTranslationY(mKeyboardContainer);
        if (tranY != 0) {
            pos[1] -= tranY;
        }

        return pos;
    }

    @Override
    public void onKeyPress(int keyCode) {
        // Enter is consumed here to close the keyboard and is never forwarded.
        if (keyCode == KeyEvent.KEYCODE_ENTER) {
            hideKeyboard();
        } else {
            mKeyboardPressListener.onKeyPress(keyCode);
        }
    }

    private void setupUnitButtonsForKeyboard(DbEffort e, DbUnit chosenUnit, View view) {

        int unitIndex = 0;

        // The typeface, size and colours are resolved once per rebuild and shared by all buttons.
        Typeface sansSerifLight = Typeface.create("sans-serif-light", Typeface.NORMAL);
        int unitButtonTextSize = getResources().getDimensionPixelSize(R.dimen.npt_fragment_input_set_effort_description_textsize);
        ColorStateList unitButtonColor = getResources().getColorStateList(R.color.black_to_white);
        ColorStateList unitButtonSelectedColor = getResources().getColorStateList(R.color.blue_to_white);

        LinearLayout unitContainer = (LinearLayout) view.findViewById(R.id.keyboard_numeric_unit_holder);
        unitContainer.setVisibility(View.VISIBLE);
        // Clearing first stops repeated rebuilds from stacking duplicate buttons.
        unitContainer.removeAllViews();

        for (DbUnit d : e.units) {

            FTKeyboardButton unitButton = new FTKeyboardButton(this);
            // Zero width with weight 1 splits the row equally, so three units each take a third.
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT);
            lp.weight = 1f;
            unitButton.setLayoutParams(lp);
            unitButton.setMinHeight(0);
            unitButton.setTypeface(sansSerifLight);
            unitButton.setBackgroundResource(R.drawable.background_selectable_blue);
            unitButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, unitButtonTextSize);
            unitButton.setTextColor(unitButtonColor);

            // The selected unit is matched by name, and only that button gets the highlight colour
            // list.
            if (chosenUnit.name.equals(d.name)) {
                unitButton.setTextColor(unitButtonSelectedColor);
            }

            unitButton.setText(d.name.toUpperCase());
            unitButton.setKeyCode(110);
            // Post-increment gives the first button tag 0, matching its index in e.units.
            unitButton.setTag(unitIndex++);
            unitButton.setOnClickListener(onUnitButtonClickListener);

            unitContainer.addView(unitButton);
        }
    }

    /**
     * Start TrackPerformanceActivity for the given exercise.
     */
    public void showPerformanceForAction(int actionId, String actionName) {
        Intent intent = new Intent(this, TrackPerformanceActivity.class);
        // The target screen reads the action id and name under these keys.
        intent.putExtra("action_id", actionId);
        intent.putExtra("action_name", actionName);
        startActivity(intent);
        overridePendingTransition(R.anim.slide_left_in, R.anim.hold);
    }

    /**
     * Builds one input fragment per page, and the page count comes from mNumActions.
     */
    private class WorkoutInputPagerAdapter extends FTFragmentStatePagerAdapter {

        public static final String POSITION = "position";

        public WorkoutInputPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            // Each page gets a fresh fragment whose arguments carry the workout id and its page
            // position.
            Fragment fragment = new WorkoutInputFragment();
            Bundle args = new Bundle();
            args.putLong(WORKOUT_ID, currentWorkoutId);
            args.putInt(POSITION, position);
            fragment.setArguments(args);
            return fragment;
        }

        @Override
        public int getCount() {
            return mNumActions;
        }
    }
}
