/*
 * Runnable that calls controller.a with what F.access$5200 returns for controller and n.a.
 */
package com.crashlytics.android;

final class O implements Runnable {
	private F controller;

	O(F controller) {
		super();
		this.controller = controller;
	}

	public void run() {
		controller.a(F.access$5200(controller, n.a));
	}
}
