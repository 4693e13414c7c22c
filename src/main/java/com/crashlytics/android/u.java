package com.crashlytics.android;

import android.app.Activity;
import android.content.Context;

final class u implements E {
	private Crashlytics crashlytics;
	private Context context;

	u(Crashlytics crashlytics, Context context) {
		super();
		this.crashlytics = crashlytics;
		this.context = context;
	}

	@Override
	public Object a(aT request) {
		// Only an Activity context with crashlytics.m() true reaches the access call; any other
		// case returns true.
		return context instanceof Activity && crashlytics.m() ?
				Crashlytics.access$5200(crashlytics, (Activity) context, request.c) : true;
	}
}
