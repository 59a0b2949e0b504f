/*
 * Holds logged workouts parsed from "data" as simple records of id, timestamp and name. contains
 * scans the list for an id and returns false when the list is null or empty.
 */
package com.melnerio.app.api.response;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnerio.app.utils.TimeHelper;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * Returns a list of logged workouts.
 */
public class WorkoutList extends BaseResponse implements Serializable {

	private static final long serialVersionUID = 4132359553326439574L;

	/**
	 * The field is public as well as returned by getWorkoutList, so callers can replace or edit
	 * the list directly.
	 */
	@JsonProperty("data")
	public ArrayList<SimpleWorkout> workoutList;

	public WorkoutList() {
	}

	public WorkoutList(ArrayList<Long> ids,
			ArrayList<String> timestamps, ArrayList<String> workoutName) {
	}

	public ArrayList<SimpleWorkout> getWorkoutList() {
		return workoutList;
	}

	public boolean contains(long id) {
		if (workoutList != null && workoutList.size() > 0) {
			for (SimpleWorkout work : workoutList) {
				if (work.getId() == id) {
					return true;
				}

			}
		}
		return false;
	}

	public static class SimpleWorkout implements Serializable {

		private static final long serialVersionUID = 4611162120390121675L;

		private long id;
		private String timestamp;
		private String workoutName;

		public SimpleWorkout() {

		}

		/**
		 * Builds a record directly, without parsing.
		 */
		public SimpleWorkout(long id, String timeStamp, String workoutName) {
			this.id = id;
			this.timestamp = timeStamp;
			this.workoutName = workoutName;
		}

		public long getId() {
			return id;
		}

		/**
		 * Formats the timestamp through TimeHelper for display, while getTimestamp returns the raw
		 * string.
		 */
		public String getTime() {
			return TimeHelper.getPrettyTime(timestamp);
		}

		public String getTimestamp() {
			return timestamp;
		}

		public String getWorkoutName() {
			return workoutName;
		}
	}
}
