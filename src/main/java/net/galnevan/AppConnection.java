/*
 * Keeps one TCP connection to the local server and shares it among callers. Senders write whole
 * frames under a write lock. A daemon reader thread decodes each incoming frame and files it into
 * one of two queues, both guarded by the replies monitor. waitforreply and receiveenvelope block
 * on that monitor until a match arrives, the deadline passes or the connection closes; shutdown
 * and the reader's exit wake every waiter. connect must run first, because sendpacket refuses
 * while sc is null.
 */
package net.galnevan;

import io.utils.IOLogger;
import io.utils.Ret;

import java.net.InetSocketAddress;
import java.nio.channels.SocketChannel;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;

/**
 * The connection of one app to the local galnevan server on 127.0.0.1. One reader thread sorts what
 * arrives: replies (plain packets, and envelopes that carry "ard") wait for findpacket and
 * findpacketinenvelope; other envelopes are requests for receiveenvelope. A timeout is errcode 110;
 * once the connection is gone every wait ends with errcode -10.
 */
public class AppConnection {

	/**
	 * Unclaimed replies are dropped after two minutes, but only while some waiter is scanning the
	 * list.
	 */
	private static final long KEEP_UNCLAIMED_MS = 120 * 1000;

	private IOLogger log;
	private int port;
	private String zenuid;
	private String appname;
	private volatile String groupname = "";
	private SocketChannel sc;
	/**
	 * Volatile so senders and waiters see a change made by the reader or by shutdown, even without
	 * the lock.
	 */
	private volatile boolean closed = false;
	private Object writelock = new Object();
	private LinkedList<apppacket> replies = new LinkedList<apppacket>();
	/**
	 * Runs parallel to replies: the nth time is when the nth reply arrived. Both lists must
	 * therefore be added to and removed from together, under the replies lock.
	 */
	private LinkedList<Long> replytimes = new LinkedList<Long>();
	private LinkedList<apppacket> requests = new LinkedList<apppacket>();

	public AppConnection(IOLogger log, int port, String zenuid, String appname, String appname2, String apppassword, int version) {
		this.log = log;
		this.port = port;
		this.zenuid = zenuid;
		this.appname = appname;
	}

	public void setgroupname(String g) {
		groupname = g;
	}

	String getgroupname() {
		return groupname;
	}

	/**
	 * Connects and says who we are: this node's id, name and email, and the app.
	 */
	public Ret connect(boolean startreader) {
		try {
			sc = SocketChannel.open(new InetSocketAddress("127.0.0.1", port));
		} catch (Throwable e) {
			return Ret.r(log, "Unable to connect to the local galnevan server on port " + port + ": " + e.getMessage());
		}
		// The reader starts before the connect packet is sent, because only the reader can file
		// the connectresponse that findpacket waits for.
		Thread reader = new Thread(new Runnable() {
			public void run() {
				readloop();
			}
		});
		reader.setName("appconnectionreader");
		reader.setDaemon(true);
		reader.start();

		PlatformJava platform = new PlatformJava(log);
		apppacket p = new apppacket(log, null);
		p.function = "connect";
		p.add("czu", zenuid);
		p.add("an", appname);
		p.add("gn", groupname);
		p.add("dn", platform.getdisplayname());
		p.add("em", platform.getemail());
		ArrayList<apppacket> list = new ArrayList<apppacket>();
		// Waits up to 10 seconds. A timeout comes back as errcode 110.
		Ret ret = zutils.request(this, p, list, 10);
		if (ret != null) {
			return ret;
		}
		return list.get(0).expectfunction("connectresponse");
	}

	public void shutdown() {
		// Set before the socket is closed, so the read error this causes in the reader counts as
		// an expected stop and is not logged.
		closed = true;
		try {
			if (sc != null) {
				sc.close();
			}
		} catch (Throwable e) {
			log.error("Unable to close the galnevan server connection: " + e.getMessage());
		}
		synchronized (replies) {
			replies.notifyAll();
		}
	}

	private void readloop() {
		while (!closed) {
			ArrayList<byte[]> frame = new ArrayList<byte[]>();
			// Timeout 0 blocks until a frame or a connection error arrives. Any error ends the
			// loop.
			Ret ret = zutils.readframe(log, sc, frame, 0);
			if (ret != null) {
				if (!closed) {
					log.error("Lost the connection to the local galnevan server: " + ret.geterrmsg());
				}
				break;
			}
			apppacket p = new apppacket(log, null);
			// A frame that does not parse as a packet is dropped, and reading goes on.
			if (p.deserialize_data(frame.get(0)) != null) {
				continue;
			}
			synchronized (replies) {
				// An envelope without ard is a peer's request. An envelope with ard answers one of
				// our own sealed requests, so it joins the replies.
				if (p.function.equals("envelope") && p.getlong8("ard") == null) {
					requests.add(p);
				} else {
					replies.add(p);
					replytimes.add(System.currentTimeMillis());
				}
				replies.notifyAll();
			}
		}
		// Also marks closed when the connection was lost, so later sends and waits fail with -10
		// instead of blocking.
		closed = true;
		synchronized (replies) {
			replies.notifyAll();
		}
	}

	public Ret sendpacket(apppacket p) {
		if (closed || sc == null) {
			return Ret.r(log, -10, "Not connected to the local galnevan server.");
		}
		synchronized (writelock) {
			// The lock stops frames from concurrent senders from mixing on the socket.
			return zutils.senddatablock(log, sc, p.serialize_data(), 100);
		}
	}

	// waits for the reply whose "ard" is requestid; envelope says whether it came sealed
	private Ret waitforreply(long requestid, boolean envelope, ArrayList<apppacket> out, int timeoutseconds) {
		long deadline = System.currentTimeMillis() + timeoutseconds * 1000L;
		synchronized (replies) {
			while (true) {
				Iterator<apppacket> i = replies.iterator();
				Iterator<Long> t = replytimes.iterator();
				while (i.hasNext()) {
					apppacket p = i.next();
					long arrived = t.next();
					Long ard = p.getlong8("ard");
					// A reply must match both the id and its form. A plain reply never satisfies
					// findpacketinenvelope, and an envelope never satisfies findpacket.
					if (ard != null && ard.longValue() == requestid && p.function.equals("envelope") == envelope) {
						i.remove();
						t.remove();
						out.clear();
						out.add(p);
						return null;
					}
					// Stale entries are pruned in the same pass. For example, a reply that arrived
					// 121 seconds ago is removed unclaimed.
					if (System.currentTimeMillis() - arrived > KEEP_UNCLAIMED_MS) {
						i.remove();
						t.remove();
					}
				}
				// Checked only after the scan, so a reply that arrived before the close is still
				// handed out.
				if (closed) {
					return Ret.r(log, -10, "Connection to the local galnevan server is closed.");
				}
				long left = deadline - System.currentTimeMillis();
				if (left <= 0) {
					return Ret.r(log, 110, "Timed out after " + timeoutseconds + " seconds waiting for response " + requestid);
				}
				try {
					// Each new frame or the close wakes this early. Interruption is ignored, and
					// the loop checks the deadline again.
					replies.wait(left);
				} catch (InterruptedException e) {
				}
			}
		}
	}

	public Ret findpacket(long requestid, ArrayList<apppacket> out, int timeoutseconds) {
		return waitforreply(requestid, false, out, timeoutseconds);
	}

	public Ret findpacketinenvelope(long requestid, ArrayList<apppacket> out, String password, int timeoutseconds) {
		ArrayList<apppacket> envelopes = new ArrayList<apppacket>();
		Ret ret = waitforreply(requestid, true, envelopes, timeoutseconds);
		if (ret != null) {
			return ret;
		}
		return unwrapenvelope(envelopes.get(0).blob, out, password);
	}

	Ret receiveenvelope(ArrayList<apppacket> out, int timeoutseconds) {
		long deadline = System.currentTimeMillis() + timeoutseconds * 1000L;
		out.clear();
		synchronized (replies) {
			while (requests.isEmpty()) {
				if (closed) {
					return Ret.r(log, -10, "Connection to the local galnevan server is closed.");
				}
				long left = deadline - System.currentTimeMillis();
				if (left <= 0) {
					// A timeout here is not an error. Null with an empty out means no request
					// arrived.
					return null;
				}
				try {
					replies.wait(left);
				} catch (InterruptedException e) {
				}
			}
			out.add(requests.removeFirst());
		}
		return null;
	}

	public Ret unwrapenvelope(byte[] blob, ArrayList<apppacket> out, String password) {
		if (blob == null) {
			return Ret.r(log, "Envelope has no contents.");
		}
		ArrayList<byte[]> plain = new ArrayList<byte[]>();
		// A wrong password fails either in decrypt's padding check or later at the packet's magic
		// number.
		Ret ret = zutils.decrypt(log, blob, password, plain);
		if (ret != null) {
			return ret;
		}
		apppacket p = new apppacket(log, password);
		ret = p.deserialize_data(plain.get(0));
		if (ret != null) {
			return Ret.r(log, "Unable to open envelope, possibly a non matching password: " + ret.geterrmsg());
		}
		out.clear();
		out.add(p);
		return null;
	}
}
