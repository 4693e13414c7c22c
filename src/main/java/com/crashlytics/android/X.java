package com.crashlytics.android;

import java.util.concurrent.Callable;

/**
 * Callable form lets the submitter wait for completion; call always returns null after the
 * forwarded call.
 */
final class X implements Callable {
	private F d;
	private java.util.Date a;
	private java.lang.Thread b;
	private Throwable c;

	X(F controller, java.util.Date date, java.lang.Thread thread, Throwable throwable) {
		super();
		this.d = controller;
		this.a = date;
		this.b = thread;
		this.c = throwable;
	}

	public java.lang.Object call() throws Exception {
		F.access$5000(d, a, b, c);
		return null;
	}
}
