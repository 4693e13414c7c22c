// Compile stand-in for the crash-reporting SDK, with only what the SDK parts in src/main/java call.
package com.crashlytics.android;

import android.content.DialogInterface;

class z implements DialogInterface.OnClickListener {
	z(x prompt) {
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
	}
}
