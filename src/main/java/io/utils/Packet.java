/*
 * Holds one protocol message: a function name, an optional byte blob, and a map of named Integer,
 * Long, Boolean, byte[] or String fields. serialize_data writes a magic number, the function, the
 * blob, a field count, then each field as key, one-letter type tag and value. deserialize_data
 * reads that layout back in the same order and refuses a body whose magic, type tag or function
 * does not fit. Strings and byte arrays are length-prefixed, and length -1 stands for null.
 */
package io.utils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/**
 * A packet of the local client protocol: a function name, typed fields and an optional blob.
 * serialize_data gives the body of one frame; zutils.senddatablock adds the length prefix.
 */
public class Packet {

	// marks a packet body, so a body decrypted with the wrong key is refused
	private static final int MAGIC = 0x5a504b31;

	protected IOLogger log;
	public String function;
	public byte[] blob;
	public HashMap<String, Object> datapile;

	public Packet(IOLogger log) {
		this.log = log;
		this.datapile = new HashMap<String, Object>();
	}

	public void add(String k, String v) {
		datapile.put(k, v);
	}

	public void add(String k, int v) {
		datapile.put(k, Integer.valueOf(v));
	}

	public void add(String k, long v) {
		datapile.put(k, Long.valueOf(v));
	}

	public void add(String k, byte[] v) {
		datapile.put(k, v);
	}

	// "" when the field is missing
	public String getstringn(String k) {
		Object o = datapile.get(k);
		if (o instanceof String) {
			return (String)o;
		}
		return "";
	}

	public Integer getint4(String k) {
		// Null both when the key is missing and when it holds another type, for example a Long
		// stored under that key.
		Object o = datapile.get(k);
		if (o instanceof Integer) {
			return (Integer)o;
		}
		return null;
	}

	public Long getlong8(String k) {
		Object o = datapile.get(k);
		if (o instanceof Long) {
			return (Long)o;
		}
		return null;
	}

	public Boolean getboolean(String k) {
		Object o = datapile.get(k);
		if (o instanceof Boolean) {
			return (Boolean)o;
		}
		return null;
	}

	public byte[] serialize_data() {
		try {
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(bos);
			out.writeInt(MAGIC);
			writestring(out, function);
			writebytes(out, blob);
			out.writeInt(datapile.size());
			// Fields come out in HashMap iteration order, so equal packets may give different
			// bytes. The reader rebuilds a map by key, so order does not matter.
			for (Map.Entry<String, Object> e : datapile.entrySet()) {
				writestring(out, e.getKey());
				Object v = e.getValue();
				if (v instanceof Integer) {
					out.writeByte('I');
					out.writeInt((Integer)v);
				} else if (v instanceof Long) {
					out.writeByte('L');
					out.writeLong((Long)v);
				} else if (v instanceof Boolean) {
					out.writeByte('B');
					out.writeBoolean((Boolean)v);
				} else if (v instanceof byte[]) {
					out.writeByte('Y');
					writebytes(out, (byte[])v);
				} else {
					// Any other value type, and a null value, is written as a string through
					// toString, so it comes back as a String or as null.
					out.writeByte('S');
					writestring(out, v == null ? null : v.toString());
				}
			}
			out.flush();
			return bos.toByteArray();
		} catch (IOException e) {
			// not reached: the stream is in memory
			throw new RuntimeException(e);
		}
	}

	/**
	 * Fills this packet from a body made by serialize_data.
	 */
	public Ret deserialize_data(byte[] data) {
		try {
			DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
			if (in.readInt() != MAGIC) {
				return Ret.r(log, "Not a packet.");
			}
			function = readstring(in);
			blob = readbytes(in);
			// Cleared only after the magic, function and blob are read, so a body with a bad magic
			// leaves the old fields alone. A failure later in the loop leaves them partly filled.
			datapile.clear();
			int n = in.readInt();
			for (int i = 0; i < n; i++) {
				String k = readstring(in);
				int type = in.readByte();
				if (type == 'I') {
					datapile.put(k, in.readInt());
				} else if (type == 'L') {
					datapile.put(k, in.readLong());
				} else if (type == 'B') {
					datapile.put(k, in.readBoolean());
				} else if (type == 'Y') {
					datapile.put(k, readbytes(in));
				} else if (type == 'S') {
					datapile.put(k, readstring(in));
				} else {
					return Ret.r(log, "Packet field " + k + " has unknown type " + type);
				}
			}
			// Checked after the loop, so a missing function is reported only for a body that is
			// otherwise well formed.
			if (function == null) {
				return Ret.r(log, "Packet has no function.");
			}
		} catch (Throwable e) {
			// A truncated body ends up here, as the EOFException from readInt or readFully.
			return Ret.r(log, "Unable to read packet: " + e.getMessage());
		}
		return null;
	}

	private static void writebytes(DataOutputStream out, byte[] b) throws IOException {
		if (b == null) {
			out.writeInt(-1);
			return;
		}
		out.writeInt(b.length);
		out.write(b);
	}

	private static byte[] readbytes(DataInputStream in) throws IOException {
		int len = in.readInt();
		// Any negative length reads as null, matching the -1 that writebytes writes for null.
		if (len < 0) {
			return null;
		}
		byte[] b = new byte[len];
		in.readFully(b);
		return b;
	}

	private static void writestring(DataOutputStream out, String s) throws IOException {
		writebytes(out, s == null ? null : s.getBytes(StandardCharsets.UTF_8));
	}

	private static String readstring(DataInputStream in) throws IOException {
		byte[] b = readbytes(in);
		return b == null ? null : new String(b, StandardCharsets.UTF_8);
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder("function: " + function);
		for (Map.Entry<String, Object> e : datapile.entrySet()) {
			Object v = e.getValue();
			// Byte-array fields are cut to 20 hex characters, that is, their first 10 bytes.
			sb.append(" " + e.getKey() + ": " + (v instanceof byte[] ? Utils.maxout(Utils.bytestohexstring((byte[])v), 20) : v));
		}
		if (blob != null) {
			sb.append(" blob: " + blob.length + " bytes");
		}
		return sb.toString();
	}
}
