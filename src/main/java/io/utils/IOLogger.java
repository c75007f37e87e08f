/*
 * Formats each line as time, app name, level, thread name and message. It then appends the line to
 * the log file, opening the file afresh on every write, or prints it when the file name is stdout.
 * debug, info and error all go through one synchronized write, so lines written through one logger
 * never mix. The debugging flag gates only debug.
 */
package io.utils;

import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Writes timestamped lines to a log file, or to standard output when the file name is "stdout".
 * Debug lines are written only while debugging is on.
 */
public class IOLogger {

	private String logfile;
	private String appname;
	private volatile boolean debugging = true;

	public IOLogger(String logfile, int level, String appname) {
		this.logfile = logfile;
		this.appname = appname;
		if (!logfile.equals("stdout")) {
			// Creates the parent directory up front so the first append can succeed. A bare file
			// name has no parent, hence the null check.
			File parent = new File(logfile).getAbsoluteFile().getParentFile();
			if (parent != null) {
				parent.mkdirs();
			}
		}
	}

	public boolean getdebugging() {
		return debugging;
	}

	public void setdebugging(boolean d) {
		debugging = d;
	}

	public void debug(String s) {
		if (debugging) {
			write("DEBUG", s);
		}
	}

	public void info(String s) {
		write("INFO", s);
	}

	public void error(String s) {
		write("ERROR", s);
	}

	private synchronized void write(String level, String s) {
		String line = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(new Date()) + " " + appname + " " + level + " [" + Thread.currentThread().getName() + "] " + s;
		if (logfile.equals("stdout")) {
			System.out.println(line);
			return;
		}
		try (PrintWriter w = new PrintWriter(new FileWriter(logfile, true))) {
			w.println(line);
		} catch (Throwable e) {
			System.out.println(line);
		}
	}
}
