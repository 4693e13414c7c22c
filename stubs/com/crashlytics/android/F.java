// Compile stand-in for the crash-reporting SDK, with only what the SDK parts in src/main/java call.
package com.crashlytics.android;

import java.util.Date;
import java.util.concurrent.atomic.AtomicBoolean;

class F {
	final AtomicBoolean m = new AtomicBoolean();

	void a(Object result) {
	}

	static Object access$5200(F controller, n kind) {
		return null;
	}

	static void access$5000(F controller, Date date, Thread thread, Throwable throwable) {
	}

	static void access$5400(F controller, Date date, Thread thread, Throwable throwable) {
	}
}
