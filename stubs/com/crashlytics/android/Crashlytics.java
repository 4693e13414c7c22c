// Compile stand-in for the crash-reporting SDK, with only what the SDK parts in src/main/java call.
package com.crashlytics.android;

import android.app.Activity;

public class Crashlytics {
	boolean m() {
		return false;
	}

	static boolean access$5200(Crashlytics crashlytics, Activity activity, Object settings) {
		return false;
	}

	static int access$4900(Crashlytics crashlytics, float density, int dp) {
		return 0;
	}
}
