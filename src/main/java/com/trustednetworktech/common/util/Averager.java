package com.trustednetworktech.common.util;

/**
 * Thread-safe running average of the numbers added to it.
 */
public class Averager {

	private double total;
	private long count;

	public synchronized void add(Number value) {
		total += value.doubleValue();
		count++;
	}

	/**
	 * @return The average of the values added so far, or null before the first one
	 */
	public synchronized Double getAverage() {
		// Example: adding 1, 2 and 4 gives 7 / 3 = 2.333... Before any value this returns null,
		// not NaN.
		return count > 0 ? total / count : null;
	}
}
