/*
 * Draws a seek bar whose track is a solid gray line broken around the thumb, with optional marker
 * dots at chosen progress values, each of which can carry a text label or an icon beneath it.
 * setThumb keeps the thumb drawable, which drawing, dot placement and height measurement all read.
 * So it must be set before dots are assigned or the view is drawn. setDotsLocation and
 * onSizeChanged convert each dot's progress into pixel coordinates, and onDraw reads them to place
 * circles, labels and icons. getDesiredHeight adds the thumb height and the label and icon spacing
 * for a caller that sizes the view.
 */
package com.allelix.shotlight.activities.customviews;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.SeekBar;

import java.util.List;

public class SeekBarWithDots2 extends SeekBar {

    /**
     * A marker tied to one progress value; its coordinates are filled in only by the enclosing
     * view's initDotsCoordinates.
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
            // Compares only dotProgress, so dots differing in radius, text or icon but sharing a
            // progress value are equal.
            return ((Dot)o).dotProgress == this.dotProgress;
        }
    }

    /**
     * Kept by reference; initDotsCoordinates writes coordinates into the caller's Dot objects.
     */
    private List<Dot> mDots = null;
    private Drawable mThumb;
    private int drawableHeight = 0;
    private int drawableWidth;
    private int textSize = 0;
    /**
     * Pixel gaps below the thumb's lower half-height for icons and labels, used without dp
     * conversion.
     */
    private int drawableOffset = 15;
    private int textOffset = 15;

    public SeekBarWithDots2(Context context) {
        super(context);
    }

    public SeekBarWithDots2(Context context, AttributeSet attrs) {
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
     * Positions use getWidth(), so a call before layout yields width-0 positions until
     * onSizeChanged recomputes them.
     */
    public void setDotsLocation(List<Dot> dots) {
        mDots = dots;
        initDotsCoordinates();
        invalidate();
    }

    @Override
    public void setThumb(Drawable thumb) {
        // Kept so that drawing and layout math can read the thumb's bounds and intrinsic height.
        mThumb = thumb;
        super.setThumb(thumb);
    }

    @Override
    synchronized protected void onDraw(Canvas canvas) {
        // create line
        final Rect thumbBounds = mThumb.copyBounds();
        // Integer division runs before widening, so odd thumb widths round down.
        final float thumbRadius = (thumbBounds.right - thumbBounds.left) / 2;
        final Paint lineOnPart = new Paint();
        // The same paint draws the track and, after switching to FILL, the dot circles, so both
        // are gray.
        lineOnPart.setColor(Color.GRAY);
        // Half the thumb height measured from 0, not from thumbBounds.top; with top 10 and bottom
        // 50 the line sits at y=20, while the dots use the bounds' centre, 30.
        final int centerY = (thumbBounds.bottom - thumbBounds.top) / 2;
        final Resources r = getResources();
        final float px = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2, r.getDisplayMetrics());
        lineOnPart.setStrokeWidth(px);
        // At either end of the range only one segment is drawn; otherwise two segments leave a gap
        // under the thumb, with the ends inset by thumbRadius.
        if (thumbBounds.left <= thumbRadius) {
            // draw only from end of scrubber to end of seekbar
            canvas.drawLine(thumbBounds.right, centerY, canvas.getWidth() - thumbRadius, centerY, lineOnPart);
        } else if (thumbBounds.right >= canvas.getWidth() - thumbRadius) {
            // draw only from start of seekbar to start of scrubber
            canvas.drawLine(thumbRadius, centerY, thumbBounds.left, centerY, lineOnPart);
        } else {
            // draw the lines on the left/right of scrubber
            canvas.drawLine(thumbRadius, centerY, thumbBounds.left, centerY, lineOnPart);
            canvas.drawLine(thumbBounds.right, centerY, canvas.getWidth() - thumbRadius, centerY, lineOnPart);
        }

        // Drawn after the track so it covers it, and before the dots so labels and icons appear
        // above it.
        mThumb.draw(canvas);
        lineOnPart.setStyle(Paint.Style.FILL);
        if (mDots != null) {
            // draw the dots
            for (Dot dot : mDots) {
                // A circle is hidden while the thumb spans its x, but its text and icon are still
                // drawn.
                if (!(dot.coordinateX >= thumbBounds.left & dot.coordinateX <= thumbBounds.right)) {
                    final float pxr = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dot.radius, r.getDisplayMetrics());
                    canvas.drawCircle(dot.coordinateX, dot.coordinateY, pxr, lineOnPart);
                }

                if (dot.text != null) {
                    Paint textPaint = new Paint();
                    final float textPx = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, textSize, r.getDisplayMetrics());
                    textPaint.setTextSize(textPx);
                    textPaint.setColor(Color.WHITE);
                    final int thumbHalfHeight = (thumbBounds.bottom - thumbBounds.top) / 2;
                    // The text starts at the dot's x with left alignment, and its baseline is half
                    // the thumb height plus textOffset below the dot.
                    canvas.drawText(dot.text, dot.coordinateX, dot.coordinateY + thumbHalfHeight + textOffset, textPaint);
                }

                if (dot.icon != null){
                    final int thumbHalfHeight = (thumbBounds.bottom - thumbBounds.top) / 2;
                    // A box drawableWidth wide centred on the dot, drawableOffset below the
                    // thumb's half-height, e.g. a dot x of 100 with width 24 gives left 88 and
                    // right 112.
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
        // Returns 0 without a thumb; padding is added once for each enabled part.
        int result = 0;
        if (mThumb != null) {
            result = mThumb.getIntrinsicHeight();
            // textSize is added without dp conversion; e.g. thumb 40, offset 15, size 12 and
            // padding 16 give 83.
            if (textSize != 0) {
                result += textOffset;
                result += textSize;
                result += getPaddingBottom() + getPaddingTop();
            }
            // Icon space is reserved only when both icon dimensions are nonzero.
            if (drawableHeight != 0 & drawableWidth != 0) {
                result += drawableOffset;
                result += drawableHeight;
                result += getPaddingBottom() + getPaddingTop();
            }
        }
        return result;
    }

    /**
     * Linear map from progress to x between thumbRadius and width minus thumbRadius, e.g. width
     * 500, thumb 40 and max 100 put progress 25 at 135.
     */
    private void initDotsCoordinates() {
        final Rect thumbBounds = mThumb.copyBounds();
        final float thumbRadius = (thumbBounds.right - thumbBounds.left) / 2;
        for (Dot dot : mDots) {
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
        // Positions depend on the view width, so they are rebuilt whenever the size changes.
        if (mDots != null) {
            initDotsCoordinates();
        }
        invalidate();
    }

}
