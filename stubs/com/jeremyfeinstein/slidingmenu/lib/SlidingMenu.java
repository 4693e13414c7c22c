/*
 * Replacement for the sliding menu library's SlidingMenu, written from this app's callers: the
 * menu (the behind view) lies over the activity's content and is shown or hidden at once.
 */
package com.jeremyfeinstein.slidingmenu.lib;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;

public class SlidingMenu extends FrameLayout {

	private View menu;

	public SlidingMenu(Context context) {
		super(context);
	}

	/** The activity's content, under the menu. */
	public void setContent(View content) {
		// Each call adds one more view at the bottom, whereas the library's setContent replaces
		// the previous content.
		addView(content, 0);
	}

	/** The menu starts hidden. */
	public void setMenu(View menu) {
		this.menu = menu;
		menu.setVisibility(View.GONE);
		addView(menu);
	}

	public boolean isMenuShowing() {
		return menu.getVisibility() == View.VISIBLE;
	}

	/** Nothing slides here, so animate changes nothing. */
	public void showMenu(boolean animate) {
		menu.setVisibility(View.VISIBLE);
	}

	public void showContent(boolean animate) {
		menu.setVisibility(View.GONE);
	}

	public void toggle() {
		if (isMenuShowing())
			showContent(true);
		else
			showMenu(true);
	}
}
