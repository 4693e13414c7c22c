// Stand-in for the sign-in service SDK's profile request, written from this app's callers: the /me
// request answers the session's account while it is signed in.
package com.facebook;

import android.os.Handler;
import android.os.Looper;

import com.facebook.model.GraphUser;

public class Request {

	public interface GraphUserCallback {
		void onCompleted(GraphUser user, Response response);
	}

	private final Session session;
	private final GraphUserCallback callback;

	private Request(Session session, GraphUserCallback callback) {
		this.session = session;
		this.callback = callback;
	}

	public static Request newMeRequest(Session session, GraphUserCallback callback) {
		return new Request(session, callback);
	}

	/**
	 * Posts the answer on the main looper: the session's account with no error, or a null user
	 * and an error when that account is not signed in.
	 */
	public void executeAsync() {
		// The SDK sends this as a Graph API request over the network; here the answer is made from
		// the session's account alone.
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				if (session.isSignedIn()) {
					final String id = session.userId;
					final String name = session.userName;
					callback.onCompleted(new GraphUser() {
						@Override
						public String getId() {
							return id;
						}

						@Override
						public String getName() {
							return name;
						}
					}, new Response(null));
				} else {
					callback.onCompleted(null, new Response(new FacebookRequestError()));
				}
			}
		});
	}
}
