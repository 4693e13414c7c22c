package com.crashlytics.android;

/**
 * Deferred task that does all its work in run; the constructor only stores the controller.
 */
final class O implements Runnable {
	private F a;

	O(F controller) {
		super();
		this.a = controller;
	}

	public void run() {
		a.a(F.access$5200(a, n.a));
	}
}
