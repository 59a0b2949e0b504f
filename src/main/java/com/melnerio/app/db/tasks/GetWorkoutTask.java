/*
 * Loads the full workouts for the given ids through WorkoutHelper and posts them in a
 * GetWorkoutEvent once loading finishes.
 */
package com.melnerio.app.db.tasks;

import com.melnerio.app.model.FullWorkout;
import com.melnerio.app.utils.SpaceShip;

import java.util.ArrayList;

public class GetWorkoutTask extends DatabaseTask<Long, Void, ArrayList<FullWorkout>> {
	
	@Override
	protected ArrayList<FullWorkout> doInBackground(Long... params) {
		// An explicit check turns a null id array into an exception that names this task.
		if(params == null) {
			throw new NullPointerException(getClass().getSimpleName() + " requires params.");
		}
		return WorkoutHelper.getJsonWorkouts(params);
	}
	
	@Override
	protected void onPostExecute(ArrayList<FullWorkout> result) {
		SpaceShip.hail(new GetWorkoutEvent(result));
		super.onPostExecute(result);
	}

	public static class GetWorkoutEvent {
		private ArrayList<FullWorkout> fullWorkouts;

		public GetWorkoutEvent(ArrayList<FullWorkout> fullWorkouts) {
			this.fullWorkouts = fullWorkouts;
		}

		public ArrayList<FullWorkout> getWorkouts() {
			return fullWorkouts;
		}
	}
}
