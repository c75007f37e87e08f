/*
 * Starts the standin and one fresh peer, cmda on port 18686, for the whole class. Each test then
 * sends local-client commands through Peers.send as a client program would and checks the answer's
 * function, its fields, or the data read back. The short helpers fix the port and, for create and
 * write, one copy, so a test only names its object id and data. All tests share the one peer, so
 * each uses its own object id; errors checks that bad input gives ferr or fnotfound, and
 * loopback_only checks that the server is not reachable through another address.
 */
package net.galnevan.zos;

import static org.junit.Assert.*;

import io.utils.Packet;

import java.net.ConnectException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.nio.channels.SocketChannel;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

import net.galnevan.zutils;

import org.junit.AfterClass;
import org.junit.Assume;
import org.junit.BeforeClass;
import org.junit.Test;

// Every local-client command, sent to a running peer the way a client program sends it.
public class ClientCommandsTest
{
	/**
	 * BundleSpongeTest and NetworkTest start their own peers on this same port, so these classes
	 * cannot run at the same time.
	 */
	private static final int PORT = 18686;
	private static Process standin, peer;

	@BeforeClass
	public static void start() throws Exception
	{
		standin = Peers.startstandin();
		peer = Peers.startpeer("cmda", PORT, true);
		Peers.waitforpeers(PORT, "cmda");
	}

	@AfterClass
	public static void stop() throws Exception
	{
		Peers.stop(peer);
		Peers.stop(standin);
	}

	private static Packet send(Packet p) throws Exception
	{
		return Peers.send(PORT, p);
	}

	private static void create(String id) throws Exception
	{
		Peers.create(PORT, id, 1);
	}

	private static Packet write(String id, long pos, byte[] data, String key) throws Exception
	{
		return Peers.write(PORT, id, 1, pos, data, key);
	}

	private static Packet read(String id, long pos, int len, String key) throws Exception
	{
		return Peers.read(PORT, id, pos, len, key);
	}

	private static byte[] data(int len)
	{
		return Peers.data(len);
	}

	@Test
	public void write_read() throws Exception
	{
		create("wr");
		byte[] d = data(10000);
		// The data goes in as two writes of 5000 bytes at offsets 0 and 5000, the second
		// continuing where the first ends.
		assertEquals("fok", write("wr", 0, Arrays.copyOfRange(d, 0, 5000), "secretkey").function);
		assertEquals("fok", write("wr", 5000, Arrays.copyOfRange(d, 5000, 10000), "secretkey").function);
		Packet r = read("wr", 0, 10000, "secretkey");
		assertEquals("fok", r.function);
		assertArrayEquals(d, r.blob);
		// Reading 5000 bytes from 4000 crosses the point where the two writes meet and must equal
		// bytes 4000 to 8999 of d.
		assertArrayEquals(Arrays.copyOfRange(d, 4000, 9000), read("wr", 4000, 5000, "secretkey").blob);
	}

	@Test
	public void multiwrite_multiread() throws Exception
	{
		create("mw");
		byte[] d = data(9000);
		Packet p = Peers.odpacket("multiwrite", "mw", 1, "secretkey");
		// mpcount is the number of wpos-N/wlen-N pairs; 4000 + 5000 covers all 9000 bytes of the
		// single blob, and the read below checks they landed in order.
		p.add("mpcount", 2);
		p.add("wpos-0", 0L);
		p.add("wlen-0", 4000);
		p.add("wpos-1", 4000L);
		p.add("wlen-1", 5000);
		p.blob = d;
		assertEquals("fok", send(p).function);
		assertArrayEquals(d, read("mw", 0, 9000, "secretkey").blob);

		p = Peers.odpacket("multiread", "mw", 1, "secretkey");
		p.add("mpcount", 2);
		// The ranges 100–4099 and 4100–7099 lie end to end, so the answer blob equals d from 100
		// up to 7100 in one piece.
		p.add("rpos-0", 100L);
		p.add("rlen-0", 4000);
		p.add("rpos-1", 4100L);
		p.add("rlen-1", 3000);
		Packet r = send(p);
		assertEquals("fok", r.function);
		assertArrayEquals(Arrays.copyOfRange(d, 100, 7100), r.blob);
	}

	@Test
	public void getmetadata_listobjects_destroyobject() throws Exception
	{
		create("md");
		assertEquals("fok", write("md", 0, data(6000), "secretkey").function);
		Packet r = send(Peers.packet("getmetadata", "dg1", "md"));
		assertEquals("fok", r.function);
		// mlength must be the 6000 bytes written, mcopies the one copy given at create.
		assertEquals(Long.valueOf(6000), r.getlong8("mlength"));
		assertEquals(Integer.valueOf(1), r.getint4("mcopies"));
		assertTrue(send(Peers.packet("listobjects", "dg1", "x")).datapile.containsKey("md"));

		Packet p = Peers.packet("destroyobject", "dg1", "md");
		// The object size and block size sent match those used by write and create.
		p.add("odpobjectsize", 6000L);
		p.add("odpblocksize", 4096);
		assertEquals("fok", send(p).function);
		assertEquals("fnotfound", send(Peers.packet("getmetadata", "dg1", "md")).function);
		assertFalse(send(Peers.packet("listobjects", "dg1", "x")).datapile.containsKey("md"));
	}

	@Test
	public void addgroup_listgroups_removegroup_refreshgroups() throws Exception
	{
		Packet p = Peers.packet("addgroup", "dgx", "x");
		p.add("odpdiskgrouppw", "grouppassword");
		p.add("odpdiskgrouppwhint", "the usual one");
		assertEquals("fok", send(p).function);
		// listgroups answers with each group name as a key and its hint as the value.
		assertEquals("the usual one", send(Peers.packet("listgroups", "dg1", "x")).getstringn("dgx"));
		assertEquals("fok", send(Peers.packet("removegroup", "dgx", "x")).function);
		assertFalse(send(Peers.packet("listgroups", "dg1", "x")).datapile.containsKey("dgx"));
		assertEquals("fok", send(Peers.packet("refreshgroups", "dg1", "x")).function);
		// After refreshgroups the peer must still come to list itself in dg1.
		Peers.waitforpeers(PORT, "cmda");
	}

	@Test
	public void listpeers_unmark_quit() throws Exception
	{
		// The value stored under the peer's own name starts with its version text.
		assertTrue(send(Peers.packet("listpeers", "dg1", "x")).getstringn("cmda").startsWith("zen version"));
		assertEquals("fok", send(Peers.packet("unmark", "dg1", "x")).function);
		// quit ends the session without an answer: the server closes the connection
		try (SocketChannel sc = SocketChannel.open(new InetSocketAddress("127.0.0.1", PORT)))
		{
			Packet p = Peers.packet("quit", "dg1", "x");
			assertNull(zutils.senddatablock(Peers.log, sc, p.serialize_data(), 100));
			// The read must fail with error code 309 rather than return a packet.
			assertEquals(309, zutils.blockreadpacket(Peers.log, sc, new ArrayList<Packet>(), 10).geterrcode());
		}
	}

	@Test
	public void errors() throws Exception
	{
		Packet r = send(Peers.packet("frobnicate", "dg1", "x"));
		assertEquals("ferr", r.function);
		assertTrue(r.getstringn("em").startsWith("Unrecognized function"));

		assertEquals("fnotfound", send(Peers.packet("getmetadata", "dg1", "nosuchobject")).function);

		create("err");
		Packet p = Peers.odpacket("write", "err", 1, "secretkey");
		// odpcompressiontype is set to 123 after store_in_packet has filled in the definition, and
		// the write must fail.
		p.add("odpcompressiontype", 123);
		p.add("wpos", 0L);
		p.add("wlen", 5);
		p.blob = "hello".getBytes();
		assertEquals("ferr", send(p).function);

		p = Peers.packet("addgroup", "dgy", "x");
		// Same hint as the accepted addgroup above; only the password differs.
		p.add("odpdiskgrouppw", "short");
		p.add("odpdiskgrouppwhint", "the usual one");
		assertEquals("ferr", send(p).function);

		assertEquals("fok", write("err", 0, data(5000), "secretkey").function);
		// The data was written with secretkey, so reading with another key must give ferr.
		assertEquals("ferr", read("err", 0, 5000, "wrongkey").function);
	}

	// the local server is for local client programs: a connection to another address of this machine is refused
	@Test
	public void loopback_only() throws Exception
	{
		InetAddress other = null;
		// Keeps the last address found that is neither loopback nor link-local; with none,
		// assumeNotNull skips the test.
		for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces()))
		{
			for (InetAddress a : Collections.list(ni.getInetAddresses()))
			{
				if (!a.isLoopbackAddress() && !a.isLinkLocalAddress())
				{
					other = a;
				}
			}
		}
		Assume.assumeNotNull(other);
		try (SocketChannel sc = SocketChannel.open(new InetSocketAddress(other, PORT)))
		{
			// Reaching this line means the connect succeeded; only ConnectException counts as a
			// pass, and any other exception fails the test.
			fail("connected through " + other);
		} catch (ConnectException e)
		{
		}
	}
}
