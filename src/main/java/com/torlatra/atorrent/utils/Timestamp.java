/*
 * Records the wall-clock time in milliseconds at construction, and reset sets it again.
 */
package com.torlatra.atorrent.utils;

public class Timestamp {
	long startTime;
	
	public Timestamp() {
		reset();
	}
	
	void reset() {
		startTime = System.currentTimeMillis();
	}

}
