/*
 * Holds four image slots, each with an image, a play icon and a checkbox, as public view
 * references with no logic.
 */
package com.allelix.shotlight.activities.adapters;

import android.widget.CheckBox;
import android.widget.ImageView;

public class ViewHolder {
    public ImageView image1;
    public ImageView image2;
    public ImageView image3;
    public ImageView image4;

    public ImageView play1;
    public ImageView play2;
    public ImageView play3;
    public ImageView play4;
    public CheckBox chb1;
    public CheckBox chb2;
    public CheckBox chb3;
    public CheckBox chb4;
}
