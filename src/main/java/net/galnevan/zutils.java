package net.galnevan;

import io.utils.IOLogger;
import io.utils.Packet;
import io.utils.Ret;
import io.utils.Utils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Properties;
import java.util.UUID;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Static helpers: ids, hashes, compression, encryption, the packet framing on sockets, and the
 * queries to the local galnevan server behind peer discovery.
 */
public class zutils {

	private static SecureRandom random = new SecureRandom();

	// largest frame we accept: a block plus room for the packet fields
	private static final int MAX_FRAME = 16 * 1024 * 1024;

	public static long randomrequestid() {
		return random.nextLong();
	}

	public static String world_unique_id() {
		return UUID.randomUUID().toString();
	}

	// SHA-512, 64 bytes: the key size of the block store, so it never changes
	public static byte[] hashbytearray(IOLogger log, byte[] data) {
		return digest("SHA-512", data);
	}

	private static byte[] digest(String algorithm, byte[] data) {
		try {
			return MessageDigest.getInstance(algorithm).digest(data);
		} catch (Throwable e) {
			// not reached: every JRE has SHA-256 and SHA-512
			throw new RuntimeException(e);
		}
	}

	public static Ret compress_data(IOLogger log, byte[] in, ArrayList<byte[]> out) {
		try {
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			GZIPOutputStream gz = new GZIPOutputStream(bos);
			gz.write(in);
			gz.close();
			out.clear();
			out.add(bos.toByteArray());
		} catch (Throwable e) {
			return Ret.r(log, "Unable to compress data: " + e.getMessage());
		}
		return null;
	}

	public static Ret decompress_data(IOLogger log, byte[] in, ArrayList<byte[]> out) {
		try {
			GZIPInputStream gz = new GZIPInputStream(new ByteArrayInputStream(in));
			byte[] plain = gz.readAllBytes();
			gz.close();
			out.clear();
			out.add(plain);
		} catch (Throwable e) {
			return Ret.r(log, "Unable to decompress data: " + e.getMessage());
		}
		return null;
	}

	// AES-256-CBC, key = SHA-256 of the key text; the output is the iv followed by the ciphertext
	public static Ret encrypt(IOLogger log, byte[] data, String key, byte[] iv, ArrayList<byte[]> out) {
		try {
			Cipher c = Cipher.getInstance("AES/CBC/PKCS5Padding");
			c.init(Cipher.ENCRYPT_MODE, aeskey(key), new IvParameterSpec(iv));
			byte[] sealed = c.doFinal(data);
			byte[] result = new byte[iv.length + sealed.length];
			System.arraycopy(iv, 0, result, 0, iv.length);
			System.arraycopy(sealed, 0, result, iv.length, sealed.length);
			out.clear();
			out.add(result);
		} catch (Throwable e) {
			return Ret.r(log, "Unable to encrypt data: " + e.getMessage());
		}
		return null;
	}

	public static Ret decrypt(IOLogger log, byte[] data, String key, ArrayList<byte[]> out) {
		try {
			if (data.length < 32) {
				return Ret.r(log, "Encrypted data is too short: " + data.length + " bytes.");
			}
			Cipher c = Cipher.getInstance("AES/CBC/PKCS5Padding");
			c.init(Cipher.DECRYPT_MODE, aeskey(key), new IvParameterSpec(data, 0, 16));
			byte[] plain = c.doFinal(data, 16, data.length - 16);
			out.clear();
			out.add(plain);
		} catch (Throwable e) {
			return Ret.r(log, "Unable to decrypt data, possibly the wrong key: " + e.getMessage());
		}
		return null;
	}

	private static SecretKeySpec aeskey(String key) {
		return new SecretKeySpec(digest("SHA-256", key.getBytes(StandardCharsets.UTF_8)), "AES");
	}

	// the stored form of a disk group password
	public static String funnyhash(String password, String hint) {
		return Utils.bytestohexstring(digest("SHA-256", (hint + ":" + password).getBytes(StandardCharsets.UTF_8)));
	}

	// the group password that peers encrypt with, from the stored form
	public static String funnyhash2(String storedhash, String hint) {
		return Utils.bytestohexstring(digest("SHA-256", (storedhash + ":" + hint + ":group").getBytes(StandardCharsets.UTF_8)));
	}

	public static boolean isvalidgroup(String g) {
		return g != null && g.matches("[A-Za-z0-9_.-]{1,64}");
	}

	public static boolean timedouthours(Calendar since, int hours) {
		Calendar due = (Calendar)since.clone();
		due.add(Calendar.HOUR_OF_DAY, hours);
		return !new GregorianCalendar().before(due);
	}

	public static Ret loadproperties(IOLogger log, Properties p, File f) {
		try (FileInputStream in = new FileInputStream(f)) {
			p.load(in);
		} catch (Throwable e) {
			return Ret.r(log, "Unable to load settings from " + f + ": " + e.getMessage());
		}
		return null;
	}

	/**
	 * Reads one framed packet into out[0]. errcode 309 when the other side closed the connection.
	 */
	public static Ret blockreadpacket(IOLogger log, SocketChannel sc, ArrayList<Packet> out, int timeoutseconds) {
		ArrayList<byte[]> frame = new ArrayList<byte[]>();
		Ret ret = readframe(log, sc, frame, timeoutseconds);
		if (ret != null) {
			return ret;
		}
		Packet p = new Packet(log);
		ret = p.deserialize_data(frame.get(0));
		if (ret != null) {
			return ret;
		}
		out.clear();
		out.add(p);
		return null;
	}

	/**
	 * Reads one frame (a 4-byte length, then the packet body) into out[0]. Only the wait for the
	 * frame's first byte times out (timeoutseconds, 0 for none), so no part of a frame is lost.
	 * errcode 309 when the other side closed the connection, 110 on timeout.
	 */
	static Ret readframe(IOLogger log, SocketChannel sc, ArrayList<byte[]> out, int timeoutseconds) {
		try {
			InputStream in = sc.socket().getInputStream();
			sc.socket().setSoTimeout(timeoutseconds * 1000);
			int first;
			try {
				first = in.read();
			} catch (SocketTimeoutException e) {
				return new Ret(log, 110, null, "Timed out waiting for a packet.");
			}
			if (first < 0) {
				return new Ret(log, 309, null, "Connection closed by the other side.");
			}
			sc.socket().setSoTimeout(0);
			DataInputStream din = new DataInputStream(in);
			int len = (first << 24) | (din.readUnsignedByte() << 16) | din.readUnsignedShort();
			if (len < 0 || len > MAX_FRAME) {
				return Ret.r(log, "Invalid packet length: " + len);
			}
			byte[] body = new byte[len];
			din.readFully(body);
			out.clear();
			out.add(body);
		} catch (Throwable e) {
			return new Ret(log, 309, null, "Connection closed: " + e.getMessage());
		}
		return null;
	}

	// writes one frame: the 4-byte length, then the bytes
	public static Ret senddatablock(IOLogger log, SocketChannel sc, byte[] data, int timeoutseconds) {
		try {
			ByteBuffer b = ByteBuffer.allocate(4 + data.length);
			b.putInt(data.length);
			b.put(data);
			b.flip();
			while (b.hasRemaining()) {
				sc.write(b);
			}
		} catch (Throwable e) {
			return Ret.r(log, "Unable to send data: " + e.getMessage());
		}
		return null;
	}

	// sends p to the local galnevan server with a new request id and waits for its answer in out[0]
	static Ret request(AppConnection ac, apppacket p, ArrayList<apppacket> out, int timeoutseconds) {
		long requestid = randomrequestid();
		p.add("ari", requestid);
		Ret ret = ac.sendpacket(p);
		if (ret != null) {
			return ret;
		}
		return ac.findpacket(requestid, out, timeoutseconds);
	}

	/**
	 * Asks the local galnevan server for the nodes of the connection's current group that run our
	 * app, and calls cb for each. A callback's error is logged and the search goes on. Returns null
	 * when the nodes run out, the time is up or cb stopped the search.
	 */
	public static Ret findgroupnodes(IOLogger log, AppConnection ac, findnodecallback cb, int timeoutseconds, boolean wait) {
		long deadline = System.currentTimeMillis() + timeoutseconds * 1000L;
		String group = ac.getgroupname();
		apppacket p = new apppacket(log, null);
		p.function = "findgroupnodes";
		p.add("gn", group);
		p.add("an", "zos");
		ArrayList<apppacket> list = new ArrayList<apppacket>();
		Ret ret = request(ac, p, list, timeoutseconds);
		if (ret != null) {
			return ret;
		}
		apppacket r = list.get(0);
		ret = r.expectfunction("findgroupnodesresponse");
		if (ret != null) {
			return ret;
		}
		Integer count = r.getint4("count");
		for (int i = 0; count != null && i < count; i++) {
			if (cb.isstopped() || System.currentTimeMillis() > deadline) {
				break;
			}
			cb.n = new node(log, r.getstringn("dn-" + i), r.getstringn("em-" + i), r.getstringn("zu-" + i), 300);
			ret = cb.call();
			if (ret != null) {
				log.error("Node " + cb.n.displayname + " of group " + group + " skipped: " + ret.geterrmsg());
			}
		}
		return null;
	}

	/**
	 * Asks the local galnevan server for the route to our app on node n in group, and keeps it in n.
	 */
	public static Ret getapproute(IOLogger log, Platform platform, AppConnection ac, String group, node n, String mydisplayname, String myemail, String myzenuid) {
		apppacket p = new apppacket(log, null);
		p.function = "getapproute";
		p.add("gn", group);
		p.add("an", "zos");
		p.add("tu", n.zenuid);
		p.add("dn", mydisplayname);
		p.add("em", myemail);
		p.add("czu", myzenuid);
		ArrayList<apppacket> list = new ArrayList<apppacket>();
		Ret ret = request(ac, p, list, 10);
		if (ret != null) {
			return ret;
		}
		apppacket r = list.get(0);
		ret = r.expectfunctionorerror("getapprouteresponse", "getapproutefail");
		if (ret != null) {
			return ret;
		}
		n.setroute(r.getstringn("rt"), "zos");
		return null;
	}
}
