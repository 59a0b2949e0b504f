/*
 * Tests of the input screen, where sets are logged with the app's own numeric keyboard. Each test
 * logs in, creates a workout, opens an exercise with "Do it" and reads the page's fields as "value
 * unit" strings. The tests cover units, time entry, range limits, adding, duplicating and deleting
 * sets, advanced inputs and notes. One test checks that a delete on one exercise's page leaves the
 * other page's rows intact. Another opens the exercise screen from the input screen and checks the
 * history and records pages built from workouts stored on the server, across leaving the app,
 * switching tabs and turning the device.
 */
package com.melnerio.app.track;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ListView;

import com.melnerio.app.R;
import com.melnerio.app.activities.ExerciseActivity;
import com.melnerio.app.activities.InputActivity;
import com.melnerio.app.fragments.ExerciseHistoryFragment;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

/**
 * Logging sets in InputActivity with the app's own keyboard.
 */
public class InputTest extends TrackTestCase {

	/** Logs in and creates a workout for today; the exercise chooser is open. */
	private void begin() throws Exception {
		openHome();
		newWorkout();
	}

	@Test
	public void logsASetWithTheKeypadInTheChosenUnit() throws Exception {
		begin();
		doIt("bench press");
		// A new set starts at 0 lb and 1 rep.
		assertFields("0 lb", "1 reps");

		tap(field(0));
		// The "kg" chip switches the unit of the value typed, so 135 stays 135 and is shown in kg.
		keys("1", "3", "5", "kg", "Done");
		tap(field(1));
		keys("8", "Done");
		assertFields("135 kg", "8 reps");

		close();
		close();
		// After the input and workout screens close, the home card shows the logged set.
		waitShows(home, "135 kg x 8 reps");
	}

	@Test
	public void timeIsTypedAsHoursMinutesSeconds() throws Exception {
		begin();
		doIt("plank");
		tap(field(0));
		// Time digits fill from the right, seconds first: "1", "3", "0" reads as 1 minute 30
		// seconds, both while typing and after Done.
		keys("1", "3", "0");
		assertFields("00:01:30 time");
		keys("Done");
		settle();
		assertFields("00:01:30 time");
	}

	@Test
	public void outOfRangeInputIsChangedWithTheMessage() throws Exception {
		begin();
		doIt("bench press");
		tap(field(0));
		keys("2", "0", "0", "0", "Done");
		// 2000 lb is above the limit, so the value is set to 1500 and a message says so.
		waitShows(top(), "2000.0 is out of range; changed to 1500");
		assertFields("1500 lb", "1 reps");
	}

	@Test
	public void aLoneDotCountsAsZero() throws Exception {
		begin();
		doIt("bench press");
		tap(field(0));
		// "C" clears the field, and a lone "." is taken as 0.
		keys("C", ".", "Done");
		assertFields("0 lb", "1 reps");
	}

	@Test
	public void setsAreAddedDuplicatedAndDeleted() throws Exception {
		begin();
		doIt("bench press");
		tap(field(0));
		keys("1", "0", "0", "Done");
		// The added set copies the values of the set before it, 100 lb and 1 rep.
		menu(R.id.menu_input_add_set);
		settle();
		assertFields("100 lb", "1 reps", "100 lb", "1 reps");

		tap(field(3));
		keys("5", "Done");
		// The second set (100 lb x 5) is duplicated, so a third set with the same values follows
		// it.
		popup(setMenu(1), "Duplicate set");
		settle();
		assertFields("100 lb", "1 reps", "100 lb", "5 reps", "100 lb", "5 reps");

		// Deleting the first set leaves the two 100 lb x 5 sets, and the header counts 2 sets.
		popup(setMenu(0), "Delete set");
		settle();
		assertFields("100 lb", "5 reps", "100 lb", "5 reps");
		assertEquals("2 sets", text(top(), "2 sets").getText().toString());
	}

	@Test
	public void deletingASetLeavesTheOtherExercisesPageWhole() throws Exception {
		begin();
		add("deadlift", "bench press");
		tap(row("Bench Press"));
		InputActivity input = go(InputActivity.class);
		menu(R.id.menu_input_add_set);
		settle();
		View pager = input.findViewById(R.id.view_pager_inputs);
		// A swipe of +200 px goes to the page before, the Deadlift page, the first of the two
		// exercises.
		swipe(pager, 200);
		assertTrue(shows(input, "1 of 2"));
		menu(R.id.menu_input_add_set);
		settle();
		popup(setMenu(0), "Delete set");
		settle();
		// The set added to Deadlift is deleted, leaving it with its first set only.
		assertFields("0 lb", "1 reps");

		swipe(pager, -200);
		settle();
		assertFields("0 lb", "1 reps", "0 lb", "1 reps");
		ListView list = inputList();
		// Back on Bench Press, both of its sets must still show, and every row must be taller than
		// 1 px, so that no row was left squashed by the delete on the other page.
		for (int i = 0; i < list.getChildCount(); i++) {
			assertTrue(list.getChildAt(i).getHeight() > 1);
		}
	}

	@Test
	public void advancedInputsAreAddedWithTheirOptionsAndRemoved() throws Exception {
		begin();
		doIt("pull-up");
		assertFields("1 reps");
		popup(setMenu(0), "Add advanced");
		settle();
		// Adding an advanced input gives a second field, starting at 0 in "+lb".
		assertFields("1 reps", "0 +lb");
		tap(field(1));
		keys("-kg", "2", "0", "Done");
		settle();
		assertFields("1 reps", "20 -kg");
		tap(field(1));
		keys("BW", "Done");
		settle();
		// With "BW" the field shows only "BW" and an empty unit.
		assertFields("1 reps", "BW ");
		popup(setMenu(0), "Remove advanced");
		settle();
		assertFields("1 reps");
	}

	@Test
	public void exerciseDetailsHistoryAndRecordsComeFromTheSubmittedWorkouts() throws Exception {
		// The Monday workout (3 days ago) has two sets, and the Thursday one (a day ago) has one,
		// both for exercise 1, the Bench Press opened below.
		serverWorkout("Monday", 3, new long[] { 1 }, 100, 5, 110, 5);
		serverWorkout("Thursday", 1, new long[] { 1 }, 105, 5);
		begin();
		doIt("bench press");
		tap(text(top(), "Bench Press"));
		ExerciseActivity exercise = go(ExerciseActivity.class);
		// Opened from the input screen, the exercise screen hides its add and "Do it" buttons.
		assertEquals(View.GONE, exercise.findViewById(R.id.linear_layout_exercise_buttons).getVisibility());
		waitShows(exercise, "Lie on a flat bench with your eyes under the bar.");
		// The records page starts loading beside History, and its answer comes while the user is away.
		text(exercise, "History").performClick();
		leaveAndComeBack();
		// History lists the newest workout first, each day name followed by its sets.
		assertEquals(asList("Thursday", "105 lb x 5 reps", "Monday", "100 lb x 5 reps", "110 lb x 5 reps"), page(exercise, 1));
		click("Records");
		List<String> records = asList("Monday", "100 lb x 5 reps", "110 lb x 5 reps");
		// Records shows only the Monday workout, with both of its sets.
		assertEquals(records, page(exercise, 2));
		// From Details and back, the records page's view is made again and gets the names again.
		click("Details");
		click("Records");
		assertEquals(records, page(exercise, 2));
		// After a turn the records page is built again on the new activity and still shows the
		// same records.
		assertEquals(records, page(turn(), 2));
	}

	/** The workout names and sets the exercise screen's page shows, once the server has answered. */
	private List<String> page(ExerciseActivity exercise, int tab) throws Exception {
		settle();
		ViewPager pager = (ViewPager) exercise.findViewById(R.id.view_pager_exercise);
		assertEquals(tab, pager.getCurrentItem());
		List<String> shown = new ArrayList<String>();
		for (Fragment f : exercise.getSupportFragmentManager().getFragments()) {
			if (f instanceof ExerciseHistoryFragment && f.getArguments().getInt("mode") == tab) {
				ListView list = (ListView) f.getView().findViewById(R.id.list_view_exercise);
				for (int row = 0; row < list.getChildCount(); row++) {
					// Each row must have been inflated with this very activity as its context.
					// After turn() that is the new activity, not the one before the turn.
					assertSame(exercise, list.getChildAt(row).getContext());
				}
				for (String text : shown(list)) {
					// Only the day names and set lines such as "100 lb x 5 reps" are kept, so
					// headers and other texts on the page are left out.
					if (text.matches("Monday|Thursday|.* x .*")) {
						shown.add(text);
					}
				}
			}
		}
		return shown;
	}

	@Test
	public void notesShowUnderTheSets() throws Exception {
		begin();
		doIt("bench press");
		menu(R.id.menu_input_add_note);
		// The note's text is typed into the confirmation dialog and accepted with OK.
		confirm("Slow negatives");
		waitShows(top(), "Slow negatives");
	}
}
