/*
 * Callable that passes its captured date, thread and throwable to F.access$5000 and then returns
 * null, so a Future on it only signals completion.
 */
package com.crashlytics.android;

import java.util.Date;
import java.util.concurrent.Callable;

final class X implements Callable {
	private F controller;
	private Date date;
	private Thread thread;
	private Throwable throwable;

	X(F controller, Date date, Thread thread, Throwable throwable) {
		super();
		this.controller = controller;
		this.date = date;
		this.thread = thread;
		this.throwable = throwable;
	}

	public Object call() throws Exception {
		F.access$5000(controller, date, thread, throwable);
		return null;
	}
}
