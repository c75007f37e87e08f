/*
 * Test support shared by the zos test classes: it starts the standin and peers as separate JVMs on
 * the test classpath, waits until their ports accept connections, and stops them. It builds
 * packets for the local-client protocol and sends each over a fresh loopback SocketChannel,
 * reading past interim answers. It also opens a peer's SQLite files directly through JDBC to set
 * up or check state. Each peer needs its own name and port; startpeer writes the port into
 * keyvalue before the process starts, then waits for that same port.
 */
package net.galnevan.zos;

import static org.junit.Assert.*;

import io.utils.IOLogger;
import io.utils.Packet;
import io.utils.Ret;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.channels.SocketChannel;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Random;
import java.util.Comparator;

import net.galnevan.zutils;

// Test helper: the galnevan stand-in and object store peers as processes, started the way the
// README starts them, and a local client that talks to a peer's local server.
public class Peers
{
	public static final int GALNEVAN_PORT = 18687;
	/**
	 * Writes to stdout; NetworkTest also passes it to AppConnection and apppacket.
	 */
	public static IOLogger log = new IOLogger("stdout", 0, "test");

	private static String javabin = System.getProperty("java.home") + "/bin/java";
	private static String classpath = System.getProperty("java.class.path");

	public static Process startstandin() throws Exception
	{
		// Runs stubs/GalnevanServer.java as a single-file source program with the port as its
		// argument; its output and errors go to target/standin.log.
		Process p = new ProcessBuilder(javabin, "-cp", classpath, "stubs/GalnevanServer.java", "" + GALNEVAN_PORT)
			.redirectErrorStream(true).redirectOutput(new File("target/standin.log")).start();
		waitforport(GALNEVAN_PORT);
		return p;
	}

	// a peer in its own base directory under target/, with its own local-client port
	public static Process startpeer(String name, int listenport, boolean fresh) throws Exception
	{
		File home = new File("target/peers/" + name);
		if (fresh && home.exists())
		{
			// The reverse sort puts deeper paths first, so each directory is already empty when
			// its turn to be deleted comes.
			Files.walk(home.toPath()).sorted(Comparator.reverseOrder()).forEach(f -> f.toFile().delete());
		}
		File zosdir = new File(home, "zendemicobjectstore");
		zosdir.mkdirs();
		// Every peer gets the same one-line zos.cfg, rewritten on each start.
		Files.write(new File(zosdir, "zos.cfg").toPath(), "consoleport=1120\n".getBytes());
		// The table is created here so the listenport row can be written even before the peer has
		// ever run.
		sql(name, "localobject", "create table if not exists keyvalue(key text primary key, value text not null)");
		sql(name, "localobject", "insert or replace into keyvalue values('listenport', ?)", "" + listenport);
		// galnevan.home points the peer at its own directory, galnevan.port at the standin, and
		// displayname is the name waitforpeers looks for in listpeers.
		Process p = new ProcessBuilder(javabin, "-Dgalnevan.home=" + home.getAbsolutePath(), "-Dgalnevan.port=" + GALNEVAN_PORT,
				"-Dgalnevan.displayname=" + name, "-cp", classpath, "net.galnevan.zos.ZOSServerMain", "-noconsole", "-nobrowser", "-stdout")
			.redirectErrorStream(true).redirectOutput(new File(home, "out.log")).start();
		waitforport(listenport);
		return p;
	}

	// runs sql on a peer's database file (localobject or remoteobject); a query gives its first column
	public static ArrayList<Object> sql(String name, String db, String sql, Object... params) throws Exception
	{
		ArrayList<Object> col = new ArrayList<Object>();
		// Each call opens and closes its own connection; the path is relative to the working
		// directory, like target/peers in startpeer.
		try (Connection c = DriverManager.getConnection("jdbc:sqlite:target/peers/" + name + "/zendemicobjectstore/" + db + ".sqlite"))
		{
			PreparedStatement st = c.prepareStatement(sql);
			for (int i = 0; i < params.length; i++)
			{
				st.setObject(i + 1, params[i]);
			}
			// execute returns true only when there is a result set, so updates, inserts and
			// creates give an empty list.
			if (st.execute())
			{
				ResultSet rs = st.getResultSet();
				while (rs.next())
				{
					col.add(rs.getObject(1));
				}
			}
		}
		return col;
	}

	public static void waitforport(int port) throws Exception
	{
		// 200 tries 100 ms apart, about 20 seconds; any exception from connect counts as not
		// listening yet.
		for (int i = 0; i < 200; i++)
		{
			try (SocketChannel sc = SocketChannel.open(new InetSocketAddress("127.0.0.1", port)))
			{
				return;
			} catch (Exception e)
			{
				Thread.sleep(100);
			}
		}
		fail("nothing listens on port " + port);
	}

	public static void stop(Process p) throws Exception
	{
		if (p != null)
		{
			// waitFor after destroy makes sure the process has ended and let go of its port before
			// anything starts on it again.
			p.destroy();
			p.waitFor();
		}
	}

	public static Packet packet(String function, String diskgroup, String objectid)
	{
		Packet p = new Packet(log);
		p.function = function;
		p.add("odpdiskgroup", diskgroup);
		p.add("odpobjectid", objectid);
		return p;
	}

	// an object definition as a client sends it for read and write, through ObjectDef.store_in_packet
	public static Packet odpacket(String function, String objectid, int copies, String key)
	{
		ObjectDef od = new ObjectDef();
		od.disk_group = "dg1";
		od.object_id = objectid;
		od.copies = copies;
		od.block_size = 4096;
		od.compression_type = ZOSDefs.COMPRESSION_TYPE_GZIP;
		od.encryption_type = ZOSDefs.ENCRYPTION_TYPE_AES256;
		od.encryption_key = key;
		Packet p = new Packet(log);
		p.function = function;
		od.store_in_packet(p);
		return p;
	}

	public static void create(int port, String id, int copies) throws Exception
	{
		Packet p = packet("createobject", "dg1", id);
		p.add("odpcopies", copies);
		p.add("odpblocksize", 4096);
		p.add("clenbytes", 0L);
		// The answer is asserted here, so callers need not check it.
		assertEquals("fok", send(port, p).function);
	}

	public static Packet write(int port, String id, int copies, long pos, byte[] data, String key) throws Exception
	{
		Packet p = odpacket("write", id, copies, key);
		p.add("wpos", pos);
		p.add("wlen", data.length);
		p.blob = data;
		return send(port, p);
	}

	public static Packet read(int port, String id, long pos, int len, String key) throws Exception
	{
		// The definition always says one copy, whatever the object was created with.
		Packet p = odpacket("read", id, 1, key);
		p.add("rpos", pos);
		p.add("rlen", len);
		return send(port, p);
	}

	// random bytes, a third of them alike so that they compress
	public static byte[] data(int len)
	{
		byte[] b = new byte[len];
		// Seeded with len, so two calls with the same length give the same bytes; data(9000) then
		// has bytes 0 to 2999 set to 7.
		new Random(len).nextBytes(b);
		Arrays.fill(b, 0, len / 3, (byte)7);
		return b;
	}

	// sends p to the peer's local server and returns the final answer, past any fstilltrying
	public static Packet send(int port, Packet p) throws Exception
	{
		try (SocketChannel sc = SocketChannel.open(new InetSocketAddress("127.0.0.1", port)))
		{
			// 100 is the send limit and 120 below the read limit passed to zutils.
			assertNull(zutils.senddatablock(log, sc, p.serialize_data(), 100));
			while (true)
			{
				ArrayList<Packet> out = new ArrayList<Packet>();
				Ret r = zutils.blockreadpacket(log, sc, out, 120);
				// Any read error fails the test at once, so a closed connection cannot keep the
				// loop running.
				assertNull(r);
				if (!out.get(0).function.equals("fstilltrying"))
				{
					return out.get(0);
				}
			}
		}
	}

	// waits until the peer's listpeers for dg1 names every one of names
	public static void waitforpeers(int port, String... names) throws Exception
	{
		Packet r = null;
		for (int i = 0; i < 100; i++)
		{
			r = send(port, packet("listpeers", "dg1", "x"));
			boolean all = true;
			for (String n : names)
			{
				// &= checks every name; one missing name leaves all false.
				all &= r.datapile.containsKey(n);
			}
			if (all)
			{
				return;
			}
			Thread.sleep(200);
		}
		// Shows the names the last listpeers answer did contain.
		fail("peers missing: " + r.datapile.keySet());
	}
}
