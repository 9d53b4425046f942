/*
 * Adds float amounts into fixed-width time buckets that cover start to start + range, and maps
 * times to bucket indexes and back. The average divides the summed amounts by the range in
 * milliseconds, which gives a ratio per millisecond.
 */
package com.torlatra.atorrent.utils;

class Histogram {
	private final float[] buckets;
	private final long bucketMillis;
	private final long start;
	private final long end;
	
	public float total() {
		float result = 0;
		for(float v: buckets) {
			result += v;
		}
		return result;
	}
	
	public float average() {
		// With a zero range this is a float division by zero, so it gives infinity or NaN and does
		// not throw.
		return total() / (end - start);
	}
	
	Histogram(long bucketMillis, long range, long start) {
		this.end = start + range;
		this.start = start;
		this.bucketMillis = bucketMillis;
		
		// buckets is still null while this runs, so the upper-bound check is skipped. For example,
		// a range of 2500 with 1000 ms buckets gives 2 + 1 = 3 buckets.
		buckets = new float[bucketIndexOf(range) + 1];
		for(int i = 0; i < buckets.length; i++) {
			buckets[i] = 0;
		}		
	}
	
	void add(int bucketIndex, float delta) {
		this.buckets[bucketIndex] += delta;		
	}
	
	float get(int index) {
		return this.buckets[index];
	}
	
	int size() {
		return buckets.length;	
	}
	
	private int bucketIndexOf(long time) {
		int result = (int)(time / bucketMillis);
		// Times before the start, or past the last bucket once the array exists, map to -1.
		return (result < 0 || (buckets != null && result >= buckets.length) ? -1 : result); 
	}
	
	int indexOf(long time) {
		return bucketIndexOf(time - this.start);
	}
	
	private long bucketStart(int index) {
		return index * bucketMillis;
	}
	
	long bucketTime(int index) {
		return this.start + bucketStart(index);
	}

	public String percentString() {
		return Math.round(average() * 100) + "%";
	}
}
