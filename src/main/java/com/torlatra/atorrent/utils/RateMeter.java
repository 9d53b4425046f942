/*
 * Estimates a rate in bytes per second over a sliding window, 4000 ms by default. Each update
 * scales the bytes held so far to the part of the window not covered by the time since the last
 * update, then adds the new bytes. getRate divides by the window plus the time since the last
 * update, and gives 0 once that gap passes the window.
 */
package com.torlatra.atorrent.utils;

public class RateMeter {
	long sampledTime = -1;
	long sampledBytes = -1;
	
	long lastUpdate = -1;
	final long windowMillis;
	
	public RateMeter(long windowMillis) {
		this.windowMillis = windowMillis;
		// The first update measures its elapsed time from construction.
		lastUpdate = System.currentTimeMillis();
	}
	
	public RateMeter() {
		this(4000);
	}
	
	public void update(long bytes) {
		long now = System.currentTimeMillis();
		accumulate(now - lastUpdate, bytes);
		lastUpdate = now;
	}

	private void accumulate(long elapsed, long bytes) {
		// The first sample, or a gap of a whole window or more, starts over from the new bytes.
		if (sampledTime != -1 && elapsed < windowMillis) {
			// Example with a 4000 ms window: 8000 bytes held, a 1000 ms gap and 3000 new bytes
			// give 8000/4000*3000 + 3000 = 9000 over 4000 ms.
			sampledBytes = Math.round(((double)sampledBytes / sampledTime) * (windowMillis - elapsed)) + bytes;
			sampledTime = windowMillis;
		} else {
			setSample(elapsed, bytes);
		}
	}

	private void setSample(long time, long bytes) {
		this.sampledTime = time;
		this.sampledBytes = bytes;
		if (this.sampledTime > windowMillis) {
			// For example, 4000 bytes over 8000 ms become 2000 bytes over the 4000 ms window.
			this.sampledBytes = Math.round(((double)this.sampledBytes / this.sampledTime) * windowMillis);
			this.sampledTime = windowMillis;
		}
	}
	
	public long getRate() {
		// Example: 9000 bytes over 4000 ms, read 500 ms after the last update, gives
		// 9000/4500*1000 = 2000 B/s.
		return System.currentTimeMillis() - lastUpdate <= windowMillis && sampledTime > 0 
				? Math.round(((double)sampledBytes / (sampledTime + (System.currentTimeMillis() - lastUpdate))) * 1000)
				: 0;
	}


}
