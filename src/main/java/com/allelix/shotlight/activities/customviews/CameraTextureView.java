/*
 * A plain TextureView subtype whose three constructors pass straight to TextureView, so layouts
 * can inflate it with or without attributes and a default style.
 */
package com.allelix.shotlight.activities.customviews;

import android.content.Context;
import android.util.AttributeSet;
import android.view.TextureView;

/**
 * The camera preview surface of the camera screen.
 */
public class CameraTextureView extends TextureView {

    public CameraTextureView(Context context) {
        super(context);
    }

    public CameraTextureView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CameraTextureView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
