/*
 * Reads the exercise database version from the response's "data" object, returning -1 and false
 * when that object is absent.
 */
package com.melnerio.app.api.response;

import com.fasterxml.jackson.annotation.JsonProperty;

public class ExerciseDatabaseVersionResponse extends BaseResponse {

	private static final long serialVersionUID = 2930650449675737438L;

	@JsonProperty("data")
	private VersionId data;

	public int getVersionIdentifier() {
		return data == null ? -1 : data.versionIdentifier;
	}

	public boolean isUpgradeForced() {
		return data == null ? false : data.isForced;
	}

	/**
	 * The field defaults of -1 and false stay in place when a key is missing from the JSON.
	 */
	private static class VersionId {

		@JsonProperty("version_identifier")
		private int versionIdentifier = -1;
		@JsonProperty("forced")
		private boolean isForced = false;
	}
}
