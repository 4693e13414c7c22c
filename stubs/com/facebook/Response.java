// Stand-in for the sign-in service SDK's profile response, written from this app's callers.
package com.facebook;

/**
 * The SDK's Response also carries the returned graph object; this one holds only the error.
 */
public class Response {

	private final FacebookRequestError error;

	Response(FacebookRequestError error) {
		this.error = error;
	}

	public FacebookRequestError getError() {
		return error;
	}
}
