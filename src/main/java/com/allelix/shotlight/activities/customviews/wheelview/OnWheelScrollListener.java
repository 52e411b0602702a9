/*
 * Callbacks a wheel view invokes when scrolling starts and when it finishes.
 */
package com.allelix.shotlight.activities.customviews.wheelview;

public interface OnWheelScrollListener {

    void onScrollingStarted(WheelView wheel);

    void onScrollingFinished(WheelView wheel);
}
