/*
 * Renames a stored workout in the background, given the new name and the workout id as strings.
 * doInBackground loads the workout from the database and sets the new name and the current time on
 * it. If its Submitted value is 2 or more, it first renames the server's copy and takes the
 * server's update time before writing locally; otherwise it writes locally at once. The local
 * write updates the workout, its root group and its action rows in one batch. It then hails events
 * that hide the action bar spinner and report success or failure.
 */
package com.melnerio.app.db.tasks;

import android.content.ContentProviderOperation;

import com.melnerio.app.FitApp;
import com.melnerio.app.R;
import com.melnerio.app.api.params.BaseParam;
import com.melnerio.app.api.response.FullWorkoutResponse;
import com.melnerio.app.db.providers.WorkoutProvider;
import com.melnerio.app.event.ActionBarSpinnerEvent;
import com.melnerio.app.event.CroutonEvent;
import com.melnerio.app.model.FullWorkout;
import com.melnerio.app.utils.ApiHelper;
import com.melnerio.app.utils.CroutonHelper;
import com.melnerio.app.utils.SpaceShip;
import com.melnerio.app.utils.TimeHelper;

import java.util.ArrayList;

import retrofit.RetrofitError;

public class ChangeWorkoutNameTask extends DatabaseTask<String, Void, Void>
{

	/**
	 * Holds the requested name from the first parameter once doInBackground starts.
	 */
	private String newName;

	@Override
	protected String getTag()
	{
		return ChangeWorkoutNameTask.class.getSimpleName();
	}

	@Override
	protected Void doInBackground(String... params)
	{
		// Shows the spinner first; the server and database branches below hide it again when they
		// finish or fail.
		SpaceShip.hail(new ActionBarSpinnerEvent(true));
		// Expects exactly two strings: the new name, then the workout id as a decimal long.
		if (params.length != 2) throw new IllegalStateException("Incorrect parameters");
		newName = params[0];
		// Only the first workout returned for the id is used; an empty result makes get(0) throw
		// IndexOutOfBoundsException.
		FullWorkout workout =
			WorkoutHelper.getJsonWorkouts(Long.
				valueOf(params[1])).get(0);
		// Values of 2 and above are treated as already sent to the server, so the rename must go
		// through the API first; lower values stay local.
		boolean hasBeenSubmitted = workout.getSubmitted() >= 2;
		workout.setWorkoutName(newName);
		// On the local path this time becomes LastUpdated; on the server path it is replaced by
		// the server's update time.
		workout.setUpdatedTimestamp(System.currentTimeMillis());
		if (hasBeenSubmitted) changeServerName(workout, newName);
		else changeDatabaseName(workout);
		return null;
	}

	/**
	 * Renames and resends the server's own copy rather than the local one. Local rows change only
	 * if the update reports success, and they take the server's updated time, converted to millis.
	 */
	private void changeServerName(FullWorkout localWorkout, String newName)
	{
		long userId = ApiHelper.getUserId();
		try
		{
			FullWorkoutResponse serverResponse =
				FitApp.getApi().getWorkoutByIdOnThread(userId,
					localWorkout.getId());
			FullWorkout serverWorkout = serverResponse.getWorkout();
			serverWorkout.setWorkoutName(newName);
			FullWorkoutResponse apiResponse =
				FitApp.getApi().updateWorkoutOnThread(userId,
					serverWorkout.getId(), new BaseParam(serverWorkout));
			// On a rejected update the local name is left as it was, and only the error message
			// and spinner events go out.
			if (apiResponse.isSuccess())
			{
				long time =
					TimeHelper.convertServerTimeToMillis(apiResponse.
						getWorkout().getUpdatedTimestamp());
				localWorkout.setUpdatedTimestamp(time);
				changeDatabaseName(localWorkout);
			}
			else
			{
				SpaceShip.hail(new CroutonEvent(
					R.string.event_failed_changed_workout_name,
					CroutonHelper.STYLE_ERROR));
				SpaceShip.hail(new ActionBarSpinnerEvent(false));
			}
		}
		catch (RetrofitError e)
		{
			// Network or HTTP errors from either API call end the same way as a rejected update.
			SpaceShip.hail(new CroutonEvent(
				R.string.event_failed_changed_workout_name,
				CroutonHelper.STYLE_ERROR));
			SpaceShip.hail(new ActionBarSpinnerEvent(false));
		}
	}

	/**
	 * Builds three updates keyed by ids. Workout.Name gets the new name. The WorkoutGroup row with
	 * the root group's id gets that group's current name. Every WorkoutAction row of the workout
	 * gets LastUpdated, converted from the workout's updated timestamp.
	 */
	private void changeDatabaseName(FullWorkout workout)
	{
		ArrayList<ContentProviderOperation> ops =
			new ArrayList<ContentProviderOperation>();
		// Workout Name
		ops.add(ContentProviderOperation.
			newUpdate(WorkoutProvider.Workout.CONTENT_URI).withSelection(
				"_id=?",
				new String[]{Long.
					toString(workout.getId())}).
			withValue("Name",
				workout.getWorkoutName()).build());
		// Group Name
		ops.add(ContentProviderOperation.
			newUpdate(WorkoutProvider.WorkoutGroup.CONTENT_URI).
			withSelection("_id=?",
				new String[]{Long.
					toString(workout.getGroupRoot().getId())}).
			withValue("GroupName",
				workout.getGroupRoot().getName()).
			build());
		// Last updated
		ops.add(ContentProviderOperation.
			newUpdate(WorkoutProvider.WorkoutAction.CONTENT_URI).
			withSelection("WorkoutId=?",
				new String[]{Long.
					toString(workout.getId())}).
			withValue("LastUpdated",
				TimeHelper.convertServerTimeTOLastUpdate(workout.
					getUpdatedTimestamp())).
			build());
		// If the batch fails, ChangedNameEvent and the success message are not hailed.
		if (!applyBatch("com.melnerio.provider.WorkoutProvider", ops))
		{
			SpaceShip.hail(new CroutonEvent(
				R.string.event_failed_changed_workout_name,
				CroutonHelper.STYLE_ERROR));
			SpaceShip.hail(new ActionBarSpinnerEvent(false));
			return;
		}
		SpaceShip.hail(new ActionBarSpinnerEvent(false));
		SpaceShip.hail(new ChangedNameEvent(workout.getWorkoutName()));
		SpaceShip.hail(new CroutonEvent(
			R.string.event_success_changed_workout_name,
			CroutonHelper.STYLE_INFO));
	}

	/**
	 * Carries the name just stored; it is hailed only after the local batch succeeds.
	 */
	public static class ChangedNameEvent
	{

		private String newName;

		public ChangedNameEvent(String newName)
		{
			this.newName = newName;
		}

		public String getNewName()
		{
			return newName;
		}
	}
}
