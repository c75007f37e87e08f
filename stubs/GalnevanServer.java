/*
 * Stand-in for the local galnevan network server, which is another program and can't be had here.
 * It does only what the object store's net.galnevan classes ask of it: it accepts app connections
 * (handshake "connect"), keeps each app's group registrations ("registerapp",
 * "unregisterallappgroup"), lists the nodes of a group that run an app ("findgroupnodes"), gives
 * the route to an app on a node ("getapproute"; a route is the node's id), and forwards each
 * envelope to the connection its route "RT" names, adding "RB", the sender's route.
 *
 * Start it from the repo root after the build:
 *   java -cp "target/classes" stubs/GalnevanServer.java [port]
 * The port defaults to the system property galnevan.port, else 8687, as PlatformJava does.
 */

import io.utils.IOLogger;
import io.utils.Packet;
import io.utils.Ret;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class GalnevanServer {

	static IOLogger log = new IOLogger("stdout", 0, "galnevan");
	static List<Conn> conns = new CopyOnWriteArrayList<Conn>();

	static class Conn {
		SocketChannel sc;
		String uid = "";
		String app = "";
		String displayname = "";
		String email = "";
		HashSet<String> groups = new HashSet<String>();

		synchronized Ret send(Packet p) {
			return net.galnevan.zutils.senddatablock(log, sc, p.serialize_data(), 100);
		}
	}

	public static void main(String[] args) throws Exception {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : Integer.getInteger("galnevan.port", 8687);
		ServerSocketChannel ss = ServerSocketChannel.open();
		ss.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
		log.info("galnevan stand-in server listening on 127.0.0.1:" + port);
		while (true) {
			Conn c = new Conn();
			c.sc = ss.accept();
			Thread t = new Thread(() -> serve(c));
			t.setDaemon(true);
			t.start();
		}
	}

	static void serve(Conn c) {
		conns.add(c);
		try {
			while (true) {
				ArrayList<Packet> in = new ArrayList<Packet>();
				if (net.galnevan.zutils.blockreadpacket(log, c.sc, in, 0) != null) {
					break;
				}
				handle(c, in.get(0));
			}
		} finally {
			conns.remove(c);
			log.info("app " + c.app + " of node " + c.displayname + " disconnected");
			try {
				c.sc.close();
			} catch (Exception e) {
			}
		}
	}

	static Conn find(String uid, String app) {
		for (Conn c : conns) {
			if (c.uid.equals(uid) && c.app.equals(app)) {
				return c;
			}
		}
		return null;
	}

	static void handle(Conn c, Packet p) {
		Packet r = new Packet(log);
		Long ari = p.getlong8("ari");
		if (ari != null) {
			r.add("ard", ari.longValue());
		}
		String group = p.getstringn("gn");
		String app = p.getstringn("an");
		if (p.function.equals("connect")) {
			c.uid = p.getstringn("czu");
			c.app = app;
			c.displayname = p.getstringn("dn");
			c.email = p.getstringn("em");
			log.info("app " + c.app + " of node " + c.displayname + " (" + c.uid + ") connected");
			r.function = "connectresponse";
		} else if (p.function.equals("unregisterallappgroup")) {
			c.groups.clear();
			r.function = "unregisterallappgroupresponse";
		} else if (p.function.equals("registerapp")) {
			c.groups.add(group);
			log.info("app " + c.app + " of node " + c.displayname + " registered in group " + group);
			r.function = "registerappresponse";
		} else if (p.function.equals("findgroupnodes")) {
			int count = 0;
			for (Conn member : conns) {
				if (member.app.equals(app) && member.groups.contains(group)) {
					r.add("dn-" + count, member.displayname);
					r.add("em-" + count, member.email);
					r.add("zu-" + count, member.uid);
					count++;
				}
			}
			r.add("count", count);
			r.function = "findgroupnodesresponse";
		} else if (p.function.equals("getapproute")) {
			Conn target = find(p.getstringn("tu"), app);
			if (target != null && target.groups.contains(group)) {
				r.function = "getapprouteresponse";
				r.add("rt", target.uid);
			} else {
				r.function = "getapproutefail";
				r.add("em", "app " + app + " of node " + p.getstringn("tu") + " is not in group " + group);
			}
		} else if (p.function.equals("envelope")) {
			Conn target = find(p.getstringn("RT"), p.getstringn("an"));
			if (target == null) {
				log.info("envelope for " + p.getstringn("RT") + " dropped: no such app connected");
				return;
			}
			p.add("RB", c.uid);
			target.send(p);
			return;
		} else {
			r.function = "unknownrequest";
			r.add("em", "unknown request " + p.function);
		}
		c.send(r);
	}
}
