/*
 * Carries a single workout parsed from the response's "data" key. getWorkout returns it as stored,
 * so it is null when the key is missing.
 */
package com.melnerio.app.api.response;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnerio.app.model.FullWorkout;

import java.io.Serializable;

public class FullWorkoutResponse extends BaseResponse implements Serializable {

	private static final long serialVersionUID = 891878591621522518L;

	@JsonProperty("data")
	private FullWorkout fullWorkout;

	public FullWorkoutResponse() {
	}

	public FullWorkout getWorkout() {
		return fullWorkout;
	}
}
