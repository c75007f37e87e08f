package net.galnevan;

/**
 * What the program needs from the machine it runs on: command line flags, storage directories and
 * the debugging setting.
 */
public abstract class Platform {

	public static String[] cmdlineparams = new String[0];

	public static boolean hasparam(String p) {
		if (cmdlineparams == null) {
			return false;
		}
		for (String s : cmdlineparams) {
			if (s != null && s.equals(p)) {
				return true;
			}
		}
		return false;
	}

	// always ends with a path separator
	public abstract String getbasestoragedirectory();

	public abstract boolean isandroid();

	public abstract boolean getdebugging();

	public abstract void setdebugging(boolean d);
}
