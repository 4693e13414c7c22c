package com.crashlytics.android;

import java.util.Date;

final class Z implements Runnable {
	private F controller;
	private Date date;
	private Thread thread;
	private Throwable throwable;


	Z(F controller, Date date, Thread thread, Throwable throwable) {
		super();
		this.controller = controller;
		this.date = date;
		this.thread = thread;
		this.throwable = throwable;
	}

	public void run() {
		// controller.m is read when the task runs, not when it is built, so setting it cancels
		// work already queued.
		if (controller.m.get()) return;
		F.access$5400(controller, date, thread, throwable);
	}
}
