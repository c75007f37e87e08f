/*
 * Holds the build version string that is logged at startup.
 */
package net.galnevan.zos;

public class ZosVersion {
	public static String ZOS_VERSION = "20201226_2252_3212387_x86_64";
	
}
