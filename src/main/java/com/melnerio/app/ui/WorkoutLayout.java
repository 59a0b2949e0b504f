/*
 * Builds a vertical list of workout cards, one per stored workout id. setWorkout adds a status row
 * for the id, hides the whole layout and starts a WorkoutIdTask that loads the workout off the UI
 * thread. When the task returns, setupWorkout fills the row at the captured child index with the
 * workout's state, achievements and exercises, then shows the layout again. For submitted
 * workouts, it also asks the API for prop and comment counts. isAttachedToWindow gates every view
 * update from async results, and threadList decides whether a finished task's result is still
 * wanted.
 */
package com.melnerio.app.ui;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Build;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.melnerio.app.FitApp;
import com.melnerio.app.R;
import com.melnerio.app.activities.StreamEntryActivity;
import com.melnerio.app.api.ApiCallback;
import com.melnerio.app.api.response.BaseResponse;
import com.melnerio.app.api.response.FullWorkoutResponse;
import com.melnerio.app.db.tasks.DatabaseTask;
import com.melnerio.app.db.tasks.WorkoutHelper;
import com.melnerio.app.model.Achievements;
import com.melnerio.app.model.FullWorkout;
import com.melnerio.app.model.FullWorkout.WorkoutExercise;
import com.melnerio.app.model.FullWorkout.WorkoutExerciseHolder;
import com.melnerio.app.model.FullWorkout.WorkoutGroup;
import com.melnerio.app.model.FullWorkout.WorkoutSet;
import com.melnerio.app.utils.ApiHelper;
import com.melnerio.app.utils.ImageHelper;
import com.melnerio.app.utils.LayoutHelper;
import com.melnerio.app.utils.PicassoHelper;
import com.melnerio.app.utils.StringHelper;

import java.util.ArrayList;
import java.util.List;

import retrofit.RetrofitError;
import retrofit.client.Response;

public class WorkoutLayout extends LinearLayout {
    static final String TAG = WorkoutLayout.class.getSimpleName();
    /**
     * Kept in step by onAttachedToWindow and onDetachedFromWindow. setupWorkout and the props
     * callback only touch views while it is true, so results that arrive after detach are dropped.
     */
    private boolean isAttachedToWindow;
    /**
     * Holds the tasks whose results should still be applied. The first WorkoutIdTask creates it
     * lazily, and removeAllViews replaces it, so tasks started before that call fail the contains
     * check in onPostExecute.
     */
    List<WorkoutIdTask> threadList;

    public WorkoutLayout(Context context) {
        super(context);
    }

    public WorkoutLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public WorkoutLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Utility function for converting a layout resource to a view
     * @param resource The resource to inflate
     * @return The inflated view
     */
    private View inflate (int resource) {
        // Passing this as parent gives the view this layout's params, while false leaves adding
        // the view to the caller.
        return LayoutInflater.from(getContext()).inflate(resource, this, false);
    }

    /**
     * Initializes a workout layout with a workout id
     * @param workoutId
     * @param onClickListener, listener set on the status layout
     */
    public void setWorkout(long workoutId, OnClickListener onClickListener) {
        // An id of zero adds no row and starts no task.
        if(workoutId != 0) {
            RelativeLayout statusLayout = (RelativeLayout) inflate(R.layout.view_workoutlayout_status);
            statusLayout.setOnClickListener(onClickListener);
            addView(statusLayout);
            // The whole layout stays hidden, including rows added earlier, until some setupWorkout
            // call makes it visible.
            setVisibility(View.GONE);
            // The row was just added, so getChildCount() - 1 is its index. With two rows already
            // present, the new row is child 2. The index travels with the id as the second Long
            // argument, which doInBackground reads as ids[1].
            new WorkoutIdTask().executeOnCustomExecutor(workoutId, (long) (getChildCount() - 1));
        }
    }
    @Override
    protected void onAttachedToWindow () {
        isAttachedToWindow = true;
        super.onAttachedToWindow();
    }

    @Override
    protected void onDetachedFromWindow () {
        isAttachedToWindow = false;
        super.onDetachedFromWindow();
    }

    @Override
    public void removeAllViews() {
        // A new list, rather than keeping the old one, means pending tasks no longer find
        // themselves in it. Their stored positions would otherwise point at children that no
        // longer exist.
        threadList = new ArrayList<>();
        super.removeAllViews();
    }

    public void setupWorkout(final FullWorkout fullWorkout, int position) {
        // When detached, nothing is built and the layout keeps whatever visibility it had.
        if(isAttachedToWindow) {
            // The child order must not change between setWorkout and task completion, or position
            // may name the wrong row or a view of another type.
            final RelativeLayout statusLayout = (RelativeLayout) getChildAt(position);
            LinearLayout layoutHolder = (LinearLayout) statusLayout.findViewById(R.id.linear_layout_workoutlayout_dynamic_holder);
            setWorkoutState(fullWorkout, statusLayout);
            // Achievements are added before exercises, so they sit above them in the holder.
            addAchievements(fullWorkout, layoutHolder);
            String imageUrl = addExercises(fullWorkout, layoutHolder);
            // Handles props and comments
            if(fullWorkout.hasBeenSubmitted ()) {
                FontButton buttonProps = (FontButton) statusLayout.findViewById(R.id.font_button_workout_props_comments);
                // The button is made visible now, and its text is replaced later by the
                // asynchronous count.
                getPropsAndComments (fullWorkout.getId (), buttonProps);
                buttonProps.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Jump to stream_entry
                        Intent i = new Intent(getContext(), StreamEntryActivity.class);
                        i.putExtra("workoutId", fullWorkout.getId());
                        getContext().startActivity(i);
                    }
                });
            }
            requestLayout();
            setVisibility(VISIBLE);
            // The image is set last, using the first exercise image URL that addExercises found.
            setWorkoutImage(imageUrl, statusLayout);
        }
    }

    /**
     * Set Workout Name,  Points | In progress
     */
    private void setWorkoutState(FullWorkout fullWorkout, RelativeLayout statusLayout) {
        String workoutName = fullWorkout.getWorkoutName();
        // Converted even for unsubmitted workouts, but it is only displayed when the workout has
        // been submitted.
        String workoutPoints = Integer.toString(fullWorkout.getPoints());
        FontView fontPoints = (FontView) statusLayout.findViewById(R.id.font_view_workout_points);
        FontView statementViewPoints = (FontView) statusLayout.findViewById(R.id.font_view_workout_statement_points);
		FontView fontIP = (FontView) statusLayout.findViewById(R.id.font_view_workout_inprogess);
        FontView statementViewIP = (FontView) statusLayout.findViewById(R.id.font_view_workout_statement_inprogress);
		
        if (!StringHelper.isNullOrEmpty(workoutName)) {
            ((FontView)statusLayout.findViewById(R.id.font_view_workoutlayout_name)).setText(workoutName);
        }
        // Submitted workouts show the points pair and hide the in-progress pair, and unsubmitted
        // ones do the reverse. Both branches set all four visibilities, so a reused row never
        // shows both states.
        if (fullWorkout.hasBeenSubmitted ()) {
			fontIP.setVisibility(View.GONE);
            statementViewIP.setVisibility(View.GONE);
            fontPoints.setVisibility(View.VISIBLE);
            statementViewPoints.setVisibility(View.VISIBLE);
            fontPoints.setText(workoutPoints);
            statementViewPoints.setText(R.string.workout_layout_total_points);
        } else {
			fontIP.setVisibility(View.VISIBLE);
            statementViewIP.setVisibility(View.VISIBLE);
            fontPoints.setVisibility(View.GONE);
            statementViewPoints.setVisibility(View.GONE);
            statementViewIP.setText(R.string.workout_layout_review);
        }
    }

    /**
     * Adds achievement Icon, Achievement, Discription
     */
    private void addAchievements(FullWorkout fullWorkout, ViewGroup layoutHolder) {
        // getAwards() is dereferenced before the submitted check, so it must be non-null even for
        // workouts that are not submitted.
        ArrayList<Achievements> achieveList = fullWorkout.getAwards().getAchievements();
        if(fullWorkout.hasBeenSubmitted ()) {
            if(achieveList != null && achieveList.size() > 0) {
                LinearLayout sectionHeader = getSectionHeader(R.drawable.ic_achievements, R.string.workout_layout_section_achievements);
                layoutHolder.addView(sectionHeader);
                for (Achievements achievement : achieveList) {
                    RelativeLayout layoutAchieve = (RelativeLayout) inflate(R.layout.item_workoutlayout_achievement);
                    String title = achievement.getTitle();
                    String description = achievement.getDescription();
                    String imageUrl = achievement.getImageUrl();
                    ((FontView) layoutAchieve.findViewById(R.id.font_view_achievement_title)).setText(title);
                    ((FontView) layoutAchieve.findViewById(R.id.font_view_achievement_discription)).setText(description);
                    ImageView imageBadge = (ImageView) layoutAchieve.findViewById(R.id.image_view_achievement_badge);
                    PicassoHelper.with(getContext ()).load(imageUrl).fit().into(imageBadge);
                    layoutHolder.addView(layoutAchieve);
                    // A divider follows every achievement, including the last one.
                    layoutHolder.addView(LayoutHelper.getDivider(layoutHolder, R.dimen.workoutlayout_divider_padding_top));
                }
            }
        }
    }

    /**
     * Set sectionheader icon, exercises icon,
     * Exercise name, #names, combined score
     * @return the image url of the first exercise that has one
     */
    private String addExercises(FullWorkout fullWorkout, ViewGroup layoutHolder) {
        String imageUrl = null;
        // The exercises header is always added, but its total is only filled in for submitted
        // workouts.
        LinearLayout sectionHeader = getSectionHeader(R.drawable.ic_createworkout, R.string.workout_layout_section_exercises);
        if(fullWorkout.hasBeenSubmitted ()) {
            ((FontView)sectionHeader.findViewById(R.id.font_view_section_total)).setText(Integer.toString(fullWorkout.getPoints()));
        }
        layoutHolder.addView(sectionHeader);
        // Sets to arraylist first
        ArrayList<WorkoutGroup> workoutGroups = new ArrayList<>();
			// The root group comes first, followed by its direct child groups. Groups nested
			// deeper than that are not visited.
			workoutGroups.add(fullWorkout.getGroupRoot());
			workoutGroups.addAll(fullWorkout.getGroupRoot().getGroups());

        for(WorkoutGroup group : workoutGroups) {
            // The root group gets no group header and no group background on its rows.
            boolean isRoot = group.isRoot();
            if (!isRoot) {
                String groupName = group.getName();
                if (!StringHelper.isNullOrEmpty(groupName)) {
                    FontView fontGroupName = (FontView) inflate(R.layout.item_workoutlayout_exercise_group_header);
                    fontGroupName.setText(groupName);
                    layoutHolder.addView(fontGroupName);
                }
            }
            for (WorkoutExerciseHolder eHolder : group.getExercises()) {
                WorkoutExercise exercise = eHolder.getExercise();
                addExerciseSet(layoutHolder, exercise, isRoot);
                addNotes(exercise.getNotes(),isRoot,layoutHolder);
                // Only the first non-null image wins. If the first exercise has no medium image
                // and the second does, the second's URL is returned.
                if (imageUrl == null) {
                    imageUrl = exercise.getImageMed();
                }
            }
        }
        return imageUrl;
    }
    private void addExerciseSet(ViewGroup layoutHolder, WorkoutExercise exercise, boolean isRoot) {
        // This is a running sum of the set points within this exercise, and it decides what each
        // set row shows.
        int subtotal = 0;
        LinearLayout layoutHeader = (LinearLayout) inflate(R.layout.item_workoutlayout_exercise_header);
        String name = exercise.getName();
        FontView fontHeader = (FontView) layoutHeader.findViewById(R.id.font_view_exercise_name);
        fontHeader.setText(name);
        FontView fontSubtotal = (FontView) layoutHeader.findViewById(R.id.font_view_exercise_subtotal);
        setGroupBackground(isRoot, fontHeader);
        layoutHolder.addView(layoutHeader);
        if (exercise.getSets() != null) {
            for (WorkoutSet set : exercise.getSets()) {
                boolean isPersonalRecord = set.isPersonalRecord();
                String discription = set.getDescription();
                int setPoints = set.getPoints();
                RelativeLayout itemLayout;
                if (isPersonalRecord) {
                    itemLayout = (RelativeLayout) inflate(R.layout.item_workoutlayout_exercise_personal_record);
                } else {
                    itemLayout = (RelativeLayout) inflate(R.layout.item_workoutlayout_exercise_item);
                }
                FontView fontDiscription = (FontView) itemLayout.findViewById(R.id.font_view_exercise_discription);
                fontDiscription.setText(discription);
                FontView fontSetPoints = (FontView) itemLayout.findViewById(R.id.font_view_exercise_set_points);
                subtotal += setPoints;
                // Take sets worth 0 then 5. The first gives subtotal 0, so its points and the
                // subtotal are hidden. The second gives 5, so it shows 5 and the subtotal shows 5.
                // A later set that brings the sum back to 0 or below hides the subtotal again.
                if (subtotal > 0) {
                    fontSetPoints.setText(Integer.toString(setPoints));
                    fontSubtotal.setText(Integer.toString(subtotal));
                    fontSubtotal.setVisibility(VISIBLE);
                } else {
                    fontSetPoints.setVisibility(GONE);
                    fontSubtotal.setVisibility(GONE);
                }
                setGroupBackground(isRoot, fontDiscription);
                layoutHolder.addView(itemLayout);
            }
        }
    }
    private void setWorkoutImage(String imageUrl, RelativeLayout statusLayout) {
        // A null URL leaves the overlay and image view untouched.
        if (imageUrl != null) {
            statusLayout.findViewById(R.id.view_workoutlayout_overlay).setVisibility(VISIBLE);
            ImageView imageView = (ImageView) statusLayout.findViewById(R.id.image_view_workoutlayout);
            ImageHelper.setExerciseImageView(getContext(), imageUrl, imageView);
        }
    }

    /**
     * Handles headers
     */
    private LinearLayout getSectionHeader (int leftDrawableRes, int titleRes) {
        LinearLayout sectionHeaderLayout = (LinearLayout) inflate(R.layout.item_workoutlayout_section_header);
        FontView fontSectionHeader = (FontView) sectionHeaderLayout.findViewById(R.id.font_view_section_name);
        // Zeros for the other sides mean no drawable on the top, right or bottom.
        fontSectionHeader.setCompoundDrawablesWithIntrinsicBounds(leftDrawableRes, 0, 0, 0);
        fontSectionHeader.setText(titleRes);
        fontSectionHeader.requestLayout ();
        return sectionHeaderLayout;
    }

    /**
     * Sets the background if it is not a root group
     */
    private void setGroupBackground(boolean isRoot, FontView fontView) {
        if(!isRoot ) {
            fontView.setBackgroundResource(R.drawable.list_group);
        }
    }

    /**
     * get number of props and comments
     */
    private void getPropsAndComments (long workoutId, final FontButton propsButton) {
        propsButton.setVisibility(VISIBLE);
        // The full workout is requested only to read its two counts, and the response may arrive
        // after this row was built.
        FitApp.getApi().getWorkoutById(ApiHelper.getUserId(), workoutId, new ApiCallback<FullWorkoutResponse>() {
            @Override
            public void onSuccess(FullWorkoutResponse apiResponse, Response response) {
                // Skips the update if the layout was detached while the request was in flight.
                if(isAttachedToWindow) {
                    FullWorkout workout = apiResponse.getWorkout();
                    // The combined count picks the plural form. For example, 1 comment and 2 props
                    // give 3, which is passed both as the quantity and as the format argument.
                    int count = workout.getCommentCount() + workout.getPropCount();
                    Resources res = getResources();
                    propsButton.setText(res.getQuantityString(R.plurals.tracking_home_props_comments, count, count));
                }
            }
            
            @Override
            public void onFailure(RetrofitError rError, BaseResponse apiResponse, Response response) {
            }
        });
    }

    /**
     * Add Notes to bottom of Set
     */
    private void addNotes(String notes, boolean isRoot, ViewGroup layout) {
        // Empty or null notes add nothing.
        if(!StringHelper.isNullOrEmpty(notes) && layout != null) {
            FontView fontNotes = (FontView) inflate(R.layout.item_workoutlayout_exercise_note);
            fontNotes.setText(notes);
            setGroupBackground(isRoot, fontNotes);
            layout.addView(fontNotes);
        }
    }

    /**
     * Loads a stored workout by id and sets it up at the given child position
     */
    private class WorkoutIdTask extends DatabaseTask<Long, Void, FullWorkout> {
        /**
         * Written in doInBackground and read in onPostExecute, which runs after it.
         */
        long position;
        public WorkoutIdTask () {
            // This runs in the constructor, on the thread calling setWorkout, so the task is
            // registered before it executes.
            if (threadList == null) {
                threadList = new ArrayList<>();
            }
            threadList.add(WorkoutIdTask.this);
        }
        @Override
        protected String getTag () {
            return WorkoutIdTask.class.getSimpleName ();
        }
        @Override
        protected FullWorkout doInBackground(Long... ids) {
            long workoutId = ids[0];
            position = ids[1];
            ArrayList<FullWorkout> workouts = WorkoutHelper.getJsonWorkouts(workoutId);
            // Exactly one match is required. Zero or several matches yield null, and the row is
            // then never filled in.
            return workouts != null && workouts.size() == 1 ? workouts.get(0) : null;
        }

        @Override
        protected void onPostExecute(FullWorkout fullWorkout) {
            // A task from before removeAllViews, or one that loaded nothing, is skipped. It is
            // only removed from the list on the success path.
            if(threadList.contains(this) && fullWorkout != null) {
                // The index was carried as a long and is cast back to int for getChildAt.
                setupWorkout(fullWorkout, (int) position);
                threadList.remove(this);
            }
            super.onPostExecute(fullWorkout);
        }
    }
}
