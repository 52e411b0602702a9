/*
 * Contract for an effect started on a given view, as RotateAnimationFillAfter implements.
 */
package com.allelix.shotlight.activities.animations;

import android.view.View;

public interface iAnimation {

    void startAnimation(View v);
}
