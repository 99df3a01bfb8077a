// Stand-in for the SimpleCropView fork the project extends (not served): a ValueAnimator from 0 to 1
// that reports to one listener, the one set last.
package com.isseiaoki.simplecropview.animation;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.view.animation.DecelerateInterpolator;

public class SimpleValueAnimator {
    private final ValueAnimator animator = ValueAnimator.ofFloat(0f, 1f);
    private SimpleValueAnimatorListener listener;

    public SimpleValueAnimator() {
        animator.setInterpolator(new DecelerateInterpolator());
        // Before addAnimatorListener the listener is null, so starting throws NullPointerException
        // in these callbacks; SimpleCropView's animator starts with a do-nothing listener.
        animator.addUpdateListener(a -> listener.onAnimationUpdated(a.getAnimatedFraction()));
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator a) {
                listener.onAnimationStarted();
            }

            @Override
            public void onAnimationEnd(Animator a) {
                listener.onAnimationFinished();
            }
        });
    }

    public void addAnimatorListener(SimpleValueAnimatorListener listener) {
        this.listener = listener;
    }

    public void startAnimation(long duration) {
        animator.setDuration(duration);
        animator.start();
    }

    public void cancelAnimation() {
        animator.cancel();
    }
}
