package net.galnevan.zos;

import static org.junit.Assert.*;

import io.utils.IOLogger;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Arrays;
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
		oldhome = System.getProperty("galnevan.home");
		System.setProperty("galnevan.home", tmp.getRoot().getPath());
		platform = new PlatformJava();
		zosdir = ZOSTools.getzospath(platform);
		new File(zosdir).mkdirs();
		log = new IOLogger(zosdir + "zos.log", 0, "zos");
		platform.setlog(log);
		start();
	}

	private void start()
	{
		datastore = new ZOSDataStore(log, platform);
		passcache = new PasswordCache(log, datastore);
		zosserver = new ZOSServer(platform, log, passcache);
		zos = new ObjectStore(log, platform, zosserver, datastore, passcache);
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

	private ArrayList<String> groups()
	{
		ArrayList<String> names = new ArrayList<String>();
		assertNull(zos.get_disk_groups(names, new ArrayList<String>()));
		return names;
	}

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
		assertNotNull(datastore.create_object(def, 10000));

		ArrayList<ArrayList<Object>> rows = new ArrayList<ArrayList<Object>>();
		assertNull(datastore.get_metadata("obj1", rows));
		ObjectDef got = new ObjectDef();
		assertNull(got.read_from_metadata_results(log, "obj1", rows));
		assertEquals(Arrays.asList("dg1", 4096, 10000L, 2), Arrays.asList(got.disk_group, got.block_size, got.length, got.copies));

		assertNull(datastore.destroy_object(def));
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
		assertNull(new PasswordCache(log, datastore).lookup_disk_group_password("dg1", fresh));
		assertEquals(1, first.size());
		assertFalse(first.get(0).isEmpty());
		assertEquals(first, cached);
		assertEquals(first, fresh);

		assertNotNull(passcache.lookup_disk_group_password("nosuchgroup", first));
		assertTrue(first.isEmpty());
	}

	@Test
	public void blockstore_write_read_duplicate_unknown_delete()
	{
		ArrayList<stree_iv> st = new ArrayList<stree_iv>();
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
			assertEquals(1100, ls.write_block_locally("t1", hash, data.length, data).geterrcode());
			assertEquals(1200, ls.read_block_locally(zutils.hashbytearray(log, new byte[1]), out).geterrcode());

			assertNull(ls.delete_local_block(hash));
			assertEquals(1200, ls.read_block_locally(hash, out).geterrcode());
			assertEquals(LocalStorage.ERROR_BLOCK_NOT_FOUND, ls.fetch_local_block(hash, out).geterrcode());
		}
		finally
		{
			ls.deinit();
			st.get(0).shutdown();
		}
	}
}
