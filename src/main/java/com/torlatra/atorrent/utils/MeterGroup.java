/*
 * Keeps a fixed number of RateMeters with the default window, reached by index 0 to size - 1, and
 * adds up their current rates.
 */
package com.torlatra.atorrent.utils;

public class MeterGroup {
	RateMeter[] meters;
	
	public MeterGroup(int size) {
		meters = new RateMeter[size];
		for(int i = 0; i < size; i++) {
			meters[i] = new RateMeter();
		}
	}
	
	public RateMeter getMeter(int key) {
		return meters[key];
	}

	public long getTotalRate() {
		long total = 0;
		for(RateMeter meter: meters) {
			total += meter.getRate();	
		}
		
		return total;
	}

}
