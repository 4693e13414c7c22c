// Stand-in for the sign-in service SDK's session state, written from this app's callers.
package com.facebook;

/**
 * The SDK's enum also has states such as CREATED, OPENING and CLOSED.
 */
public enum SessionState {
	OPENED,
	CLOSED_LOGIN_FAILED
}
