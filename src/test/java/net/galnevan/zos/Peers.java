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
import java.util.ArrayList;
import java.util.Comparator;

import net.galnevan.zutils;

// Test helper: the galnevan stand-in and object store peers as processes, started the way the
// README starts them, and a local client that talks to a peer's local server.
public class Peers
{
	public static final int GALNEVAN_PORT = 18687;
	public static IOLogger log = new IOLogger("stdout", 0, "test");

	private static String javabin = System.getProperty("java.home") + "/bin/java";
	private static String classpath = System.getProperty("java.class.path");

	public static Process startstandin() throws Exception
	{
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
			Files.walk(home.toPath()).sorted(Comparator.reverseOrder()).forEach(f -> f.toFile().delete());
		}
		File zosdir = new File(home, "zendemicobjectstore");
		zosdir.mkdirs();
		Files.write(new File(zosdir, "zos.cfg").toPath(), "consoleport=1120\n".getBytes());
		try (Connection c = DriverManager.getConnection("jdbc:sqlite:" + zosdir + "/localobject.sqlite"))
		{
			c.createStatement().execute("create table if not exists keyvalue(key text primary key, value text not null)");
			c.createStatement().execute("insert or replace into keyvalue values('listenport','" + listenport + "')");
		}
		Process p = new ProcessBuilder(javabin, "-Dgalnevan.home=" + home.getAbsolutePath(), "-Dgalnevan.port=" + GALNEVAN_PORT,
				"-Dgalnevan.displayname=" + name, "-cp", classpath, "net.galnevan.zos.ZOSServerMain", "-noconsole", "-nobrowser", "-stdout")
			.redirectErrorStream(true).redirectOutput(new File(home, "out.log")).start();
		waitforport(listenport);
		return p;
	}

	public static void waitforport(int port) throws Exception
	{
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
		od.compression_type = 700;
		od.encryption_type = 600;
		od.encryption_key = key;
		Packet p = new Packet(log);
		p.function = function;
		od.store_in_packet(p);
		return p;
	}

	// sends p to the peer's local server and returns the final answer, past any fstilltrying
	public static Packet send(int port, Packet p) throws Exception
	{
		try (SocketChannel sc = SocketChannel.open(new InetSocketAddress("127.0.0.1", port)))
		{
			assertNull(zutils.senddatablock(log, sc, p.serialize_data(), 100));
			while (true)
			{
				ArrayList<Packet> out = new ArrayList<Packet>();
				Ret r = zutils.blockreadpacket(log, sc, out, 120);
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
				all &= r.datapile.containsKey(n);
			}
			if (all)
			{
				return;
			}
			Thread.sleep(200);
		}
		fail("peers missing: " + r.datapile.keySet());
	}
}
