/*
 * Draws a left-hand arc selector as a custom Android View: a curved track of dots painted once
 * into an off-screen bitmap, plus text labels laid out along the same circle and turned together
 * by a shared Matrix. Callers drag the labels by passing offsets to calculateAngle. That turns
 * them into degrees, clamps the total rotation held in currentDegree, and sets textOffset to the
 * label nearest the middle of the arc. rotateToDest then animates the snap to that label on a
 * background thread in half-degree steps. The matrix is changed only inside setTextAngleOffset and
 * onDraw, which are synchronized so the thread and drawing do not interleave.
 */
package com.allelix.shotlight.activities.customviews;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.allelix.shotlight.R;

public class LeftCircularBar extends View {
	private int color = Color.WHITE;
	/**
	 * Half-span of the dot arc in degrees, and the upper limit for currentDegree.
	 */
	private float degree = 45;
	/**
	 * Resting angle of each label before currentDegree is added, filled by initializeLabels.
	 */
	private float[] rotation;
	private float bottomDegree = 45;
	private int xOffset = 0;
	private int yOffset = 0;
	private int lineWidth = 10;
	private int numberOfDots = 2;
	private int centralDotRadius = 10;
	private int startDotRadius = 10;
	private String[] labels = { "WB", "Focus", "ISO", "Shutter" };
	/**
	 * Index of the label currently nearest the middle of the arc; setTextOffset keeps it within 0
	 * to labels.length - 1.
	 */
	private int textOffset = 2;
	/**
	 * Holds the accumulated label rotation, always turned by -currentDegree about the oval centre.
	 */
	private Matrix matrix;
	private RectF arcRect;
	private int padding = 0;
	private int textPadding = 10;
	private int textSize = 15;
	/**
	 * Width in degrees of both the fade band past the arc ends and the highlight band around the
	 * middle.
	 */
	private float maxDegreeOffset = 5;
	private int centerOfOvalX;
	private int centerOfOvalY;
	private int ovalRadius;
	private Bitmap bitmap;
	/**
	 * Total label rotation, clamped by setTextAngleOffset to the range -bottomDegree to degree.
	 */
	private float currentDegree;
	private boolean isStarted = false;
	private RotateThread rotateThread = new RotateThread();
	private String selectedText;
	private float alpha;

	private class RotateThread extends Thread {
		public void run() {
			isStarted = true;
			float destinationAngle = (int) (degree - textOffset
					* ((degree + bottomDegree) / (labels.length - 1)));

			float currentAngle = (int) currentDegree;
			setTextAngleOffset(currentAngle - currentDegree);

			while (currentAngle != destinationAngle) {
				if (destinationAngle > currentAngle) {
					setTextAngleOffset((float) 0.5);
					currentAngle += 0.5;
				} else {
					setTextAngleOffset(-(float) 0.5);
					currentAngle -= 0.5;
				}
				postInvalidate();
				try {
					Thread.currentThread().sleep(5);
				} catch (InterruptedException e) {
				}
			}
			isStarted = false;
		}
	}

	public LeftCircularBar(Context context) {
		super(context);
		matrix = new Matrix();
		setLabels(labels);
	}

	public LeftCircularBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		matrix = new Matrix();
		TypedArray attributes = context.obtainStyledAttributes(attrs,
				R.styleable.LeftCircularBar);
		// getIndexCount covers only attributes set in the XML, so unset ones keep the field
		// initializers rather than the defaults passed below.
		int indexCount = attributes.getIndexCount();

		// The labels attribute is not read
		for (int i = 0; i < indexCount; ++i) {
			int attr = attributes.getIndex(i);
			switch (attr) {
			case R.styleable.LeftCircularBar_degree:
				degree = attributes.getFloat(attr, 45);
				break;
			case R.styleable.LeftCircularBar_xOffset:
				xOffset = attributes.getDimensionPixelSize(attr, 10);
				break;
			case R.styleable.LeftCircularBar_yOffset:
				yOffset = attributes.getDimensionPixelSize(attr, 10);
				break;
			case R.styleable.LeftCircularBar_lineWidth:
				lineWidth = attributes.getDimensionPixelSize(attr, 5);
				break;
			case R.styleable.LeftCircularBar_numberOfDots:
				numberOfDots = attributes.getInt(attr, 2);
				break;
			case R.styleable.LeftCircularBar_centralDotRadius:
				centralDotRadius = attributes.getDimensionPixelSize(attr, 2);
				break;
			case R.styleable.LeftCircularBar_startDotRadius:
				startDotRadius = attributes.getDimensionPixelSize(attr, 2);
				break;
			case R.styleable.LeftCircularBar_textPadding:
				textPadding = attributes.getDimensionPixelSize(attr, 2);
				break;
			case R.styleable.LeftCircularBar_textSize:
				textSize = attributes.getDimensionPixelSize(attr, 2);
				break;
			case R.styleable.LeftCircularBar_padding:
				padding = attributes.getDimensionPixelSize(attr, 2);
				break;
			default:
				break;
			}
		}
		attributes.recycle();
		// Run after parsing so bottomDegree and the label angles use the degree read from XML.
		setLabels(labels);
	}

	public boolean isStarted() {
		return isStarted;
	}

	public int getPadding() {
		return padding;
	}

	public void setPadding(int padding) {
		this.padding = padding;
	}

	public int getCentralDotRadius() {
		return centralDotRadius;
	}

	public void setCentralDotRadius(int centralDotRadius) {
		this.centralDotRadius = centralDotRadius;
	}

	public int getTextPadding() {
		return textPadding;
	}

	public void setTextPadding(int textPadding) {
		this.textPadding = textPadding;
	}

	public float getDegree() {
		return degree;
	}

	public void setDegree(float degree) {
		this.degree = degree;
	}

	public int getxOffset() {
		return xOffset;
	}

	public void setxOffset(int xOffset) {
		this.xOffset = xOffset;
		invalidate();
	}

	/**
	 * Does not call the View implementation; the value is baked into the colour and kept for the
	 * paints instead, so 0.5 gives an alpha byte of 127 on the current hue and saturation.
	 */
	public void setAlpha(float alpha) {
		this.alpha = alpha;
		float[] hsv = new float[3];
		Color.colorToHSV(color, hsv);

		int alphaInt = (int) (255 * (alpha));
		setColor(Color.HSVToColor(alphaInt, hsv));
	}

	public int getyOffset() {
		return yOffset;
	}

	public void setyOffset(int yOffset) {
		this.yOffset = yOffset;
		invalidate();
	}

	public int getOvalRadius() {
		return ovalRadius;
	}

	public void setOvalRadius(int ovalRadius) {
		this.ovalRadius = ovalRadius;
	}

	public int getCenterOfOvalX() {
		return centerOfOvalX;
	}

	public void setCenterOfOvalX(int centerOfOvalX) {
		this.centerOfOvalX = centerOfOvalX;
	}

	public int getCenterOfOvalY() {
		return centerOfOvalY;
	}

	public void setCenterOfOvalY(int centerOfOvalY) {
		this.centerOfOvalY = centerOfOvalY;
	}

	public int getColor() {
		return color;
	}

	public void setColor(int color) {
		this.color = color;
		// The bitmap takes the measured size and the arc rectangle set in onMeasure; before the
		// first measure pass (View's constructor sets an XML alpha) onMeasure draws it later.
		if (arcRect != null)
			drawBitmap(getMeasuredWidth(), getMeasuredHeight());
		invalidate();
	}

	/**
	 * yChange is measured in label steps: with four labels at 45 degrees a step is 22.5, so 1.0
	 * turns the labels 22.5 degrees. Input is ignored while a snap animation runs.
	 */
	public void calculateAngle(float yChange) {
		if (!isStarted) {
			float offset = yChange
					* ((degree + bottomDegree) / (labels.length - 1));
			setTextAngleOffset(offset);
		}
	}

	public int getTextOffset() {
		return textOffset;
	}

	public void setTextOffset(int textOffset) {
		// Out-of-range values are ignored without error.
		if (((textOffset < 0) ? false : true)
				& ((textOffset < labels.length) ? true : false)) {
			this.textOffset = textOffset;
		}
	}

	public int getNumberOfDots() {
		return numberOfDots;
	}

	/**
	 * Adds the offset to currentDegree and turns the matrix the opposite way. If the sum would
	 * pass an end, only the part up to that end is applied: at 40 with an offset of 10 and degree
	 * 45, the matrix turns by -5 and currentDegree becomes 45.
	 */
	public synchronized void setTextAngleOffset(float textAngleOffset) {
		if (currentDegree + textAngleOffset > degree) {
			matrix.postRotate(-degree + currentDegree, centerOfOvalX,
					centerOfOvalY);
			currentDegree = degree;
			this.postInvalidate();
		} else if (currentDegree + textAngleOffset < -bottomDegree) {
			matrix.postRotate(bottomDegree + currentDegree, centerOfOvalX,
					centerOfOvalY);
			currentDegree = -bottomDegree;
			this.postInvalidate();
		} else {
			currentDegree += textAngleOffset;
			matrix.postRotate(-textAngleOffset, centerOfOvalX, centerOfOvalY);
			this.postInvalidate();
		}

		// Picks the label whose resting angle plus currentDegree is nearest zero: with steps of
		// 22.5 and degree 45, currentDegree 0 gives round(45 / 22.5) = 2, and 30 gives round(0.67)
		// = 1.
		int progress = Math
				.round((degree - currentDegree)
						/ ((degree + bottomDegree) / (labels.length - 1)));
		setTextOffset(progress);
	}

	public String getSelectedText() {
		return selectedText;
	}

	public void setSelectedText(String selectedText) {
		this.selectedText = selectedText;
	}

	public String[] getLabels() {
		return labels;
	}

	public void setLabels(String[] labels) {
		this.labels = labels;
		// With four labels at 45 degrees, bottomDegree = 45 - 90 / 4 = 22.5. The label step
		// (degree + bottomDegree) / (n - 1) is then 22.5. An odd count spans -degree to degree.
		if (labels.length % 2 == 0) {
			bottomDegree = degree - degree * 2 / labels.length;
		} else {
			bottomDegree = degree;
		}
		initializeLabels();
		// Keeps currentDegree within the new span and textOffset on the label now at the centre.
		setTextAngleOffset(0);
		invalidate();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		int height = getMeasuredHeight();
		int width = getMeasuredWidth();
		ovalRadius = yOffset;
		// The circle's centre lies xOffset past the view's right edge, so only its left side falls
		// inside the view.
		centerOfOvalX = xOffset + width;
		centerOfOvalY = height / 2;
		arcRect = new RectF(centerOfOvalX - ovalRadius, centerOfOvalY
				- ovalRadius, centerOfOvalX + ovalRadius, centerOfOvalY
				+ ovalRadius);
		// The dot bitmap is first built here, because it needs the measured size and arcRect.
		drawBitmap(getMeasuredWidth(), getMeasuredHeight());
		initializeLabels();
	}

	/**
	 * Paints a dark gray shadow layer first, then the coloured arc and dots over it. numberOfDots
	 * is expected to be two or more.
	 */
	private void drawBitmap(int measuredWidth, int measuredHeight) {
		bitmap = Bitmap.createBitmap(measuredWidth, measuredHeight,
				Bitmap.Config.ARGB_8888);
		Canvas canvas2 = new Canvas(bitmap);
		Paint paint = new Paint();
		paint.setColor(color);
		paint.setAntiAlias(true);
		paint.setFilterBitmap(true);
		paint.setStrokeWidth(lineWidth);
		paint.setStyle(Paint.Style.STROKE);
		paint.setShadowLayer(4, 1, 1, Color.DKGRAY);

		float currentAngle = 180 + degree;
		// With degree 45 and five dots, delta is 22.5, so dots sit from 225 down to 135 degrees,
		// matching the arc drawn from 135 with a 90-degree sweep.
		float delta = degree * 2 / (numberOfDots - 1);
		float dotRadius = startDotRadius;
		// Integer division: start 4, central 10 and five dots give (10 - 4) / 2 = 3, so radii run
		// 4, 7, 10, 7, 4.
		float dotRadiusInc = (centralDotRadius - startDotRadius)
				/ (numberOfDots / 2);

		Paint paint2 = new Paint();

		paint2.setColor(color);
		paint2.setAntiAlias(true);
		paint2.setStrokeWidth(lineWidth);
		paint2.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC));
		paint2.setShadowLayer(4, 1, 1, Color.DKGRAY);

		Paint paint3 = new Paint();
		paint3.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));

		// Integer division, so the radius grows before this index and shrinks from it on.
		float cenralDot = (numberOfDots - 1) / 2;

		Paint bottomDotPaint = new Paint();
		bottomDotPaint.setAlpha((int) (alpha * 255));
		bottomDotPaint.setAntiAlias(true);
		bottomDotPaint.setFilterBitmap(true);
		bottomDotPaint.setStyle(Paint.Style.STROKE);
		bottomDotPaint.setStrokeWidth((int) (lineWidth * 1.5));
		bottomDotPaint.setColor(Color.DKGRAY);
		bottomDotPaint.setAlpha((int) (alpha * 255));
		paint3.setStyle(Paint.Style.STROKE);

		for (int i = 0; i < numberOfDots; i++) {

			// Places each dot on the circle at angle currentAngle, measured the same way as
			// drawArc, so the first dot sits at the top end of the arc.
			float cx = (float) (centerOfOvalX - ovalRadius
					* Math.cos(Math.toRadians(180 - currentAngle)));
			float cy = (float) (centerOfOvalY + ovalRadius
					* Math.sin(Math.toRadians(180 - currentAngle)));
			canvas2.drawCircle(cx, cy, dotRadius, bottomDotPaint);

			if (i < cenralDot) {
				dotRadius += dotRadiusInc;
			} else {
				dotRadius -= dotRadiusInc;
			}

			currentAngle -= delta;
		}

		// Wide dark gray arc as shadow, a hairline clear through it, then the coloured arc on top.
		canvas2.drawArc(arcRect, 180 - degree, 2 * degree, false,
				bottomDotPaint);
		canvas2.drawArc(arcRect, 180 - degree, 2 * degree, false, paint3);
		canvas2.drawArc(arcRect, 180 - degree, 2 * degree, false, paint);

		currentAngle = 180 + degree;
		dotRadius = startDotRadius;

		paint3.setStyle(Paint.Style.FILL);
		// Clears each dot's interior, then strokes its ring with SRC so the shadow does not show
		// through; the two end dots are also filled.
		for (int i = 0; i < numberOfDots; i++) {
			paint2.setStyle(Paint.Style.STROKE);
			if ((i == 0) || (i == numberOfDots - 1)) {
				paint2.setStyle(Paint.Style.FILL_AND_STROKE);
			}
			paint2.setStrokeWidth(lineWidth);
			float cx = (float) (centerOfOvalX - ovalRadius
					* Math.cos(Math.toRadians(180 - currentAngle)));
			float cy = (float) (centerOfOvalY + ovalRadius
					* Math.sin(Math.toRadians(180 - currentAngle)));
			canvas2.drawCircle(cx, cy, dotRadius, paint3);
			canvas2.drawCircle(cx, cy, dotRadius, paint2);
			if (i < cenralDot) {
				dotRadius += dotRadiusInc;
			} else {
				dotRadius -= dotRadiusInc;
			}

			currentAngle -= delta;
		}
	}

	/**
	 * Spreads labels evenly from -degree upward: four labels at 45 degrees with bottomDegree 22.5
	 * get -45, -22.5, 0 and 22.5.
	 */
	private void initializeLabels() {
		rotation = new float[labels.length];
		float textAngleDelta = (degree + bottomDegree) / (labels.length - 1);
		float textDegree = -degree;

		for (int i = 0; i < labels.length; i++) {
			rotation[i] = textDegree;
			textDegree += textAngleDelta;
		}
	}

	@Override
	protected synchronized void onDraw(Canvas canvas) {
		canvas.save();

		Paint paint2 = new Paint();
		paint2.setAntiAlias(true);
		paint2.setFilterBitmap(true);
		canvas.drawBitmap(bitmap, 0, 0, paint2);
		if (labels != null) {
			Paint paint = new Paint();
			paint.setColor(color);
			paint.setAntiAlias(true);
			paint.setTextSize(textSize);
			paint.setShadowLayer(4, 1, 1, Color.BLACK);
			Rect rect = new Rect();
			paint.getTextBounds(labels[0], 0, labels[0].length(), rect);
			paint.setColor(Color.WHITE);

			Paint bottomTextPaint = new Paint();
			bottomTextPaint.setAntiAlias(true);
			bottomTextPaint.setTextSize(textSize);
			bottomTextPaint.setStyle(Paint.Style.STROKE);
			bottomTextPaint.setStrokeWidth((lineWidth / 4) > 1 ? lineWidth / 4
					: 1);
			bottomTextPaint.setColor(Color.DKGRAY);
			bottomTextPaint.setAlpha((int) (alpha * 255));
			// Half the negative height of the first label; subtracting it drops the baseline so
			// text sits centred on the circle's horizontal line, and that one value is used for
			// every label.
			float h = (float) ((rect.top - rect.bottom) / 2);

			for (int i = 0; i < labels.length; i++) {

				canvas.save();
				paint.getTextBounds(labels[i], 0, labels[i].length(), rect);
				paint.setColor(Color.WHITE);
				bottomTextPaint.setColor(Color.DKGRAY);
				paint.setAlpha((int) (alpha * 255));
				bottomTextPaint.setAlpha((int) (alpha * 255));
				// Past an end, opacity falls linearly over maxDegreeOffset: with degree 45, offset
				// 5 and a label at 47 degrees, the alpha byte is 255 * alpha * 3 / 5.
				if (Math.abs(rotation[i] + currentDegree) > degree) {
					// Fade labels out as they rotate past the arc's end
					if (Math.abs(rotation[i] + currentDegree) >= degree
							+ maxDegreeOffset) {
						paint.setColor(Color.TRANSPARENT);
						bottomTextPaint.setColor(Color.TRANSPARENT);
					} else {
						int transparency = (int) (255 * (alpha
								* (maxDegreeOffset
										- Math.abs(rotation[i]
												+ currentDegree) + degree) / (maxDegreeOffset)));
						paint.setAlpha(transparency);
						bottomTextPaint.setAlpha(transparency);
					}
				}

				// Highlight the label closest to the center of the arc
				if (((rotation[i] + currentDegree) > -(maxDegreeOffset))
						&& ((rotation[i] + currentDegree) < maxDegreeOffset)) {
					paint.setColor(Color.WHITE);
					float hsv[] = new float[3];
					Color.colorToHSV(Color.WHITE, hsv);
					// Rises from alpha at the band edge to full at the centre: alpha 0.4 with a
					// label 2.5 degrees off gives 255 * (0.5 * 0.6 + 0.4) = 178.
					int trans = (int) (255 * (((maxDegreeOffset - Math
							.abs(rotation[i] + currentDegree)) / maxDegreeOffset)
							* (1f - alpha) + alpha));

					paint.setAlpha(trans);
				}

				// Adds this label's resting angle for the draw, and the matching rotate after
				// restore undoes it so the shared matrix again holds only -currentDegree.
				matrix.postRotate(-rotation[i], centerOfOvalX, centerOfOvalY);
				canvas.concat(matrix);

				// The white fill is drawn first and the dark gray stroke over it, outlining the
				// text.
				canvas.drawText(labels[i], centerOfOvalX - ovalRadius
						+ textPadding, centerOfOvalY - h, paint);

				canvas.drawText(labels[i], centerOfOvalX - ovalRadius
						+ textPadding, centerOfOvalY - h, bottomTextPaint);

				canvas.restore();
				matrix.postRotate(rotation[i], centerOfOvalX, centerOfOvalY);
			}
		}
	}

	/**
	 * Label that setTextAngleOffset last found nearest the middle.
	 */
	public String getSelected() {
		return labels[textOffset];
	}

	public void rotateToDest() {
		if (!isStarted) {
			// Set before start so a second call cannot launch another thread before the new one
			// runs.
			isStarted = true;
			(new Thread(new Runnable() {
				@Override
				public void run() {
					isStarted = true;
					// Angle at which label textOffset sits in the middle, truncated toward zero:
					// 22.5 becomes 22 and -22.5 becomes -22.
					float destinationAngle = (int) (degree - textOffset
							* ((degree + bottomDegree) / (labels.length - 1)));

					// First moves the labels onto a whole degree, so that stepping by 0.5 from
					// there lands exactly on the integer destination and the loop ends.
					float currentAngle = (int) currentDegree;
					setTextAngleOffset(currentAngle - currentDegree);

					while (currentAngle != destinationAngle) {
						if (destinationAngle > currentAngle) {
							setTextAngleOffset((float) 0.5);
							currentAngle += 0.5;
						} else {
							setTextAngleOffset(-(float) 0.5);
							currentAngle -= 0.5;
						}
						try {
							Thread.currentThread().sleep(5);
						} catch (InterruptedException e) {
							interruptedThreadContinue();
						}
					}
					isStarted = false;
				}
			})).start();
		}
	}

	/**
	 * Finishes the same snap in one pass on the calling thread, with the same destination and
	 * half-degree steps but no pause between them, then clears isStarted.
	 */
	private void interruptedThreadContinue() {
		float destinationAngle = (int) (degree - textOffset
				* ((degree + bottomDegree) / (labels.length - 1)));

		float currentAngle = (int) currentDegree;
		setTextAngleOffset(currentAngle - currentDegree);

		while (currentAngle != destinationAngle) {
			if (destinationAngle > currentAngle) {
				setTextAngleOffset((float) 0.5);
				currentAngle += 0.5;
			} else {
				setTextAngleOffset(-(float) 0.5);
				currentAngle -= 0.5;
			}
			postInvalidate();
		}
		isStarted = false;

	}
}
