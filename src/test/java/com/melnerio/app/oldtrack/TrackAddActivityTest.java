/*
 * Drives the add-action screen across its three pager pages against one workout. A search on the
 * first page adds an action to the workout in the local database. The third page's most-used list
 * hands back an action to do now, and the second page starts a routine whose efforts are copied
 * into the workout. Each step opens a fresh screen, moves its pager, and uses pick to tap the
 * single remaining row and then a button of the details dialog.
 */
package com.melnerio.app.oldtrack;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.ListFragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.melnerio.app.R;
import com.melnerio.app.activities.TrackAddActivity;
import com.melnerio.app.db.DbAction;
import com.melnerio.app.db.DbWorkoutEffort;

import org.junit.Test;
import org.robolectric.Robolectric;

public class TrackAddActivityTest extends OldTrackTestCase {

	private TrackAddActivity open(int workoutId, int page) {
		TrackAddActivity screen = Robolectric.buildActivity(TrackAddActivity.class,
				intent(TrackAddActivity.class).putExtra(TrackAddActivity.WORKOUT_ID, workoutId)).setup().get();
		((ViewPager) screen.findViewById(R.id.ui_track_add_activity_fragment_container)).setCurrentItem(page);
		// Running the looper lets the pager attach the chosen page's fragment before page() looks
		// it up by tag.
		run(0);
		return screen;
	}

	private static ListFragment page(TrackAddActivity screen, int page) {
		return (ListFragment) screen.getSupportFragmentManager()
				.findFragmentByTag("android:switcher:" + R.id.ui_track_add_activity_fragment_container + ":" + page);
	}

	/** Taps the row showing this name and then a button of the details dialog it opens. */
	private static void pick(TrackAddActivity screen, int page, String name, int button) throws Exception {
		ListView list = page(screen, page).getListView();
		// Waiting for exactly one row means the list has loaded, or the search has narrowed, to
		// the row about to be tapped.
		waitFor(() -> list.getAdapter() != null && list.getCount() == 1);
		View row = list.getAdapter().getView(0, null, list);
		assertEquals(name, ((TextView) row.findViewById(R.id.ui_track_add_activity_list_item_activity_text)).getText().toString());
		list.performItemClick(row, 0, 0);
		run(0);
		// The run(0) after the row click lets the dialog fragment's transaction commit, so the
		// dialog can be found by its tag.
		DialogFragment details = (DialogFragment) screen.getSupportFragmentManager().findFragmentByTag(TrackAddActivity.DETAILS_DIALOG_TAG);
		details.getDialog().findViewById(button).performClick();
		run(0);
	}

	@Test
	public void picksActivitiesFromAllRoutinesAndMostUsed() throws Exception {
		logIn("ann");
		// This logged workout of exercise 2 is what the most-used page shows later, as Squat with
		// action id 2.
		server.store().submitWorkout(me(), tree(2, "weight", "lb", "185", "reps", "reps", "5"));
		JsonNode routine = tree(24, "weightassist", "lb", "25", "weighted", "reps", "reps", "6");
		((ObjectNode) routine.path("root_group")).put("name", "Chin-Up Day");
		server.store().createRoutine(me(), routine);
		// The workout starts with action 1, so the Pull-Up added below becomes the second action,
		// at index 1.
		int workoutId = workoutWith(1);

		TrackAddActivity all = open(workoutId, 0);
		((EditText) all.findViewById(R.id.ui_track_add_activity_list_header_edittext)).setText("pull-up");
		// The search reacts on the looper clock, so 200 ms pass before pick waits for the single
		// match.
		run(200);
		pick(all, 0, "Pull-Up", R.id.ui_track_add_activity_dialog_addbutton);
		DbAction[] actions = db().getActionsForWorkout(workoutId);
		assertEquals("Pull-Up", actions[1].name);

		TrackAddActivity mostUsed = open(workoutId, 2);
		pick(mostUsed, 2, "Squat", R.id.ui_track_add_activity_dialog_dobutton);
		Intent chosen = shadowOf(mostUsed).getResultIntent();
		assertEquals(2, chosen.getIntExtra(TrackAddActivity.ACTION_ID, -1));
		assertTrue(chosen.getBooleanExtra(TrackAddActivity.DO_NOW, false));

		TrackAddActivity routines = open(workoutId, 1);
		pick(routines, 1, "Chin-Up Day", R.id.ui_track_add_activity_dialog_dobutton);
		Intent started = shadowOf(routines).getResultIntent();
		assertTrue(started.getBooleanExtra(TrackAddActivity.ADDED_ROUTINE, false));
		assertEquals(24, started.getIntExtra(TrackAddActivity.FIRST_ACTION_ID, -1));
		String efforts = "";
		// Each stored effort of the routine's action 24 is written as effort:unitId:value with a
		// trailing space, in the order the database returns them. The expected text holds the
		// routine's 6 reps and 25 lb as values, plus a third entry valued 0.0.
		for (DbWorkoutEffort effort : db().getWorkoutEffortsForAction(db().getWorkoutActionId(workoutId, 24))) {
			efforts += effort.effort + ":" + effort.unitId + ":" + effort.value + " ";
		}
		assertEquals("1:1:6.0 2:39:0.0 3:1:25.0 ", efforts);
	}
}
