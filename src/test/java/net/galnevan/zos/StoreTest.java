/*
 * Exercises the object store against real SQLite files and a real block store file inside a JUnit
 * temporary folder. setup points galnevan.home at that folder, creates the store directory and
 * log, then start() builds the data store, password cache, server and ObjectStore in that order,
 * each taking the one before it, and requires init to succeed. Tests reach either the finished
 * ObjectStore or the parts it was built from. teardown deinits the store and puts galnevan.home
 * back, since system properties are shared by every test in the JVM.
 */
package net.galnevan.zos;

import static org.junit.Assert.*;

import io.utils.IOLogger;
import io.utils.Ret;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Random;

import net.galnevan.PlatformJava;
import net.galnevan.zutils;
import net.galnevan.zos.stree_iv.stree_iv;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

// The store on real SQLite files and a real block store file under a temporary galnevan.home,
// put together the way ZOSServerMain.startzos does it.
public class StoreTest
{
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private String oldhome;
	private String zosdir;
	private IOLogger log;
	private PlatformJava platform;
	private ZOSDataStore datastore;
	private PasswordCache passcache;
	private ZOSServer zosserver;
	private ObjectStore zos;

	@Before
	public void setup()
	{
		// kept so teardown can restore it; without that the temporary home would leak into later
		// tests in the same JVM
		oldhome = System.getProperty("galnevan.home");
		// set before PlatformJava and getzospath run, so every file the store opens lands in the
		// folder JUnit removes afterwards
		System.setProperty("galnevan.home", tmp.getRoot().getPath());
		platform = new PlatformJava();
		zosdir = ZOSTools.getzospath(platform);
		// the log on the next line is created inside this directory, so it has to exist first
		new File(zosdir).mkdirs();
		log = new IOLogger(zosdir + "zos.log", 0, "zos");
		platform.setlog(log);
		start();
	}

	/**
	 * also called again after deinit to reopen the same files, which is how the schema test checks
	 * a second init
	 */
	private void start()
	{
		datastore = new ZOSDataStore(log, platform);
		passcache = new PasswordCache(log, datastore);
		zosserver = new ZOSServer(platform, log, passcache);
		zos = new ObjectStore(log, platform, zosserver, datastore, passcache);
		// a null Ret is success here, and a non-null one carries the error
		assertNull(zos.init());
	}

	@After
	public void teardown()
	{
		zos.deinit();
		if (oldhome == null)
			System.clearProperty("galnevan.home");
		else
			System.setProperty("galnevan.home", oldhome);
	}

	/**
	 * only the names list is checked; the second list get_disk_groups fills is thrown away
	 */
	private ArrayList<String> groups()
	{
		ArrayList<String> names = new ArrayList<String>();
		assertNull(zos.get_disk_groups(names, new ArrayList<String>()));
		return names;
	}

	/**
	 * reads sqlite_master over plain JDBC, apart from the store's own code; ordering by name makes
	 * the list comparable with a sorted literal
	 */
	private ArrayList<String> tables(String file) throws Exception
	{
		ArrayList<String> names = new ArrayList<String>();
		try (Connection c = DriverManager.getConnection("jdbc:sqlite:" + zosdir + file);
			ResultSet r = c.createStatement().executeQuery("select name from sqlite_master where type = 'table' order by name"))
		{
			while (r.next())
				names.add(r.getString(1));
		}
		return names;
	}

	@Test
	public void init_creates_schema_and_dg1_once() throws Exception
	{
		assertEquals(Arrays.asList("diskgroups", "keyvalue", "localblocks", "localobjects"), tables("localobject.sqlite"));
		assertEquals(Arrays.asList("remoteblocks"), tables("remoteobject.sqlite"));
		assertEquals(Arrays.asList("dg1"), groups());
		// reopening the same files must leave exactly one dg1, so a second init does not add the
		// default group again
		zos.deinit();
		start();
		assertEquals(Arrays.asList("dg1"), groups());
	}

	@Test
	public void datastore_create_get_destroy_object()
	{
		ObjectDef def = new ObjectDef();
		def.disk_group = "dg1";
		def.object_id = "obj1";
		def.copies = 2;
		def.block_size = 4096;
		assertNull(datastore.create_object(def, 10000));
		// the same object_id a second time has to fail
		assertNotNull(datastore.create_object(def, 10000));

		ArrayList<ArrayList<Object>> rows = new ArrayList<ArrayList<Object>>();
		assertNull(datastore.get_metadata("obj1", rows));
		ObjectDef got = new ObjectDef();
		assertNull(got.read_from_metadata_results(log, "obj1", rows));
		// length comes back as a Long, so the expected value must be 10000L; an Integer 10000
		// would not equal it inside Arrays.asList
		assertEquals(Arrays.asList("dg1", 4096, 10000L, 2), Arrays.asList(got.disk_group, got.block_size, got.length, got.copies));

		assertNull(datastore.destroy_object(def));
		// once destroyed, a metadata lookup for the object reports error code 2
		assertEquals(2, datastore.get_metadata("obj1", new ArrayList<ArrayList<Object>>()).geterrcode());
	}

	@Test
	public void passwordcache_same_password_and_unknown_group()
	{
		ArrayList<String> first = new ArrayList<String>();
		ArrayList<String> cached = new ArrayList<String>();
		ArrayList<String> fresh = new ArrayList<String>();
		assertNull(passcache.lookup_disk_group_password("dg1", first));
		assertNull(passcache.lookup_disk_group_password("dg1", cached));
		// a new cache over the same data store must give the same password as the first, so it is
		// not made afresh per cache
		assertNull(new PasswordCache(log, datastore).lookup_disk_group_password("dg1", fresh));
		assertEquals(1, first.size());
		assertFalse(first.get(0).isEmpty());
		assertEquals(first, cached);
		assertEquals(first, fresh);

		// first still holds one password here, so the isEmpty check below also shows the failed
		// lookup clears the list
		assertNotNull(passcache.lookup_disk_group_password("nosuchgroup", first));
		assertTrue(first.isEmpty());
	}

	@Test
	public void blockstore_write_read_duplicate_unknown_delete()
	{
		ArrayList<stree_iv> st = new ArrayList<stree_iv>();
		// fills st with the one stree the block store runs on, which LocalStorage then sits on
		assertNull(zosserver.start_backing_data_store(st));
		LocalStorage ls = new LocalStorage(platform, log, st.get(0));
		assertNull(ls.init());
		try
		{
			// more than one 4096-byte stree node
			byte[] data = new byte[10000];
			new Random(1).nextBytes(data);
			byte[] hash = zutils.hashbytearray(log, data);
			ArrayList<byte[]> out = new ArrayList<byte[]>();

			assertNull(ls.write_block_locally("t1", hash, data.length, data));
			// sized to 80% of the disk, but the file only grows by the blocks written
			assertTrue(new File(zosdir + "data/zendemicobjectstoreremoteblocks.data").length() < 1 << 20);
			assertNull(ls.read_block_locally(hash, out));
			assertArrayEquals(data, out.get(0));
			// reusing transaction id t1 is refused even though the hash and bytes are the same as
			// before
			assertEquals(LocalStorage.ERROR_DUPLICATE_TRANSACTION_ID, ls.write_block_locally("t1", hash, data.length, data).geterrcode());
			// the hash of a single zero byte was never written, so no record exists for it
			assertEquals(LocalStorage.ERROR_BLOCK_RECORD_NOT_FOUND, ls.read_block_locally(zutils.hashbytearray(log, new byte[1]), out).geterrcode());

			assertNull(ls.delete_local_block(hash));
			assertEquals(LocalStorage.ERROR_BLOCK_RECORD_NOT_FOUND, ls.read_block_locally(hash, out).geterrcode());
			// read_block_locally reports the missing record, fetch_local_block the missing block
			assertEquals(LocalStorage.ERROR_BLOCK_NOT_FOUND, ls.fetch_local_block(hash, out).geterrcode());
		}
		finally
		{
			// LocalStorage is closed before the stree it was built on is shut down
			ls.deinit();
			st.get(0).shutdown();
		}
	}

	// a block deleted while the same hash is written: the write's row and data are kept or
	// removed together, never a row without its data
	@Test
	public void blockstore_delete_during_write() throws Exception
	{
		ArrayList<stree_iv> st = new ArrayList<stree_iv>();
		assertNull(zosserver.start_backing_data_store(st));
		LocalStorage ls = new LocalStorage(platform, log, st.get(0));
		assertNull(ls.init());
		try
		{
			// 200 rounds give the deleter many chances to land before, during and after the write
			for (int i = 0; i < 200; i++)
			{
				byte[] data = new byte[5000];
				new Random(i).nextBytes(data);
				byte[] hash = zutils.hashbytearray(log, data);
				Thread deleter = new Thread(() -> ls.delete_local_block(hash));
				deleter.start();
				// the write has to succeed whichever way the race with the deleter goes
				assertNull(ls.write_block_locally("t" + i, hash, data.length, data));
				deleter.join();
				Ret r = ls.read_block_locally(hash, new ArrayList<byte[]>());
				// null means the block read back; the only other allowed result is that its record
				// is gone
				assertTrue("block " + i, r == null || r.geterrcode() == LocalStorage.ERROR_BLOCK_RECORD_NOT_FOUND);
			}
		}
		finally
		{
			ls.deinit();
			st.get(0).shutdown();
		}
	}

	// write_new_multi on its threads, three entries in one block, through a peer that takes
	// 200 ms to store a block: no entry's bytes are lost
	@Test
	public void write_new_multi_entries_sharing_a_block()
	{
		// stands in for a remote peer; keys are Arrays.toString(hash) because byte[] keys in a
		// HashMap compare by identity
		HashMap<String, byte[]> peer = new HashMap<String, byte[]>();
		zosserver = new ZOSServer(platform, log, passcache)
		{
			@Override
			public Ret client_write_block(String dg, String pw, int copies, byte[] hash, byte[] block, int size, ArrayList<String> possessors, ZOSLocalServer.StillTryingSenderThingInterface st)
			{
				// the delay keeps each block write in flight long enough for the writing threads
				// to overlap
				try { Thread.sleep(200); } catch (InterruptedException e) {}
				// only the first size bytes of block are kept; synchronized because writes come
				// from several threads
				synchronized (peer) { peer.put(Arrays.toString(hash), Arrays.copyOf(block, size)); }
				// names the peer as the block's holder, which a later read is given back
				possessors.add("peer");
				return null;
			}

			@Override
			public Ret client_read_block(String dg, String pw, byte[] hash, ArrayList<String> possessors, int size, ArrayList<byte[]> out, ZOSLocalServer.StillTryingSenderThingInterface st)
			{
				// hands back exactly what the write stored under that hash
				synchronized (peer) { out.add(peer.get(Arrays.toString(hash))); }
				return null;
			}
		};
		// rebuilt so writes and reads go through the stub peer instead of the server from setup
		zos = new ObjectStore(log, platform, zosserver, datastore, passcache);
		ObjectDef def = new ObjectDef();
		def.disk_group = "dg1";
		def.object_id = "multi";
		def.copies = 1;
		def.block_size = 4096;
		// gzip and AES256 with a key make the stored block differ from the plain bytes, so the
		// read path has to undo both
		def.compression_type = ZOSDefs.COMPRESSION_TYPE_GZIP;
		def.encryption_type = ZOSDefs.ENCRYPTION_TYPE_AES256;
		def.encryption_key = "secretkey";
		assertNull(zos.create_object(def, 0));

		byte[] data = new byte[3000];
		new Random(3).nextBytes(data);
		ArrayList<Long> offsets = new ArrayList<Long>();
		HashMap<Long, ZOSLocalServer.multi_entry> entries = new HashMap<Long, ZOSLocalServer.multi_entry>();
		ZOSLocalServer ls = new ZOSLocalServer(log, datastore, zos, zosserver, null);
		// starts 0, 1000 and 2000, each 1000 bytes long, all inside the first 4096-byte block
		for (long start = 0; start < 3000; start += 1000)
		{
			// multi_entry is an inner class, so it needs a ZOSLocalServer instance to be created
			ZOSLocalServer.multi_entry me = ls.new multi_entry();
			me.start = start;
			me.length = 1000;
			me.data = Arrays.copyOfRange(data, (int)start, (int)start + 1000);
			offsets.add(start);
			entries.put(start, me);
		}
		assertNull(zos.write_new_multi(def, offsets, entries, data, null));
		byte[] back = new byte[3000];
		// reads all 3000 bytes back through client_read_block from the stub peer
		assertNull(zos.read(def, 0, 3000, back, null));
		assertArrayEquals(data, back);
	}
}
