/*
 * Blocks touches to whatever lies beneath this view while disabled and lets them through
 * otherwise; the owner switches between the two at runtime with disableTouch.
 */
package com.torvirel.wepopp.helpers;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * A transparent view laid over other views. While touch is disabled it consumes every touch, so
 * the views below get none; otherwise it consumes nothing and touches go through.
 */
public class TouchBlackHoleView extends View {
    private boolean touchDisabled = false;

    public TouchBlackHoleView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Takes effect from the next touch event, since onTouchEvent reads the flag each time.
     */
    public void disableTouch(boolean disable) {
        touchDisabled = disable;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Returning false hands the touch on to the views beneath.
        return touchDisabled;
    }
}
