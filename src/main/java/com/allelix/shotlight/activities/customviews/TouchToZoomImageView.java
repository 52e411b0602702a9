/*
 * Pinch events feed zoomBy, which scales the image matrix around the fingers' focus, then
 * keepInside shifts it back within the view. One-finger drags translate the same matrix, but only
 * while zoom is above 1. The zoom field tracks the matrix scale relative to the fitted picture: at
 * 1 the view uses its own scale type, and above 1 it switches to MATRIX and remembers the former
 * type in fittedType. A new drawable or a size change drops back to the fitted state.
 */
package com.allelix.shotlight.activities.customviews;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * An ImageView whose picture zooms with a pinch (1x to 4x of its fitted size) and pans with one
 * finger while zoomed, kept inside the view's edges. A single tap goes to the click listener.
 * While zoomed it reports that it can scroll horizontally until an edge is reached, so a ViewPager
 * around it leaves the swipe to it.
 */
public class TouchToZoomImageView extends ImageView {
    private static final float MAX_ZOOM = 4f;
    /**
     * Scale relative to the fitted picture, clamped to 1..MAX_ZOOM. Exactly 1 means the view is
     * not in MATRIX mode.
     */
    private float zoom = 1f;
    private ScaleType fittedType;
    private ScaleGestureDetector scaleDetector;
    private GestureDetector gestureDetector;

    public TouchToZoomImageView(Context context) {
        super(context);
        init(context);
    }

    public TouchToZoomImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public TouchToZoomImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context) {
        scaleDetector = new ScaleGestureDetector(context,
                new ScaleGestureDetector.SimpleOnScaleGestureListener() {
                    @Override
                    public boolean onScale(ScaleGestureDetector detector) {
                        // getScaleFactor is the change since the previous scale event, so zoomBy
                        // multiplies it into zoom.
                        zoomBy(detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
                        return true;
                    }
                });
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                // Taps are routed to performClick by hand because onTouchEvent consumes every
                // event without calling super, so the usual click handling never runs.
                return performClick();
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float dx, float dy) {
                if (zoom > 1f) {
                    Matrix m = new Matrix(getImageMatrix());
                    m.postTranslate(-dx, -dy);
                    setImageMatrix(keepInside(m));
                }
                return true;
            }
        });
    }

    private void zoomBy(float factor, float focusX, float focusY) {
        // Example: zoom 3.5 with factor 1.5 gives 5.25, clamped to 4; zoom 1.2 with factor 0.5
        // gives 0.6, clamped to 1.
        float newZoom = Math.max(1f, Math.min(MAX_ZOOM, zoom * factor));
        // Returns early if clamping left zoom unchanged (for example, pinching out further at 4x)
        // or if there is no picture; the drawable check also protects pictureBounds, which reads
        // it.
        if (newZoom == zoom || getDrawable() == null) return;
        // On reaching 1, the fitted scale type is restored instead of scaling the matrix, so the
        // picture snaps back to its fitted layout.
        if (newZoom == 1f) {
            resetZoom();
            return;
        }
        // Copied before the scale type changes, so the first zoom starts from the matrix that drew
        // the fitted picture rather than from MATRIX mode's matrix.
        Matrix m = new Matrix(getImageMatrix());
        if (zoom == 1f) {
            fittedType = getScaleType();
            setScaleType(ScaleType.MATRIX);
        }
        // Scales by the ratio so the total becomes newZoom: going from 2 to 3 multiplies by 1.5
        // around the focus point, which keeps its place on screen.
        m.postScale(newZoom / zoom, newZoom / zoom, focusX, focusY);
        zoom = newZoom;
        setImageMatrix(keepInside(m));
    }

    private void resetZoom() {
        if (zoom != 1f) {
            zoom = 1f;
            setScaleType(fittedType);
        }
    }

    private RectF pictureBounds(Matrix m) {
        Drawable d = getDrawable();
        // The intrinsic size mapped through the matrix gives the picture's current position in
        // view pixels.
        RectF r = new RectF(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
        m.mapRect(r);
        return r;
    }

    /** Centres the picture on an axis where it is smaller than the view, else closes any gap. */
    private Matrix keepInside(Matrix m) {
        RectF r = pictureBounds(m);
        m.postTranslate(shift(r.left, r.right, getWidth()), shift(r.top, r.bottom, getHeight()));
        return m;
    }

    /**
     * Returns the offset to add on one axis. With a view size of 100, a picture spanning 10..60
     * gives (100-50)/2-10 = 15, centring it at 25..75. A picture spanning 20..220 gives -20,
     * closing the left gap. A picture spanning -150..50 gives 50, closing the right gap.
     */
    private static float shift(float start, float end, float size) {
        if (end - start <= size) return (size - (end - start)) / 2 - start;
        if (start > 0) return -start;
        if (end < size) return size - end;
        return 0;
    }

    @Override
    public boolean canScrollHorizontally(int direction) {
        // At 1x the fitted picture never pans, so a parent pager may take every horizontal swipe.
        if (zoom == 1f || getDrawable() == null) return false;
        RectF r = pictureBounds(getImageMatrix());
        // A negative direction asks about content to the left, which exists while the left edge is
        // off-screen; the 1-pixel margin keeps rounding from holding the swipe at an edge.
        return direction < 0 ? r.left < -1f : r.right > getWidth() + 1f;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // With two fingers down, the parent is told not to intercept, so a ViewPager cannot take
        // over the pinch.
        if (event.getPointerCount() > 1 && getParent() != null) {
            getParent().requestDisallowInterceptTouchEvent(true);
        }
        scaleDetector.onTouchEvent(event);
        // The gesture detector is fed only outside a pinch, so finger movement during scaling is
        // not also read as a pan or a tap.
        if (!scaleDetector.isInProgress()) gestureDetector.onTouchEvent(event);
        return true;
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        // ImageView's constructor can call setImageDrawable before init runs and before this
        // class's field initialisers run; zoom would then read 0 and resetZoom would apply a null
        // fittedType, so the null check skips it.
        if (scaleDetector != null) resetZoom();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // A new size invalidates the zoomed matrix's edge positions, so the view returns to its
        // fitted layout.
        resetZoom();
    }
}
