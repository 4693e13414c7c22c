package com.crashlytics.android;

final class Z implements Runnable {
	private F d;
	private java.util.Date a;
	private java.lang.Thread b;
	private Throwable c;


	Z(F controller, java.util.Date date, java.lang.Thread thread, Throwable throwable) {
		super();
		this.d = controller;
		this.a = date;
		this.b = thread;
		this.c = throwable;
	}

	public void run() {
		// d.m is read when the task runs, not when it is built, so setting it cancels work already
		// queued.
		if (d.m.get()) return;
		F.access$5400(d, a, b, c);
	}
}
