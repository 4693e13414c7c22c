package com.crashlytics.android;

import android.app.Activity;
import android.content.Context;

final class u implements E {
	private Crashlytics b;
	private Context a;

	u(Crashlytics crashlytics, Context context) {
		super();
		this.b = crashlytics;
		this.a = context;
	}

	@Override
	public java.lang.Object a(aT request) {
		// Only an Activity context with b.m() true reaches the access call; any other case returns
		// true.
		return a instanceof Activity && b.m() ?
				Crashlytics.access$5200(b, (Activity) a, request.c) : true;
	}
}
