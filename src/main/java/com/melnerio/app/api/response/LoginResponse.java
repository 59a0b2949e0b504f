/*
 * Exposes the user id and token of a login reply. The user id is 0 when it was never set.
 */
package com.melnerio.app.api.response;

public class LoginResponse extends BaseResponse {

	private static final long serialVersionUID = 1L;

	private long user;
	private String token;

	public LoginResponse() {

	}

	public long getUser() {
		return user;
	}

	public String getToken() {
		return token;
	}
}
