/*
 * Passes every touch event that reaches the interception stage to up to two listeners, without
 * ever claiming the gesture. Because onInterceptTouchEvent always returns false, child views still
 * receive the same events.
 */
package com.allelix.shotlight.activities.customviews;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.RelativeLayout;

import com.allelix.shotlight.activities.listeners.TouchCameraListener;

public class InterceptionLayout extends RelativeLayout {


	private OnTouchListener onTouchListener = null;
	private TouchCameraListener touchCameraListener = null;

	public InterceptionLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public InterceptionLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public InterceptionLayout (Context context) {
		super(context);
	}
	@Override
	public void setOnTouchListener(OnTouchListener onTouchListener){
		this.onTouchListener = onTouchListener;
	}

	public void setTouchCameraListener(TouchCameraListener listener) {
		touchCameraListener = listener;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		super.onInterceptTouchEvent(ev);
		if (onTouchListener != null){
			onTouchListener.onTouch(InterceptionLayout.this, ev);
		}
		if (touchCameraListener != null) {
			touchCameraListener.onTouch();
		}
		// Returning false leaves the event to the children.
		return false;
	}

}
