/*
 * Runs the app's workout tasks against the stub server and checks the rows they leave in the local
 * provider tables. Before each test, a newly registered user is logged in and the exercise tables
 * are loaded. The helpers newWorkout and addBenchPress run one task each and then read back the
 * newest _id, which the tests then pass on to later tasks. The tests cover adding a set, copying a
 * workout before deleting the original, and saving a routine on the server before adding it to
 * another workout.
 */
package com.melnerio.app.db.tasks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.melnerio.app.AppTestCase;
import com.melnerio.app.FitApp;
import com.melnerio.app.db.providers.WorkoutProvider;
import com.melnerio.app.model.Exercise;

import org.junit.Before;
import org.junit.Test;

import java.util.List;

import server.Store;

/**
 * The data layer's jobs, through the app's own tasks and providers: the exercise tables filled
 * from the server's list, workouts created, filled, copied and deleted, routines.
 */
public class WorkoutTasksTest extends AppTestCase {

	/**
	 * A fixed value that newWorkout passes to every CreateWorkoutTask, so all workouts here get
	 * the same one.
	 */
	private static final long DAY = 1700000000000L;
	/**
	 * The exercise id that addBenchPress and AddSetToExerciseTask pass as the exercise to add.
	 */
	private static final long BENCH_PRESS = 1;

	@Before
	public void logInAndLoadExercises() throws Exception {
		// The user is registered straight into the stub server's store, and its id and token
		// become the app's credentials before any task runs.
		Store.User user = server.store().register("ann", "ann@example.com", "secret");
		FitApp.setUserCredentials(user.id, user.token);
		// The exercise tables are filled for every test, because the add-exercise tasks below look
		// up exercise 1 in them.
		runTask(new PopulateExercisesTask(FitApp.getInstance()));
	}

	/**
	 * Takes the last _id the unfiltered query returns as the new workout, so it relies on rows
	 * coming back in insertion order.
	 */
	private static long newWorkout() throws Exception {
		runTask(new CreateWorkoutTask(), DAY);
		List<String> ids = column(WorkoutProvider.Workout.CONTENT_URI, "_id", null);
		return Long.parseLong(ids.get(ids.size() - 1));
	}

	/**
	 * Adds exercise 1 to the workout and returns the new action's id, which is the last row among
	 * that workout's actions.
	 */
	private static long addBenchPress(long workoutId) throws Exception {
		runTask(new AddExerciseToWorkoutTask(), workoutId, BENCH_PRESS);
		List<String> actions = column(WorkoutProvider.WorkoutAction.CONTENT_URI, "_id", "WorkoutId=?", "" + workoutId);
		return Long.parseLong(actions.get(actions.size() - 1));
	}

	@Test
	public void anExerciseGetsItsInputsAndAnotherSet() throws Exception {
		long action = addBenchPress(newWorkout());
		runTask(new AddSetToExerciseTask(), action, BENCH_PRESS);

		// The SetId of each effort row of the action, with one row per input of each set.
		List<String> sets = column(WorkoutProvider.WorkoutActionEffort.CONTENT_URI, "SetId", "WorkoutActionId=?", "" + action);
		// Weight and reps for each of the two sets.
		assertEquals(4, sets.size());
		// The first row and the last row carry different SetIds, so the added set got a new id
		// instead of reusing the first one.
		assertNotEquals(sets.get(0), sets.get(3));
		// A non-empty Description shows that the inputs were filled in when the exercise was
		// added.
		assertTrue(column(WorkoutProvider.WorkoutActionEffort.CONTENT_URI, "Description", "WorkoutActionId=?", "" + action).get(0).length() > 0);
	}

	@Test
	public void aCopyKeepsTheExercisesWhenTheOriginalIsDeleted() throws Exception {
		long original = newWorkout();
		long action = addBenchPress(original);
		// Stores 52.5 in the action's effort row with InputId 1, so the copy can be checked for
		// carrying over values as well as structure.
		android.content.ContentValues weight = new android.content.ContentValues();
		weight.put("Value", 52.5);
		FitApp.getInstance().getContentResolver().update(WorkoutProvider.WorkoutActionEffort.CONTENT_URI, weight,
				"WorkoutActionId=? AND InputId=1", new String[] { "" + action });

		runTask(new DuplicateWorkoutTask(), original);
		runTask(new DeleteWorkoutTask(), original);
		// Polled until exactly one workout remains, which should be the copy.
		waitFor(() -> column(WorkoutProvider.Workout.CONTENT_URI, "_id", null).size() == 1);

		String copy = column(WorkoutProvider.Workout.CONTENT_URI, "_id", null).get(0);
		assertNotEquals("" + original, copy);
		// The copy has a root group whose _id equals the workout's own id.
		assertEquals(1, column(WorkoutProvider.WorkoutGroup.CONTENT_URI, "_id", "_id=? AND IsRoot=1", copy).size());
		// The whole action table is queried unfiltered, so the single row left must be the copy's
		// action, since the original's action went with it.
		List<String> actions = column(WorkoutProvider.WorkoutAction.CONTENT_URI, "_id", null);
		assertEquals(1, actions.size());
		assertEquals(52.5, Double.parseDouble(column(WorkoutProvider.WorkoutActionEffort.CONTENT_URI, "Value",
				"WorkoutActionId=? AND InputId=1", actions.get(0)).get(0)), 0);
	}

	@Test
	public void aRoutineSavedOnTheServerFillsAnotherWorkout() throws Exception {
		long source = newWorkout();
		addBenchPress(source);
		// The source workout id is passed as a string, along with the routine name.
		runTask(new CreateRoutineTask(), "" + source, "Push day");
		// The routine is read back from the server's store to learn its server-side id.
		Store.Workout routine = server.store().workoutsOf(FitApp.getLoggedInUserId(), true).get(0);
		assertEquals("Push day", routine.name);

		long target = newWorkout();
		runTask(new AddRoutineToWorkoutTask(), target, routine.id);

		List<String> added = column(WorkoutProvider.WorkoutAction.CONTENT_URI, "_id", "WorkoutId=?", "" + target);
		assertEquals(1, added.size());
		// The SetIds under the routine's workout id, set against those of the copied action: the
		// disjoint check requires the copy to get fresh set ids.
		List<String> routineSets = column(WorkoutProvider.WorkoutActionEffort.CONTENT_URI, "SetId",
				"WorkoutActionId IN (SELECT _id FROM WorkoutAction WHERE WorkoutId=?)", "" + routine.id);
		List<String> copiedSets = column(WorkoutProvider.WorkoutActionEffort.CONTENT_URI, "SetId", "WorkoutActionId=?", added.get(0));
		assertTrue(copiedSets.size() > 0);
		assertTrue(java.util.Collections.disjoint(routineSets, copiedSets));
	}
}
