/*
 * Rotates a view between two fixed angles over a given duration with a property animator, which
 * changes the view's rotation itself, so the final angle remains after the animation ends.
 */
package com.allelix.shotlight.activities.animations;

import android.animation.ObjectAnimator;
import android.view.View;

public class RotateAnimationFillAfter implements iAnimation {

    private long duration;
    private long offset;

    private float fromDegrees;
    private float toDegrees;

    public RotateAnimationFillAfter(float fromDegrees, float toDegrees, long duration) {
        this.fromDegrees = fromDegrees;
        this.toDegrees = toDegrees;
        this.duration = duration;
    }

    @Override
    public void startAnimation(View v) {
        ObjectAnimator rotate = ObjectAnimator.ofFloat(v, "rotation", fromDegrees, toDegrees);
        rotate.setDuration(duration);
        rotate.start();
    }
}
