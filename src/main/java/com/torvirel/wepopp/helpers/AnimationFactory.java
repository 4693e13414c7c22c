/*
 * Flips a ViewFlipper to its next child with two ScaleAnimations on the x axis about each child's
 * centre: the outgoing child shrinks to zero width in 250 ms, and the incoming one grows back
 * after the same delay, so a whole flip takes 500 ms.
 */
package com.torvirel.wepopp.helpers;

import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.ScaleAnimation;
import android.widget.ViewFlipper;

/**
 * Card-flip transition between the children of a ViewFlipper: the shown child narrows to its
 * vertical centre line, then the next one widens from it.
 */
public class AnimationFactory {
    /**
     * Milliseconds for each half; also the incoming animation's start offset, so the halves never
     * overlap.
     */
    private static final int HALF_FLIP_DURATION = 250;

    public enum FlipDirection {
        LEFT_RIGHT
    }

    /**
     * Flips to the next child. LEFT_RIGHT, the only direction, moves forward through the
     * children.
     */
    public static void flipTransition(ViewFlipper viewFlipper, FlipDirection direction) {
        Animation out = new ScaleAnimation(1.0f, 0.0f, 1.0f, 1.0f,
                Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        out.setDuration(HALF_FLIP_DURATION);
        out.setInterpolator(new AccelerateInterpolator());
        // The incoming child starts when the outgoing one has vanished; until then it is drawn
        // at zero width.
        Animation in = new ScaleAnimation(0.0f, 1.0f, 1.0f, 1.0f,
                Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        in.setDuration(HALF_FLIP_DURATION);
        in.setStartOffset(HALF_FLIP_DURATION);
        in.setInterpolator(new DecelerateInterpolator());
        viewFlipper.setOutAnimation(out);
        viewFlipper.setInAnimation(in);
        // showNext runs the animations set just before it; set after the call, they would leave
        // this flip unanimated.
        viewFlipper.showNext();
    }
}
