/*
 * Builds, starts and returns property animations on a View, each an AnimatorSet of ObjectAnimators
 * changing scale, rotation, pivot or translation. Every method except playPressInOut first calls
 * clearAnimation on its target. Each then sets an interpolator and duration, attaches any listener
 * and starts the set at once, so callers get a running set they can cancel or observe. Pivots and
 * travel distances come from the view's current size and position, so results depend on the view
 * having been laid out. The Side-based methods add an animator only for BOTTOM or TOP.
 */
package com.dorlebex.sdk.api.general.b;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.BounceInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;
import android.view.animation.LinearInterpolator;

import com.dorlebex.sdk.api.ui_views.panel.Side;

/**
 * This class is a set of animation playing methods.
 */
public class ViewAnimations {

    /**
     * Animation name constants
     */
    public static String pressInOutAnim = "pressInOut";
    public static String pressTopAnim = "pressTop";
    public static String pressLeftAnim = "pressLeft";
    public static String pressRightAnim = "pressRight";
    public static String rotateHorizontalAnim = "rotateHorizontal";

    /**
     * Shrinks the view to 80% and then grows it back. setDuration and setInterpolator on the outer
     * set are passed down to every child animator, so each half lasts the full duration: 150 gives
     * 150 ms shrinking then 150 ms growing, about 300 ms in total. cb may be null, and onEnd also
     * runs when the set is cancelled, because Animator reports a cancel through onAnimationCancel
     * followed by onAnimationEnd.
     */
    public static AnimatorSet playPressInOut(final View view, int duration, final AnimationCallbacks cb) {
        //scale to 80% and then return to normal
        AnimatorSet animatorSet = new AnimatorSet();


        AnimatorSet first = new AnimatorSet();
        first.playTogether(
                ObjectAnimator.ofFloat(view, "scaleX", 1.f, .8f),
                ObjectAnimator.ofFloat(view, "scaleY", 1.f, .8f));

        AnimatorSet second = new AnimatorSet();
        second.playTogether(
                ObjectAnimator.ofFloat(view, "scaleX", .8f, 1.f),
                ObjectAnimator.ofFloat(view, "scaleY", .8f, 1.f));

        animatorSet.playSequentially(first, second);

        animatorSet.setDuration(duration);
        animatorSet.setInterpolator(new AccelerateDecelerateInterpolator());
        animatorSet.addListener(new Animator.AnimatorListener() {

            @Override
            public void onAnimationStart(Animator animation) {
                if (cb != null) {
                    cb.onStart();
                }
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                if (cb != null) {
                    cb.onEnd();
                }
            }

            @Override
            public void onAnimationCancel(Animator animation) {
            }
        });
        animatorSet.start();
        return animatorSet;
    }

    /**
     * Scale in method receives a canvas view and plays on it a scale in animation.
     * It also receives a listener to listen to the animation events.
     *
     * @param view        View, the canvas view on which to play the animation.
     * @param duration    long, animation duration
     * @param delay       long, animation delay
     * @param interpolate Interpolator, optional interpolator for the animation, default is
     *                    AccelerateInterpolator
     * @param listener    AnimatorListener, the listener to register for animation events.
     * @return the started animator set
     */
    public static AnimatorSet scaleIn(
            View view, long duration, long delay,
            Interpolator interpolate, Animator.AnimatorListener listener) {

        // clearAnimation only stops a View Animation from android.view.animation; it does not
        // cancel an AnimatorSet started earlier on this view.
        view.clearAnimation();

        AnimatorSet animatorSet = new AnimatorSet();
        // AccelerateInterpolator is the default and is replaced below when interpolate is
        // non-null.
        animatorSet.setInterpolator(new AccelerateInterpolator());

        //scale in animation on the canvas view
        animatorSet.playTogether(
                ObjectAnimator.ofFloat(view, "scaleX", 0f, 1f),
                ObjectAnimator.ofFloat(view, "scaleY", 0f, 1f));

        animatorSet.setDuration(duration);
        animatorSet.setStartDelay(delay);

        //add interpolator and listener
        if (interpolate != null) {
            animatorSet.setInterpolator(interpolate);
        }

        if (listener != null) {
            animatorSet.addListener(listener);
        }
        animatorSet.start();
        return animatorSet;
    }


    /**
     * Rocks the view back and forth about the horizontal axis in swings that shrink from 30 to 5
     * degrees, over a fixed 750 ms with linear timing.
     */
    public static AnimatorSet shake(View view, Animator.AnimatorListener listener) {
        view.clearAnimation();
        AnimatorSet animatorSet = new AnimatorSet();

        //rotate and pivot calculation
        float centerX =
                (view.getWidth() - view.getPaddingLeft() - view.getPaddingRight()) / 2 + view.getPaddingLeft();
        // pivotY is pinned to the bottom padding value, measured from the view's top edge like any
        // pivot.
        float bottom = view.getPaddingBottom();

        animatorSet.setInterpolator(new LinearInterpolator());
        // A single-value ObjectAnimator animates from the property's current value to that value,
        // so pivotX moves to centerX during the shake. The 16 rotationX keyframes are evenly
        // spaced, giving 15 steps of 50 ms across the 750 ms.
        animatorSet.playTogether(
                ObjectAnimator.ofFloat(view, "pivotX", centerX),
                ObjectAnimator.ofFloat(view, "pivotY", bottom, bottom),
                ObjectAnimator.ofFloat(view, "rotationX",
                        -15.f, -30.f, -15.f,
                        0.f, +15.f, 0.f,
                        -15.f, 0.f, +10.f,
                        0.f, -10.f, 0.f,
                        +5.f, 0.f, -5.f, 0.f));

        animatorSet.setDuration(750);

        //set the listener
        if (listener != null) {
            animatorSet.addListener(listener);
        }

        animatorSet.start();
        return animatorSet;
    }

    /**
     * Presses the view to 80% scale in 90 ms with deceleration, then releases it to full size in
     * 90 ms with acceleration, 180 ms in total. Each half keeps its own interpolator because the
     * outer set sets none. endListener is called without a null check, so it must not be null; it
     * also runs when the set is cancelled.
     */
    public static AnimatorSet pressAndRelease(View view, final AnimationEndListener endListener) {
        view.clearAnimation();
        AnimatorSet animatorSet = new AnimatorSet();

        AnimatorSet pressDownAnimatorSet = new AnimatorSet();
        pressDownAnimatorSet.setInterpolator(new DecelerateInterpolator());
        pressDownAnimatorSet.playTogether(
                ObjectAnimator.ofFloat(view, "scaleX", 1f, .8f),
                ObjectAnimator.ofFloat(view, "scaleY", 1f, .8f));
        pressDownAnimatorSet.setDuration(90);

        AnimatorSet pressReleaseAnimatorSet = new AnimatorSet();
        pressReleaseAnimatorSet.setInterpolator(new AccelerateInterpolator());
        pressReleaseAnimatorSet.playTogether(
                ObjectAnimator.ofFloat(view, "scaleX", .8f, 1f),
                ObjectAnimator.ofFloat(view, "scaleY", .8f, 1f));
        pressReleaseAnimatorSet.setDuration(90);

        //set the two animations, one after the other
        animatorSet.playSequentially(pressDownAnimatorSet, pressReleaseAnimatorSet);

        animatorSet.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {
                endListener.onEnd();
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });

        animatorSet.start();
        return animatorSet;
    }

    /**
     * Tilts the view about a hinge at its bottom or top edge, centred horizontally, through four
     * rotationX keyframes over 200 ms, about 67 ms per step. BOTTOM tilts to +30 degrees and back
     * to 0, and TOP mirrors this with negative angles. Any other Side adds no animator, so the set
     * carries only the listener, duration and interpolator.
     */
    public static AnimatorSet rotateFromEdge(
            View view,
            Side fromSide,
            Animator.AnimatorListener listener) {
        view.clearAnimation();

        AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.setInterpolator(new DecelerateInterpolator());

        float yPivot;
        float xPivot;

        switch (fromSide) {
            case BOTTOM:
                // Repeating the same pivot in every keyframe holds it fixed for the whole
                // animation; width 301 gives xPivot 150 through integer division.
                xPivot = view.getWidth() / 2;
                yPivot = view.getHeight();

                animatorSet.playTogether(
                        ObjectAnimator.ofFloat(view, "pivotX", xPivot, xPivot, xPivot, xPivot),
                        ObjectAnimator.ofFloat(view, "pivotY", yPivot, yPivot, yPivot, yPivot),
                        ObjectAnimator.ofFloat(view, "rotationX",
                                +15.f, +30f, +15f, 0f));
                break;
            case TOP:
                xPivot = view.getWidth() / 2;
                yPivot = 0f;

                animatorSet.playTogether(
                        ObjectAnimator.ofFloat(view, "pivotX", xPivot, xPivot, xPivot, xPivot),
                        ObjectAnimator.ofFloat(view, "pivotY", yPivot, yPivot, yPivot, yPivot),
                        ObjectAnimator.ofFloat(view, "rotationX",
                                -15.f, -30f, -15f, 0f));
                break;
        }
        animatorSet.setDuration(200);

        //set the listener
        if (listener != null) {
            animatorSet.addListener(listener);
        }

        animatorSet.start();
        return animatorSet;
    }


    /**
     * Grows the view from zero to full size out of a given point over 270 ms with deceleration.
     * point holds x at index 0 and y at index 1 in the parent's coordinates, the same as getLeft
     * and getTop. Subtracting the view's position turns it into a pivot inside the view: left 100,
     * top 200 and point (150, 260) give pivot (50, 60).
     */
    public static AnimatorSet scaleFromPoint(final View view, final int[] point, final Animator.AnimatorListener listener) {
        view.clearAnimation();

        int pivotX = -view.getLeft() + point[0];
        int pivotY = -view.getTop() + point[1];

        AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.setInterpolator(new DecelerateInterpolator());

        animatorSet.playTogether(
                ObjectAnimator.ofFloat(view, "pivotX", pivotX, pivotX),
                ObjectAnimator.ofFloat(view, "pivotY", pivotY, pivotY),
                ObjectAnimator.ofFloat(view, "scaleX", 0f, 1f),
                ObjectAnimator.ofFloat(view, "scaleY", 0f, 1f));

        animatorSet.setDuration(270);

        if (listener != null) {
            animatorSet.addListener(listener);
        }
        animatorSet.start();
        return animatorSet;
    }

    /**
     * Moves show vertically by the height of hide, down for BOTTOM and up for TOP, over the
     * caller's duration with acceleration: a hide 120 px tall takes show from 0 to 120 or to -120.
     * show keeps that translation after the end. No set is returned, so only the listener reports
     * progress.
     */
    public static void slideOut(View show, long duration, View hide, Side toSide, Animator.AnimatorListener listener) {
        show.clearAnimation();
        AnimatorSet animatorSet = new AnimatorSet();

        switch (toSide) {
            case BOTTOM:
                animatorSet.play(ObjectAnimator
                        .ofFloat(show, "translationY", 0f, +hide.getHeight()));
                break;
            case TOP:
                animatorSet.play(ObjectAnimator
                        .ofFloat(show, "translationY", 0f, -(float) hide.getHeight()));
                break;
        }
        animatorSet.setInterpolator(new AccelerateInterpolator());
        animatorSet.setDuration(duration);

        if (listener != null) {
            animatorSet.addListener(listener);
        }

        animatorSet.start();
    }

    /**
     * Reverse of slideOut with a fixed 200 ms and deceleration: show starts one hide-height below
     * or above its place and settles at translationY 0.
     */
    public static void slideIn(View show, View hide, Side fromSide, Animator.AnimatorListener listener) {
        show.clearAnimation();
        AnimatorSet animatorSet = new AnimatorSet();

        switch (fromSide) {
            case BOTTOM:
                animatorSet.play(ObjectAnimator
                        .ofFloat(show, "translationY", +hide.getHeight(), 0f));
                break;
            case TOP:
                animatorSet.play(ObjectAnimator
                        .ofFloat(show, "translationY", -hide.getHeight(), 0f));
                break;
        }
        animatorSet.setInterpolator(new DecelerateInterpolator());
        animatorSet.setDuration(200);
        if (listener != null) {
            animatorSet.addListener(listener);
        }
        animatorSet.start();
    }

    /**
     * Drops the view from one full height above its laid-out place down to it over 800 ms;
     * BounceInterpolator makes it rebound before resting at translationY 0.
     */
    public static AnimatorSet bounceDrop(final View view, Animator.AnimatorListener listener) {
        view.clearAnimation();
        AnimatorSet animatorSet = new AnimatorSet();

        animatorSet.setInterpolator(new BounceInterpolator());
        animatorSet.playTogether(
                ObjectAnimator.ofFloat(view, "translationY", -view.getHeight(), 0f));

        animatorSet.setDuration(800);
        if (listener != null) {
            animatorSet.addListener(listener);
        }
        animatorSet.start();
        return animatorSet;
    }

    /**
     * Counterpart of scaleFromPoint with the same pivot calculation, but it shrinks the view from
     * full size to zero over 320 ms with acceleration and leaves it at scale 0.
     */
    public static AnimatorSet scaleOutFromPoint(final View view, final int[] point, final Animator.AnimatorListener listener) {
        view.clearAnimation();

        int pivotX = -view.getLeft() + point[0];
        int pivotY = -view.getTop() + point[1];

        AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.setInterpolator(new AccelerateInterpolator());

        animatorSet.playTogether(
                ObjectAnimator.ofFloat(view, "pivotX", pivotX, pivotX),
                ObjectAnimator.ofFloat(view, "pivotY", pivotY, pivotY),
                ObjectAnimator.ofFloat(view, "scaleX", 1f, 0f),
                ObjectAnimator.ofFloat(view, "scaleY", 1f, 0f));

        animatorSet.setDuration(320);

        if (listener != null) {
            animatorSet.addListener(listener);
        }
        animatorSet.start();
        return animatorSet;
    }

    /**
     * Moves the pivot from its current value to the view's centre over 300 ms; both coordinates
     * are truncated by integer division before becoming floats.
     */
    public static AnimatorSet rotateIn(final View view, final Animator.AnimatorListener listener) {

        view.clearAnimation();

        float pivotX = view.getWidth() / 2;
        float pivotY = view.getHeight() / 2;

        AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.setInterpolator(new DecelerateInterpolator());

        animatorSet.playTogether(
                ObjectAnimator.ofFloat(view, "pivotX", pivotX),
                ObjectAnimator.ofFloat(view, "pivotY", pivotY),
                ObjectAnimator.ofFloat(view, "rotation", 0f, 0f));
        animatorSet.setDuration(300);

        //set the listener
        if (listener != null) {
            animatorSet.addListener(listener);
        }
        animatorSet.start();
        return animatorSet;
    }

    /**
     * Builds the same set as rotateIn: centre pivot, 300 ms, DecelerateInterpolator and the
     * optional listener.
     */
    public static AnimatorSet rotateAndPivot(final View view, final Animator.AnimatorListener listener) {

        view.clearAnimation();

        float pivotX = view.getWidth() / 2;
        float pivotY = view.getHeight() / 2;

        AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.setInterpolator(new DecelerateInterpolator());

        animatorSet.playTogether(
                ObjectAnimator.ofFloat(view, "pivotX", pivotX),
                ObjectAnimator.ofFloat(view, "pivotY", pivotY),
                ObjectAnimator.ofFloat(view, "rotation", 0f, 0f));
        animatorSet.setDuration(300);

        //set the listener
        if (listener != null) {
            animatorSet.addListener(listener);
        }
        animatorSet.start();
        return animatorSet;
    }

    /**
     * Callbacks for playPressInOut; onEnd fires on normal completion and after a cancel.
     */
    public interface AnimationCallbacks {
        void onStart();

        void onEnd();
    }

    /**
     * Single callback for pressAndRelease, run when its sequence ends or is cancelled.
     */
    public interface AnimationEndListener {
        void onEnd();
    }
}
