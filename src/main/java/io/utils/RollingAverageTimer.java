/*
 * Times start/end intervals in seconds and feeds each one into a RollingAverage; start must be
 * called before end_and_is_average_over, which reads m_start.
 */
package io.utils;

import java.util.Date;

public class RollingAverageTimer {
	private RollingAverage m_rolling_average;
	private Date m_start;
	public RollingAverageTimer(int terms) {
		m_rolling_average = new RollingAverage(terms);
	}
	public void start() {
		m_start = new Date();
	}
	public double get_rolling_average() {
		return m_rolling_average.get_rolling_average();
	}
	public boolean end_and_is_average_over(int level) {
		Date end = new Date();
		long startms = m_start.getTime();
		long endms = end.getTime();
		long diffms = endms - startms;
		// seconds precision
		double realdiff = (double)diffms / 1000.0;
		// e.g. 1500 ms is added as 1.5, so the millisecond fraction is kept.
		m_rolling_average.add(realdiff);
		return m_rolling_average.is_average_over(level);
	}
	
}
