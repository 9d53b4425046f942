/*
 * Works like LazyValue, but also reloads on read once more than maxAgeMillis has passed since the
 * last load attempt.
 */
package com.torlatra.atorrent.utils;

public class TimedLazyValue extends LazyValue {
	long lastLoadTime;
	long maxAgeMillis;
	public TimedLazyValue(Supplier loader, Object nullValue, long maxAgeMillis) {
		super(loader, nullValue);
		this.maxAgeMillis = maxAgeMillis;
	}
	
	@Override
	public Object getValue() {
		if (!this.loaded || System.currentTimeMillis() - this.lastLoadTime > maxAgeMillis) {
			this.load();
			// The time is stamped after every attempt. A failed load leaves loaded false, so the
			// next read retries whatever the age.
			this.lastLoadTime = System.currentTimeMillis();
		}
		return this.value;
	}

}
