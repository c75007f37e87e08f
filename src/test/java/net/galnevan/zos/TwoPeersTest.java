package net.galnevan.zos;

import static org.junit.Assert.*;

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
			Peers.waitforpeers(18686, "twoa", "twob");

			Peers.create(18686, "two", 2);
			byte[] d = Peers.data(10000);
			assertEquals("fok", Peers.write(18686, "two", 2, 0, d, "secretkey").function);
			// three blocks, each on both peers
			assertEquals(3, Peers.sql("twoa", "remoteobject", "select block_hash from remoteblocks").size());
			assertEquals(3, Peers.sql("twob", "remoteobject", "select block_hash from remoteblocks").size());

			Peers.stop(b);
			assertArrayEquals(d, Peers.read(18686, "two", 0, 10000, "secretkey").blob);

			Peers.stop(a);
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
}
