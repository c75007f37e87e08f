/*
 * Runs a subclass's run method on a shared pool of 224 threads. start submits the object and join
 * waits for its Ret. Exceptions thrown by run, or raised while waiting, become error Rets built
 * with log.
 */
package io.utils;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

public abstract class QuickThread implements Callable<Ret> {
	
	private Future<Ret> future;
	protected IOLogger log;
	/**
	 * Static, so every QuickThread in the process shares these 224 threads.
	 */
	private static ExecutorService pool = Executors.newFixedThreadPool(224);
	
	public QuickThread(IOLogger lg) {
		log = lg;
		future = null;
	}
	
	public Ret join() {
		try {
			if (future == null) {
				return Ret.r(log, "thread was never started, can't join.");
			}
			return future.get();
		} catch (Throwable e) {
			return Ret.r(log, "thread failed to complete correctly: "+e.getMessage());
		}
	}
	
	public void start() {
		future = pool.submit(this);
	}

	@Override
	public Ret call() {
		try {
			return run();
		} catch (Throwable e) {
			return Ret.r(log, "thread failed execute correctly: "+e.getMessage()+" cause: "+Utils.getcause(e)+" Stacktrace: "+Utils.getstacktrace(e));
		}
	}
	
	public abstract Ret run();
	
}
