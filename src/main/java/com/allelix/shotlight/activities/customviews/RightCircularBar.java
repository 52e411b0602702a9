/*
 * Draws a right-facing dial: a circular arc spanning ±degree around a centre set xOffset left of
 * the view, with tick lines and dots, and text labels that slide along the arc as currentDegree
 * changes. onMeasure fixes the arc geometry and renders the static arc into a cached bitmap, which
 * setColor renders again. onDraw paints that bitmap, then the labels, shifted by currentDegree and
 * faded near the arc ends. currentDegree changes only inside setAngleOffset, which clamps it to
 * [-degree, bottomDegree]. calculateAngle moves it directly, while rotateToValue and both
 * rotateToDest overloads animate it in 0.25-degree steps on one background thread, and getProgress
 * maps the rotation back to a value or a page index.
 */
package com.allelix.shotlight.activities.customviews;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.PorterDuff.Mode;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.allelix.shotlight.R;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

public class RightCircularBar extends View {

	/**
	 * degree is half the arc's sweep in degrees, and the arc and the first label start at -degree.
	 * alpha stays 0 until setAlpha runs, which keeps the gray outline transparent and shows label
	 * text only near horizontal.
	 */
	private float degree = 45, alpha;
	private Thread currentThread;
	private Bitmap bitmap;
	/**
	 * ovalRadius, centerOfOvalX and centerOfOvalY are set in onMeasure. numberOfLines counts the
	 * tick positions, and some of those positions carry dots instead of ticks.
	 */
	private int padding, xOffset = 0, yOffset = 0, lineWidth = 10,
			numberOfDots = 3, numberOfLines = 0, lineLength = 15,
			centralDotRadius = 10, startDotRadius = 10, ovalRadius,centerOfOvalX,centerOfOvalY;
	/**
	 * Page count for getProgress and the no-argument rotateToDest when paginating; both divide by
	 * numberOfPagging - 1, so it must be at least 2 there.
	 */
	public int numberOfPagging ;
	private	RectF arcRect;
	private String[] labels = { "100", "200", "300", "400", "500" };
	private int textOffset = 2;
	private float angleOffset = 0;
	/**
	 * Upper clamp for currentDegree, derived in setLabels.
	 */
	private float bottomDegree;
	private double max = 500, min = 100;
	/**
	 * Labels more than this many degrees past ±degree are hidden, and labels within this many
	 * degrees of horizontal are brightened.
	 */
	private float maxDegreeOffset = 5;
	/**
	 * volatile because the animation tasks write it on the executor thread while onDraw reads it
	 * on the UI thread.
	 */
	private volatile float currentDegree;
	private int textPadding = 10, textSize = 10, color = Color.WHITE;
	public boolean isPagginating = false;
	public boolean isResultAvailable = true;
	/**
	 * currTask and isStarted track the single animation queued on scheduler; starting a new
	 * rotation cancels the old one with interruption.
	 */
	private Future currTask;
	private boolean isStarted;
	private ExecutorService scheduler = Executors.newSingleThreadExecutor();
	private String selectedText;
	private Context context;

	/**
	 * Without XML, the field initializers apply.
	 */
	public RightCircularBar(Context context) {
		super(context);
		setLabels(labels);
	}

	public RightCircularBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		// The generic attributes come from the LeftCircularBar styleable; the RightCircularBar
		// styleable below supplies only numberOfLines and lineLength.
		TypedArray a = context.obtainStyledAttributes(attrs,
				R.styleable.LeftCircularBar);

		int index;
		// getIndex visits only attributes present in the XML, so the field initializers stand for
		// the rest and the defaults passed here go unused.
		for (int i = 0; i < a.getIndexCount(); i++) {
			index = a.getIndex(i);
			switch (index) {
			case R.styleable.LeftCircularBar_degree:
				degree = a.getFloat(index, 45);
				break;
			case R.styleable.LeftCircularBar_xOffset:
				xOffset = a.getDimensionPixelSize(index, 10);
				break;
			case R.styleable.LeftCircularBar_yOffset:
				yOffset = a.getDimensionPixelSize(index, 10);
				break;
			case R.styleable.LeftCircularBar_lineWidth:
				lineWidth = a.getDimensionPixelSize(index, 5);
				break;

			case R.styleable.LeftCircularBar_numberOfDots:
				numberOfDots = a.getInt(index, 2);
				break;
			case R.styleable.LeftCircularBar_centralDotRadius:
				centralDotRadius = a.getDimensionPixelSize(index, 2);
				break;
			case R.styleable.LeftCircularBar_startDotRadius:
				startDotRadius = a.getDimensionPixelSize(index, 2);
				break;
			case R.styleable.LeftCircularBar_textPadding:
				textPadding = a.getDimensionPixelSize(index, 2);
				break;
			case R.styleable.LeftCircularBar_textSize:
				textSize = a.getDimensionPixelSize(index, 2);
				break;
			case R.styleable.LeftCircularBar_padding:
				padding = a.getDimensionPixelSize(index, 2);
				break;
			}
		}
		a.recycle();

		a = context.obtainStyledAttributes(attrs, R.styleable.RightCircularBar);

		index = 0;
		for (int i = 0; i < a.getIndexCount(); i++) {
			index = a.getIndex(i);
			switch (index) {
			case R.styleable.RightCircularBar_numberOfLines:
				numberOfLines = a.getInt(index, 2);
				break;
			case R.styleable.RightCircularBar_lineLength:
				lineLength = a.getDimensionPixelSize(index, 15);
				break;
			}
		}
		a.recycle();
		// Runs after the attributes are read so bottomDegree is derived from the XML degree.
		setLabels(labels);
	}

	public float getCurrentDegree() {
		return currentDegree;
	}

	public int getPadding() {
		return padding;
	}

	public void setPadding(int padding) {
		this.padding = padding;
	}

	public float getDegree() {
		return degree;
	}

	public void setDegree(float degree) {
		this.degree = degree;
	}

	@Override
	public float getAlpha() {
		return alpha;
	}

	/**
	 * Does not fade the whole view as View's version would. It stores alpha for the paints and
	 * recolours the arc white at that opacity, and setColor then renders the bitmap again.
	 */
	@Override
	public void setAlpha(float alpha) {
		this.alpha = alpha;
		float[] hsv = new float[3];
		Color.colorToHSV(Color.WHITE, hsv);
		int al = (int) (alpha * 255);
		setColor(Color.HSVToColor(al, hsv));
	}

	public int getxOffset() {
		return xOffset;
	}

	public void setxOffset(int xOffset) {
		this.xOffset = xOffset;
		invalidate();
	}

	public int getyOffset() {
		return yOffset;
	}

	public void setyOffset(int yOffset) {
		this.yOffset = yOffset;
		invalidate();
	}

	public int getColor() {
		return color;
	}

	public void setColor(int color) {
		this.color = color;
		// Bitmap.createBitmap rejects a zero size and the arc rectangle comes from onMeasure, so
		// before the first measure pass (View's constructor sets an XML alpha) onMeasure draws it.
		if (arcRect != null)
			drawBitmap(getMeasuredWidth(),getMeasuredHeight());
		invalidate();
	}

	public double getMin() {
		return min;
	}

	public void setMin(double min) {
		this.min = min;
	}

	public double getMax() {
		return max;
	}

	public void setMax(double max) {
		this.max = max;
	}

	/**
	 * f is a fraction of the full travel degree + bottomDegree, applied with its sign flipped and
	 * ignored while an animation runs; with 45/45, f = 0.1 moves currentDegree by -9 degrees.
	 */
	public void calculateAngle(float f) {
		if (!isStarted) {
			angleOffset = -f * (degree + bottomDegree);
			setAngleOffset(angleOffset);
		}
	}

	public float getAngleOffset() {
		return angleOffset;
	}

	/**
	 * postInvalidate lets the animation threads call this off the UI thread.
	 */
	public void setAngleOffset(float offset) {
		angleOffset = 0;
		if (currentDegree + offset > bottomDegree) {
			currentDegree = bottomDegree;
		} else if (currentDegree + offset < -degree) {
			currentDegree = -degree;
		} else
			currentDegree += offset;
		postInvalidate();
	}

	public int getNumberOfLines() {
		return numberOfLines;
	}

	public void setNumberOfLines(int numberOfLines) {
		this.numberOfLines = numberOfLines;
		invalidate();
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

	/**
	 * bottomDegree uses the degree in effect now; setDegree alone does not recompute it. With
	 * degree 45, five labels give 45 and four give 45 - 90/4 = 22.5, so the label spacing in
	 * onDraw is 22.5 degrees in both cases.
	 */
	public void setLabels(String[] labels) {
		if (isStarted) {
			currTask.cancel(true);
			isStarted = false;
		} else
			invalidate();
		this.labels = labels;
		if (labels != null && labels.length % 2 == 0) {
			bottomDegree = (degree - ((2 * degree) / (float) (labels.length)));
		} else
			bottomDegree = degree;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		int h = getMeasuredHeight();
		// The radius comes from yOffset and the centre sits xOffset left of the view's edge at
		// mid-height, so only the right-facing part of the circle shows.
		ovalRadius = yOffset;
		centerOfOvalX = -xOffset;
		centerOfOvalY = h/2;
		arcRect = new RectF(centerOfOvalX - ovalRadius, centerOfOvalY - ovalRadius,
				centerOfOvalX + ovalRadius, centerOfOvalY + ovalRadius);
		// Rendering here means the static arc is drawn only on measure or setColor, not every
		// frame.
		drawBitmap(getMeasuredWidth(), getMeasuredHeight());
	}

	private void drawBitmap(int w, int h) {
		bitmap = Bitmap.createBitmap(w, h,
				Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		Paint paint = new Paint();
		paint.setColor(color);
		paint.setAntiAlias(true);
		paint.setFilterBitmap(true);

		paint.setStrokeWidth(lineWidth);
		paint.setStyle(Style.STROKE);
		// Angular gap between ticks, spreading numberOfLines positions evenly from -degree to
		// +degree.
		float step = 2f * degree / (numberOfLines - 1);

		float currentAngle = -degree;
		float currentRad = startDotRadius;
		// Integer division gives the radius change per dot, so dots grow toward centralDotRadius
		// at the middle and shrink after; numberOfDots below 2 makes a divisor 0 and throws
		// ArithmeticException.
		float da = (float) ((centralDotRadius - startDotRadius)
				/ (numberOfDots / 2));

		Paint dashPaint = new Paint();
		dashPaint.setColor(color);
		dashPaint.setAntiAlias(true);
		dashPaint.setXfermode(new PorterDuffXfermode(Mode.SRC));

		paint.setShadowLayer(4.0f, 1.0f, 1.0f, Color.DKGRAY);
		dashPaint.setStrokeWidth(lineWidth);
		dashPaint.setShadowLayer(4.0f, 1.0f, 1.0f, Color.DKGRAY);

		Paint dp = new Paint();
		dp.setAlpha((int) (alpha * 255));
		dp.setAntiAlias(true);
		dp.setFilterBitmap(true);

		dp.setStyle(Style.STROKE);
		dp.setStrokeWidth((int) (lineWidth * 1.5));
		dp.setColor(Color.DKGRAY);
		// setColor resets the alpha set above, so it is applied again.
		dp.setAlpha((int) (alpha * 255));

		Paint eraserPaint = new Paint();
		eraserPaint.setStyle(Style.STROKE);
		eraserPaint.setStrokeWidth(lineWidth);
		eraserPaint.setXfermode(new PorterDuffXfermode(Mode.CLEAR));

		// ci is the middle tick and di the tick gap between dots: 9 lines and 3 dots put dots at
		// ticks 0, 4 and 8, and with start radius 4 and central radius 10, da is 6, giving radii
		// 4, 10 and 4.
		int ci = (numberOfLines - 1) / 2;
		float cx;
		float cy;
		int step2 = 0;
		int di = (numberOfLines - 1) / (numberOfDots - 1);
		// This first pass draws a dark gray underlay, 1.5 times as wide, for every mark; the
		// second pass covers it in the main colour and leaves a gray rim.
		for (int i = 0; i < numberOfLines; i++) {
			cx = (float) (centerOfOvalX + ovalRadius
					* Math.cos(Math.toRadians(currentAngle)));
			cy = (float) (centerOfOvalY + ovalRadius
					* Math.sin(Math.toRadians(currentAngle)));
			if (i == step2) {
				canvas.drawCircle(cx, cy, currentRad, dp);
				if (i < ci) {
					currentRad += da;
				} else
					currentRad -= da;
				step2 += di;
			} else
				canvas.drawLine(cx - lineLength, cy, cx, cy, dp);
			currentAngle += step;

		}
		canvas.drawArc(arcRect, -degree, 2 * degree, false, dp);
		// CLEAR removes the underlay along the arc's path, so the coloured arc on top is not
		// blended with the gray.
		canvas.drawArc(arcRect, -degree, 2 * degree, false, eraserPaint);
		canvas.drawArc(arcRect, -degree, 2 * degree, false, paint);

		currentAngle = -degree;
		currentRad = startDotRadius;
		int step3 = 0;
		eraserPaint.setStyle(Style.FILL);
		for (int i = 0; i < numberOfLines; i++) {
			dashPaint.setStyle(Style.STROKE);
			// The end ticks are filled. dashPaint uses SRC, so its colour replaces the cleared
			// pixels rather than blending with them.
			if (i == 0 || i == numberOfLines - 1)
				dashPaint.setStyle(Style.FILL_AND_STROKE);
			dashPaint.setStrokeWidth(lineWidth);
			cx = (float) (centerOfOvalX + ovalRadius
					* Math.cos(Math.toRadians(currentAngle)));
			cy = (float) (centerOfOvalY + ovalRadius
					* Math.sin(Math.toRadians(currentAngle)));
			if (i == step3) {
				// Clearing before drawing leaves the underlay visible only beyond each mark's
				// edge.
				canvas.drawCircle(cx, cy, currentRad, eraserPaint);
				canvas.drawCircle(cx, cy, currentRad, dashPaint);
				if (i < ci) {
					currentRad += da;
				} else
					currentRad -= da;
				step3 += di;
			} else {
				dashPaint.setStyle(Style.FILL);
				canvas.drawLine(cx - lineLength, cy, cx, cy, eraserPaint);
				canvas.drawLine(cx - lineLength, cy, cx, cy, dashPaint);
			}
			currentAngle += step;
		}
	}

	@Override
	protected synchronized void onDraw(Canvas canvas) {
		Paint paint = new Paint();
		paint.setAntiAlias(true);
		paint.setFilterBitmap(true);

		canvas.drawBitmap(bitmap, 0, 0, paint);

		if (labels != null) {
			// Angular spacing between labels; see setLabels for why it is 22.5 for both four and
			// five labels over 45 degrees.
			float step = (degree + bottomDegree) / ((float) labels.length - 1);

			Paint textPaint = new Paint();
			textPaint.setAntiAlias(true);
			textPaint.setTextSize(textSize);
			textPaint.setShadowLayer(4.0f, 1.0f, 1.0f, Color.DKGRAY);
			Rect bounds = new Rect();

			Paint p2 = new Paint();
			p2.setAntiAlias(true);
			p2.setTextSize(textSize);
			p2.setStyle(Style.STROKE);
			// Dark outline around each label, a quarter of lineWidth wide but at least 1 pixel.
			p2.setStrokeWidth(lineWidth / 4 > 1 ? lineWidth / 4 : 1);
			p2.setColor(Color.DKGRAY);
			p2.setAlpha((int) (alpha * 255));
			textPaint.getTextBounds(labels[0], 0, labels[0].length(), bounds);

			textPaint.setColor(Color.WHITE);
			// Negative half of the first label's height; subtracting it lowers the baseline so the
			// text centres on cy.
			float f = (bounds.top - bounds.bottom) / 2;
			float currentAngle = -degree;
			float cx;
			float cy;
			float cxk;

			for (String string : labels) {
				textPaint.getTextBounds(string, 0, string.length(), bounds);
				canvas.save();
				textPaint.setColor(Color.WHITE);
				p2.setColor(Color.DKGRAY);
				textPaint.setAlpha((int) (alpha * 255));
				p2.setAlpha((int) (alpha * 255));
				// The label's angle is its arc slot minus the rotation, so a larger currentDegree
				// moves the labels up.
				cy = (float) (centerOfOvalY + ovalRadius
						* Math.sin(Math.toRadians(currentAngle - currentDegree)));
				// Text is inset by textPadding and shifted left by its own width, so it ends just
				// inside the arc.
				cx = (float) (centerOfOvalX + (ovalRadius - textPadding)
						* Math.cos(Math.toRadians(currentAngle - currentDegree)) - bounds.right);
				cxk = (float) (centerOfOvalX + ovalRadius
						* Math.cos(Math.toRadians(currentAngle - currentDegree)));
				float deg = 0;
				// With centerOfOvalY at half the height, this is the label's angle with its sign
				// flipped, so |deg| is its distance from horizontal.
				deg = (float) -Math.toDegrees(Math
						.atan((getHeight() / 2 - cy)
								/ ((float) centerOfOvalX - cxk)));
				// Past ±degree the label fades linearly and vanishes beyond maxDegreeOffset: with
				// degree 45 and an offset of 5, a label at 47 degrees gets 60% of alpha.
				if (Math.abs(deg) > degree) {
					if (Math.abs(deg) >= degree + maxDegreeOffset) {
						textPaint.setColor(Color.TRANSPARENT);
						p2.setColor(Color.TRANSPARENT);
					} else {
						int alint = (int) (255 * (alpha * (maxDegreeOffset
								- Math.abs(deg) + degree) / maxDegreeOffset));
						textPaint.setAlpha(alint);
						p2.setAlpha(alint);
					}
				}
				// Near horizontal the label brightens from alpha toward opaque white: with alpha
				// 0.5 and deg 2, opacity is 0.6 × 0.5 + 0.5 = 0.8.
				if (deg > -maxDegreeOffset && deg < maxDegreeOffset) {
					textPaint.setColor(Color.WHITE);
					float[] hsv = new float[3];
					Color.colorToHSV(Color.WHITE, hsv);
					float al = ((maxDegreeOffset - Math.abs(deg)) / maxDegreeOffset)
							* (1 - alpha) + alpha;

					int al2 = (int) (al * 255);
					textPaint.setColor(Color.HSVToColor(al2, hsv));
				}
				canvas.drawText(string, cx, cy - f, textPaint);

				canvas.drawText(string, cx, cy - f, p2);
				canvas.restore();
				currentAngle += step;
			}
		}
	}

	public double getProgress() {
		double prog = 0;
		if (!isPagginating) {
			// Maps rotation linearly from -degree (min) to bottomDegree (max) as rotateToValue does,
			// rounded to two decimals: min 100, max 500, 45/45 and rotation 0 give 300.
			prog = Math.round(((((currentDegree + degree) / (degree + bottomDegree)) * (max - min)) + min) * 100) / (double) 100;
		}
		else{
			// Snaps to the nearest page and adds numberOfPagging/2 so that rotation 0 is the
			// middle page. With 5 pages over 90 degrees, -45, 0, 22.5 and 45 give 0, 2, 3 and 4,
			// because the int cast truncates -2.5 to -2.
			prog = (int)(Math.round(currentDegree / ((degree+bottomDegree) / (float)(numberOfPagging-1))) * ((degree+bottomDegree)/(float)(numberOfPagging-1))/((degree+bottomDegree)/(float)numberOfPagging)) + numberOfPagging/2;
		}
		return prog;
	}

	public void rotateToValue(double value) {
		// Out-of-range values animate to min instead.
		if (value < min || value > max) {
			rotateToValue(min);
			return;
		}
		// Linear inverse of getProgress: min maps to -degree and max to bottomDegree; with
		// 100..500 and 45/45, 300 maps to 0.
		float el = (float) (bottomDegree - (max - value) / (max - min) * (degree + bottomDegree));
		rotateToDest(el);
	}

	/**
	 * Destinations must lie in [-degree, bottomDegree]: setAngleOffset clamps there, and the loop
	 * ends only when currentDegree equals the destination. rotateToValue's destinations always do.
	 */
	public void rotateToDest(final float destinationDegree) {
		if (!isStarted) {
			isStarted = true;
			currTask = scheduler.submit(new Runnable() {

				@Override
				public void run() {
					float i;
					// first apply the remainder so the rest of the way is whole 0.25 steps
					i = (float) (destinationDegree - currentDegree - (int) ((destinationDegree - currentDegree) / (0.25)) * 0.25);
					// Going from 0 to 10.3 applies 0.05 here, leaving 41 quarter-degree steps 3 ms
					// apart.
					setAngleOffset(i);
					// When less than 0.25 remains, the last step lands exactly on the destination.
					while (currentDegree != destinationDegree) {
						if (destinationDegree > currentDegree) {
							if (currentDegree + 0.25F > destinationDegree)
								setAngleOffset(destinationDegree - currentDegree);
							else
								setAngleOffset(0.25F);
						} else {
							if (currentDegree - 0.25F < destinationDegree)
								setAngleOffset(destinationDegree - currentDegree);
							else
								setAngleOffset(-0.25F);
						}
						try {
							Thread.currentThread();
							Thread.sleep(3);
						} catch (InterruptedException e) {
							// cancelled: the caller has cleared isStarted and may have queued a new turn
							return;
						}
					}
					// Reached only on normal completion, which lets the next call submit a fresh
					// task without cancelling.
					isStarted = false;
				}
			});
		} else {
			// Cancelling interrupts the sleeping task so it returns; the single-thread executor
			// runs the resubmitted task only after that.
			currTask.cancel(true);
			isStarted = false;
			rotateToDest(destinationDegree);
		}
	}

	public void rotateToDest() {

		if (!isStarted) {
			currTask = scheduler.submit(new Runnable() {

				@Override
				public void run() {
					// Unlike in the other overload, isStarted is set inside the task, so it stays
					// false between submit and the task's start.
					isStarted = true;
					// snap to the nearest page position
					float el = Math.round(currentDegree
							/ ((degree + bottomDegree) / (numberOfPagging - 1)))
							* ((degree + bottomDegree) / (numberOfPagging - 1));
					// With 5 pages over 90 degrees a page is 22.5 degrees wide, so currentDegree
					// 14 snaps to 22.5; the clamp keeps the target reachable.
					if (el < -degree) {
						el = -degree;
					} else if (el > bottomDegree) {
						el = bottomDegree;
					}
					float i;
					float j = 0.25F;
					i = (float) (el - currentDegree - (int) ((el - currentDegree) / j) * 0.25);
					setAngleOffset(i);
					while (currentDegree != el) {
						if (el > currentDegree) {
							if (currentDegree + j > el)
								setAngleOffset(el - currentDegree);
							else
								setAngleOffset(j);
						} else {
							if (currentDegree - j < el)
								setAngleOffset(el - currentDegree);
							else
								setAngleOffset(-j);
						}
						// Steps here are 5 ms apart, slower than rotateToDest(float).
						try {
							Thread.currentThread();
							Thread.sleep(5);
						} catch (InterruptedException e) {
							// cancelled: the caller has cleared isStarted and may have queued a new turn
							return;
						}
					}
					isStarted = false;
				}
			});
		} else {
			currTask.cancel(true);
			isStarted = false;
			rotateToDest();
		}
	}
}
