/*
 * Keeps the mean of the last m_terms values in a circular buffer, updating a running total instead
 * of re-summing it.
 */
package io.utils;

public class RollingAverage {

	private int m_terms;
	private double total;
	private double[] samples;
	private int index;
	private boolean full;
	public RollingAverage(int requested_terms) {
		total = 0;
		full = false;
		m_terms = requested_terms;
		samples = new double[m_terms];
		for (int i = 0; i < m_terms; i++) {
			samples[i] = 0.0;
		}
		index = 0;
	}
	
	public void add(double val) {
		// Subtracting the overwritten slot first keeps total equal to the buffer sum; e.g. with 3
		// terms holding 1, 2, 3, adding 5 gives 6-1+5=10.
		total -= samples[index];
		samples[index] = val;
		total += val;
		index++;
		if (index == m_terms) {
			index = 0;
			full = true;
		}
	}
	
	public double get_rolling_average() {
		if (m_terms > 0) {
			return total / m_terms;
		}
		return 0;
	}
	
	public boolean is_average_over(int level) {
		if (!full) {
			return false; // not every sample slot has been filled yet
		}
		double mylevel = total / m_terms;
		if (mylevel < level) {
			return false;
		}
		return true;
	}
}
