package com.allelix.shotlight.activities.customviews.wheelview;

/**
 * Wheel item click interface
 */
public interface OnWheelClickedListener {
	/**
	 * Callback method to be invoked when an item in the wheelview has been clicked
	 * @param wheel the wheel view
	 * @param itemIndex the index of clicked item
	 */
    void onItemClicked(WheelView wheel, int itemIndex);
}
