package net.galnevan;

import io.utils.IOLogger;
import io.utils.Ret;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * A galnevan node seen from here: who it is, and the route the local galnevan server delivers its
 * envelopes by (from zutils.getapproute, or the routeback "RB" of an envelope it sent).
 */
public class node {

	private IOLogger log;
	public String displayname;
	public String email;
	public String zenuid;
	private int timeoutseconds;
	private String route = "";
	private String apphop = "";

	public node(IOLogger log, String displayname, String email, String zenuid, int timeoutseconds) {
		this.log = log;
		this.displayname = displayname;
		this.email = email;
		this.zenuid = zenuid;
		this.timeoutseconds = timeoutseconds;
	}

	public int gettimeoutseconds() {
		return timeoutseconds;
	}

	void setroute(String route, String apphop) {
		this.route = route;
		this.apphop = apphop;
	}

	/**
	 * Waits for the next request envelope that arrives on ac and hands it on still sealed.
	 */
	public Ret receiveenvelope(AppConnection ac, ArrayList<apppacket> out, int timeoutseconds, boolean peek) {
		return ac.receiveenvelope(out, timeoutseconds);
	}

	public Ret setrouteandapphop(apppacket envelope) {
		String rb = envelope.getstringn("RB");
		if (rb.length() == 0) {
			return Ret.r(log, "Envelope has no routeback.");
		}
		setroute(rb, envelope.getstringn("an"));
		return null;
	}

	/**
	 * Seals inner with its password and sends it to this node in an envelope that carries fields in
	 * the clear, with a clear copy of the request and response ids so replies are sorted unopened.
	 */
	public Ret send(AppConnection ac, apppacket inner, HashMap<String, Object> fields) {
		if (route.length() == 0) {
			return Ret.r(log, "No route to node " + displayname);
		}
		byte[] data = inner.serialize_data();
		if (inner.password != null) {
			byte[] iv = new byte[16];
			new SecureRandom().nextBytes(iv);
			ArrayList<byte[]> sealed = new ArrayList<byte[]>();
			Ret ret = zutils.encrypt(log, data, inner.password, iv, sealed);
			if (ret != null) {
				return ret;
			}
			data = sealed.get(0);
		}
		apppacket envelope = new apppacket(log, null);
		envelope.function = "envelope";
		envelope.blob = data;
		envelope.datapile.putAll(fields);
		envelope.add("RT", route);
		envelope.add("an", apphop);
		for (String id : new String[] { "ari", "ard" }) {
			Long l = inner.getlong8(id);
			if (l != null) {
				envelope.add(id, l.longValue());
			}
		}
		return ac.sendpacket(envelope);
	}
}
