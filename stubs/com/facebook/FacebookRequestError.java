// Stand-in for the sign-in service SDK's request error, written from this app's callers: they
// only test Response.getError() against null.
package com.facebook;

/**
 * The SDK's error also carries an error code and message; this one holds nothing.
 */
public class FacebookRequestError {
}
