/*
 * Plays a two-step press effect on a view: it shrinks the view to 85% on both axes with a
 * decelerating curve, and when that ends it grows it back to full size with an accelerating curve.
 * The caller's listener is attached only to the second step, so its callbacks report the release,
 * and its onAnimationEnd marks the end of the whole effect. The two methods differ only in whether
 * the step durations are fixed or passed in.
 */
package com.dorlebex.sdk.api.general.util;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;

public class ViewAnimator {
    /**
     * The press takes 100 ms and the release 150 ms, 250 ms in all; a null listener simply gets no
     * callbacks.
     */
    public static void animateButtonPress(final View view, final Animator.AnimatorListener listener) {
        AnimatorSet s = new AnimatorSet();
        ObjectAnimator pressDownScaleY = ObjectAnimator.ofFloat(view, "scaleY", 1f, 0.85f);
        ObjectAnimator pressDownScaleX = ObjectAnimator.ofFloat(view, "scaleX", 1f, 0.85f);

        s.playTogether(pressDownScaleY, pressDownScaleX);
        s.setDuration(100);
        s.setInterpolator(new DecelerateInterpolator());
        s.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {

            }

            // Android also calls onAnimationEnd after a cancel, so the release step still runs and
            // the view returns to full size if the press is cancelled.
            @Override
            public void onAnimationEnd(Animator animation) {
                AnimatorSet s = new AnimatorSet();
                ObjectAnimator pressDownScaleY = ObjectAnimator.ofFloat(view, "scaleY", .85f, 1f);
                ObjectAnimator pressDownScaleX = ObjectAnimator.ofFloat(view, "scaleX", .85f, 1f);
                s.playTogether(pressDownScaleY, pressDownScaleX);
                s.setDuration(150);
                s.setInterpolator(new AccelerateInterpolator());

                if (listener != null)
                    s.addListener(listener);

                s.start();
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });

        s.start();
    }

    /**
     * d1 sets the press time and d2 the release time in milliseconds, e.g. 50 and 200 give 250 ms
     * in all; d2 is final because the listener below reads it later.
     */
    public static void animateButtonPressWithDuration(final View view, final Animator.AnimatorListener listener, int d1, final int d2) {
        AnimatorSet s = new AnimatorSet();
        ObjectAnimator pressDownScaleY = ObjectAnimator.ofFloat(view, "scaleY", 1f, 0.85f);
        ObjectAnimator pressDownScaleX = ObjectAnimator.ofFloat(view, "scaleX", 1f, 0.85f);

        s.playTogether(pressDownScaleY, pressDownScaleX);
        s.setDuration(d1);
        s.setInterpolator(new DecelerateInterpolator());
        s.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {
                AnimatorSet s = new AnimatorSet();
                ObjectAnimator pressDownScaleY = ObjectAnimator.ofFloat(view, "scaleY", .85f, 1f);
                ObjectAnimator pressDownScaleX = ObjectAnimator.ofFloat(view, "scaleX", .85f, 1f);
                s.playTogether(pressDownScaleY, pressDownScaleX);
                s.setDuration(d2);
                s.setInterpolator(new AccelerateInterpolator());

                if (listener != null)
                    s.addListener(listener);

                s.start();
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });

        s.start();
    }
}
