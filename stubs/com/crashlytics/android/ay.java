// Compile stand-in for the crash-reporting SDK, with only what the SDK parts in src/main/java call.
package com.crashlytics.android;

class ay {
	boolean d;
	boolean f;
}
