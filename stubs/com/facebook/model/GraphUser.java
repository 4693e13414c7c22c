// Stand-in for the sign-in service SDK's profile user, written from this app's callers.
package com.facebook.model;

/**
 * The SDK's GraphUser also has getters such as getFirstName and getLink.
 */
public interface GraphUser {
	String getId();

	String getName();
}
