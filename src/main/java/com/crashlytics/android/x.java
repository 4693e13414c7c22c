package com.crashlytics.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.text.util.Linkify;
import android.widget.ScrollView;
import android.widget.TextView;

final class x implements Runnable {
	private Activity activity;
	final D a;
	final Crashlytics b;
	private ak texts;
	private ay options;

	x(Crashlytics crashlytics, Activity activity, D prompt, ak texts, ay options) {
		super();
		this.b = crashlytics;
		this.activity = activity;
		this.a = prompt;
		this.texts = texts;
		this.options = options;
	}

	/**
	 * Builds and shows a dialog on the activity, so it must run on the UI thread while it is alive.
	 */
	public void run() {
		final AlertDialog.Builder builder = new AlertDialog.Builder(this.activity);

		final y clickHandler = new y(this);
		float density = this.activity.getResources().getDisplayMetrics().density;
		// The same helper converts density with 5 here and with 14, 2, 10 and 12 for the scroll
		// view padding.
		int padding = Crashlytics.access$4900(this.b, density, 5);

		final TextView messageView = new TextView(this.activity);
		messageView.setAutoLinkMask(Linkify.ALL);
		messageView.setText(this.texts.b());
		messageView.setTextAppearance(this.activity, android.R.style.TextAppearance_Medium);
		messageView.setPadding(padding, padding, padding, padding);
		messageView.setFocusable(false);

		final ScrollView scrollView = new ScrollView(this.activity);
		scrollView.setPadding(Crashlytics.access$4900(this.b, density, 14), Crashlytics.access$4900(this.b, density, 2), Crashlytics.access$4900(this.b, density, 10), Crashlytics.access$4900(this.b, density, 12));
		scrollView.addView(messageView);

		// Not cancelable, so back or an outside touch won't close it; only a button does.
		builder.setView(scrollView).setTitle(this.texts.a()).setCancelable(false).setNeutralButton(this.texts.c(), clickHandler);
		// The neutral button is always added; the negative and positive buttons appear only when
		// the matching options flags are set.
		if (this.options.d) {
			final z negativeClickListener = new z(this);
			builder.setNegativeButton(this.texts.e(), negativeClickListener);
		}

		if (this.options.f) {
			final A positiveClickListener = new A(this);
			builder.setPositiveButton(this.texts.d(), positiveClickListener);
		}

		builder.show();
	}
}
