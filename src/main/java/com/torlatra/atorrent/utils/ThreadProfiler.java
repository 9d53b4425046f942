/*
 * Samples per-thread CPU time under named profilers and writes the results as CSV rows to the log.
 * The static addSample records a sample for the calling thread under its tag and under "TOTAL",
 * creating a profiler with a 1000 ms minimum interval on first use. dumpLog runs only once. It
 * builds a 1-second histogram of CPU milliseconds for each profiler, writes a header row, and then
 * writes one row per second across the span of all samples. In each profiler, samples map thread
 * ids to time-ordered lists, guarded by locking on that map.
 */
package com.torlatra.atorrent.utils;

import android.util.Log;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class ThreadProfiler {
	final long minIntervalMillis;
	//maps threadId -> samples
	private final Map samples;	
	
	ThreadProfiler(long minIntervalMillis) {
		this.minIntervalMillis = minIntervalMillis;
		this.samples = new HashMap(); 
		// The constructing thread always gets a first sample, so samples is never empty
		// afterwards.
		this.addSample(true);
	}
	
	int getSampleCount() {
		// Counts the threads that have sampled, not the samples themselves.
		return samples.keySet().size();
	}
	
	void addSample(boolean forceAdd) {
		this.addSample(0, forceAdd);
	}
	
	/**
	 * Returns the earliest and latest wall time across the sample lists of all threads.
	 */
	private Long[] getRange() {
		synchronized(samples) {
			long minTime = Long.MAX_VALUE, maxTime = Long.MIN_VALUE;
			
			for(Object value: samples.values()) {
				ArrayList list = (ArrayList)value;
				for(Sample item : (ArrayList<Sample>)list) {
					minTime = item.wallTime < minTime ? item.wallTime : minTime;
					maxTime = item.wallTime > maxTime ? item.wallTime : maxTime;
				}			
			}
			
			return new Long[]{minTime, maxTime};
		}
	}
			
	Histogram buildHistogram(long minTimeUnitMillis, String name) {
		synchronized (samples) {
			Stopwatch watch = new Stopwatch();
			
			Long[] range = getRange();
			long minTime = range[0];
			long maxTime = range[1];
			// The histogram spans the first to the last sample time of this profiler, in buckets
			// of minTimeUnitMillis.
			Histogram result = new Histogram(minTimeUnitMillis, maxTime - minTime, minTime);
			
			long totalValue = 0;
			
			int sampleCount = 0;
			for (Object value: samples.values()) {
				ArrayList list = (ArrayList)value;
				// The previous times are reset for each thread, so no interval crosses two
				// threads.
				long prevWallTime = -1, prevCpuTime = -1;
				sampleCount += list.size();
				for(Sample sample: (ArrayList<Sample>)list) {
					if (prevWallTime != -1) {
						long wallTime = sample.wallTime;
						long cpuTime = sample.cpuTime;
						long interval = (wallTime - prevWallTime);
						
						// When useSampleValue is false this is the thread CPU time spent since the
						// previous sample; when true it is the stored value, which addSample
						// always sets to 0.
						long intervalValue = useSampleValue ? sample.value : (cpuTime - prevCpuTime);
						
						totalValue += intervalValue;

						
						// rate is CPU milliseconds per wall millisecond over the interval.
						// Intervals with no CPU time or no wall time add nothing.
						if (intervalValue > 0 && interval > 0) {
							float rate = (float)intervalValue / interval;
							
							// spread the value over every bucket the interval touches
							while (true) {
								// Example with 1000 ms buckets starting at 0: prev = 1500, wall =
								// 3200 and 850 CPU ms give rate 0.5. Bucket 1 gets 250, bucket 2
								// gets 500 and bucket 3 gets 100, for 850 in total.
								int bucket = result.indexOf(prevWallTime);
								long barTime = result.bucketTime(bucket + 1);
								boolean lastBar = barTime >= wallTime;
								
								result.add(bucket, ((lastBar ? wallTime : barTime) - prevWallTime) * rate);

								if (lastBar) {
									break;
								} else {
									prevWallTime = barTime;
								}
							}

						}
					}
					// This is set even for the first sample of a thread, which only opens the
					// first interval.
					prevWallTime = sample.wallTime;
					prevCpuTime = sample.cpuTime;
				}
			}
			
			// Logs the summed CPU ms against the wall span, the sample count and the bucket count,
			// with the build time.
			Log.i("scale", "name: " + name + "; time: " + totalValue + "/" + (maxTime - minTime) + "; records: " + sampleCount + " -> " + result.size() + " in " + watch);
			return result;
		}
	}
	
	/**
	 * Maps a tag name to its ThreadProfiler. Entries are created and looked up under the class
	 * lock in recordOne.
	 */
	static Map profilers = new HashMap();
	/**
	 * Set by the first dumpLog and never cleared, so later calls write nothing.
	 */
	static boolean loggedOut = false;		
	static private Date startDate;
	boolean useSampleValue = false; 
	
	
	private static void recordAll(String name, long minIntervalMillis, boolean forceAdd) {
		// Every sample is also counted under "TOTAL", so that profiler holds the threads of all
		// tags together.
		recordOne(name, minIntervalMillis, forceAdd);
		recordOne("TOTAL", minIntervalMillis, forceAdd);
	}
	
	private static synchronized void recordOne(String name, long minIntervalMillis, boolean forceAdd) {
		if (!profilers.containsKey(name)) {
			profilers.put(name, new ThreadProfiler(minIntervalMillis));
		}
		
		((ThreadProfiler)profilers.get(name)).addSample(forceAdd);
	}

	public static void addSample(String tag, boolean forceAdd) {
		initStartDate();
		// The 1000 ms minimum interval applies only when a profiler for the tag is first created.
		recordAll(tag, 1000, forceAdd);
	}
	
	public static synchronized void dumpLog() {
		if (!loggedOut) {
			Log.i("ThreadProfiler", "start log out");
			
			loggedOut = true;
			long minTime = Long.MAX_VALUE, maxTime = Long.MIN_VALUE;
			// find range
			for(Object value: profilers.values()) {
				ThreadProfiler profiler = ((ThreadProfiler)value);
				Long[] range = profiler.getRange();
				// This range covers all profilers, so each row lines up the same second across
				// every column.
				minTime = range[0] < minTime ? range[0] : minTime;
				maxTime = range[1] > maxTime ? range[1] : maxTime;
			}
			
			Map histograms = new HashMap(profilers.keySet().size());
			for(Object key: profilers.keySet()) {
				String name = (String)key;
				ThreadProfiler profiler = (ThreadProfiler)profilers.get(key);
				histograms.put(name, profiler.buildHistogram(1000, name));
			}
			
			String[] headers = new String[profilers.keySet().size()];
			int i = 0;
			for(Object key: profilers.keySet()) {
				String name = (String)key;
				ThreadProfiler profiler = (ThreadProfiler)profilers.get(key);
				
				// Each header is name/threads/percent. The percent is the CPU ms in buckets over
				// the profiler's own span in ms, times 100, so "TOTAL" can pass 100%.
				headers[i++] = name + "/" + profiler.getSampleCount() + "/" + ((Histogram)histograms.get(name)).percentString(); 
			}
			Log.i("ThreadProfiler", "," + DeviceUtils.joinCsv(headers));
			
			for(long time = minTime; time <= maxTime; time += 1000) {
				String[] line = new String[profilers.keySet().size()];
				int k = 0;
				for(Object key: profilers.keySet()) {
					String name = (String)key;
					Histogram histogram = (Histogram)histograms.get(name);
					// A second outside this profiler's own span gives -1, which is written as 0.
					int bucket = histogram.indexOf(time);
					float average = bucket != -1 ? histogram.get(bucket) : 0;
					
					// The decimal point becomes a comma, so joinCsv wraps each value in quotes,
					// and 250.0 is written as "250,0".
					line[k++] = String.valueOf(average).replace('.', ','); 
				}
				
				Log.i("ThreadProfiler", "," + DeviceUtils.joinCsv(line));
			}
			Log.i("ThreadProfiler", "done log out");
		}

	}

	
	private static void initStartDate() {
		if (startDate == null) {
			startDate = new Date();
		}
	}


	private void addSample(long data, boolean forceAdd) {
		synchronized(samples) {
			long threadId = Thread.currentThread().getId();
			Sample sample = new Sample(data);
				
			if (!samples.containsKey(threadId)) {
				samples.put(threadId, new ArrayList());
				((ArrayList)samples.get(threadId)).add(sample);
			} else {
				ArrayList list = (ArrayList)samples.get(threadId);
				// The first sample of a thread is always kept. Later ones are kept only with
				// forceAdd, or when at least minIntervalMillis have passed since that thread's
				// last kept sample. For example, with 1000 ms, a sample 400 ms after the last is
				// dropped.
				if (forceAdd || sample.wallTime - ((Sample)list.get(list.size() - 1)).wallTime >= minIntervalMillis) {
					list.add(sample);
				}
			}
		}
	}
}
