package com.allelix.shotlight.activities.customviews.wheelview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

/**
 * The settings and values picker that PickersMovingController moves around the screen.
 */
public class WheelView extends View {

    public WheelView(Context context) {
        super(context);
    }

    public WheelView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public WheelView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
