/*
 * Wraps any request object so Jackson writes it under a "data" key.
 */
package com.melnerio.app.api.params;

import com.fasterxml.jackson.annotation.JsonProperty;

public class BaseParam {
	@JsonProperty("data")
	private Object object;

	public BaseParam(Object object) {
		this.object = object;
	}
}
