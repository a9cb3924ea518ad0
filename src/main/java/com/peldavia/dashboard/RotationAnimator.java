package com.peldavia.dashboard;

import android.animation.ObjectAnimator;
import android.view.View;

/**
 * Turns a dashboard needle from one angle to another.
 */
public class RotationAnimator {

    public static void animate(View view, int fromAngle, int toAngle) {
        // The rotation is in degrees around the view's pivot.
        ObjectAnimator animator = ObjectAnimator.ofFloat(view, "rotation", fromAngle, toAngle);
        // Each turn takes 500 ms.
        animator.setDuration(500);
        animator.start();
    }
}
