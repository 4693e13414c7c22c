/*
 * Runs the app's launch chain under Robolectric after starting the stub servers. Each intent
 * builds its activity with create. An activity that finishes there hands over the intent it
 * started, and the loop follows it. The first activity that stays open is taken to visible, and
 * the texts of its shown views are printed depth-first.
 */
package com.torvirel.wepopp;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import stubserver.StubServers;

/**
 * Starts the app as Android would (README's start command; not part of the test run): the stub
 * servers, then the launcher activity of the manifest, following the screens it hands over to,
 * and prints the visible texts of the screen that comes up.
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {

	@Test
	public void start() throws Exception {
		StubServers.start();
		Context context = org.robolectric.RuntimeEnvironment.getApplication();
		// The launch intent resolves to the manifest's launcher activity for this package.
		Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		Activity activity = null;
		while (intent != null) {
			ActivityController<? extends Activity> controller = Robolectric.buildActivity(
					Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).create();
			activity = controller.get();
			// A finishing activity is not taken further through the lifecycle, as Android would
			// not show it.
			if (!activity.isFinishing())
				controller.start().postCreate(null).resume().visible();
			// Idling runs work posted during create, so a handover started from posted work is
			// queued before the check below.
			shadowOf(Looper.getMainLooper()).idle();
			// The loop stops at the first activity that stays open. It also stops when an activity
			// finishes without starting another, which is then the one printed.
			intent = activity.isFinishing() ? shadowOf(activity).getNextStartedActivity() : null;
		}
		System.out.println("Screen: " + activity.getClass().getSimpleName());
		print(activity.getWindow().getDecorView());
	}

	private static void print(View view) {
		// isShown includes the ancestors' visibility, so a hidden subtree is skipped whole.
		if (!view.isShown())
			return;
		if (view instanceof TextView && ((TextView) view).getText().length() > 0)
			System.out.println("  " + ((TextView) view).getText());
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				print(((ViewGroup) view).getChildAt(i));
	}
}
