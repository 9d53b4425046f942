package com.torlatra.common.util;

/**
 * Receives the horizontal swipes that SwipeGestureDetector recognises.
 */
public interface SwipeListener {
	void onSwipeLeft();

	void onSwipeRight();
}
