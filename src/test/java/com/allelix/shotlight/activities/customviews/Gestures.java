package com.allelix.shotlight.activities.customviews;

import android.view.InputDevice;
import android.view.MotionEvent;
import android.view.View;

/** Test helper: finger gestures sent to a view as touch events. */
public final class Gestures {
    private static long time = 1000;

    private Gestures() {
    }

    /** One touch event; xy holds x, y of each finger in turn. */
    private static MotionEvent touch(int action, float... xy) {
        int n = xy.length / 2;
        MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[n];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[n];
        for (int i = 0; i < n; i++) {
            props[i] = new MotionEvent.PointerProperties();
            props[i].id = i;
            props[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xy[2 * i];
            coords[i].y = xy[2 * i + 1];
            coords[i].pressure = 1;
            coords[i].size = 1;
        }
        time += 20;
        return MotionEvent.obtain(1000, time, action, n, props, coords, 0, 0, 1, 1, 0, 0,
                InputDevice.SOURCE_TOUCHSCREEN, 0);
    }

    public static void tap(View view, float x, float y) {
        view.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, x, y));
        view.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, x, y));
    }

    /** One finger from (x, y) through each of the xs in turn. */
    public static void drag(View view, float x, float y, float... xs) {
        view.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, x, y));
        for (float to : xs) view.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, x = to, y));
        view.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, x, y));
    }

    /** Two fingers on a horizontal line through (cx, cy), their distance going through spans. */
    public static void pinch(View view, float cx, float cy, float... spans) {
        float h = spans[0] / 2;
        int second = 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT;
        view.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, cx - h, cy));
        view.dispatchTouchEvent(touch(MotionEvent.ACTION_POINTER_DOWN | second, cx - h, cy, cx + h, cy));
        for (float span : spans) {
            h = span / 2;
            view.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, cx - h, cy, cx + h, cy));
        }
        view.dispatchTouchEvent(touch(MotionEvent.ACTION_POINTER_UP | second, cx - h, cy, cx + h, cy));
        view.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, cx - h, cy));
    }
}
