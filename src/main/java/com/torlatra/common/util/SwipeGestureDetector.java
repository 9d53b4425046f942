package com.torlatra.common.util;

import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

/**
 * Touch listener that turns a mostly horizontal fling into onSwipeLeft (finger moving left) or
 * onSwipeRight. It consumes only a recognised swipe, so clicks and scrolling of the view it is set
 * on keep working.
 */
public class SwipeGestureDetector extends GestureDetector.SimpleOnGestureListener implements View.OnTouchListener {
	static final int MIN_DISTANCE = 100;
	static final int MIN_VELOCITY = 200;

	final SwipeListener listener;
	final GestureDetector detector;

	public SwipeGestureDetector(SwipeListener listener) {
		this.listener = listener;
		detector = new GestureDetector(this);
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		return detector.onTouchEvent(event);
	}

	@Override
	public boolean onFling(MotionEvent start, MotionEvent end, float velocityX, float velocityY) {
		if (start == null || end == null) {
			return false;
		}
		float dx = end.getX() - start.getX();
		float dy = end.getY() - start.getY();
		if (Math.abs(dx) < MIN_DISTANCE || Math.abs(dx) < Math.abs(dy) || Math.abs(velocityX) < MIN_VELOCITY) {
			return false;
		}
		if (dx < 0) {
			listener.onSwipeLeft();
		} else {
			listener.onSwipeRight();
		}
		return true;
	}
}
