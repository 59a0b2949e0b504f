/*
 * Saves a stored workout as a named routine. It loads the workout by id, renames it and creates it
 * on the server. The copy the server returns is then inserted locally as a submitted routine, and
 * a success message is shown. Bad parameters or anything other than exactly one stored workout
 * stop silently. A rejected or failed call, or a database error, hails an error message.
 */
package com.melnerio.app.db.tasks;

import android.content.ContentProviderOperation;

import com.melnerio.app.FitApp;
import com.melnerio.app.R;
import com.melnerio.app.api.params.BaseParam;
import com.melnerio.app.api.response.FullWorkoutResponse;
import com.melnerio.app.event.CroutonEvent;
import com.melnerio.app.model.FullWorkout;
import com.melnerio.app.utils.ApiHelper;
import com.melnerio.app.utils.CroutonHelper;
import com.melnerio.app.utils.SpaceShip;
import com.melnerio.app.utils.StringHelper;

import java.util.ArrayList;

import retrofit.RetrofitError;

public class CreateRoutineTask extends DatabaseTask<String, Void, Void>
{

	/**
	 * Positions within the two string parameters: the workout id, then the routine name.
	 */
	private static final int WORKOUT_ID = 0,
			ROUTINE_NAME = 1;

	@Override
	protected Void doInBackground(String... params)
	{
		if ((params == null) || (params.length != 2))
		{
			return null;
		}
		long workout = Long.valueOf(params[WORKOUT_ID]);
		ArrayList<FullWorkout> routines =
			WorkoutHelper.getJsonWorkouts(workout);
		// Zero or several matching workouts stop the task without a message.
		if (routines.size() != 1)
		{
			return null;
		}
		FullWorkout routine = routines.get(0);
		routine.setWorkoutName(params[ROUTINE_NAME]);
		try
		{
			FullWorkoutResponse routineResponse =
				FitApp.getApi().createRoutine(ApiHelper.getUserId(),
					new BaseParam(routine));
			if (!success(routineResponse))
			{
				return null;
			}
			// From here on the object stored is the workout the server returned, not the local
			// one.
			routine = routineResponse.getWorkout();
		}
		catch (RetrofitError e)
		{
			return failed(e);
		}
		// The type is set only on the local copy, after the server call. It is stored as the
		// server's, like the routines a sync downloads.
		routine.setType(FullWorkout.WorkoutType.ROUTINE);
		// 2 marks the routine as already on the server; ChangeWorkoutNameTask reads that value to
		// decide on an API call.
		routine.setSubmitted(2);
		ArrayList<ContentProviderOperation> ops =
			WorkoutHelper.insertWorkoutToDatabase(routine);
		if (!applyBatch("com.melnerio.provider.WorkoutProvider", ops))
		{
			failed(FitApp.getInstance().getString(R.string.error_database_access_fail));
			return null;
		}
		String success =
			FitApp.getInstance().getString(
				R.string.track_workout_save_routine_success,
				routine.getWorkoutName());
		SpaceShip.hail(new CroutonEvent(success, CroutonHelper.STYLE_INFO));
		return null;
	}

	/**
	 * True only for a non-null, successful response. Otherwise it hails the server's error text,
	 * or the standard API message when there is none.
	 */
	private boolean success(FullWorkoutResponse routineResponse)
	{
		if ((routineResponse != null) &&
			(routineResponse.isSuccess()))
		{
			return true;
		}
		else if (routineResponse != null)
		{
			failed(routineResponse.getError());
		}
		else
		{
			failed(new String());
		}
		return false;
	}

	/**
	 * Logs the stack trace and shows the standard API error. It returns null so doInBackground can
	 * return its result directly.
	 */
	private Void failed(RetrofitError e)
	{
		e.printStackTrace();
		failed(new String());
		return null;
	}

	private void failed(String error)
	{
		String s = error;
		// A null or empty message is replaced by the standard API error string.
		if (StringHelper.isNullOrEmpty(s))
		{
			s =
				FitApp.getInstance().getString(
					R.string.api_standard_error);
		}
		SpaceShip.hail(new CroutonEvent(s, CroutonHelper.STYLE_ERROR));
	}
}
