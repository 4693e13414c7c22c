// Compile stand-in for the crash-reporting SDK, with only what the SDK parts in src/main/java call.
package com.crashlytics.android;

class ak {
	String a() {
		return null;
	}

	String b() {
		return null;
	}

	String c() {
		return null;
	}

	String d() {
		return null;
	}

	String e() {
		return null;
	}
}
