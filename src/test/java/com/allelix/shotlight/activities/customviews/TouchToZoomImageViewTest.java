/*
 * Drives TouchToZoomImageView with synthetic pinch, drag and tap gestures inside a 300x300 frame
 * holding a 300x150 bitmap, and reads the zoom back from the image matrix. The single test runs in
 * order: zoom in, pan to the left edge, tap, then zoom out. Each step checks the scale type, the
 * horizontal scroll limits a pager would consult, and click delivery.
 */
package com.allelix.shotlight.activities.customviews;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TouchToZoomImageViewTest {
    private static float scale(ImageView view) {
        // getValues fills the 3x3 matrix row by row; MSCALE_X is the horizontal scale factor.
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
        // A 2:1 bitmap fitted to a square view fills its width exactly, so at the fitted scale
        // there is nothing to scroll sideways.
        view.setImageBitmap(Bitmap.createBitmap(300, 150, Bitmap.Config.ARGB_8888));
        // Runs the pending layout so the image matrix holds the fitted size before the gestures
        // start.
        shadowOf(Looper.getMainLooper()).idle();
        final int[] clicks = {0};
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clicks[0]++;
            }
        });
        // At the fitted size the view reports that it cannot scroll left.
        assertFalse(view.canScrollHorizontally(-1));

        // The span grows from 200 to 400 pixels, a factor of 2, so the scale must exceed 1.5 and
        // the view switches to MATRIX.
        Gestures.pinch(view, 150, 150, 200, 240, 300, 400);
        assertEquals(ImageView.ScaleType.MATRIX, view.getScaleType());
        assertTrue(scale(view) > 1.5f);
        assertTrue(view.canScrollHorizontally(-1));
        assertTrue(view.canScrollHorizontally(1));
        // A pinch must not count as a click.
        assertEquals(0, clicks[0]);

        // A drag far to the right stops at the picture's left edge; the pager may then swipe back.
        Gestures.drag(view, 50, 150, 150, 900);
        // A horizontal translation of 0 means the picture's left edge sits at the view's left edge
        // after clamping.
        float[] v = new float[9];
        view.getImageMatrix().getValues(v);
        assertEquals(0f, v[Matrix.MTRANS_X], 0.01f);
        assertFalse(view.canScrollHorizontally(-1));
        assertTrue(view.canScrollHorizontally(1));

        // A tap with no movement still reaches the click listener after zooming.
        Gestures.tap(view, 100, 100);
        assertEquals(1, clicks[0]);

        // Pinching in stops at the fitted size.
        Gestures.pinch(view, 150, 150, 400, 350, 180);
        // Back at the fitted size the view restores FIT_CENTER and reports no horizontal scroll,
        // so swipes go back to a pager.
        assertEquals(ImageView.ScaleType.FIT_CENTER, view.getScaleType());
        assertFalse(view.canScrollHorizontally(1));
    }
}
