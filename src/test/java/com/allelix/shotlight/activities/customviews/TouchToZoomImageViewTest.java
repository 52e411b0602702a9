package com.allelix.shotlight.activities.customviews;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.os.Looper;
import android.view.InputDevice;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TouchToZoomImageViewTest {
    private long time = 1000;

    /** One touch event; xy holds x, y of each finger in turn. */
    private MotionEvent touch(int action, float... xy) {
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

    /** Two fingers on a horizontal line through (cx, cy), their distance going through spans. */
    static void pinch(View view, float cx, float cy, float... spans) {
        new TouchToZoomImageViewTest().pinchWith(view, cx, cy, spans);
    }

    private void pinchWith(View view, float cx, float cy, float... spans) {
        float h = spans[0] / 2;
        view.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, cx - h, cy));
        view.dispatchTouchEvent(touch(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT),
                cx - h, cy, cx + h, cy));
        for (float span : spans) {
            h = span / 2;
            view.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, cx - h, cy, cx + h, cy));
        }
        view.dispatchTouchEvent(touch(MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT),
                cx - h, cy, cx + h, cy));
        view.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, cx - h, cy));
    }

    private static float scale(ImageView view) {
        float[] v = new float[9];
        view.getImageMatrix().getValues(v);
        return v[Matrix.MSCALE_X];
    }

    @Test
    public void pinchZoomsPansWithinEdgesKeepsTheSwipeAndATapStillClicks() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        FrameLayout frame = new FrameLayout(activity);
        TouchToZoomImageView view = new TouchToZoomImageView(activity);
        view.setScaleType(ImageView.ScaleType.FIT_CENTER);
        frame.addView(view, new FrameLayout.LayoutParams(300, 300));
        activity.setContentView(frame);
        view.setImageBitmap(Bitmap.createBitmap(300, 150, Bitmap.Config.ARGB_8888));
        shadowOf(Looper.getMainLooper()).idle();
        final int[] clicks = {0};
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clicks[0]++;
            }
        });
        assertFalse(view.canScrollHorizontally(-1));

        pinch(view, 150, 150, 200, 240, 300, 400);
        assertEquals(ImageView.ScaleType.MATRIX, view.getScaleType());
        assertTrue(scale(view) > 1.5f);
        assertTrue(view.canScrollHorizontally(-1));
        assertTrue(view.canScrollHorizontally(1));
        assertEquals(0, clicks[0]);

        // A drag far to the right stops at the picture's left edge; the pager may then swipe back.
        view.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 50, 150));
        view.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, 150, 150));
        view.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, 900, 150));
        view.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, 900, 150));
        float[] v = new float[9];
        view.getImageMatrix().getValues(v);
        assertEquals(0f, v[Matrix.MTRANS_X], 0.01f);
        assertFalse(view.canScrollHorizontally(-1));
        assertTrue(view.canScrollHorizontally(1));

        view.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 100, 100));
        view.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, 100, 100));
        assertEquals(1, clicks[0]);

        // Pinching in stops at the fitted size.
        pinch(view, 150, 150, 400, 350, 180);
        assertEquals(ImageView.ScaleType.FIT_CENTER, view.getScaleType());
        assertFalse(view.canScrollHorizontally(1));
    }
}
