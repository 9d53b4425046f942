/*
 * Measures elapsed wall-clock and thread CPU milliseconds since construction or the last reset.
 * CPU time uses the calling thread's clock, so it only makes sense on the thread that reset it.
 */
package com.torlatra.atorrent.utils;

import android.os.SystemClock;

public class Stopwatch {
	private long wallStart;
	private long cpuStart;
	private int lapCount;

	public Stopwatch() {
		reset();
		// reset has already added one to lapCount, so it is set back to 0 here.
		lapCount = 0;
	}

	public void reset() {
		wallStart = System.currentTimeMillis();
		cpuStart = SystemClock.currentThreadTimeMillis();
		lapCount += 1;
	}

	public long getCpuTime() {
		return SystemClock.currentThreadTimeMillis() - cpuStart;
	}

	public long getWallTime() {
		return System.currentTimeMillis() - wallStart;
	}
	
	public String toString() {
		// Prints CPU and wall time, for example "12/40 ms".
		return getCpuTime() + "/" + getWallTime() + " ms";
	}	

}
