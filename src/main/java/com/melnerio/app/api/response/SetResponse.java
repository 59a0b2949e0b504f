/*
 * Parses "data" as a list of holders. Each holder groups the sets logged in one workout with that
 * workout's id and its date string. The list, and each holder's sets, are returned as stored, not
 * copied.
 */
package com.melnerio.app.api.response;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnerio.app.model.FullWorkout;

import java.io.Serializable;
import java.util.ArrayList;

public class SetResponse extends BaseResponse implements Serializable {

	private static final long serialVersionUID = -4917779030413363222L;

	@JsonProperty("data")
	private ArrayList<SetHolder> setList;

	public ArrayList<SetHolder> getSetList() {
		return setList;
	}
	
	/**
	 * Serializable so that a SetResponse holding these can itself be serialized.
	 */
	public static class SetHolder implements Serializable {
		private static final long serialVersionUID = 7349543298926795250L;
		@JsonProperty("sets")
		private ArrayList<FullWorkout.WorkoutSet> set;
		@JsonProperty("workout_id")
		private long workoutId;
		@JsonProperty("workout_date")
		private String workoutDate;

		public ArrayList<FullWorkout.WorkoutSet> getSets() {
			return set;
		}

		public String getWorkoutDate() {
			return workoutDate;
		}

		public long getWorkoutId() {
			return workoutId;
		}
	}
}
