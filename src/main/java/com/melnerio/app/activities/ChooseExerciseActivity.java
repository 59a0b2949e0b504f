/*
 * Builds a scrollable menu in code: four rows open SearchExerciseActivity in different search
 * modes and one opens RoutinesActivity, each forwarding the workout id read from this screen's
 * intent. The chosen screen is started for a result under one of two request codes, and
 * onActivityResult closes this menu on success, so this screen's caller receives the inner
 * screen's result as if it came directly.
 */
package com.melnerio.app.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.actionbarsherlock.view.MenuItem;
import com.melnerio.app.R;
import com.melnerio.app.ui.ChooseExerciseItem;

/**
 * Menu of the ways to add to a workout: searching the exercises, listing them (recent, popular,
 * A to Z) or adding a routine. Needs the WORKOUT_ID extra. A RESULT_OK from the chosen screen is
 * passed on to this screen's caller with its data ("newActionWorkoutId" or "routineName").
 */
public class ChooseExerciseActivity extends BaseFitActivity {
    /**
     * Extra key for the workout id this screen reads and passes on under each child screen's own
     * key.
     */
    public static final String WORKOUT_ID = "workoutId";

    /**
     * Two request codes for the two child screens; onActivityResult handles both the same way.
     */
    private static final int CHOOSE_EXERCISE_CODE = 101;
    private static final int CHOOSE_ROUTINE_CODE = 102;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getSupportActionBar().setTitle(R.string.choose_exercise_title);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        LinearLayout rows = new LinearLayout(this);
        rows.setOrientation(LinearLayout.VERTICAL);
        // These four rows differ only in title and search mode.
        addRow(rows, "Search", "Find an exercise by name", SearchExerciseActivity.SEARCH_MODE_SEARCH);
        addRow(rows, "Recent", "Exercises you have done lately", SearchExerciseActivity.SEARCH_MODE_RECENT);
        addRow(rows, "Popular", "The exercises done most", SearchExerciseActivity.SEARCH_MODE_POPULAR);
        addRow(rows, "A to Z", "Every exercise by name", SearchExerciseActivity.SEARCH_MODE_A_Z);

        // Unlike the other rows, this one opens RoutinesActivity under its own request code.
        ChooseExerciseItem routines = newRow("Routines", "Add a saved routine");
        routines.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(ChooseExerciseActivity.this, RoutinesActivity.class);
                intent.putExtra(RoutinesActivity.WORKOUT_ID, getWorkoutId());
                startActivityForResult(intent, CHOOSE_ROUTINE_CODE);
                // Applies the slide-in animation to the screen just started; it must follow
                // startActivity to apply to that transition.
                overridePendingTransition(R.anim.slide_left_in, R.anim.hold);
            }
        });
        rows.addView(routines);

        ScrollView scrollView = new ScrollView(this);
        scrollView.addView(rows);
        setContentView(scrollView);
    }

    /**
     * Adds a row that opens the exercise list in the given search mode.
     */
    private void addRow(LinearLayout rows, String title, String subtitle, final int searchMode) {
        ChooseExerciseItem row = newRow(title, subtitle);
        row.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(ChooseExerciseActivity.this, SearchExerciseActivity.class);
                intent.putExtra(SearchExerciseActivity.SEARCH_MODE, searchMode);
                intent.putExtra(SearchExerciseActivity.WORKOUT_ID, getWorkoutId());
                startActivityForResult(intent, CHOOSE_EXERCISE_CODE);
                overridePendingTransition(R.anim.slide_left_in, R.anim.hold);
            }
        });
        rows.addView(row);
    }

    private ChooseExerciseItem newRow(String title, String subtitle) {
        // Fills the item's title and subtitle text views, looked up inside the item by id.
        ChooseExerciseItem row = new ChooseExerciseItem(this);
        ((TextView) row.findViewById(R.id.font_view_choose_exercise_title)).setText(title);
        ((TextView) row.findViewById(R.id.font_view_choose_exercise_subtitle)).setText(subtitle);
        return row;
    }

    private long getWorkoutId() {
        // Defaults to 0 when the extra is missing, and that 0 is forwarded as is.
        return getIntent().getLongExtra(WORKOUT_ID, 0);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // Finishing without setResult gives the caller RESULT_CANCELED.
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only a successful add closes this menu; a cancel leaves it open.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case CHOOSE_EXERCISE_CODE:
                case CHOOSE_ROUTINE_CODE:
                    // Passes on the child's data intent unchanged, so the caller gets the child's
                    // extras.
                    setResult(RESULT_OK, data);
                    finish();
                    break;
            }
        }
        // Runs super after the handling, for every request and result code.
        super.onActivityResult(requestCode, resultCode, data);
    }
}
