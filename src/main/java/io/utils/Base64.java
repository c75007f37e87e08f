/*
 * Wraps the JDK's standard Base64 coder, turning byte arrays into Base64 characters and back, and
 * strings into Base64 text of their UTF-8 bytes and back.
 */
package io.utils;

import java.nio.charset.StandardCharsets;

/**
 * Standard Base64, for the bundle links and the console state string.
 */
public class Base64 {

	public static char[] encode(byte[] data) {
		return java.util.Base64.getEncoder().encodeToString(data).toCharArray();
	}

	/**
	 * Throws IllegalArgumentException when the text is not valid Base64.
	 */
	public static byte[] decode(String s) {
		return java.util.Base64.getDecoder().decode(s);
	}

	public static String encodeString(String s) {
		return java.util.Base64.getEncoder().encodeToString(s.getBytes(StandardCharsets.UTF_8));
	}

	public static String decodeString(String s) {
		return new String(java.util.Base64.getDecoder().decode(s), StandardCharsets.UTF_8);
	}
}
