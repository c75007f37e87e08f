package net.galnevan.zos.sponge;

import io.utils.IOLogger;
import io.utils.Ret;
import io.utils.Utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.GregorianCalendar;

import net.galnevan.zos.LocalStorage;
import net.galnevan.zos.ObjectStore;
import net.galnevan.zos.ZOSDataStore;
import net.galnevan.zos.ZOSDefs;
import net.galnevan.zos.ZOSServer;
import net.galnevan.zos.ZOSTools;
import net.galnevan.zutils;

/**
 * Handles the process that reads everything in the remoteblocks table, and makes
 * sure the block is ok on a copy on local storage that we have for it.
 * expired or bad blocks get expunged.
 */
public class SpongeStorage implements Runnable  {
	
	
	private IOLogger log;		// our trusty logger
	private SpongeMain spongemain; 
	private ZOSDataStore datastore;
	private ZOSServer zos;

	private Object lock;			// for making is_running synchronized.
	private boolean running;      // use is_running();
	/**
	 * This is not set by the constructor, so it is null until run() has waited for spongemain to
	 * supply it.
	 */
	private LocalStorage localstorage;	// which local disk we're managing, set once in run().
	
	/**
	 * constructor, which just stores the parameters.
	 * the thread itself waits in run() until zosserver and localstorage are ready.
	 */
	public SpongeStorage(IOLogger log, SpongeMain spongemain, ZOSDataStore datastore, ObjectStore store, ZOSServer zos)  {
		this.log = log;
		this.spongemain = spongemain;
		this.datastore = datastore;
		this.zos = zos;
		lock = new Object();
        running = false;
        
	}
	
	@Override
	public void run() {
		// wait for zosserver to create session
		while (!zos.is_ready()) {
			try {
				log.debug("waiting for zosserver thread to start");
				Thread.sleep(1000);
			} catch (InterruptedException e) {
				// if we were interrupted just bail.
				return;
			}
		}

		// wait for the local storage to be created.
		while (spongemain.get_localstorage() == null) {
			try {
				log.debug("waiting for zosserver to create localstorage");
				Thread.sleep(1000);
			} catch (InterruptedException e) {
				// if we were interrupted just bail.
				return;
			}
		}
		// It is read once, so a localstorage replaced later in spongemain is not seen by this
		// worker.
		localstorage = spongemain.get_localstorage();	// one-time cache from the master.
		
		// here, we do our main loop which does not complete until we're ready to
		// shutdown. we normally just sleep, except if spongemain asked us to start.
		while (true) {
			try {
				// check for stopflag
				if (spongemain.get_stopflag()) {					// do we need to stop.
					log.debug("sponge storage main loop asked to stop.");
					return;
				}
				// we wake up every 5 seconds. but typically nothing happens.
				// unless we have reason to start spunging.
				Thread.sleep(5000);		// sleep to delay the run
				// Unlike the object sponge, the trigger carries no parameter. Every run walks the
				// whole remoteblocks table.
				if (spongemain.get_trigger_sponge_storage_to_start()) {
					start_sponge_storage();	// invoke actual sponging.
				}
			} catch (InterruptedException e) {
				// if we were interrupted just bail.
				return;
			} catch (Throwable e) {
				log.error("Error running sponge storage, error: "+e.getMessage()+" cause: "+Utils.getcause(e)+" Stacktrace: "+Utils.getstacktrace(e));
			}
		}

	}
	
	public boolean is_running() // get the state of this worker
	{
		boolean b;
		synchronized (lock) {	// lock this for updates since spawning threads call this
			b = running;
		}
		return b; 
	}
	
	public boolean set_and_get_running(boolean b) 	// set new state, and return old state values while locked
	{
		boolean oldb;
		synchronized (lock) {	// lock this for updates since spawning threads call this
			oldb = running;
			running = b;
		}
		return oldb; 
	}
	
	/*
	 * main method that's used to do sponging work. it walks all the remoteblocks in local storage,
	 * checks each one, and expunges the expired or bad ones.
	 * when the whole table has been walked, the start time is stored as the last sponge storage time.
	 */
	private void start_sponge_storage() {
		
		log.info("starting sponging storage.");
		
		// The old value comes back, so true means a scan is already running. The check is outside
		// the try so the finally does not reset the other scan's flag.
		if (set_and_get_running(true)) {
			log.info("sponge storage is already running, can't start another.");
			spongemain.clear_trigger_sponge_storage_to_start();
			return;
		}
		
		GregorianCalendar gs = new GregorianCalendar();
		
		try {
			// build the expires date.
			GregorianCalendar expire_cutoff = new GregorianCalendar();
			// The expiry cutoff is computed once per scan, 30 days back by default. With Mar 31 as
			// the start, a block last read before Mar 1 is expunged, however long the scan runs.
			expire_cutoff.add(Calendar.DAY_OF_MONTH, -Utils.val(datastore.get_key_value_value_default("sponge_storage_expire_days","30"), 30));
			
			// get the first object for processing.
			ArrayList<LocalStorage.RemoteBlockDef> blocks = new ArrayList<>(); 
			// The result of this lookup is checked inside the loop, after the stop check.
			Ret ret = localstorage.get_first_remote_object(blocks);
			
			while (true) {
				// do this each time on the loop to keep things tight for exit or crash.
				if (check_should_stop()) { spongemain.clear_trigger_sponge_storage_to_start(); break; }
				
				if (ret != null) {	// we got an error, presumably a real one.
					log.error("Error trying to find a remoteblock to sponge, exiting storage sponge with failure, error: "+ret.geterrmsg());
					spongemain.clear_trigger_sponge_storage_to_start();
					return;
				}
				if (blocks.size() == 0) {	// end of the remoteobjects table scan. we finished with everything.
					// Only a scan that reaches the end of the table records its start time. Stops
					// and lookup errors leave the old schedule time in place.
					String scheduletimestring = ZOSTools.calendartostring(gs);
					log.info("sponge storage completed sponging all remoteblocks. resetting last successful sponge time to: "+scheduletimestring);
					Ret set_ret = datastore.set_key_value_value("last_sponge_storage_schedule_time", scheduletimestring);  // set the new scheduled time.
					if (set_ret != null)	{
						log.error("unable to set last sponge storage time to "+scheduletimestring+", error: "+set_ret.geterrmsg());
					}
					spongemain.clear_trigger_sponge_storage_to_start();	// this just clears out the request to start up. all done now.
					return;
				}
				// here, we got a block to spong. Do it! then go get the next one, or empty at the end for the loop.
				LocalStorage.RemoteBlockDef object = blocks.get(0);
				log.debug("sponging block hash: "+Utils.maxout(Utils.bytestohexstring(object.block_hash), 20));
				sponge_block_hash(object, expire_cutoff);		// check the given block and expunge it if it's bad.
				// go get the next one.
				ret = localstorage.get_next_remote_object_after(object.block_hash, blocks);
			}
			return;
		} catch (Throwable e) {
			log.error("Error running sponge storage, error: "+e.getMessage()+" cause: "+Utils.getcause(e)+" Stacktrace: "+Utils.getstacktrace(e));
			return;
		} finally {
			// The flag is reset on every path after it was taken, including errors and stops.
			set_and_get_running(false);
			GregorianCalendar ge = new GregorianCalendar();
			log.info("finished sponging storage in "+Utils.prettyelapsedtime(ge.getTimeInMillis()-gs.getTimeInMillis()));
		}
	}
	
	/**
	 * to be the ultimate test, we read the block back in,
	 * recompute the hash and size, and compare with what we wanted to get,
	 * then on any failure, expunge the block.
	 * if we fail to do that, we give up for now. the logging will report it.
	 */
	private void sponge_block_hash(LocalStorage.RemoteBlockDef object, GregorianCalendar expire_cutoff) {
		
		// first make sure its not expired. this is the easy way out.
		if (ZOSTools.stringtocalendar_default(object.last_read_date, 0L).before(expire_cutoff)) {
			log.debug("expunge remoteblock: block expired: "+object.toString());
			expunge_remoteblock(object);
			return;
		}

		// now read and verify the block. on error we get right out of this.
		
		ArrayList<byte[]> fetched = new ArrayList<>();
		Ret ret = localstorage.fetch_local_block(object.block_hash, fetched);
		if (ret != null) {		// got a read failure for some reason.
			log.debug("expunge remoteblock: block data read failure: "+ret.geterrmsg()+" for block "+object.toString());
			expunge_remoteblock(object);
			return;
		}
		byte[] block_data = fetched.get(0);
		// The stored bytes are the compressed form, so they are compared against block_size_comp.
		if (block_data.length != object.block_size_comp) {		// check the block size.
			log.debug("expunge remoteblock: recorded block data size mismatch: "+object.block_size_comp+" vs data size "+block_data.length+" for block "+object.toString());
			expunge_remoteblock(object);
			return;
		}
		// The hash is taken over the stored bytes and must match the hash the block is keyed by.
		byte[] block_hash = zutils.hashbytearray(log, block_data);		// hash this block.
		if (!Arrays.equals(block_hash, object.block_hash)) {		// oops, wrong hash.
			log.debug("expunge remoteblock: recorded block hash mismatch: "+Utils.maxout(Utils.bytestohexstring(object.block_hash),20)+" vs data hash "+Utils.maxout(Utils.bytestohexstring(block_hash),20)+" for block "+object.toString());
			expunge_remoteblock(object);
			return;
		}
	}
	
	private void expunge_remoteblock(LocalStorage.RemoteBlockDef object) {
		// Failures here are only logged, and the scan carries on with the next block.
		Ret ret = localstorage.delete_local_block(object.block_hash);
		if (ret != null) {
			// An error code of -2 means the block was not found. It gets its own message, but the
			// scan is not stopped.
			if (ret.geterrcode() == ZOSDefs.ENOENT) {	// we were asked to delete a block, but it wasn't found. log as an error, but keep going.
				log.error("trying to expunge remoteblock for: "+object.toString()+", block not found in datastore.");
			} else {
				log.error("error trying to expunge remoteblock for: "+object.toString()+", error: "+ret.geterrmsg());
			}
		}
	}
	
	// return true if we need to stop or be asked to stop by the user.
	private boolean check_should_stop() {
		// The user stop flag is cleared so it stops just this one scan. The shutdown flag stays
		// set for the other workers.
		if (spongemain.get_flag_stop_sponge_storage()) {
			log.info("Got request to stop sponging storage, stopping sponging storage.");
			spongemain.clear_stop_sponge_storage();
			return true;
		}
		if (spongemain.get_stopflag()) {
			log.info("Got request to stop sponging storage for shutdown, stopping sponging storage.");
			return true;
		}
		return false;
	}

}
