/*
 * Loads the instruction rows of one exercise through a CursorLoader, shows the image from the
 * first row and lists every row as a numbered step. setExercise is called from onCreateView,
 * onViewCreated and onLoadFinished and renders only once the view, the cursor and the activity all
 * exist, so it works whichever of loading and view creation finishes last.
 */
package com.melnerio.app.fragments;

import android.app.Activity;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.melnerio.app.FitApp;
import com.melnerio.app.R;
import com.melnerio.app.db.providers.ExerciseProvider;
import com.melnerio.app.utils.ImageHelper;

public class ExerciseDetailsFragment extends Fragment implements LoaderManager.LoaderCallbacks<Cursor> {

    private static final String EXERCISE_ID = "exerciseId";

    private static final String POSITION = "position";

    Cursor cursor;

    LayoutInflater inflater;

    public static ExerciseDetailsFragment newInstance(long exerciseId, int position) {
        ExerciseDetailsFragment fragment = new ExerciseDetailsFragment();
        Bundle bundle = new Bundle();
        bundle.putLong(EXERCISE_ID, exerciseId);
        bundle.putInt(POSITION, position);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The pager position serves as the loader id; initLoader reuses an existing loader with
        // that id and delivers its cursor rather than querying again.
        int loaderId = getArguments().getInt(POSITION);
        getLoaderManager().initLoader(loaderId, null, this);
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_exercise_details, container, false);
        // Kept so setExercise can inflate one row layout per instruction.
        this.inflater = inflater;
        setExercise();
        return v;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setExercise();
    }

    private void setExercise() {
        View v = getView();
        Activity activity = getActivity();
        if (v != null && cursor != null && activity != null) {
            // The image URL comes from the first row only; an empty cursor shows no image and,
            // after clearing, no steps.
            if (cursor.moveToFirst()) {
                String imageUrl = cursor.getString(cursor.getColumnIndex("ImageMediumUrl"));
                ImageView imageView = (ImageView)v.findViewById(R.id.image_view_exercise_detail);
                ImageHelper.setExerciseImageView(activity, imageUrl, imageView);
            }
            LinearLayout instructionHolder = (LinearLayout) v.findViewById(R.id.linear_layout_exercise_instructions);
            // Clearing first keeps repeated calls from adding the same steps twice.
            instructionHolder.removeAllViews();
            int instructionStep = 1;
            // Rewinds before the first row because moveToFirst already moved the cursor, so
            // moveToNext starts at row 0.
            cursor.moveToPosition(-1);
            while (cursor.moveToNext()) {
                // Inflating against the root view with attachToRoot false gives the row layout
                // params without adding it there; it is added to instructionHolder instead.
                LinearLayout itemLayout = (LinearLayout) inflater.inflate(R.layout
                        .item_exercise_instruction, (ViewGroup) v, false);
                TextView tv = (TextView) itemLayout.findViewById(R.id.font_view_instruction_step);
                // Steps are numbered from 1 by row order, for example three rows give 1, 2 and 3.
                tv.setText(Integer.toString(instructionStep++));
                String instruction = cursor.getString(cursor.getColumnIndex("Instruction"));
                tv = (TextView) itemLayout.findViewById(R.id.font_view_instruction);
                tv.setText(instruction);
                instructionHolder.addView(itemLayout);
            }
        }
    }

    @Override
    public Loader<Cursor> onCreateLoader(int loaderId, Bundle args) {
        // Rows are selected by the exercise id argument and sorted by StepId ascending, which sets
        // the order of the numbered steps.
        String exerciseId = Long.toString(getArguments().getLong(EXERCISE_ID));
        return new CursorLoader(FitApp.getInstance(), ExerciseProvider
                .ExerciseInstructions.CONTENT_URI_WITH_MEDIA, ExerciseProvider
                .ExerciseInstructions.PROJECTION_WITH_MEDIA, "ExerciseInstructions.ExerciseId=?",
                new String[] {exerciseId}, "StepId ASC");
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        this.cursor = cursor;
        setExercise();
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
    }

    public static class DoItNowEvent {
        private boolean doIt;

        public DoItNowEvent(boolean doIt) {
            this.doIt = doIt;
        }

        public boolean doItNow() {
            return doIt;
        }
    }


}
