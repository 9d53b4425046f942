/*
 * Records a value together with the wall-clock time and the calling thread's CPU time at
 * construction, both in milliseconds.
 */
package com.torlatra.atorrent.utils;

import android.os.SystemClock;

class Sample {
	final long value;
	final long wallTime;
	final long cpuTime;
	
	Sample() {
		this(0);
	}
	
	Sample(long value) {
		this.value = value;
		wallTime = System.currentTimeMillis();
		cpuTime = SystemClock.currentThreadTimeMillis();
	}

}
