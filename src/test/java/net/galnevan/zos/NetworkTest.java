package net.galnevan.zos;

import static org.junit.Assert.*;

import io.utils.Packet;
import io.utils.Ret;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import net.galnevan.AppConnection;
import net.galnevan.apppacket;
import net.galnevan.zutils;

import org.junit.Test;

// The peer network: peers joined through the galnevan stand-in, and the AppConnection waits that
// it rests on.
public class NetworkTest
{
	@Test
	public void peers_find_each_other_through_the_standin() throws Exception
	{
		Process standin = Peers.startstandin();
		Process a = null, b = null;
		try
		{
			a = Peers.startpeer("neta", 18686, true);
			Peers.waitforpeers(18686, "neta");
			Packet r = Peers.send(18686, Peers.packet("listpeers", "dg1", "x"));
			assertEquals("fok", r.function);
			assertTrue(r.getstringn("neta").matches("zen version: 20170915 +\\d.* free of .* total\\."));

			b = Peers.startpeer("netb", 18696, true);
			Peers.waitforpeers(18696, "neta", "netb");
			Peers.waitforpeers(18686, "neta", "netb");
		} finally
		{
			Peers.stop(a);
			Peers.stop(b);
			Peers.stop(standin);
		}
	}

	@Test
	public void peer_ends_when_the_standin_goes_away() throws Exception
	{
		Process standin = Peers.startstandin();
		Process a = Peers.startpeer("netc", 18686, true);
		try
		{
			Peers.waitforpeers(18686, "netc");
			Peers.stop(standin);
			assertTrue(a.waitFor(20, TimeUnit.SECONDS));
		} finally
		{
			Peers.stop(a);
		}
	}

	@Test
	public void appconnection_waits() throws Exception
	{
		Process standin = Peers.startstandin();
		AppConnection ac = new AppConnection(Peers.log, Peers.GALNEVAN_PORT, "testuid", "zos", "zos", "", 3);
		try
		{
			assertNull(ac.connect(true));

			// a reply that arrives before its waiter starts waiting is still found
			apppacket p = new apppacket(Peers.log, null);
			p.function = "registerapp";
			p.add("ari", 42L);
			p.add("an", "zos");
			p.add("gn", "dg1");
			assertNull(ac.sendpacket(p));
			Thread.sleep(500);
			ArrayList<apppacket> out = new ArrayList<apppacket>();
			assertNull(ac.findpacket(42L, out, 5));
			assertEquals("registerappresponse", out.get(0).function);

			// no reply
			Ret r = ac.findpacket(43L, out, 1);
			assertEquals(110, r.geterrcode());
			r = ac.findpacketinenvelope(43L, out, "pw", 1);
			assertEquals(110, r.geterrcode());

			// an envelope sealed with another group's password is refused
			apppacket inner = new apppacket(Peers.log, "groupone");
			inner.function = "getzospeerinfo";
			byte[] iv = new byte[16];
			new SecureRandom().nextBytes(iv);
			ArrayList<byte[]> sealed = new ArrayList<byte[]>();
			assertNull(zutils.encrypt(Peers.log, inner.serialize_data(), "groupone", iv, sealed));
			assertNotNull(ac.unwrapenvelope(sealed.get(0), out, "grouptwo"));
			assertNull(ac.unwrapenvelope(sealed.get(0), out, "groupone"));
			assertEquals("getzospeerinfo", out.get(0).function);

			// once the connection is gone every wait ends with -10
			Peers.stop(standin);
			assertEquals(-10, ac.findpacket(44L, out, 5).geterrcode());
		} finally
		{
			ac.shutdown();
			Peers.stop(standin);
		}
	}
}
