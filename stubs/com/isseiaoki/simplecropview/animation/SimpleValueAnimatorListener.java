// Stand-in for the SimpleCropView fork the project extends (not served): steps of a 0-to-1 animation.
package com.isseiaoki.simplecropview.animation;

public interface SimpleValueAnimatorListener {
    void onAnimationStarted();

    void onAnimationUpdated(float scale);

    void onAnimationFinished();
}
