/*
 * Holds the exercises a response carries under "data". The getter returns the stored array itself,
 * which is null when the key was absent.
 */
package com.melnerio.app.api.response;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnerio.app.model.Exercise;

import java.io.Serializable;

public class ExerciseResponse extends BaseResponse implements Serializable {

	private static final long serialVersionUID = 7749999261326961395L;

	@JsonProperty("data")
	private Exercise[] data;

	public ExerciseResponse() {
	}

	public Exercise[] getExerciseList() {
		return data;
	}
}
