package net.galnevan.zos;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;

import net.galnevan.PlatformJava;
import net.galnevan.zos.stree_iv.stree_iv;

import org.junit.Test;

// An object kept in two copies on two peers.
public class TwoPeersTest
{
	@Test
	public void two_copies_survive_a_stopped_peer_and_a_restart() throws Exception
	{
		Process standin = Peers.startstandin();
		Process a = null, b = null;
		try
		{
			a = Peers.startpeer("twoa", 18686, true);
			b = Peers.startpeer("twob", 18696, true);
			// writes wait until the peer on 18686 can see both peers
			Peers.waitforpeers(18686, "twoa", "twob");

			Peers.create(18686, "two", 2);
			byte[] d = Peers.data(10000);
			assertEquals("fok", Peers.write(18686, "two", 2, 0, d, "secretkey").function);
			// three blocks, each on both peers
			assertEquals(3, Peers.sql("twoa", "remoteobject", "select block_hash from remoteblocks").size());
			assertEquals(3, Peers.sql("twob", "remoteobject", "select block_hash from remoteblocks").size());

			// with b stopped, the read has to be served from a's copy alone
			Peers.stop(b);
			assertArrayEquals(d, Peers.read(18686, "two", 0, 10000, "secretkey").blob);

			Peers.stop(a);
			// a now runs on its existing files, so the read afterwards shows the copies outlived
			// the restart
			a = Peers.startpeer("twoa", 18686, false);
			Peers.waitforpeers(18686, "twoa");
			assertArrayEquals(d, Peers.read(18686, "two", 0, 10000, "secretkey").blob);
		} finally
		{
			Peers.stop(a);
			Peers.stop(b);
			Peers.stop(standin);
		}
	}

	@Test
	public void a_wrong_sized_copy_on_the_first_possessor_does_not_hide_the_good_one() throws Exception
	{
		Process standin = Peers.startstandin();
		Process[] p = new Process[2];
		String[] names = { "sizea", "sizeb" };
		int[] ports = { 18686, 18696 };
		try
		{
			p[0] = Peers.startpeer(names[0], ports[0], true);
			p[1] = Peers.startpeer(names[1], ports[1], true);
			Peers.waitforpeers(18686, names);
			Peers.create(18686, "size", 2);
			byte[] d = Peers.data(4096);
			assertEquals("fok", Peers.write(18686, "size", 2, 0, d, "secretkey").function);
			// both peers are stopped so their files can be changed with no process holding them
			Peers.stop(p[0]);
			Peers.stop(p[1]);

			// the first possessor's copy is cut to half its size, with a record that agrees
			String first = ((String)Peers.sql(names[0], "localobject", "select possessors from localblocks").get(0)).split("\\|")[0];
			// compares that entry with sizeb's zos.uid to get i, the index of the peer to damage
			int i = first.equals(new String(Files.readAllBytes(new File("target/peers/sizeb/zendemicobjectstore/zos.uid").toPath()))) ? 1 : 0;
			byte[] hash = (byte[])Peers.sql(names[i], "remoteobject", "select block_hash from remoteblocks").get(0);
			String oldhome = System.getProperty("galnevan.home");
			// points galnevan.home at the damaged peer's directory so the classes below open that
			// peer's block store
			System.setProperty("galnevan.home", new File("target/peers/" + names[i]).getAbsolutePath());
			PlatformJava platform = new PlatformJava(Peers.log);
			ArrayList<stree_iv> st = new ArrayList<stree_iv>();
			assertNull(new ZOSServer(platform, Peers.log, null).start_backing_data_store(st));
			LocalStorage ls = new LocalStorage(platform, Peers.log, st.get(0));
			assertNull(ls.init());
			ArrayList<byte[]> out = new ArrayList<byte[]>();
			assertNull(ls.read_block_locally(hash, out));
			// the block is deleted and written again under the same hash, so the record's size
			// matches the halved bytes
			assertNull(ls.delete_local_block(hash));
			byte[] half = Arrays.copyOf(out.get(0), out.get(0).length / 2);
			assertNull(ls.write_block_locally("cut", hash, half.length, half));
			ls.deinit();
			st.get(0).shutdown();
			// restored before the peers start again, so later code in this JVM sees the earlier
			// home
			if (oldhome == null)
				System.clearProperty("galnevan.home");
			else
				System.setProperty("galnevan.home", oldhome);

			// started first, the damaged peer is also the one a search for possessors finds first
			p[i] = Peers.startpeer(names[i], ports[i], false);
			p[1 - i] = Peers.startpeer(names[1 - i], ports[1 - i], false);
			// waits from both ports so each peer knows the other before the read
			Peers.waitforpeers(18686, names);
			Peers.waitforpeers(18696, names);
			// the full 4096 bytes must come back even though the first possessor's copy is half
			// size
			assertArrayEquals(d, Peers.read(18686, "size", 0, 4096, "secretkey").blob);
		} finally
		{
			Peers.stop(p[0]);
			Peers.stop(p[1]);
			Peers.stop(standin);
		}
	}
}
