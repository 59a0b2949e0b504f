package com.melnerio.app.db.tasks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.os.AsyncTask;

import com.melnerio.app.AppTestCase;
import com.melnerio.app.FitApp;
import com.melnerio.app.db.providers.ExerciseProvider;
import com.melnerio.app.db.providers.WorkoutProvider;
import com.melnerio.app.model.Exercise;

import org.junit.Before;
import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

import server.Store;

/**
 * The data layer's jobs, through the app's own tasks and providers: the exercise tables filled
 * from the server's list, workouts created, filled, copied and deleted, routines.
 */
public class WorkoutTasksTest extends AppTestCase {

	private static final long DAY = 1700000000000L;
	private static final long BENCH_PRESS = 1;

	@Before
	public void logInAndLoadExercises() throws Exception {
		Store.User user = server.store().register("ann", "ann@example.com", "secret");
		FitApp.setUserCredentials(user.id, user.token);
		run(new PopulateExercisesTask(FitApp.getInstance()));
	}

	static <P> void run(final AsyncTask<P, ?, ?> task, P... params) throws Exception {
		((com.melnerio.app.utils.ThreadPoolAsyncTask<P, ?, ?>) task).executeOnCustomExecutor(params);
		waitFor(() -> task.getStatus() == AsyncTask.Status.FINISHED);
	}

	static List<String> column(android.net.Uri uri, String column, String selection, String... args) {
		Cursor cursor = FitApp.getInstance().getContentResolver().query(uri, new String[] { column }, selection, args, column);
		List<String> values = new ArrayList<String>();
		while (cursor.moveToNext()) {
			values.add(cursor.getString(0));
		}
		cursor.close();
		return values;
	}

	@Test
	public void exerciseTablesHoldTheServersListOnceAfterReloading() throws Exception {
		int options = column(ExerciseProvider.ExerciseOptions.CONTENT_URI, "_id", null).size();
		server.setExerciseVersion(2, true);
		run(new PopulateExercisesTask(FitApp.getInstance()));

		assertTrue(FitApp.hasExercises());
		assertEquals(server.store().exercises.size(), column(ExerciseProvider.Exercises.CONTENT_URI, "ExerciseId", null).size());
		assertTrue(options > 0);
		assertEquals(options, column(ExerciseProvider.ExerciseOptions.CONTENT_URI, "_id", null).size());
	}

	@Test
	public void aDayTakesThreeWorkoutsNamedAToC() throws Exception {
		for (int i = 0; i < 4; i++) {
			run(new CreateWorkoutTask(), DAY);
		}
		List<String> names = column(WorkoutProvider.Workout.CONTENT_URI, "Name", null);
		assertEquals(3, names.size());
		assertTrue(names.get(0).endsWith("A") && names.get(1).endsWith("B") && names.get(2).endsWith("C"));
	}
}
