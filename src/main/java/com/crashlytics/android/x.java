package com.crashlytics.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.text.util.Linkify;
import android.widget.ScrollView;
import android.widget.TextView;

final class x implements Runnable {
	private Activity c;
	final D a;
	final Crashlytics b;
	private ak d;
	private ay e;

	x(Crashlytics crashlytics, Activity activity, D prompt, ak text, ay options) {
		super();
		this.b = crashlytics;
		this.c = activity;
		this.a = prompt;
		this.d = text;
		this.e = options;
	}

	/**
	 * Builds and shows a dialog on Activity c, so it must run on the UI thread while c is alive.
	 */
	public void run() {
		final AlertDialog.Builder builder = new AlertDialog.Builder(this.c);

		final y clickHandler = new y(this);
		float density = this.c.getResources().getDisplayMetrics().density;
		// The same helper converts density with 5 here and with 14, 2, 10 and 12 for the scroll
		// view padding.
		int padding = Crashlytics.access$4900(this.b, density, 5);

		final TextView messageView = new TextView(this.c);
		messageView.setAutoLinkMask(Linkify.ALL);
		messageView.setText(this.d.b());
		messageView.setTextAppearance(this.c, android.R.style.TextAppearance_Medium);
		messageView.setPadding(padding, padding, padding, padding);
		messageView.setFocusable(false);

		final ScrollView scrollView = new ScrollView(this.c);
		scrollView.setPadding(Crashlytics.access$4900(this.b, density, 14), Crashlytics.access$4900(this.b, density, 2), Crashlytics.access$4900(this.b, density, 10), Crashlytics.access$4900(this.b, density, 12));
		scrollView.addView(messageView);

		// Not cancelable, so back or an outside touch won't close it; only a button does.
		builder.setView(scrollView).setTitle(this.d.a()).setCancelable(false).setNeutralButton(this.d.c(), clickHandler);
		// The neutral button is always added; the negative and positive buttons appear only when
		// the matching e flags are set.
		if (this.e.d) {
			final z negativeClickListener = new z(this);
			builder.setNegativeButton(this.d.e(), negativeClickListener);
		}

		if (this.e.f) {
			final A positiveClickListener = new A(this);
			builder.setPositiveButton(this.d.d(), positiveClickListener);
		}

		builder.show();
	}
}
