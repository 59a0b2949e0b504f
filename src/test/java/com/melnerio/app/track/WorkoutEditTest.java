/*
 * Exercises the editing flows of the workout tracking screen through the helpers inherited from
 * TrackTestCase. Each test opens the home screen, creates a workout or opens a card, then drives
 * menus, popups and dialogs. It checks the result as row order, workout card titles, shown
 * messages or the server store's records. Workouts on the server are seeded with serverWorkout and
 * read back through server.store().
 */
package com.melnerio.app.track;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.melnerio.app.R;
import com.melnerio.app.activities.ChooseExerciseActivity;
import com.melnerio.app.activities.RoutinesActivity;
import com.melnerio.app.activities.TrackWorkoutActivity;

import org.junit.Test;

import server.Store;

/**
 * Editing a workout on TrackWorkoutActivity: its exercises, the workout itself, saving it as a
 * routine.
 */
public class WorkoutEditTest extends TrackTestCase {

	/**
	 * Opens the overflow popup of the row shown as exercise and picks item; rows go by display
	 * names such as "Bench Press", while add takes search text such as "bench press".
	 */
	private void overflow(String exercise, String item) throws Exception {
		popup(row(exercise).findViewById(R.id.button_overflow_workout_list_item), item);
	}

	@Test
	public void exercisesAreDuplicatedAndDeleted() throws Exception {
		openHome();
		newWorkout();
		add("bench press", "deadlift");
		overflow("Bench Press", "Duplicate");
		assertRows("Bench Press", "Bench Press", "Deadlift");
		overflow("Deadlift", "Delete");
		assertRows("Bench Press", "Bench Press");
	}

	@Test
	public void exercisesAreReorderedByDragAndKeepTheOrder() throws Exception {
		openHome();
		newWorkout();
		add("bench press", "deadlift", "lunge");
		menu(R.id.menu_tracking_workout_reorder);
		// Dropping Bench Press on the last row moves it to the end, so Bench Press, Deadlift,
		// Dumbbell Lunge becomes Deadlift, Dumbbell Lunge, Bench Press.
		drag("Bench Press", "Dumbbell Lunge");
		backKey();
		assertRows("Deadlift", "Dumbbell Lunge", "Bench Press");

		// Closing and reopening the card shows the new order was stored, not only displayed.
		close();
		openCard("Workout A");
		assertRows("Deadlift", "Dumbbell Lunge", "Bench Press");
	}

	@Test
	public void aSubmittedWorkoutKeepsItsNewOrder() throws Exception {
		// Seeds a server workout whose exercise ids 1, 2, 3 appear as Bench Press, Squat,
		// Deadlift.
		serverWorkout("Monday", 0, new long[] { 1, 2, 3 }, 100, 5);
		openHome();
		openCard("Monday");
		assertRows("Bench Press", "Squat", "Deadlift");
		menu(R.id.menu_tracking_workout_reorder);
		drag("Bench Press", "Deadlift");
		backKey();

		close();
		openCard("Monday");
		assertRows("Squat", "Deadlift", "Bench Press");
	}

	@Test
	public void exercisesAreGroupedIntoASupersetAndMovedOut() throws Exception {
		openHome();
		newWorkout();
		add("bench press", "deadlift", "lunge");
		overflow("Deadlift", "Group");
		pick("New group");
		// A new group's header follows the ungrouped rows with its members below it, and a member
		// removed from the group is placed just above that header.
		assertRows("Bench Press", "Dumbbell Lunge", "[Group A]", "Deadlift");
		overflow("Dumbbell Lunge", "Group");
		pick("Group A");
		assertRows("Bench Press", "[Group A]", "Deadlift", "Dumbbell Lunge");
		overflow("Deadlift", "Group");
		pick("Remove from Group A");
		assertRows("Bench Press", "Deadlift", "[Group A]", "Dumbbell Lunge");
	}

	@Test
	public void aWorkoutIsRenamedDuplicatedAndDeletedWithUndo() throws Exception {
		openHome();
		newWorkout();
		add("bench press");
		menu(R.id.menu_tracking_workout_change_name);
		confirm("Push day");
		waitShows(top(), "Workout name changed.");
		assertEquals("Push day", ((TrackWorkoutActivity) top()).getSupportActionBar().getTitle());

		menu(R.id.menu_tracking_workout_dup);
		waitShows(top(), "Workout duplicated.");

		menu(R.id.menu_tracking_workout_delete);
		// The delete dialog takes no text, so confirm gets null.
		confirm(null);
		back();
		// Only the duplicate card is left; clicking the deletion message restores the deleted
		// workout, giving two cards with the same name.
		assertCards("Push day");
		waitShows(home, "Workout deleted.");
		click("Workout deleted.");
		assertCards("Push day", "Push day");
	}

	@Test
	public void aNameGivenBeforeAnyExerciseIsKeptWhenTheWorkoutIsSubmitted() throws Exception {
		openHome();
		newWorkout();
		close();
		menu(R.id.menu_tracking_workout_change_name);
		// The rename happens before any exercise exists, and the submitted workout must still
		// carry it.
		confirm("Push day");
		waitShows(top(), "Workout name changed.");
		menu(R.id.menu_tracking_workout_add);
		go(ChooseExerciseActivity.class);
		add("bench press");
		submit();
		back();
		assertEquals("Push day", serverWorkouts().get(0).name);
		assertCards("Push day");
	}

	@Test
	public void aSubmittedWorkoutIsRenamedAndDeletedOnTheServer() throws Exception {
		Store.Workout monday = serverWorkout("Monday", 0, new long[] { 1 }, 100, 5);
		openHome();
		openCard("Monday");
		menu(R.id.menu_tracking_workout_change_name);
		confirm("Chest day");
		waitShows(top(), "Workout name changed.");
		assertEquals("Chest day", server.store().workouts.get(monday.id).name);
		waitGone(top(), "Workout name changed.");

		menu(R.id.menu_tracking_workout_delete);
		confirm(null);
		back();
		// The deletion reaches the server at once, and the undo afterwards brings back the renamed
		// card.
		assertNull(server.store().workouts.get(monday.id));
		assertCards();
		waitShows(home, "Workout deleted.");
		click("Workout deleted.");
		assertCards("Chest day");
	}

	@Test
	public void aWorkoutIsSavedAsARoutineOnTheServerAndListed() throws Exception {
		openHome();
		newWorkout();
		add("bench press", "deadlift");
		menu(R.id.menu_tracking_workout_save_routine);
		confirm("Strength");
		waitShows(top(), "Routine Strength saved.");
		// workoutsOf with true lists the user's routines, and the first one must have the entered
		// name.
		assertEquals("Strength", server.store().workoutsOf(server.store().userByUsername(USER).id, true).get(0).name);

		menu(R.id.menu_tracking_workout_add);
		go(ChooseExerciseActivity.class);
		click("Routines");
		RoutinesActivity routines = go(RoutinesActivity.class);
		waitShows(routines, "Strength");
	}

	@Test
	public void aRoutineSavedTodayTakesNoneOfTheDaysWorkouts() throws Exception {
		openHome();
		newWorkout();
		add("bench press");
		menu(R.id.menu_tracking_workout_save_routine);
		confirm("Strength");
		waitShows(top(), "Routine Strength saved.");
		close();
		// Saving a routine uses no workout name of the day, so the next new workouts are still B
		// and C and only three cards appear.
		assertEquals("Workout B", newWorkout().getSupportActionBar().getTitle());
		close();
		close();
		assertEquals("Workout C", newWorkout().getSupportActionBar().getTitle());
		close();
		close();
		assertCards("Workout A", "Workout B", "Workout C");
	}
}
