/*
 * Builds a one-set Bench Press workout in the local database, opens the workout dialog on it, and
 * submits it to the server. The test then checks the three result pages and the points the dialog
 * returns. A server quest on exercise 1, set active for the logged-in user, is the one the third
 * page names.
 */
package com.melnerio.app.oldtrack;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.support.v4.view.ViewPager;
import android.widget.TextView;

import com.melnerio.app.R;
import com.melnerio.app.activities.WorkoutDialogActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

import server.Store;

public class WorkoutDialogActivityTest extends OldTrackTestCase {

	private static String text(Activity screen, int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	private static String page(WorkoutDialogActivity screen, int page, int id) {
		return ((TextView) screen.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.ui_track_modal_viewpager + ":" + page)
				.getView().findViewById(id)).getText().toString();
	}

	@Test
	public void submitsTheWorkoutAndPagesThroughPointsLevelAndQuest() throws Exception {
		logIn("ann");
		Store.Quest quest = server.store().createQuest(7, "Bench Day");
		quest.points = 50;
		quest.exerciseIds.add(1L);
		quest.activeSince.put(me().id, "2026-01-01");
		int workoutId = workoutWith(1);
		int benchPress = db().getWorkoutActionId(workoutId, 1);
		// These are two efforts of set 0, valued 300 and 100, which the summary renders as 300 lb
		// x 100 reps.
		db().addActionEffortToWorkout(benchPress, 0, 0, 1, 300, false);
		db().addActionEffortToWorkout(benchPress, 0, 1, 1, 100, false);

		WorkoutDialogActivity screen = Robolectric.buildActivity(WorkoutDialogActivity.class, intent(WorkoutDialogActivity.class)
				.putExtra("workout_id", workoutId).putExtra("workout_datetime_millis", System.currentTimeMillis())).setup().get();
		assertEquals("Bench Press\n\t300 lb x 100 reps", text(screen, R.id.ui_track_modal_workout_contents));

		screen.findViewById(R.id.ui_track_modal_submit_button).performClick();
		ViewPager results = (ViewPager) screen.findViewById(R.id.ui_track_modal_viewpager);
		// The submit goes to the server asynchronously, and the result pager gets its adapter only
		// after the answer arrives.
		runUntil(() -> results.getAdapter() != null);
		Store.Workout stored = server.store().workoutsOf(me().id, false).get(0);
		assertEquals(3, results.getAdapter().getCount());
		// Points are compared with what the server stored for the workout, so the test does not
		// depend on a fixed score.
		assertEquals(String.valueOf(stored.points), page(screen, 0, R.id.ui_track_modal_workout_points));
		assertEquals("CONGRATULATIONS!\nYOU EARNED", text(screen, R.id.ui_track_modal_header));
		assertEquals("2", page(screen, 1, R.id.ui_track_modal_workout_points));
		results.setCurrentItem(2);
		run(0);
		assertEquals("Bench Day", page(screen, 2, R.id.ui_track_modal_quest_name));
		// The header follows the current page, so moving to page 2 replaces the points header with
		// the quest one.
		assertEquals("FANCY PANTS!\nQUEST COMPLETE", text(screen, R.id.ui_track_modal_header));

		screen.findViewById(R.id.ui_track_modal_awesome_button).performClick();
		assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
		assertEquals(stored.points, shadowOf(screen).getResultIntent().getIntExtra("points", -1));
	}
}
