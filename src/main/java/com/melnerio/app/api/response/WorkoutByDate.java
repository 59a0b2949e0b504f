/*
 * Holds a list of date strings and a list of workout ids, both supplied by the caller. Both lists
 * are stored as given, so later changes by the caller show through the getters.
 */
package com.melnerio.app.api.response;

import java.util.ArrayList;

public class WorkoutByDate extends BaseResponse {
	private static final long serialVersionUID = 5464197034182572009L;

	private ArrayList<String> dates;
	private ArrayList<Long> workoutIds;

	public WorkoutByDate(ArrayList<String> dates, ArrayList<Long> workoutIds) {
		super();
		this.dates = dates;
		this.workoutIds = workoutIds;
	}

	public ArrayList<String> getDates() {
		return dates;
	}

	public ArrayList<Long> getWorkoutIds() {
		return workoutIds;
	}
}
