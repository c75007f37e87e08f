package net.galnevan;

import io.utils.IOLogger;
import io.utils.Packet;
import io.utils.Ret;

/**
 * A packet to or through the local galnevan server. With a password, node.send encrypts it with
 * that password when it puts it in an envelope; with null it travels in the clear.
 */
public class apppacket extends Packet {

	public String password;

	public apppacket(IOLogger log, String password) {
		super(log);
		this.password = password;
	}

	// null when the field is missing
	public String getstring(String k) {
		Object o = datapile.get(k);
		if (o instanceof String) {
			return (String)o;
		}
		return null;
	}

	// an empty array when the field is missing
	public byte[] getbytearray(String k) {
		Object o = datapile.get(k);
		if (o instanceof byte[]) {
			return (byte[])o;
		}
		return new byte[0];
	}

	public Ret expectfunction(String f) {
		if (f.equals(function)) {
			return null;
		}
		return Ret.r(log, "Expected response " + f + " but got " + function + " " + getstringn("em"));
	}

	public Ret expectfunctionorerror(String okfunction, String errfunction) {
		if (okfunction.equals(function)) {
			return null;
		}
		if (errfunction.equals(function)) {
			return Ret.r(log, errfunction + ": " + getstringn("em"));
		}
		return Ret.r(log, "Unexpected response " + function + ", expected " + okfunction + " or " + errfunction);
	}
}
