/*
 * Single callback with no arguments, fired on a touch.
 */
package com.allelix.shotlight.activities.listeners;

public interface TouchCameraListener {
	void onTouch();
}
