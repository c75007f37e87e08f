/*
 * Starts the standin process and two fresh peers, bsa on port 18686 and bsb on 18696, once for the
 * whole class, and waits until bsa lists both in dg1. Each test drives a peer through the
 * local-client packets built in Peers, then checks the answers or reads the peers' SQLite files
 * directly through Peers.sql. The sponges work in the background, so the tests poll the databases
 * with waitforcount or sleep for fixed times before asserting. All tests share the same running
 * peers, so each uses its own object ids.
 */
package net.galnevan.zos;

import static org.junit.Assert.*;

import io.utils.Packet;

import java.util.ArrayList;
import java.util.GregorianCalendar;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

// Bundles and the sponge, through two running peers.
public class BundleSpongeTest
{
	/**
	 * Both peers are started with fresh set to true, so their directories and databases are
	 * deleted before start.
	 */
	private static final int A = 18686, B = 18696;
	private static Process standin, a, b;

	@BeforeClass
	public static void start() throws Exception
	{
		// The peers are given GALNEVAN_PORT, and startstandin returns only once that port accepts
		// connections, so the standin is started first.
		standin = Peers.startstandin();
		a = Peers.startpeer("bsa", A, true);
		b = Peers.startpeer("bsb", B, true);
		// Only A is asked, and it must list both names before any test runs.
		Peers.waitforpeers(A, "bsa", "bsb");
	}

	@AfterClass
	public static void stop() throws Exception
	{
		// stop ignores null, so if a start failed the remaining processes are still stopped.
		Peers.stop(a);
		Peers.stop(b);
		Peers.stop(standin);
	}

	private static Packet command(int port, String function, String objectid) throws Exception
	{
		return Peers.send(port, Peers.packet(function, "dg1", objectid));
	}

	// polls a peer's database until sql gives count rows
	private static void waitforcount(String peer, int count, String sql, Object... params) throws Exception
	{
		// Up to 100 tries 200 ms apart, about 20 seconds; the final assert queries once more, so a
		// timeout fails showing the real row count.
		for (int i = 0; i < 100 && Peers.sql(peer, "remoteobject", sql, params).size() != count; i++)
		{
			Thread.sleep(200);
		}
		assertEquals(count, Peers.sql(peer, "remoteobject", sql, params).size());
	}

	@Test
	public void bundle_and_unbundle() throws Exception
	{
		Peers.create(A, "src", 1);
		byte[] d = Peers.data(10000);
		assertEquals("fok", Peers.write(A, "src", 1, 0, d, "secretkey").function);

		Packet p = Peers.packet("bundle", "dg1", "src");
		p.add("bundleimagename", "img");
		Packet r = Peers.send(A, p);
		assertEquals("fok", r.function);
		String link = r.getstringn("bundlelinkout");
		// The link must be digits, a dash, then at least one more character.
		assertTrue(link.matches("\\d+-.+"));

		p = Peers.packet("unbundlelink", "dg1", "copy");
		p.add("bundlelink", link);
		assertEquals("fok", Peers.send(A, p).function);
		// The object unbundled under the id copy must read back byte for byte with the original
		// key.
		assertArrayEquals(d, Peers.read(A, "copy", 0, 10000, "secretkey").blob);
		for (String id : command(A, "listobjects", "x").datapile.keySet())
		{
			// The id is the assertion message, so a failure names the object that should not be
			// listed.
			assertFalse(id, id.startsWith("img-") || id.startsWith("copy-"));
		}
	}

	@Test
	public void destroybundle() throws Exception
	{
		// Both ids start with gone-, and gone is the bundleimagename sent below; destroybundle
		// must remove both.
		Peers.create(A, "gone-1", 1);
		Peers.create(A, "gone-2", 1);
		Packet p = Peers.packet("destroybundle", "dg1", "x");
		p.add("bundleimagename", "gone");
		assertEquals("fok", Peers.send(A, p).function);
		Packet r = command(A, "listobjects", "x");
		assertFalse(r.datapile.containsKey("gone-1"));
		assertFalse(r.datapile.containsKey("gone-2"));
	}

	@Test
	public void object_sponge_restores_a_lost_copy() throws Exception
	{
		Peers.create(A, "lost", 2);
		assertEquals("fok", Peers.write(A, "lost", 2, 0, Peers.data(3000), "secretkey").function);
		// get(0) takes the first row the query returns from bsa's localobject database.
		byte[] hash = (byte[])Peers.sql("bsa", "localobject", "select block_hash from localblocks where object_id = 'lost'").get(0);
		String has = "select 1 from remoteblocks where block_hash = ?";
		// The delete removes bsb's remoteblocks row for that hash, and the next assert checks that
		// it took effect.
		Peers.sql("bsb", "remoteobject", "delete from remoteblocks where block_hash = ?", hash);
		assertEquals(0, Peers.sql("bsb", "remoteobject", has, hash).size());

		Packet p = Peers.packet("spongeobjectstart", "dg1", "lost");
		// all is FALSE here, unlike the full scans started in the later tests.
		p.datapile.put("all", Boolean.FALSE);
		assertEquals("fok", Peers.send(A, p).function);
		waitforcount("bsb", 1, has, hash);
		// The hash must be back in bsb's remoteblocks and also listed in bsa's remoteobject
		// database.
		waitforcount("bsa", 1, has, hash);
	}

	@Test
	public void storage_sponge_expunges_an_expired_block() throws Exception
	{
		Peers.create(A, "old", 2);
		assertEquals("fok", Peers.write(A, "old", 2, 0, Peers.data(6000), "secretkey").function);
		// Ordered by block_num; the test needs at least two rows, since get(1) is read below.
		ArrayList<Object> hashes = Peers.sql("bsa", "localobject", "select block_hash from localblocks where object_id = 'old' order by block_num");
		// Only the first block gets an old last_read_date on bsb; the second keeps its own.
		Peers.sql("bsb", "remoteobject", "update remoteblocks set last_read_date = '20000101000000000' where block_hash = ?", hashes.get(0));

		// The storage sponge is started on B, the peer whose remoteblocks row was aged.
		assertEquals("fok", command(B, "spongestoragestart", "x").function);
		String has = "select 1 from remoteblocks where block_hash = ?";
		waitforcount("bsb", 0, has, hashes.get(0));
		// The second block, not aged, must still be held by bsb.
		assertEquals(1, Peers.sql("bsb", "remoteobject", has, hashes.get(1)).size());
	}

	@Test
	public void stops_stop() throws Exception
	{
		// a full scan that runs to its end records when it started
		String now = ZOSTools.calendartostring(new GregorianCalendar());
		// Both schedule keys are set to now, so no scheduled scan is due during the test; had a
		// stopped scan recorded its start, the values read at the end would no longer equal now.
		for (String key : new String[] { "last_sponge_object_schedule_time", "last_sponge_storage_schedule_time" })
		{
			Peers.sql("bsa", "localobject", "insert or replace into keyvalue values(?, ?)", key, now);
		}
		Packet p = Peers.packet("spongeobjectstart", "dg1", "x");
		p.datapile.put("all", Boolean.TRUE);
		assertEquals("fok", Peers.send(A, p).function);
		assertEquals("fok", command(A, "spongeobjectstop", "x").function);
		assertEquals("fok", command(A, "spongestoragestart", "x").function);
		assertEquals("fok", command(A, "spongestoragestop", "x").function);
		// 13 seconds gives both stopped sponges time to wind down before the keyvalue rows are
		// read.
		Thread.sleep(13000);
		assertEquals(now, Peers.sql("bsa", "localobject", "select value from keyvalue where key = 'last_sponge_object_schedule_time'").get(0));
		assertEquals(now, Peers.sql("bsa", "localobject", "select value from keyvalue where key = 'last_sponge_storage_schedule_time'").get(0));
	}

	@Test
	public void object_sponge_stop_ends_a_full_scan() throws Exception
	{
		// no scheduled scan from here on; objects of many blocks, so the stop comes inside one
		Peers.sql("bsa", "localobject", "insert or replace into keyvalue values('last_sponge_object_schedule_time', ?)", ZOSTools.calendartostring(new GregorianCalendar()));
		// 100000 bytes at block size 4096 gives each object about 25 blocks, with 2 copies each.
		for (int i = 1; i <= 4; i++)
		{
			Peers.create(A, "scan-" + i, 2);
			assertEquals("fok", Peers.write(A, "scan-" + i, 2, 0, Peers.data(100000), "secretkey").function);
		}
		String unstamped = "select 1 from localobjects where object_id like 'scan-%' and last_sponge_date = ''";
		Packet p = Peers.packet("spongeobjectstart", "dg1", "x");
		p.datapile.put("all", Boolean.TRUE);
		assertEquals("fok", Peers.send(A, p).function);
		// Waits up to 400 × 25 ms, 10 seconds, until the scan has stamped at least one of the four
		// objects, so the stop arrives after the scan has begun.
		for (int i = 0; i < 400 && Peers.sql("bsa", "localobject", unstamped).size() == 4; i++)
		{
			Thread.sleep(25);
		}
		assertEquals("fok", command(A, "spongeobjectstop", "x").function);
		Thread.sleep(6000);
		// After the stop and a 6-second wait at least one object must still be unstamped, showing
		// the scan did not run on to its end.
		assertFalse(Peers.sql("bsa", "localobject", unstamped).isEmpty());
	}
}
