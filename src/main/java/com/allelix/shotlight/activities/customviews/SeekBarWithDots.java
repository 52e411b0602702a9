/*
 * Draws a seek bar whose track is a horizontal gradient line broken around the thumb, with
 * optional marker dots at chosen progress values, each of which can carry a text label or an icon
 * beneath it. setThumb keeps the thumb drawable, and onDraw, initDotsCoordinates and
 * getDesiredHeight all read it. So the thumb must be set before dots are assigned or the view is
 * drawn. setDotsLocation and onSizeChanged turn each dot's progress into pixel coordinates, and
 * onDraw reads those coordinates to place circles, labels and icons. getDesiredHeight adds the
 * thumb height and the label and icon spacing for a caller that sizes the view.
 */
package com.allelix.shotlight.activities.customviews;

import android.animation.ArgbEvaluator;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.Log;
import android.util.TypedValue;
import android.widget.SeekBar;

import java.util.List;

public class SeekBarWithDots extends SeekBar {

    /**
     * A marker tied to one progress value; its pixel coordinates are written only by the enclosing
     * view's initDotsCoordinates, so they read as 0 until that has run.
     */
    public static class Dot {
        private int dotProgress;
        private float coordinateX;
        private float coordinateY;
        private int radius;
        private String text;
        private Drawable icon;

        public int getDotProgress() {
            return dotProgress;
        }

        public void setDotProgress(int dotProgress) {
            this.dotProgress = dotProgress;
        }

        public float getCoordinateX() {
            return coordinateX;
        }

        public float getCoordinateY() {
            return coordinateY;
        }

        public int getRadius() {
            return radius;
        }

        public void setRadius(int radius) {
            this.radius = radius;
        }

        public String getText() {
            return text;
        }

        public void setText(String text) {
            this.text = text;
        }

        public Drawable getIcon() {
            return icon;
        }

        public void setIcon(Drawable icon) {
            this.icon = icon;
        }

        public Dot(int dotProgress, int radius) {
            this.dotProgress = dotProgress;
            this.radius = radius;
        }

        public Dot(int dotProgress, int radius, String text) {
            this(dotProgress, radius);
            this.text = text;
        }

        public Dot(int dotProgress, int radius, Drawable icon) {
            this(dotProgress, radius);
            this.icon = icon;
        }

        @Override
        public boolean equals(Object o) {
            // Equality and hashCode use only dotProgress, so two dots at progress 50 with
            // different radius, text or icon count as the same dot, and a HashSet would keep only
            // one.
            return o instanceof Dot && ((Dot)o).dotProgress == this.dotProgress;
        }

        @Override
        public int hashCode() {
            return dotProgress;
        }
    }
    
    /**
     * Kept by reference as passed to setDotsLocation, so the caller's Dot objects get their
     * coordinates overwritten in place.
     */
    private List<Dot> mDots = null;
    private Drawable mThumb;
    private int drawableHeight = 0;
    private int drawableWidth;
    private int textSize = 0;
    /**
     * Both offsets are pixel gaps below the thumb's lower half-height, used as is in onDraw, while
     * textSize is converted from dp there.
     */
    private int drawableOffset = 15;
    private int textOffset = 15;

    public SeekBarWithDots(Context context) {
        super(context);
    }

    public SeekBarWithDots(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public int getTextSize() {
        return textSize;
    }

    public void setTextSize(int textSize) {
        this.textSize = textSize;
    }

    public int getDrawableHeight() {
        return drawableHeight;
    }

    public void setDrawableHeight(int dawableHeight) {
        this.drawableHeight = dawableHeight;
    }

    public int getDrawableWidth() {
        return drawableWidth;
    }

    public void setDrawableWidth(int drawableWidth) {
        this.drawableWidth = drawableWidth;
    }

    public int getDrawableOffset() {
        return drawableOffset;
    }

    public void setDrawableOffset(int drawableOffset) {
        this.drawableOffset = drawableOffset;
    }

    public int getTextOffset() {
        return textOffset;
    }

    public void setTextOffset(int textOffset) {
        this.textOffset = textOffset;
    }

    /**
     * Coordinates depend on getWidth(), so a call before layout gives positions for width 0;
     * onSizeChanged recomputes them once the real width is known.
     */
    public void setDotsLocation(List<Dot> dots) {
        mDots = dots;
        initDotsCoordinates();
        invalidate();
    }

    @Override
    public void setThumb(Drawable thumb) {
        // Stored because SeekBar exposes no bounds here; every thumb-relative position in this
        // class comes from this drawable's bounds.
        mThumb = thumb;
        super.setThumb(thumb);
    }

    @Override
    synchronized protected void onDraw(Canvas canvas) {
        // create line
        final Rect thumbBounds = mThumb.copyBounds();
        // The integer division happens before widening to float, so a 41 px thumb gives a radius
        // of 20, not 20.5.
        final float thumbRadius = (thumbBounds.right - thumbBounds.left) / 2;
        final Paint paint = new Paint();
        final ArgbEvaluator argbEvaluator = new ArgbEvaluator();
        final int workflowColor = (int) argbEvaluator.evaluate(0.5f, Color.DKGRAY, Color.WHITE);
        Log.d("color", "" + workflowColor);
        // The gradient runs from dark gray at x=0 to white at the view's right edge; MIRROR only
        // affects pixels outside that span.
        final Shader lineShader = new LinearGradient(0, 0, getWidth(), 0, Color.DKGRAY, Color.WHITE, Shader.TileMode.MIRROR);
        paint.setShader(lineShader);
        final int centerY = thumbBounds.centerY();
        final Resources r = getResources();
        // 2 dp converted to pixels for the track stroke, e.g. 6 px at density 3.
        final float px = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2, r.getDisplayMetrics());
        paint.setStrokeWidth(px);
        // The track spans thumbRadius to width minus thumbRadius, the range the thumb centre can
        // reach. At either end only one segment is drawn, otherwise two segments leave a gap where
        // the thumb sits.
        if (thumbBounds.left <= thumbRadius) {
            // draw only from end of scrubber to end of seekbar
            canvas.drawLine(thumbBounds.right, centerY, canvas.getWidth() - thumbRadius, centerY, paint);
        } else if (thumbBounds.right >= canvas.getWidth() - thumbRadius) {
            // draw only from start of seekbar to start of scrubber
            canvas.drawLine(thumbRadius, centerY, thumbBounds.left, centerY, paint);
        } else {
            // draw the lines on the left/right of scrubber
            canvas.drawLine(thumbRadius, centerY, thumbBounds.left, centerY, paint);
            canvas.drawLine(thumbBounds.right, centerY, canvas.getWidth() - thumbRadius, centerY, paint);
        }

        // The thumb is drawn after the track so it covers it, and before the dots so labels and
        // icons appear on top.
        mThumb.draw(canvas);
        paint.setStyle(Paint.Style.FILL);
        if (mDots != null) {
            // draw the dots
            for (Dot dot : mDots) {
                // A dot's circle is skipped while its x lies inside the thumb's horizontal span,
                // but its label and icon are still drawn; the radius is taken as dp.
                if (!(dot.coordinateX >= thumbBounds.left & dot.coordinateX <= thumbBounds.right)) {
                    final float pxr = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dot.radius, r.getDisplayMetrics());
                    canvas.drawCircle(dot.coordinateX, dot.coordinateY, pxr, paint);
                }

                if (dot.text != null) {
                    Paint textPaint = new Paint();
                    final float textPx = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, textSize, r.getDisplayMetrics());
                    textPaint.setTextSize(textPx);
                    textPaint.setColor(Color.WHITE);
                    final int thumbHalfHeight = (thumbBounds.bottom - thumbBounds.top) / 2;
                    // The text starts at the dot's x with the default left alignment, and its
                    // baseline sits at the dot's y plus half the thumb height plus textOffset.
                    canvas.drawText(dot.text, dot.coordinateX, dot.coordinateY + thumbHalfHeight + textOffset, textPaint);
                }

                if (dot.icon != null){
                    final int thumbHalfHeight = (thumbBounds.bottom - thumbBounds.top) / 2;
                    // Centres a drawableWidth-wide box on the dot, e.g. a dot at (100,30), a 40 px
                    // tall thumb, an offset of 15 and a 24x24 icon give bounds 88,65,112,89.
                    dot.icon.setBounds((int) (dot.coordinateX - drawableWidth / 2),
                                       (int) (dot.coordinateY + thumbHalfHeight + drawableOffset),
                                       (int) (dot.coordinateX + drawableWidth / 2),
                                       (int) (dot.coordinateY + thumbHalfHeight + drawableHeight + drawableOffset));
                    dot.icon.draw(canvas);
                }
            }
        }
    }

    /**
     * Get desired seekbar height including padding between seekbar and icon, text and icon
     * and seekbar and text sizes.
     *
     * @return seekbar height
     */
    public int getDesiredHeight() {
        // Returns 0 when no thumb is set. Padding is added once for each part that is enabled, so
        // enabling both text and icon counts it twice.
        int result = 0;
        if (mThumb != null) {
            result = mThumb.getIntrinsicHeight();
            // textSize is added as a raw value here, without the dp conversion onDraw applies;
            // e.g. thumb 40, offset 15, size 12 and padding 8+8 give 83.
            if (textSize != 0) {
                result += textOffset;
                result += textSize;
                result += getPaddingBottom() + getPaddingTop();
            }
            // Icon space counts only when both width and height are nonzero.
            if (drawableHeight != 0 & drawableWidth != 0) {
                result += drawableOffset;
                result += drawableHeight;
                result += getPaddingBottom() + getPaddingTop();
            }
        }
        return result;
    }

    /**
     * Maps progress linearly onto x between thumbRadius and width minus thumbRadius. For width
     * 500, a 40 px thumb and max 100, progress 25 gives 25*460/100+20 = 135; y is the thumb's
     * vertical centre.
     */
    private void initDotsCoordinates() {
        final Rect thumbBounds = mThumb.copyBounds();
        final float thumbRadius = (thumbBounds.right - thumbBounds.left) / 2;
        for (Dot dot : mDots) {
            // Progress 0 lands on thumbRadius, the same value the general formula would give.
            if (dot.dotProgress == 0) {
                dot.coordinateX = thumbRadius;
                dot.coordinateY = thumbBounds.centerY();
            } else {
                dot.coordinateX = dot.dotProgress * (getWidth() - 2 * thumbRadius) / getMax() + thumbRadius;
                dot.coordinateY = thumbBounds.centerY();
            }
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Dot x positions depend on width, so they are recomputed on every resize; without a dot
        // list there is nothing to place.
        if (mDots != null) {
            initDotsCoordinates();
        }
        invalidate();
    }

}
