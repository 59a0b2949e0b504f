/*
 * Parses a list of workouts under "data" but exposes only the first one. getWorkout returns null
 * when the list is absent or empty.
 */
package com.melnerio.app.api.response;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnerio.app.model.FullWorkout;

import java.io.Serializable;
import java.util.ArrayList;

public class RoutineResponse extends BaseResponse implements Serializable {

	private static final long serialVersionUID = -7562694398688387298L;

	@JsonProperty("data")
	ArrayList<FullWorkout> routines;

	public FullWorkout getWorkout() {
		if (routines != null && routines.size() > 0) {
			return routines.get(0);
		} else {
			return null;
		}
	}
}
