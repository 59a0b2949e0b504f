package com.melnerio.app.api.response;

import com.fasterxml.jackson.annotation.JsonInclude;

import java.io.Serializable;

/**
 * Base class from all REST responses. Allows checking for success and retrieving error messages
 * from the REST response.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class BaseResponse implements Serializable {

	private static final long serialVersionUID = 5008232861184832450L;
	private String error;
	private String detailedErrorMessage;
	/**
	 * This is a Boolean, so a response with no "success" field leaves it null.
	 */
	private Boolean success;

	/**
	 * Returns the top level error message of this response.
	 * 
	 * @return top level error message
	 */
	public String getError() {
		return this.error;
	}

	/**
	 * Returns a more detailed error message of this response, if one is available.
	 * 
	 * @return A more detailed error message, or null.
	 */
	public String getDetailedErrorMessage() {
		return this.detailedErrorMessage;
	}

	/**
	 * Returns true if this call returned successfully. False otherwise.
	 * 
	 * @return true if this call returned successfully.
	 */
	public boolean isSuccess() {
		// A missing success field counts as failure.
		return success == null ? false : success;
	}
}
