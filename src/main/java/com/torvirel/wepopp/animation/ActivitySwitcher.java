/*
 * Static helpers that run a horizontal TranslateAnimation on a view, measured in pixels of the
 * default display's width, and call an optional listener when it ends. Out slides accelerate from
 * the view's place to one width away and keep that offset; in slides decelerate from one width
 * away back to offset zero. No state is kept between calls: each call builds and starts its own
 * animation.
 */
package com.torvirel.wepopp.animation;

import android.graphics.Point;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.TranslateAnimation;

/**
 * Slides a view horizontally by the width of the window. An "out" slide moves the view off the
 * screen and keeps it there; the matching "in" slide brings it back from the opposite side, so Out
 * then In of the same direction reads as one continuous move.
 */
public class ActivitySwitcher {
    /**
     * Length of every slide in milliseconds.
     */
    private static final int DURATION = 300;

    /**
     * Called once the slide has ended.
     */
    public interface AnimationFinishedListener {
        void onAnimationFinished();
    }

    /** Slides the view off the screen to the left. */
    public static void animationOutLeft(View view, WindowManager windowManager, AnimationFinishedListener listener) {
        // From offset 0 to minus the window width; e.g. on a display 1080 pixels wide the view
        // ends 1080 pixels left of its place.
        slide(view, 0, -windowWidth(windowManager), true, listener);
    }

    /** Slides the view in from the right edge, moving left, back to its place. */
    public static void animationInLeft(View view, WindowManager windowManager, AnimationFinishedListener listener) {
        slide(view, windowWidth(windowManager), 0, false, listener);
    }

    /** Slides the view off the screen to the right. */
    public static void animationOutRight(View view, WindowManager windowManager, AnimationFinishedListener listener) {
        slide(view, 0, windowWidth(windowManager), true, listener);
    }

    /** Slides the view in from the left edge, moving right, back to its place. */
    public static void animationInRight(View view, WindowManager windowManager, AnimationFinishedListener listener) {
        slide(view, -windowWidth(windowManager), 0, false, listener);
    }

    /**
     * Width of the default display in pixels, measured on each call so the current orientation is
     * used.
     */
    private static int windowWidth(WindowManager windowManager) {
        Point size = new Point();
        windowManager.getDefaultDisplay().getSize(size);
        return size.x;
    }

    private static void slide(View view, float fromX, float toX, boolean out, final AnimationFinishedListener listener) {
        // ABSOLUTE makes fromX and toX pixel offsets from the view's laid-out position; the y
        // offsets stay 0.
        TranslateAnimation animation = new TranslateAnimation(Animation.ABSOLUTE, fromX, Animation.ABSOLUTE, toX,
                Animation.ABSOLUTE, 0, Animation.ABSOLUTE, 0);
        animation.setDuration(DURATION);
        // An outgoing view stays off the screen until the next slide replaces this one.
        animation.setFillAfter(out);
        // Out slides speed up as they leave; in slides slow down as they arrive.
        animation.setInterpolator(out ? new AccelerateInterpolator() : new DecelerateInterpolator());
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // The listener is optional; with null the slide just runs.
                if (listener != null)
                    listener.onAnimationFinished();
            }
        });
        view.startAnimation(animation);
    }
}
