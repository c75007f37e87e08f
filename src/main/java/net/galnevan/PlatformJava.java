/*
 * Supplies the plain-Java platform's settings from system properties. Their fallbacks are the
 * working directory, port 8687 and user@host names. The node id is kept in a file under the
 * storage directory. The optional logger receives errors and carries the debugging flag. Without a
 * logger, debugging reads false and setting it does nothing.
 */
package net.galnevan;

import io.utils.IOLogger;
import io.utils.Ret;
import io.utils.Utils;

import java.io.File;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.UUID;

/**
 * The platform on a plain Java machine. Settings come from system properties: galnevan.home (the
 * base storage directory, else the working directory), galnevan.port (the local galnevan server,
 * default 8687), galnevan.displayname and galnevan.email.
 */
public class PlatformJava extends Platform {

	private IOLogger log;

	public PlatformJava() {
		this.log = null;
	}

	public PlatformJava(IOLogger log) {
		this.log = log;
	}

	public void setlog(IOLogger log) {
		this.log = log;
	}

	@Override
	public String getbasestoragedirectory() {
		// Read on each call, so a property changed at runtime takes effect on the next lookup.
		// addslash adds the trailing separator that the abstract method promises.
		String home = System.getProperty("galnevan.home", System.getProperty("user.dir"));
		return Utils.addslash(home);
	}

	public String getcachestoragedirectory() {
		return getbasestoragedirectory();
	}

	public Ret writepidfile(String dir, String filename) {
		try {
			// Writes this process's id as decimal text, replacing any existing file.
			Files.write(new File(dir + filename).toPath(), Long.toString(ProcessHandle.current().pid()).getBytes(StandardCharsets.US_ASCII));
		} catch (Throwable e) {
			return Ret.r(log, "Unable to write pid file " + dir + filename + ": " + e.getMessage());
		}
		return null;
	}

	public int getlistenport() {
		return Integer.getInteger("galnevan.port", 8687);
	}

	/**
	 * This node's id, made on first start and kept in zos.uid of the zendemicobjectstore directory.
	 */
	public String getUID(IOLogger log) {
		File f = new File(getbasestoragedirectory() + "zendemicobjectstore/zos.uid");
		try {
			// Locking on the class stops two threads of this process from both making an id. The
			// file is trimmed when read, so a trailing newline does not change the id.
			synchronized (PlatformJava.class) {
				if (!f.exists()) {
					f.getParentFile().mkdirs();
					Files.write(f.toPath(), UUID.randomUUID().toString().getBytes(StandardCharsets.US_ASCII));
				}
				return new String(Files.readAllBytes(f.toPath()), StandardCharsets.US_ASCII).trim();
			}
		} catch (Throwable e) {
			// Logged through the logger passed in, not the field. The caller gets null.
			Ret.r(log, "Unable to read or make the node id in " + f + ": " + e.getMessage());
			return null;
		}
	}

	public String getdisplayname() {
		return System.getProperty("galnevan.displayname", System.getProperty("user.name") + "@" + gethostname());
	}

	public String getemail() {
		return System.getProperty("galnevan.email", System.getProperty("user.name") + "@" + gethostname());
	}

	private static String gethostname() {
		try {
			return InetAddress.getLocalHost().getHostName();
		} catch (Throwable e) {
			// The localhost fallback keeps the display name and email in user@host form when the
			// host name cannot be found.
			return "localhost";
		}
	}

	@Override
	public boolean isandroid() {
		return false;
	}

	@Override
	public boolean getdebugging() {
		return log != null && log.getdebugging();
	}

	@Override
	public void setdebugging(boolean d) {
		if (log != null) {
			log.setdebugging(d);
		}
	}
}
