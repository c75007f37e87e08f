/*
 * Gathers static, stateless helpers: hex output, truncation, tolerant integer parsing, size and
 * elapsed-time text, big-endian int packing, and conversion between calendars and fixed-layout
 * timestamp or database date text. No method depends on another's state. The only shared values
 * are the two constants, and every date format object is made per call.
 */
package io.utils;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.regex.Pattern;

/**
 * Text, number and time helpers used all over the program.
 */
public class Utils {

	// what val(String) gives for text that is not a number
	public static final int badstring = Integer.MIN_VALUE;

	// fixed length, and text order is time order
	private static final String TIMEFORMAT = "yyyyMMddHHmmssSSS";

	public static String bytestohexstring(byte[] b) {
		if (b == null) {
			return "";
		}
		StringBuilder sb = new StringBuilder();
		for (byte x : b) {
			// For a negative byte, %02x prints its unsigned value, so -1 gives ff.
			sb.append(String.format("%02x", x));
		}
		return sb.toString();
	}

	public static String maxout(String s, int n) {
		if (s == null || s.length() <= n) {
			return s;
		}
		return s.substring(0, n);
	}

	public static int val(String s) {
		return val(s, badstring);
	}

	public static int val(String s, int dflt) {
		try {
			// safetrim turns null into "", which parseInt rejects, so null and blank text both
			// give dflt. Surrounding spaces are allowed, so " 42 " gives 42.
			return Integer.parseInt(safetrim(s));
		} catch (NumberFormatException e) {
			return dflt;
		}
	}

	public static String safetrim(String s) {
		if (s == null) {
			return "";
		}
		return s.trim();
	}

	public static String getstacktrace(Throwable t) {
		StringWriter sw = new StringWriter();
		t.printStackTrace(new PrintWriter(sw));
		return sw.toString();
	}

	public static String getcause(Throwable t) {
		if (t == null || t.getCause() == null) {
			return "";
		}
		return t.getCause().toString();
	}

	public static String prettydisknumber(long n) {
		String[] units = { "bytes", "KB", "MB", "GB", "TB", "PB" };
		double d = n;
		int u = 0;
		// Divides by 1024 until the value is under 1024 or the unit is PB. For example, 1536 gives
		// 1.5 KB. Below 1024 the exact count is printed, as in 1000 bytes.
		while (d >= 1024 && u < units.length - 1) {
			d /= 1024;
			u++;
		}
		if (u == 0) {
			return n + " " + units[0];
		}
		return String.format("%.1f %s", d, units[u]);
	}

	public static String spacepad(String s, int width) {
		StringBuilder sb = new StringBuilder(s);
		while (sb.length() < width) {
			sb.append(' ');
		}
		return sb.toString();
	}

	public static String prettyelapsedtime(long ms) {
		long s = ms / 1000;
		// Hours do not wrap at 24. For example, 3723004 ms gives s = 3723 and so 1:02:03.004.
		return String.format("%d:%02d:%02d.%03d", s / 3600, (s / 60) % 60, s % 60, ms % 1000);
	}

	public static String regexify(String s) {
		return Pattern.quote(s);
	}

	public static byte[] inttobyte(int v) {
		// Most significant byte first, so 258 gives 00 00 01 02. bytetoint reverses this.
		return new byte[] { (byte)(v >>> 24), (byte)(v >>> 16), (byte)(v >>> 8), (byte)v };
	}

	public static int bytetoint(byte[] b) {
		// Masking with 0xff stops negative bytes from sign-extending into the higher bits. The
		// array needs at least four bytes.
		return ((b[0] & 0xff) << 24) | ((b[1] & 0xff) << 16) | ((b[2] & 0xff) << 8) | (b[3] & 0xff);
	}

	public static GregorianCalendar createtimeofstring(String s) {
		try {
			SimpleDateFormat f = new SimpleDateFormat(TIMEFORMAT);
			// Not lenient, so an impossible value such as month 13 gives null instead of rolling
			// over into the next year.
			f.setLenient(false);
			GregorianCalendar g = new GregorianCalendar();
			g.setTime(f.parse(s));
			return g;
		} catch (ParseException e) {
			return null;
		}
	}

	public static String createstringoftime(GregorianCalendar g) {
		return new SimpleDateFormat(TIMEFORMAT).format(g.getTime());
	}

	public static String getmysqldate(Date d) {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(d);
	}

	public static String getmysqldate(GregorianCalendar g) {
		return getmysqldate(g.getTime());
	}

	// a DB date or time column as a Date, or null when it is empty or does not parse
	public static Date convertdatabasehumandateandtime(String s, String format) {
		try {
			// A null format falls back to the same layout that getmysqldate writes.
			return new SimpleDateFormat(format == null ? "yyyy-MM-dd HH:mm:ss" : format).parse(s);
		} catch (Throwable e) {
			return null;
		}
	}

	public static String addslash(String s) {
		if (s.endsWith("/")) {
			return s;
		}
		return s + "/";
	}

	public static boolean boolify(String s) {
		s = safetrim(s).toLowerCase();
		// Case and surrounding blanks are ignored. Null and any other text, for example "2", give
		// false.
		return s.equals("1") || s.equals("true") || s.equals("yes") || s.equals("on") || s.equals("y");
	}

	public static String unboolify(boolean b) {
		return b ? "true" : "false";
	}

	public static boolean safeboolean(Boolean b) {
		return b != null && b.booleanValue();
	}
}
