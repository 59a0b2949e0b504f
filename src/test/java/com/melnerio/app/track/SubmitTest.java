/*
 * Tests of submitting a workout from its screen. Each test first logs one Bench Press set of 135
 * lb x 5 reps. The server's stored workout is read back through its JSON, and the home screen's
 * card is checked for points, the "First Workout" text and a link to the workout's stream entry.
 * With the server stopped, submitting keeps the workout screen open. A later submit to a server
 * restarted on the same port with the same store then succeeds.
 */
package com.melnerio.app.track;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.melnerio.app.R;
import com.melnerio.app.activities.StreamEntryActivity;
import com.melnerio.app.activities.TrackWorkoutActivity;

import org.junit.Test;

import server.StubServer;
import server.Store;

/**
 * Submitting a workout.
 */
public class SubmitTest extends TrackTestCase {

	/** Logs in and logs a Bench Press set of 135 lb x 5 reps in a new workout; back on its screen. */
	private TrackWorkoutActivity workoutWithASet() throws Exception {
		openHome();
		TrackWorkoutActivity workout = newWorkout();
		doIt("bench press");
		tap(field(0));
		keys("1", "3", "5", "Done");
		tap(field(1));
		keys("5", "Done");
		close();
		return workout;
	}

	/** The description the server gave the first set of the workout it holds. */
	private String firstSet() {
		// The path leads to the first child of the root group, then its exercise, then its first
		// set's "description_string".
		return serverWorkouts().get(0).rootGroup.get("children").get(0).get("exercise").get("sets").get(0).get("description_string").asText();
	}

	@Test
	public void theServerStoresTheWorkoutAndItsCardShowsPointsAwardsAndItsEntry() throws Exception {
		workoutWithASet();
		submit();
		back();

		Store.Workout stored = serverWorkouts().get(0);
		// "Workout A" is the name given to a day's first new workout.
		assertEquals("Workout A", stored.name);
		assertEquals("135 lb x 5 reps", firstSet());
		waitShows(home, "First Workout");
		assertTrue(shows(home, "Total points"));
		assertTrue(shows(home, Integer.toString(stored.points)));

		waitShows(home, "0 props and comments");
		click("0 props and comments");
		StreamEntryActivity entry = go(StreamEntryActivity.class);
		// The entry screen is opened with the stored workout's id as its "workoutId" extra.
		assertEquals(stored.id, entry.getIntent().getLongExtra("workoutId", 0));
		waitShows(entry, "135 lb x 5 reps");
	}

	@Test
	public void withTheServerDownTheWorkoutIsKeptToBeSubmittedLater() throws Exception {
		TrackWorkoutActivity workout = workoutWithASet();
		Store store = server.store();
		int port = server.port();
		server.stop();
		submit();
		waitShows(workout, "The workout will be submitted later.");
		assertFalse(workout.isFinishing());

		// The restarted server uses the same port and store, so the app reaches it at the same
		// address and finds the same data.
		server = StubServer.start(port, store);
		submit();
		back();
		assertEquals("135 lb x 5 reps", firstSet());
		waitShows(home, "Total points");
	}
}
