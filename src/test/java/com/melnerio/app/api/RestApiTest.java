package com.melnerio.app.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.melnerio.app.AppTestCase;
import com.melnerio.app.FitApp;
import com.melnerio.app.api.params.BaseParam;
import com.melnerio.app.api.response.BaseResponse;
import com.melnerio.app.api.response.FullWorkoutResponse;
import com.melnerio.app.api.response.LoginResponse;
import com.melnerio.app.api.response.StreamItemList;
import com.melnerio.app.db.providers.WorkoutProvider;
import com.melnerio.app.db.tasks.AddExerciseToWorkoutTask;
import com.melnerio.app.db.tasks.CreateWorkoutTask;
import com.melnerio.app.db.tasks.LogoutTask;
import com.melnerio.app.db.tasks.SyncWorkouts;
import com.melnerio.app.db.tasks.UpdateWorkoutTask;
import com.melnerio.app.db.tasks.WorkoutHelper;
import com.melnerio.app.model.FullWorkout;
import com.melnerio.app.model.StreamItem;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * The REST client as the app builds it, against the stub server.
 */
public class RestApiTest extends AppTestCase {

	static <T> Callback<T> into(final AtomicReference<Object> result) {
		return new Callback<T>() {
			public void success(T data, Response response) { result.set(data); }
			public void failure(RetrofitError error) { result.set(error); }
		};
	}

	static <T> ApiCallback<T> apiInto(final AtomicReference<Object> result) {
		return new ApiCallback<T>() {
			public void onSuccess(T data, Response response) { result.set(data); }
			public void onFailure(RetrofitError error, BaseResponse data, Response response) { result.set(data != null ? data : error); }
		};
	}

	static Object await(AtomicReference<Object> result) throws Exception {
		waitFor(() -> result.get() != null);
		return result.get();
	}

	@Test
	public void logInChecksThePasswordAndLoadsTheUsersData() throws Exception {
		server.store().register("bob", "bob@example.com", "right");
		AtomicReference<Object> wrong = new AtomicReference<Object>();
		FitApp.getApi().loginWithUsername("bob", "wrong", into(wrong));
		assertTrue(((LoginResponse) await(wrong)).getError() != null);
		AtomicReference<Object> right = new AtomicReference<Object>();
		FitApp.getApi().loginWithUsername("bob", "right", into(right));
		assertNull(((LoginResponse) await(right)).getError());

		logIn("ann");
		assertEquals("ann", FitApp.getUserProfile().username);
		assertTrue(FitApp.getUserSettings() != null && FitApp.hasExercises());
	}

	@Test
	public void aRefusedTokenLogsTheUserOut() throws Exception {
		logIn("ann");
		FitApp.setUserCredentials(FitApp.getUserId_2(), "not-a-token");
		AtomicReference<Object> result = new AtomicReference<Object>();
		FitApp.getApi().getStream(FitApp.getUserId_2(), "you", null, apiInto(result));
		assertEquals("invalid token credentials", ((BaseResponse) await(result)).getError());
		assertFalse(FitApp.hasUserCredentials());
		assertEquals(com.melnerio.app.activities.MainActivity.class.getName(),
				shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void aSubmittedWorkoutComesBackWithTheSync() throws Exception {
		logIn("ann");
		runTask(new CreateWorkoutTask(), System.currentTimeMillis());
		final long local = Long.parseLong(column(WorkoutProvider.Workout.CONTENT_URI, "_id", null).get(0));
		runTask(new AddExerciseToWorkoutTask(), local, 1L);

		// As TrackWorkoutActivity submits: the local tree is posted, the server's copy stored.
		AtomicReference<Object> tree = new AtomicReference<Object>();
		new Thread(() -> tree.set(WorkoutHelper.getJsonWorkouts(local).get(0))).start();
		FullWorkout workout = (FullWorkout) await(tree);
		AtomicReference<Object> submitted = new AtomicReference<Object>();
		FitApp.getApi().submitWorkout(FitApp.getUserId_2(), new BaseParam(workout), apiInto(submitted));
		FullWorkout stored = ((FullWorkoutResponse) await(submitted)).getWorkout();
		runTask(new UpdateWorkoutTask(), workout, stored);
		assertEquals(1, server.store().workoutsOf(FitApp.getUserId_2(), false).size());

		runTask(new LogoutTask());
		assertTrue(column(WorkoutProvider.Workout.CONTENT_URI, "_id", null).isEmpty());
		AtomicReference<Object> synced = new AtomicReference<Object>();
		runTask(new SyncWorkouts(success -> synced.set(success)));
		assertEquals(true, await(synced));
		assertEquals(List.of("" + stored.getId()), column(WorkoutProvider.Workout.CONTENT_URI, "_id", null));
		assertEquals(1, column(WorkoutProvider.WorkoutAction.CONTENT_URI, "_id", null).size());
	}

	@Test
	public void aPostedStatusShowsInTheUsersFeed() throws Exception {
		logIn("ann");
		AtomicReference<Object> posted = new AtomicReference<Object>();
		FitApp.getApi().postStatus(FitApp.getUserId_2(), "Leg day", null, null, into(posted));
		await(posted);
		AtomicReference<Object> feed = new AtomicReference<Object>();
		FitApp.getApi().getStream(FitApp.getUserId_2(), "you", null, apiInto(feed));
		assertEquals("Leg day", ((StreamItemList) await(feed)).getItems().get(0).getStatusText());
	}
}
