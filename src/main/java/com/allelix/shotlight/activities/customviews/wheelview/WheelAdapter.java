/*
 * Gives a wheel its item count, the text for each index, and a maximum length.
 */
package com.allelix.shotlight.activities.customviews.wheelview;

/**
 * Wheel adapter.
 */
public interface WheelAdapter {

	int getItemsCount();

	String getItem(int index);
	
	int getMaximumLength();
}
