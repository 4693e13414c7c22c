/*
 * Replacement for the sliding menu library's SlidingFragmentActivity, written from this app's
 * callers: the content view is wrapped in a SlidingMenu, which lays the behind view over it.
 */
package com.jeremyfeinstein.slidingmenu.lib.app;

import android.support.v4.app.FragmentActivity;

import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;

public class SlidingFragmentActivity extends FragmentActivity {

	private SlidingMenu slidingMenu;

	@Override
	public void setContentView(int layoutResID) {
		slidingMenu = new SlidingMenu(this);
		slidingMenu.setContent(getLayoutInflater().inflate(layoutResID, slidingMenu, false));
		super.setContentView(slidingMenu);
	}

	/** Must follow setContentView. */
	public void setBehindContentView(int layoutResID) {
		slidingMenu.setMenu(getLayoutInflater().inflate(layoutResID, slidingMenu, false));
	}

	/** Null until setContentView. */
	public SlidingMenu getSlidingMenu() {
		// The library makes its SlidingMenu in onCreate, so its getter is not null before
		// setContentView.
		return slidingMenu;
	}

	public void toggle() {
		slidingMenu.toggle();
	}

	/** Back closes the menu first. */
	@Override
	public void onBackPressed() {
		if (slidingMenu != null && slidingMenu.isMenuShowing())
			slidingMenu.showContent(true);
		else
			super.onBackPressed();
	}
}
