/*
 * Turns a StreamWorkout into a vertical stack of inflated rows added to this layout. setWorkout
 * walks the root group, then each of its direct subgroups. For each group it adds an optional
 * header, then for every exercise a header row, one row per set and an optional notes row. Rows of
 * non-root groups get the group background so grouped exercises stand apart. Rows are only ever
 * added, so calling setWorkout again appends below the existing ones.
 */
package com.melnerio.app.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.melnerio.app.R;
import com.melnerio.app.model.StreamWorkout;
import com.melnerio.app.model.StreamWorkout.WorkoutExercise;
import com.melnerio.app.model.StreamWorkout.WorkoutExerciseHolder;
import com.melnerio.app.model.StreamWorkout.WorkoutGroup;
import com.melnerio.app.model.StreamWorkout.WorkoutSet;
import com.melnerio.app.utils.StringHelper;

import java.util.ArrayList;

public class StreamWorkoutView extends LinearLayout {
	
	/**
	 * Cleared after the first exercise header is added and never reset, so only the first exercise
	 * header this view ever shows loses its top padding.
	 */
	private boolean mIsFirstExercise = true;

	public StreamWorkoutView(Context context) {
		super(context);
	}

	public StreamWorkoutView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public StreamWorkoutView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	public void setWorkout(StreamWorkout workout) {
		ArrayList<WorkoutGroup> workoutGroups = new ArrayList<WorkoutGroup>();
		workoutGroups.add(workout.getGroupRoot());
		// The root goes first so ungrouped exercises lead. Groups nested below the direct
		// subgroups are not visited.
		workoutGroups.addAll(workout.getGroupRoot().getGroups());

		for (WorkoutGroup group : workoutGroups) {
			boolean isRoot = group.isRoot();

			// Don't add a header for the root group (ungrouped exercises).
			if (!isRoot) {
				String groupName = group.getName();
				// A subgroup with a null or empty name gets no header, though its rows still get
				// the group background.
				if (!StringHelper.isNullOrEmpty(groupName)) {
					FontView fontGroupName = (FontView) inflate(
							this.getContext(), 
							R.layout.item_workoutlayout_exercise_group_header,
							null);
					fontGroupName.setText(groupName);
					this.addView(fontGroupName);
				}
			}

			for (WorkoutExerciseHolder eHolder : group.getExercises()) {
				WorkoutExercise exercise = eHolder.getExercise();
				
				// Sets are added before notes, so each exercise's note row sits under its last
				// set.
				this.addExerciseSet(exercise, isRoot);
				
				this.addNotes(exercise.getNotes(), isRoot);
			}
		}
	}

	/**
	 * Set the group background resource on the view if it belongs to a
	 * non-root group.
	 */
	private void setGroupBackground(boolean isRoot, FontView fontView) {
		if (!isRoot) {
			fontView.setBackgroundResource(R.drawable.list_group);
		}
	}
	
	private void addExerciseSet(WorkoutExercise exercise, boolean isRoot) {

		// Running sum of set points, used only to decide whether each set shows its points; the
		// header's own subtotal view is always hidden.
		int subtotal = 0;

		// Add the header that contains the exercise name and the recorded sets
		LinearLayout layoutHeader = (LinearLayout) inflate(this.getContext(),
				R.layout.item_workoutlayout_exercise_header, null);

		String name = exercise.getName();
		// View for the exercise name
		FontView fontHeader = (FontView) layoutHeader
				.findViewById(R.id.font_view_exercise_name);
		fontHeader.setText(name);

		/*
		 * Special case for first exercise header: no top padding.
		 */
		if (mIsFirstExercise) {
			fontHeader.setPadding(fontHeader.getPaddingLeft(), 0,
					fontHeader.getPaddingRight(), fontHeader.getPaddingBottom());
			mIsFirstExercise = false;
		}

		// View for the subtotal
		((FontView) layoutHeader
				.findViewById(R.id.font_view_exercise_subtotal))
				.setVisibility(View.GONE);

		// Only the name view gets the group background, not the whole header layout.
		this.setGroupBackground(isRoot, fontHeader);

		this.addView(layoutHeader);

		// Don't bother checking for empty list.
		if (exercise.getSets() != null) {
			for (WorkoutSet set : exercise.getSets()) {
				boolean isPersonalRecord = set.isPersonalRecord();

				String description = set.getDescription();
				int setPoints = set.getPoints();
				RelativeLayout itemLayout;

				// Personal-record sets use their own row layout, and both layouts must contain the
				// description and points views looked up below.
				if (isPersonalRecord) {
					itemLayout = (RelativeLayout) inflate(this.getContext(),
							R.layout.item_workoutlayout_exercise_personal_record,
							null);
				} else {
					itemLayout = (RelativeLayout) inflate(this.getContext(),
							R.layout.item_workoutlayout_exercise_item, null);
				}

				FontView fontDiscription = (FontView) itemLayout
						.findViewById(R.id.font_view_exercise_discription);
				fontDiscription.setText(description);

				FontView fontSetPoints = (FontView) itemLayout
						.findViewById(R.id.font_view_exercise_set_points);

				subtotal += setPoints;
				// The check uses the running total, not this set's points. For example, sets worth
				// 0, 5, 0 show nothing, then 5, then 0.
				if (subtotal > 0) {
					fontSetPoints.setText(Integer.toString(setPoints));
				} else {
					fontSetPoints.setVisibility(View.GONE);
				}

				this.setGroupBackground(isRoot, fontDiscription);

				this.addView(itemLayout);
			}
		}
	}
	
	private void addNotes(String notes, boolean isRoot) {
		if (!StringHelper.isNullOrEmpty(notes)) {

			LayoutInflater inflater = (LayoutInflater) this.getContext().getSystemService(
					Context.LAYOUT_INFLATER_SERVICE);
			// Inflating against this layout with attachToRoot false keeps the note's own layout
			// parameters, which the null-root inflates above drop; addView then attaches it once.
			FontView fontNotes = (FontView) inflater.inflate(
					R.layout.item_workoutlayout_exercise_note, this, false);
			fontNotes.setText(notes);

			this.setGroupBackground(isRoot, fontNotes);

			this.addView(fontNotes);
		}
	}

}
