package io.utils;

/**
 * An error carried back to the caller. Null is returned for success everywhere, so a Ret always
 * means something failed. The r() forms log the error as they make it.
 */
public class Ret {

	private int errcode;
	private String appmsg;	// short text for the user
	private String errmsg;	// the detailed internal text

	public Ret(IOLogger log, int errcode, String appmsg, String errmsg) {
		this.errcode = errcode;
		this.appmsg = appmsg;
		this.errmsg = errmsg;
	}

	public static Ret r(IOLogger log, String errmsg) {
		return r(log, 1, errmsg, errmsg);
	}

	public static Ret r(IOLogger log, int errcode, String msg) {
		return r(log, errcode, msg, msg);
	}

	public static Ret r(IOLogger log, int errcode, String appmsg, String errmsg) {
		if (log != null) {
			log.error(errmsg);
		}
		return new Ret(log, errcode, appmsg, errmsg);
	}

	public int geterrcode() {
		return errcode;
	}

	public String geterrmsg() {
		return errmsg;
	}

	public String getappmsg() {
		return appmsg;
	}

	@Override
	public String toString() {
		return "error " + errcode + ": " + errmsg;
	}
}
