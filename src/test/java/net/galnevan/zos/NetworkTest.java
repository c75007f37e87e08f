/*
 * Each test starts its own standin process and stops it in finally, so a failed assert leaves no
 * process or port behind. The first two tests run real peers and watch their listpeers answers and
 * whether a peer process exits. The last two drive an AppConnection directly against the standin,
 * sending packets and finding replies by their ari number, sealed with group passwords through
 * zutils.
 */
package net.galnevan.zos;

import static org.junit.Assert.*;

import io.utils.Packet;
import io.utils.Ret;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.TimeUnit;

import net.galnevan.AppConnection;
import net.galnevan.apppacket;
import net.galnevan.findnodecallback;
import net.galnevan.node;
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
			// After the version come one or more spaces, a figure starting with a digit, then the
			// free and total text.
			assertTrue(r.getstringn("neta").matches("zen version: 20170915 +\\d.* free of .* total\\."));

			b = Peers.startpeer("netb", 18696, true);
			Peers.waitforpeers(18696, "neta", "netb");
			// Each peer must list both names, checked from each peer's own local port.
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
			// The peer process must exit on its own within 20 seconds; the stop in finally only
			// cleans up if it did not.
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
			// The sleep lets the reply arrive before findpacket is called, which is the case this
			// part checks.
			Thread.sleep(500);
			ArrayList<apppacket> out = new ArrayList<apppacket>();
			// Finds the reply by the ari value 42 set above; 5 is the wait limit passed to
			// findpacket.
			assertNull(ac.findpacket(42L, out, 5));
			assertEquals("registerappresponse", out.get(0).function);

			// no reply
			Ret r = ac.findpacket(43L, out, 1);
			// Nothing was sent with ari 43, so both kinds of wait end with code 110.
			assertEquals(110, r.geterrcode());
			r = ac.findpacketinenvelope(43L, out, "pw", 1);
			assertEquals(110, r.geterrcode());

			// an envelope sealed with another group's password is refused
			apppacket inner = new apppacket(Peers.log, "groupone");
			inner.function = "getzospeerinfo";
			byte[] iv = new byte[16];
			// A random 16-byte IV for zutils.encrypt; the sealed bytes come back at index 0 of
			// sealed.
			new SecureRandom().nextBytes(iv);
			ArrayList<byte[]> sealed = new ArrayList<byte[]>();
			assertNull(zutils.encrypt(Peers.log, inner.serialize_data(), "groupone", iv, sealed));
			// Unwrapping with grouptwo must return an error; the same bytes with groupone must
			// then give back the original function.
			assertNotNull(ac.unwrapenvelope(sealed.get(0), out, "grouptwo"));
			assertNull(ac.unwrapenvelope(sealed.get(0), out, "groupone"));
			assertEquals("getzospeerinfo", out.get(0).function);

			// once the connection is gone every wait ends with -10
			Peers.stop(standin);
			// Once the standin has stopped, findpacket must return -10 even though its wait limit
			// is 5.
			assertEquals(-10, ac.findpacket(44L, out, 5).geterrcode());
		} finally
		{
			ac.shutdown();
			// Stopping the standin a second time is harmless: destroy and waitFor on an ended
			// process return at once.
			Peers.stop(standin);
		}
	}

	@Test
	public void request_naming_another_diskgroup_than_the_one_it_is_sealed_for_is_dropped() throws Exception
	{
		Process standin = Peers.startstandin();
		Process a = null;
		AppConnection ac = new AppConnection(Peers.log, Peers.GALNEVAN_PORT, "otheruid", "zos", "zos", "", 3);
		try
		{
			// the peer is in dg1 and dg2; the other node knows only dg2's password
			a = Peers.startpeer("netd", 18686, true);
			Packet g = Peers.packet("addgroup", "dg2", "x");
			g.add("odpdiskgrouppw", "grouptwo");
			g.add("odpdiskgrouppwhint", "hinttwo");
			assertEquals("fok", Peers.send(18686, g).function);
			// The password that seals packets for dg2 is built from the addgroup password and hint
			// through funnyhash and then funnyhash2.
			String dg2password = zutils.funnyhash2(zutils.funnyhash("grouptwo", "hinttwo"), "hinttwo");

			assertNull(ac.connect(true));
			ac.setgroupname("dg2");
			final ArrayList<node> found = new ArrayList<node>();
			// The callback adds each node n it is given to found; found.get(0) below needs at
			// least one, the peer.
			assertNull(zutils.findgroupnodes(Peers.log, ac, new findnodecallback() {
				public Ret call()
				{
					found.add(n);
					return null;
				}
			}, 5, false));
			node peer = found.get(0);
			assertNull(zutils.getapproute(Peers.log, null, ac, "dg2", peer, "other", "other@node.example", "otheruid"));

			// request 1 is sealed with dg2's password but names dg1, request 2 names dg2
			for (String gn : new String[] { "dg1", "dg2" })
			{
				apppacket p = new apppacket(Peers.log, dg2password);
				p.function = "getzospeerinfo";
				p.add("dn", "other");
				p.add("em", "other@node.example");
				p.add("czu", "otheruid");
				// ari 1 for the request naming dg1 and 2 for the one naming dg2, so each answer
				// can be looked up by its number.
				p.add("ari", gn.equals("dg1") ? 1L : 2L);
				p.add("an", "zos");
				p.add("gn", gn);
				p.add("getpeerinfofreespace", 1L);
				p.add("getpeerinfototalspace", 2L);
				HashMap<String, Object> fields = new HashMap<String, Object>();
				// Both requests declare dg2 as their envelope group, the group whose password
				// seals them.
				fields.put("envelopediskgroup", "dg2");
				assertNull(peer.send(ac, p, fields));
			}

			// the peer handles requests in turn: once 2 is answered, 1 was dropped unanswered
			ArrayList<apppacket> out = new ArrayList<apppacket>();
			assertNull(ac.findpacketinenvelope(2L, out, dg2password, 10));
			assertEquals("getzospeerinfook", out.get(0).function);
			// Request 1 must get no answer within a wait limit of 1, giving 110 as for the missing
			// reply in appconnection_waits.
			assertEquals(110, ac.findpacketinenvelope(1L, out, dg2password, 1).geterrcode());
			// The peer's dg1 peer list must not hold the other node either.
			assertFalse(Peers.send(18686, Peers.packet("listpeers", "dg1", "x")).datapile.containsKey("other"));
		} finally
		{
			ac.shutdown();
			Peers.stop(a);
			Peers.stop(standin);
		}
	}
}
