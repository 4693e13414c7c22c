// Stand-in for the sign-in service SDK's login session, written from this app's callers: the
// account "signed in" on the device is set by tests through signInForTest.
package com.facebook;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

public class Session {

	public interface StatusCallback {
		void call(Session session, SessionState state, Exception exception);
	}

	private static String signedInId;
	private static String signedInName;
	private static Session activeSession;

	final String userId;
	final String userName;
	private final SessionState state;

	private Session(String userId, String userName) {
		this.userId = userId;
		this.userName = userName;
		this.state = userId != null ? SessionState.OPENED : SessionState.CLOSED_LOGIN_FAILED;
	}

	/**
	 * Signs the account (id, name) in on the device, or signs out with (null, null). Sessions
	 * opened afterwards belong to that account.
	 */
	public static void signInForTest(String id, String name) {
		signedInId = id;
		signedInName = name;
	}

	/**
	 * Opens a new active session for the signed-in account and posts callback on the main
	 * looper: OPENED, or CLOSED_LOGIN_FAILED with an exception when no account is signed in.
	 */
	public static Session openActiveSession(Activity activity, boolean allowLoginUI, final StatusCallback callback) {
		// The SDK shows its login screen when allowLoginUI allows it and no token is cached; here
		// activity and allowLoginUI are ignored, and signInForTest alone decides the outcome.
		final Session session = new Session(signedInId, signedInName);
		activeSession = session;
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				callback.call(session, session.state,
						session.isOpened() ? null : new Exception("no account signed in"));
			}
		});
		return session;
	}

	public static Session getActiveSession() {
		return activeSession;
	}

	/** The login runs without an activity here, so there is no result to take. */
	public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
	}

	public boolean isOpened() {
		return state == SessionState.OPENED;
	}

	/** The account's token, made from its id; null when the session is not opened. */
	public String getAccessToken() {
		return isOpened() ? "token-" + userId : null;
	}

	/** True while the account this session was opened for is still the one signed in. */
	boolean isSignedIn() {
		return isOpened() && userId.equals(signedInId);
	}
}
