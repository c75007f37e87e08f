package net.galnevan;

import io.utils.Ret;

/**
 * Called by zutils.findgroupnodes for each node it finds, with the node in n. stopsearching() ends
 * the search after the current call.
 */
public abstract class findnodecallback {

	protected node n;
	private volatile boolean stopped = false;

	public abstract Ret call();

	protected void stopsearching() {
		stopped = true;
	}

	boolean isstopped() {
		return stopped;
	}
}
