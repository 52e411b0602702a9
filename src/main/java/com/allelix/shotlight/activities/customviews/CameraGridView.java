/*
 * Draws a translucent white composition guide into an offscreen bitmap and paints that bitmap over
 * the camera preview. A caller attaches the preview view with setCameraTexture, which sizes this
 * view to match it, then calls setGrid to choose a style. setGrid allocates the bitmap and one of
 * the two draw helpers fills it, while onDraw only copies whatever bitmap is current. The grid
 * field is the state they all share, and null means nothing is drawn.
 */
package com.allelix.shotlight.activities.customviews;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Display;
import android.view.View;

import com.allelix.shotlight.R;
import com.allelix.shotlight.activities.ShotLightActivity;

public class CameraGridView extends View {


	/**
	 * RECT draws a centred square, USUAL draws a rule-of-thirds grid, and NONE removes any grid.
	 */
	public enum GridStyle {
		RECT,
		USUAL,
		NONE
	}

	/**
	 * Offscreen image holding the current grid lines, or null when no grid is shown.
	 */
	private Bitmap grid;

	/**
	 * Stroke width in pixels: 2 unless the XML attribute or setLineWidth changes it.
	 */
	private int lineWidth = 2;


	private CameraTextureView cameraTexture;
	private Context context;


	public CameraGridView(Context context) {
		super(context);
		this.context = context;
	}

	public CameraGridView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		setCustomAttributes(context, attrs);
	}

	public CameraGridView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		this.context = context;
		setCustomAttributes(context, attrs);
	}

	public void setCameraTexture(CameraTextureView cameraTexture) {
		this.cameraTexture = cameraTexture;
		// Forces a new measure pass so that onMeasure copies the size of the newly attached
		// texture.
		requestLayout();
	}

	/**
	 * Only affects the next setGrid call, because the existing bitmap is not redrawn here.
	 */
	public void setLineWidth(int width) {
		lineWidth = width;
	}

	private void setCustomAttributes(Context context, AttributeSet attrs) {
		TypedArray a=context.obtainStyledAttributes(attrs, R.styleable.LeftCircularBar);
		// Only attributes actually set in XML are visited, so lineWidth keeps its default when the
		// attribute is absent.
		for(int i=0;i<a.getIndexCount();i++) {
			int attr=a.getIndex(i);
			switch (attr) {
			case R.styleable.LeftCircularBar_lineWidth:
				lineWidth = a.getDimensionPixelSize(attr, 5);
				break;
			}
		}
	}

	public void setGrid(GridStyle typeOfGrid) {
		Log.d("Grid", "setGrid");

		// The bitmap is sized to the whole display, taken through the activity singleton, rather
		// than to this view.
		Display display = ShotLightActivity.getInstance().getWindowManager().getDefaultDisplay();
		Point size = new Point();
		display.getSize(size);
		int width = size.x;
		int height = size.y;
		switch (typeOfGrid) {
		case RECT:
			// A new bitmap is made only when a texture is attached; otherwise the previous bitmap,
			// or null, is reused and the draw helper skips drawing.
			if (cameraTexture != null)
				grid = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
			drawRectGrid();
			break;
		case USUAL:
			if (cameraTexture != null)
				grid = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
			drawUsualGrid();
			break;
		case NONE:
			clearGrid();
			break;
		}
	}
	
	
	@Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    	super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    	// When a texture is attached, its measured size overrides whatever size the parent
    	// offered.
    	if (cameraTexture != null)
    		setMeasuredDimension(cameraTexture.getMeasuredWidth(), cameraTexture.getMeasuredHeight());
    }

	private void drawUsualGrid() {
		Log.d("Grid", "Grid");
		if (grid != null) {
			grid.eraseColor(Color.TRANSPARENT);

			Canvas canvas = new Canvas(grid);
			Paint linePaint = new Paint();
			float[] hsv = new float[3];
			Color.colorToHSV(Color.WHITE, hsv);       
			// Alpha 51 of 255 gives white at about 20 percent opacity.
			linePaint.setColor(Color.HSVToColor(51, hsv));
			linePaint.setStyle(Paint.Style.STROKE);
			linePaint.setStrokeWidth(lineWidth);
			linePaint.setAntiAlias(true);						
			// The step is an integer third, so a width of 1080 puts lines at 360 and 720 and then
			// stops at 1080.
			for(float x = grid.getWidth()/3;x<grid.getWidth();x += grid.getWidth()/3)
			{
				canvas.drawLine(x, 0, x, grid.getHeight(), linePaint); 
			}
			for(float y = grid.getHeight()/3;y<grid.getHeight();y += grid.getHeight()/3)
			{
				canvas.drawLine(0, y, grid.getWidth(), y, linePaint); 

			}
			invalidate();
		}

	}

	private void drawRectGrid() {
		Log.d("Grid", "Rect");
		if (grid != null) {
			grid.eraseColor(Color.TRANSPARENT);

			Canvas canvas = new Canvas(grid);
			Paint linePaint = new Paint();
			float[] hsv = new float[3];
			Color.colorToHSV(Color.WHITE, hsv);       
			linePaint.setColor(Color.HSVToColor(51, hsv));
			linePaint.setStyle(Paint.Style.STROKE);
			linePaint.setStrokeWidth(lineWidth);
			linePaint.setAntiAlias(true);
			// This is a square as tall as it is wide, centred vertically and inset 5 px at the
			// sides; at 1080 by 1920 it spans 5 to 1075 across and 420 to 1500 down.
			RectF rectangle = new RectF(5, grid.getHeight()/2 - grid.getWidth()/2, grid.getWidth() - 5, grid.getHeight()/2 + grid.getWidth()/2);
			canvas.drawRect(rectangle, linePaint);
			invalidate();
		}
	}

	public void clearGrid()	{
		// With the bitmap dropped, onDraw paints nothing until setGrid draws a grid again.
		grid = null;
		invalidate();

	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		canvas.drawColor(Color.TRANSPARENT);
		if (grid != null) {

			Paint blurPaint = new Paint();
			blurPaint.setAntiAlias(true);
			blurPaint.setFilterBitmap(true);

			

			// Drawn at the origin without scaling, so any part of the display-sized bitmap beyond
			// this view is clipped.
			canvas.drawBitmap(grid, 0, 0, blurPaint);
		}

	}

}
