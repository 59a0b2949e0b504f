/*
 * Tests of the exercise chooser and what it adds to a new workout. The search list finds exercises
 * by loose spellings, and its "+" adds one while staying open. The exercise screen's add and "Do
 * it" buttons each add the exercise, and "Do it" leads to the input screen. The A to Z, Popular
 * and Recent lists are checked with their section headers, and a routine stored on the server is
 * added through the routines screen. The screens are opened and closed through TrackTestCase's
 * stack of controllers, and list rows are read through the list's adapter.
 */
package com.melnerio.app.track;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.melnerio.app.R;
import com.melnerio.app.activities.ExerciseActivity;
import com.melnerio.app.activities.InputActivity;
import com.melnerio.app.activities.RoutinesActivity;
import com.melnerio.app.activities.TrackWorkoutActivity;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

/**
 * Adding exercises and routines to a workout.
 */
public class AddExerciseTest extends TrackTestCase {

	/** The exercise names the list shows, in order (section letters as "[A]"). */
	private static List<String> names(ListView list) {
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < list.getCount(); i++) {
			// Each row is made by the adapter with no recycled view, so rows off screen are read
			// too. A row without the title view is taken as a section header and written as "[A]".
			View row = list.getAdapter().getView(i, null, list);
			TextView name = (TextView) row.findViewById(R.id.font_view_title_search_list_item);
			names.add(name != null ? name.getText().toString()
					: "[" + ((TextView) row.findViewById(R.id.font_view_group_section)).getText() + "]");
		}
		return names;
	}

	private static List<String> withoutSections(List<String> names) {
		List<String> exercises = new ArrayList<String>();
		for (String name : names) {
			if (!name.startsWith("[")) {
				exercises.add(name);
			}
		}
		return exercises;
	}

	/** The first item shown in the action bar (the screen's search icon). */
	private static View actionItem(View v) {
		// Action bar items are matched by simple class name, so a view of that name from either
		// the framework or a support library matches. The tree is searched depth first, and the
		// first visible item wins.
		if (v.getClass().getSimpleName().equals("ActionMenuItemView") && v.getVisibility() == View.VISIBLE) {
			return v;
		}
		if (v instanceof android.view.ViewGroup) {
			for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) {
				View found = actionItem(((android.view.ViewGroup) v).getChildAt(i));
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	@Test
	public void searchFindsByFuzzyNamesAddsWithThePlusAndDoItOpensTheSets() throws Exception {
		openHome();
		newWorkout();
		ListView list = list("Search");
		// "bech prss" misspells both words, yet Bench Press comes first.
		search("bech prss");
		assertEquals("Bench Press", names(list).get(0));
		list.getChildAt(0).findViewById(R.id.button_add_exercise).performClick();
		waitShows(top(), "Bench Press added to the workout");
		assertFalse(top().isFinishing());

		search("db curl");
		assertEquals("Dumbbell Curl", names(list).get(0));
		list.getChildAt(0).performClick();
		ExerciseActivity exercise = go(ExerciseActivity.class);
		exercise.findViewById(R.id.button_exercise_add).performClick();
		waitShows(exercise, "Dumbbell Curl added to the workout");
		assertFalse(exercise.isFinishing());
		exercise.findViewById(R.id.button_exercise_do_it).performClick();
		// Each back waits for the top screen to finish by itself. After "Do it", the exercise
		// screen, the search list and the chooser finish in turn, leaving the workout screen.
		back();
		back();
		back();
		// Dumbbell Curl shows twice: once from the add button and once from "Do it".
		assertRows("Bench Press", "Dumbbell Curl", "Dumbbell Curl");
		InputActivity input = go(InputActivity.class);
		assertFields("0 lb", "1 reps");
		assertTrue(shows(input, "Dumbbell Curl"));
		// The input screen opens on the exercise that "Do it" added, the third of three.
		assertTrue(shows(input, "3 of 3"));
	}

	@Test
	public void exercisesAreListedFromAToZPopularAndRecentAndSearchedThere() throws Exception {
		// The workout done a day ago holds the exercises with ids 3 and 5, which the Recent list
		// then shows as Barbell Row and Deadlift.
		serverWorkout("Monday", 1, new long[] { 3, 5 }, 100, 5);
		openHome();
		newWorkout();
		List<String> all = names(list("A to Z"));
		assertEquals(asList("[A]", "Air Squat", "[B]", "Barbell Row", "Bench Press", "Burpee", "[C]"), all.subList(0, 7));

		tap(actionItem(top().getWindow().getDecorView()));
		ListView list = (ListView) top().findViewById(R.id.list_view_search_exercise);
		search("deadlift");
		assertEquals(asList("Deadlift", "Romanian Deadlift"), names(list).subList(0, 2));
		close();
		assertEquals(asList("Bench Press", "Cycling", "Deadlift", "Dumbbell Curl", "Lat Pulldown", "Leg Press", "Overhead Press",
				"Plank", "Pull-Up", "Push-Up", "Rowing Machine", "Running", "Squat"), withoutSections(names(list("Popular"))));
		close();
		ListView recent = list("Recent");
		assertEquals(asList("[B]", "Barbell Row", "[D]", "Deadlift"), names(recent));
		// Child 1 is the Barbell Row row; child 0 is its "[B]" header.
		recent.getChildAt(1).findViewById(R.id.button_add_exercise).performClick();
		waitShows(top(), "Barbell Row added to the workout");
	}

	@Test
	public void aRoutineFromTheServerIsAddedToTheWorkout() throws Exception {
		// The routine has exercises 2 and 1, each with two sets of 100 lb x 5. These become the
		// Squat and Bench Press rows below, each showing "2 sets".
		serverRoutine("Full body", new long[] { 2, 1 }, 100, 5, 100, 5);
		openHome();
		TrackWorkoutActivity workout = newWorkout();
		click("Routines");
		RoutinesActivity routines = go(RoutinesActivity.class);
		waitShows(routines, "Full body");
		tap(text(routines, "Full body"));
		// The routine's confirmation dialog is accepted without typing anything.
		confirm(null);
		back();
		back();
		assertRows("Squat", "Bench Press");
		waitShows(workout, "2 sets");
		// The workout takes the routine's name as its title.
		assertEquals("Full body", workout.getSupportActionBar().getTitle());
	}
}
