/*
 * Callback pair with no arguments, one for play and one for pause.
 */
package com.allelix.shotlight.activities.listeners;

public interface PlayPauseListener {
	void onPlay();
	void onPause();
}
