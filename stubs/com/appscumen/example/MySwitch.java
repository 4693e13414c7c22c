// Replacement for the MySwitch widget (a custom on/off switch), written from this app's layouts
// and callers: android.widget.Switch already has the rest.
package com.appscumen.example;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.Switch;

public class MySwitch extends Switch {

	public MySwitch(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/** Sets the thumb drawable. */
	public void switchDrawable(Drawable thumb) {
		setThumbDrawable(thumb);
	}
}
