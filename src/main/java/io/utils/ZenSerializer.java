package io.utils;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

/**
 * Field text for the "|"-separated records of ObjectDef and LocalBlockDef. Numbers are decimal text,
 * strings and byte arrays are Base64, so a field never holds a "|".
 */
public class ZenSerializer {

	public static byte[] tobytes(String s) {
		if (s == null) {
			return new byte[0];
		}
		return java.util.Base64.getEncoder().encode(s.getBytes(StandardCharsets.UTF_8));
	}

	public static byte[] tobytes(int i) {
		return Integer.toString(i).getBytes(StandardCharsets.US_ASCII);
	}

	public static byte[] tobytes(long l) {
		return Long.toString(l).getBytes(StandardCharsets.US_ASCII);
	}

	public static byte[] tobytes(byte[] b) {
		return java.util.Base64.getEncoder().encode(b);
	}

	/**
	 * Reads the next field of fields into out[0], typed as typeproto. The number of entries in kinds
	 * is the cursor: each call adds the kind of the field it read.
	 */
	public static Ret getnextfielddata(IOLogger log, String[] fields, ArrayList<String> kinds, ArrayList<Object> out, Object typeproto) {
		int pos = kinds.size();
		if (pos >= fields.length) {
			return Ret.r(log, "No field left to read at position " + pos + " of " + fields.length);
		}
		ArrayList<Object> value = new ArrayList<Object>();
		Ret ret = unstring(log, fields[pos], value, typeproto);
		if (ret != null) {
			return ret;
		}
		kinds.add(typeproto.getClass().getSimpleName());
		out.clear();
		out.add(value.get(0));
		return null;
	}

	@SuppressWarnings("unchecked")
	public static <T> Ret unstring(IOLogger log, String s, ArrayList<T> out, T typeproto) {
		Object v;
		try {
			if (typeproto instanceof Integer) {
				v = Integer.valueOf(s.trim());
			} else if (typeproto instanceof Long) {
				v = Long.valueOf(s.trim());
			} else if (typeproto instanceof byte[]) {
				v = java.util.Base64.getDecoder().decode(s);
			} else {
				v = new String(java.util.Base64.getDecoder().decode(s), StandardCharsets.UTF_8);
			}
		} catch (IllegalArgumentException e) {
			return Ret.r(log, "Unable to read field: " + Utils.maxout(s, 40) + " error: " + e.getMessage());
		}
		out.clear();
		out.add((T)v);
		return null;
	}
}
