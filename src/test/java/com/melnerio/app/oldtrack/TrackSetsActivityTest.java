/*
 * Drives the set-logging screen through its NumberPicker wheels, whose changes reach the screen's
 * listeners through spin, and through its dialogs for action info, set deletion, weight unit and
 * note. Each test leaves by back and reopens the screen on the same workout, so every check on a
 * reopened screen tests what was written to the local database and read back. Rows are read as
 * shown text: weight and reps for Bench Press and Squat, and the visible multi-row values for
 * Pull-Up and Running.
 */
package com.melnerio.app.oldtrack;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.melnerio.app.FitApp;
import com.melnerio.app.R;
import com.melnerio.app.activities.TrackSetsActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import net.simonvt.widget.NumberPicker;

public class TrackSetsActivityTest extends OldTrackTestCase {

	/**
	 * Reopening with the same action name and workout id shows the sets saved before.
	 */
	private TrackSetsActivity open(String action, int workoutId) {
		return Robolectric.buildActivity(TrackSetsActivity.class,
				intent(TrackSetsActivity.class).putExtra("action_name", action).putExtra("workout_id", workoutId)).setup().get();
	}

	private static NumberPicker picker(TrackSetsActivity screen, int id) {
		return (NumberPicker) screen.findViewById(id);
	}

	private static ViewGroup sets(TrackSetsActivity screen) {
		return (ViewGroup) screen.findViewById(R.id.ui_track_activity_sets_linear);
	}

	private static String row(TrackSetsActivity screen, int index) {
		ViewGroup row = (ViewGroup) sets(screen).getChildAt(index);
		return ((TextView) row.findViewById(R.id.ui_track_activity_set_weight)).getText() + " x "
				+ ((TextView) row.findViewById(R.id.ui_track_activity_set_reps)).getText();
	}

	/** Logs in as a user who has seen the screen's first-run overlay before. */
	private void logInAfterTheFirstVisit() throws Exception {
		logIn("ann");
		// commit writes the preference synchronously, so it is already in place when the screen
		// starts.
		FitApp.getAppPrefs().edit().putBoolean("ftue_track", true).commit();
	}

	@Test
	public void logsWeightliftingSetsWithTheWheelsAndFindsThemAgain() throws Exception {
		logInAfterTheFirstVisit();
		int workoutId = workoutWith(1);
		TrackSetsActivity screen = open("Bench Press", workoutId);

		screen.findViewById(R.id.ui_track_activity_info_container).performClick();
		AlertDialog info = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Bench Press", shadowOf(info).getTitle().toString());
		assertTrue(shadowOf(info).getMessage().toString().startsWith("Lie on a flat bench with your eyes under the bar.\nGrip the bar"));

		// The hundred, ten and one wheels at 1, 3 and 5 make the 135 lb weight.
		spin(picker(screen, R.id.ui_track_activity_inputs_weight_hundred), 1);
		spin(picker(screen, R.id.ui_track_activity_inputs_weight_ten), 3);
		spin(picker(screen, R.id.ui_track_activity_inputs_weight_one), 5);
		spin(picker(screen, R.id.ui_track_activity_inputs_reps), 5);
		screen.findViewById(R.id.ui_track_activity_add_set_button).performClick();
		spin(picker(screen, R.id.ui_track_activity_inputs_reps), 3);
		screen.findViewById(R.id.ui_track_activity_add_set_button).performClick();
		// The wheels edit the row being entered, and each add click starts another row that
		// carries the weight over. Two clicks therefore leave three rows: 135 x 5, 135 x 3, and a
		// new one.
		assertEquals(3, sets(screen).getChildCount());
		assertEquals("135.0 Lb x 5 Reps", row(screen, 0));
		assertEquals("135.0 Lb x 3 Reps", row(screen, 1));

		sets(screen).getChildAt(1).performLongClick();
		press(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
		assertEquals(2, sets(screen).getChildCount());

		screen.findViewById(R.id.ui_track_activity_inputs_weight_label).performClick();
		// Item 1 of the unit chooser switches to Kg, and the number is relabelled rather than
		// converted, so 135.0 stays.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		assertEquals("135.0 Kg x 5 Reps", row(screen, 0));

		screen.findViewById(R.id.ui_track_activity_note_container).performClick();
		AlertDialog note = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) note.findViewById(R.id.ui_track_notes_edittext)).setText("felt strong");
		// The reopened screen reports the saved note as "Note Added" rather than showing its text.
		press(note, DialogInterface.BUTTON_POSITIVE);
		screen.onBackPressed();
		// Back finishes the screen, and the sets and note must survive into the next open below.
		assertTrue(screen.isFinishing());

		TrackSetsActivity again = open("Bench Press", workoutId);
		assertEquals(2, sets(again).getChildCount());
		assertEquals("135.0 Kg x 5 Reps", row(again, 0));
		assertEquals("135.0 Kg x 3 Reps", row(again, 1));
		assertEquals("Note Added", ((TextView) again.findViewById(R.id.ui_track_activity_note_text)).getText().toString());
	}

	/** The shown values of a multi-effort row, e.g. "8 Reps|Weighted|20.0 Lb". */
	private static String values(TrackSetsActivity screen, int index) {
		ViewGroup items = (ViewGroup) sets(screen).getChildAt(index).findViewById(R.id.ui_track_activity_set_multi_row_container);
		String shown = "";
		for (int i = 0; i < items.getChildCount(); i++) {
			if (items.getChildAt(i).getVisibility() == View.VISIBLE) {
				// Only visible value views are joined with "|", so hidden efforts drop out of the
				// string.
				shown += (shown.isEmpty() ? "" : "|") + ((TextView) items.getChildAt(i).findViewById(R.id.ui_track_activity_set_multi_row_value)).getText();
			}
		}
		return shown;
	}

	@Test
	public void assistedAndGenericActionsComeBackSetBySet() throws Exception {
		logInAfterTheFirstVisit();
		int workoutId = workoutWith(23, 35);
		TrackSetsActivity pullUps = open("Pull-Up", workoutId);
		// Left picker 1 with the ten wheel at 2 and reps at 8 gives "8 Reps|Weighted|20.0 Lb".
		// Left picker 0 below gives Assisted instead.
		spin(picker(pullUps, R.id.ui_track_activity_inputs_weight_left_picker), 1);
		spin(picker(pullUps, R.id.ui_track_activity_inputs_weight_ten), 2);
		spin(picker(pullUps, R.id.ui_track_activity_inputs_reps), 8);
		pullUps.findViewById(R.id.ui_track_activity_add_set_button).performClick();
		// These changes apply to the row begun by the add click, which keeps its 8 reps. Back
		// saves the row without another click.
		spin(picker(pullUps, R.id.ui_track_activity_inputs_weight_left_picker), 0);
		spin(picker(pullUps, R.id.ui_track_activity_inputs_weight_ten), 1);
		pullUps.onBackPressed();

		TrackSetsActivity running = open("Running", workoutId);
		spin(picker(running, R.id.ui_track_activity_inputs_weight_one), 3);
		// With the efforts picker at 1, the hundred wheel at 18 shows as 1800 sec, and at 12 as
		// 1200 sec on the second row.
		spin(picker(running, R.id.ui_track_activity_inputs_efforts_picker), 1);
		spin(picker(running, R.id.ui_track_activity_inputs_weight_hundred), 18);
		running.findViewById(R.id.ui_track_activity_add_set_button).performClick();
		spin(picker(running, R.id.ui_track_activity_inputs_weight_hundred), 12);
		running.onBackPressed();

		pullUps = open("Pull-Up", workoutId);
		assertEquals(2, sets(pullUps).getChildCount());
		assertEquals("8 Reps|Weighted|20.0 Lb", values(pullUps, 0));
		assertEquals("8 Reps|Assisted|10.0 Lb", values(pullUps, 1));
		running = open("Running", workoutId);
		assertEquals(2, sets(running).getChildCount());
		assertEquals("3 mi|1800 sec", values(running, 0));
		assertEquals("3 mi|1200 sec", values(running, 1));
	}

	@Test
	public void aTenthComesBackOnTheWheels() throws Exception {
		logInAfterTheFirstVisit();
		int workoutId = workoutWith(35);
		TrackSetsActivity running = open("Running", workoutId);
		spin(picker(running, R.id.ui_track_activity_inputs_weight_one), 2);
		spin(picker(running, R.id.ui_track_activity_inputs_weight_decimal), 3);
		running.onBackPressed();

		running = open("Running", workoutId);
		// The decimal wheel's 3 is saved and set on the wheel again when the screen reopens.
		assertEquals(3, picker(running, R.id.ui_track_activity_inputs_weight_decimal).getValue());
	}

	@Test
	public void deletingASetLeavesTheWheelsOnARealRow() throws Exception {
		logInAfterTheFirstVisit();
		TrackSetsActivity screen = open("Squat", workoutWith(2));
		NumberPicker reps = picker(screen, R.id.ui_track_activity_inputs_reps);
		// The rows end with 5, 3 and 1 reps: the first spin edits the starting row, and each later
		// spin edits the row its add click began.
		for (int n : new int[] { 5, 3, 1 }) {
			if (n != 5) {
				screen.findViewById(R.id.ui_track_activity_add_set_button).performClick();
			}
			spin(reps, n);
		}
		// Clicking row 0 moves the wheels onto it, so after row 2 is deleted the spin to 6 lands
		// on row 0. Its weight was never set, hence 0.0 Lb.
		sets(screen).getChildAt(0).performClick();
		sets(screen).getChildAt(2).performLongClick();
		press(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
		spin(reps, 6);
		assertEquals("0.0 Lb x 6 Reps", row(screen, 0));

		// Deleting the row the wheels are on moves them to a remaining row, the one with 3 reps,
		// now at index 0, which the spin to 4 then edits.
		sets(screen).getChildAt(0).performLongClick();
		press(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
		assertEquals(3, reps.getValue());
		spin(reps, 4);
		assertEquals("0.0 Lb x 4 Reps", row(screen, 0));
	}

}
