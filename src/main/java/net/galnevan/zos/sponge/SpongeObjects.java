package net.galnevan.zos.sponge;

import io.utils.IOLogger;
import io.utils.Ret;
import io.utils.Utils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;

import net.galnevan.zos.LocalBlockDef;
import net.galnevan.zos.ObjectDef;
import net.galnevan.zos.ObjectStore;
import net.galnevan.zos.ZOSDataStore;
import net.galnevan.zos.ZOSLocalServer;
import net.galnevan.zos.ZOSServer;
import net.galnevan.zos.ZOSTools;

/**
 * Handles the process to walk through objects that need to be checked 
 * to make sure all the locally stored blocks are okay.
 * every block of an object is read back from all its copies, and rewritten
 * when the read reports something other than a clean result.
 */
public class SpongeObjects implements Runnable  {
	
	
	private IOLogger log;		// our trusty logger.
	private SpongeMain spongemain; 
	private ZOSDataStore datastore;
	private ObjectStore os;
	private ZOSServer zos;

	private Object lock;			// for making is_running synchronized.
	private boolean running;      // use is_running();
	
	/**
	 * constructor, which just stores the parameters.
	 * the thread itself waits in run() until zosserver is ready.
	 */
	public SpongeObjects(IOLogger log, SpongeMain spongemain, ZOSDataStore datastore, ObjectStore os, ZOSServer zos)  {
		this.log = log;
		this.spongemain = spongemain;
		this.datastore = datastore;
		this.os = os;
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
		
		// here, we do our main loop which does not complete until we're ready to
		// shutdown. we normally just sleep, except if spongemain asked us to start.
		// in that case, we get the object_id parameter and go off and sponge that
		// one object, or "all" if it's an empty string.
		while (true) {
			try {
				// check for stopflag
				if (spongemain.get_stopflag()) {					// do we need to stop.
					log.debug("spongeobjects main loop asked to stop.");
					return;
				}
				// we wake up every 5 seconds. but typically nothing happens.
				// unless we have reason to start spunging.
				Thread.sleep(5000);		// sleep to delay the run
				// Null means no request, and an empty string means sponge all objects.
				String object_id = spongemain.get_trigger_sponge_object_to_start();	// did the spongemain thread ask us to start? null if not.
				if (object_id != null) {
					start_sponge_all_objects_or_one(object_id);	// invoke sponging objects with the object id param.
				}
			} catch (InterruptedException e) {
				// if we were interrupted just bail.
				return;
			} catch (Throwable e) {
				log.error("Error running sponge object, error: "+e.getMessage()+" cause: "+Utils.getcause(e)+" Stacktrace: "+Utils.getstacktrace(e));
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
	 * main method that's used to do sponging work. this runner is dependent on datastore entires to 
	 * determine which objects have not been checked recently enough. 
	 * it goes off the a value in ZOSDataStore, applies it, and decides that some objects need sponging.
	 * then finds out what objects (if any) need sponging, and then sponges them all.
	 * it stores the time for each object in datastore as well, for tracking.
	 * that will be used to keep from aggressively sponging the same object right off it's datastore entry timestamp
	 * and keep us from being a bit too aggressive, but still guaranteeing things get checked out fairly frequently.
	 */
	private void start_sponge_all_objects_or_one(String object_id) {
		// object id is valid or all objects, if 0 length.
		if (object_id == null) {
			log.error("starting sponge object, but we were passed null for object id");
			return;
		}
		
		String object_label = object_id;
		if (object_id.length() == 0) {
			object_label = "all objects";
		}
		log.info("Starting sponge object for "+object_label);
		
		// The old value comes back, so true means another scan already owns the flag. This check
		// sits before the try so its finally cannot reset a flag held by the other scan. The
		// trigger is cleared so the main loop does not retry every 5 seconds.
		if (set_and_get_running(true)) {
			log.info("sponge object is already running, can't start another.");
			spongemain.clear_trigger_sponge_object_to_start();
			return;
		}
		
		// The scan start time is stored as the last schedule time when a full scan completes, not
		// the end time.
		GregorianCalendar gs = new GregorianCalendar();

		try {
			// A single object is sponged whatever its last sponge time, and the full-scan schedule
			// time is left alone.
			if (object_id.length() > 0) {	// this is the case when we've been told to spong just this one.
				log.info("Sponging object: "+object_id);
				sponge_single_object(object_id);
				spongemain.clear_stop_sponge_object();	// a stop asked during this one object is used up here.
				spongemain.clear_trigger_sponge_object_to_start();	// this just clears out the request to start up.
				return;
			}
			// we get here if we're sponging all objects.
			
			// loop until there is no next object to sponge or until the user
			// tells us we have to stop.
			
			while (true) {
				// The stop is checked before each object, so a stop takes effect between objects,
				// or between blocks inside the runner.
				if (check_should_stop()) { spongemain.clear_trigger_sponge_object_to_start(); break; }
				GregorianCalendar cutoff = new GregorianCalendar();
				// This is the cutoff of now minus the interval, 25 days by default. Any object not
				// sponged since then is due, so on Mar 30 with 25 days, anything last sponged
				// before Mar 5 is picked.
				cutoff.add(Calendar.DAY_OF_MONTH, -Utils.val(datastore.get_key_value_value_default("sponge_object_interval_days","25"), 25)); // get the earliest date for valid sponged objects.
				
				ArrayList<String> object_ids = new ArrayList<>();
				Ret ret = datastore.get_oldest_object_not_sponged_since(cutoff,  object_ids);
				if (ret != null) {
					log.error("Error trying to find an object to sponge, exiting object sponge with failure, error: "+ret.geterrmsg());
					spongemain.clear_trigger_sponge_object_to_start();
					return;
				}
				// This loop only ends because sponge_single_object stamps every object it touches,
				// success or failure. Without that stamp the same oldest object would come back
				// forever.
				if (object_ids.size() == 0) {	// there is no object left to work on, so the full scan is done.
					// reset the timestamp for the last full sponge scan to when we started, so we keep happily sponging.
					String scheduletimestring = ZOSTools.calendartostring(gs);
					Ret set_ret = datastore.set_key_value_value("last_sponge_object_schedule_time", scheduletimestring);  // set the new scheduled time.
					if (set_ret != null){	
						log.error("unable to reset last sponge object time on completion of sponge object, error: "+set_ret.geterrmsg());
					}
					spongemain.clear_trigger_sponge_object_to_start();	// this just clears out the request to start up.
					return;
				}

				String process_object_id = object_ids.get(0);			// what's up next.
				log.info("Sponging object: "+process_object_id);
				sponge_single_object(process_object_id);
			}
			// we get here only when we were told to stop.
		} catch (Throwable e) {
			log.error("Error running sponge object, error: "+e.getMessage()+" cause: "+Utils.getcause(e)+" Stacktrace: "+Utils.getstacktrace(e));
			return;
		} finally {
			// This runs on every exit after the flag was taken, including the single-object return
			// and errors, so the worker can start again.
			set_and_get_running(false);
			GregorianCalendar ge = new GregorianCalendar();
			log.info("finished sponging object for "+object_label+" in "+Utils.prettyelapsedtime(ge.getTimeInMillis()-gs.getTimeInMillis()));
		}
	}

	
	/**
	 * call to sponge a single object. should be one blocking call with sponge_single_object_runner.
	 */
	public void sponge_single_object(String process_object_id) {
		// The time is taken before the work, so the stamp is when this object's sponge began.
		GregorianCalendar sponge_time = new GregorianCalendar();
		Ret ret = sponge_single_object_runner(process_object_id);
		// on success the object is marked as sponged now. the units of the interval are days.
		int backdate_days = 0;
		// On failure the stamp is interval-1 days back, 24 with the default 25. That is still
		// newer than the scan cutoff of now minus 25, so this scan will not pick it again. It
		// becomes due again after about one day.
		if (ret != null) {		// things didn't work, back-date to one day short of the interval so it comes up again soon.
			backdate_days = Utils.val(datastore.get_key_value_value_default("sponge_object_interval_days","25"),25)-1;	// keep from colliding with the cutoff process the next round.
		}
		sponge_time.add(Calendar.DAY_OF_MONTH, -backdate_days);	// back-date our sponged-time out.
		// The time is stored even on failure, which is what lets the full-scan loop move past a
		// failing object.
		Ret set_ret = datastore.set_sponge_object_time(process_object_id, sponge_time);
		if (set_ret != null) {
			log.error("Unable to store successful sponge time, errror: "+set_ret.geterrmsg());
		}
		
		return;
	}
	
	
	/*
	 * the actual work behind sponging a single object. it checks every block for object for curruption.
	 * we should only invoke this for one object at a time.
	 */
	private Ret sponge_single_object_runner(String process_object_id) {
		
		// get the row count.
		ArrayList<Integer> row_count = new ArrayList<>();
		Ret ret = datastore.get_object_row_count(process_object_id, row_count);
		if (ret != null) {
			return ret;
		}
		int total_rows = row_count.get(0);
		// A zero count becomes 1 only for the percent division below. An object with no rows still
		// goes through the empty-object branch.
		if (total_rows == 0) total_rows = 1;		// prevent divide-by-0.
		
		// read in the object's metadata. we need it to rewrite the blocks,
		// and to know how many copies there are to read.
		ArrayList metadata = new ArrayList();
		// object_def.copies from this metadata decides how many copies are read and written for
		// each block.
		ret = datastore.get_metadata(process_object_id, metadata);
		if (ret != null) return ret;
		ObjectDef object_def = new ObjectDef();
		ret = object_def.read_from_metadata_results(log, process_object_id, metadata);
		if (ret != null) return ret;
		
		boolean any_errors = false;
		
		// get the first row of metadata.
		ArrayList<LocalBlockDef> rows = new ArrayList<>();
		ret = datastore.get_object_metadata_first_row(process_object_id, rows);
		if (ret != null) {
			return ret;
		}
		if (rows.size() > 0) {		// use greater than zero, in case there were no objects. happens in test mode a lot or tossing errors.
			int current_block = 0;
			int rows_done = 0;	// number of rows done for purposes of detecting progress.
			int percent_done = 0;
			while (true) {
				// Stopping returns an error, so the caller back-dates this object as failed and it
				// comes up again soon. The stop flags are only read here, so the full-scan loop
				// still sees the user stop and ends.
				if (spongemain.get_flag_stop_sponge_object() || spongemain.get_stopflag()) return Ret.r(log, "sponge object "+process_object_id+" exiting early we were told to stop.");
				LocalBlockDef localblock_def = rows.get(0);
				current_block = localblock_def.block_num;
				// got our block, so check it for sponging.
				Ret check_ret = read_write_check(localblock_def, object_def, current_block);  //  do a read or write to make sure bits are valid for this block.
				// A bad block does not end the walk. The rest of the blocks are still checked, and
				// only the final result reports the failure.
				if (check_ret != null) any_errors = true;

				// we want the next row. so we put our current block and get the next one. empty at the end.
				Ret next_ret = datastore.get_object_metadata_next_row(process_object_id, current_block, rows);
				if (next_ret != null) {		// ends the sponging process, and we can try again tomorrow. this takes a while to go.
					return Ret.r(log, "Unable to get next metadata row for object "+process_object_id+". ending sponge, retry tomorrow, error: "+next_ret.geterrmsg());
				}
				if (rows.size() == 0) {		// end of the readthrough for blocks.
					log.info("sponge object "+process_object_id+" completed "+((any_errors) ? "with errors.":"successfully."));
					break;
				}
				// rows_done is counted after this log, so the first value shown is 0%.
				percent_done = (rows_done*100)/total_rows;
				log.debug("sponging object "+process_object_id+" "+percent_done+"% complete");
				rows_done++;
			}
		} else {
			log.info("sponging completely empty object "+process_object_id+", nothing to do.");
		}
		
		if (!any_errors) return null;		// this indicates success on the main thread.
		// here, if we had errors, we return them to be sure they are logged.
		return Ret.r(log, "sponge object "+process_object_id+" completed, with failures will retry tomorrow.");
	}
	
	/**
	 * this is a single object piece of work that we'll do for each block in a loop in a helper function.
	 * we do a read on all requested copies of the block. if the read reports anything, the
	 * recovered data is written back to all copies and the localblock rows for this block are rewritten.
	 * @param localblock_def the localblock row of the block to check.
	 * @return null if the block is fine or was rewritten, otherwise the error.
	 */
	private Ret read_write_check(LocalBlockDef localblock_def, ObjectDef object_def, int current_block) {
		
		
		// this just logs that we're still working on the block.
		ZOSLocalServer.StillTryingSenderThingInterface stillthinger = new ZOSLocalServer.StillTryingSenderThingInterface() {

			@Override
			public Ret respond_stilltrying(String reason) {
				log.debug("stilltryingsender for read_write_check object_id: "+object_def.object_id+" current block: "+current_block);
				return null;
			}
		};
		
		// the write time stored with the rewritten localblock rows.
		String last_write_time = ZOSTools.calendartostring(new GregorianCalendar());
		
		{	// read block data for all copies, then write it back for all copies.
			ObjectStore.good_rewritable_data data = new ObjectStore.good_rewritable_data();	// filled in by the read.
			// Null means every copy read back fine. Non-null with data.filled means the read
			// recovered good data that can be written back over the copies.
			Ret ret = os.read_raw_block_all_copies(object_def, current_block, object_def.copies, stillthinger,  data);
			if (ret == null) {		// all copies read back fine, nothing to rewrite.
				return null;
			}
			if (!data.filled) {		// we didn't get any data back to rewrite.
				return Ret.r(log, "read_write_check: unable to read any data for object_id: "+object_def.object_id+" current block: "+current_block);
			}
			log.debug("read_write_check: rewriting "+object_def.object_id+" current block: "+current_block);
			
			// write all those blocks in a redundant fashion.
			ArrayList<String> blockrows = new ArrayList<String>();
			// The write fills blockrows, and the same list is then passed to write_localblock to
			// record where the copies went.
			Ret write_ret = os.write_block_internal(object_def, object_def.copies, data.hashbytearray, data.data, data.data.length, blockrows, stillthinger);
			if (write_ret != null) {
				return write_ret;
			}
			// rewite all the data that says the block was stretched out over how many disks..
			object_def.compression_type = localblock_def.compression_type;	// dumb, but we don't hold an object def, get the compression type from here where we know its right.
			// write all the new localblock rows for everything that we just wrote.
			object_def.encryption_type = localblock_def.encryption_type;
			Ret localblock_ret = datastore.write_localblock(object_def, current_block, data.hashbytearray, data.data.length, localblock_def.compression_type, last_write_time, blockrows);			
			if (localblock_ret != null) {		// there was an error write all that back.
				return localblock_ret;
			}
			return null;
		}
	}
	
	// return true if we need to stop or be asked to stop by the user.
	private boolean check_should_stop() {
		// The user stop flag is cleared so one request stops one scan. The shutdown flag is left
		// set so every worker sees it.
		if (spongemain.get_flag_stop_sponge_object()) {
			log.info("Got request to stop sponging objects, stopping sponging objects.");
			spongemain.clear_stop_sponge_object();
			return true;
		}
		if (spongemain.get_stopflag()) {
			log.info("Got request to stop sponging objects for shutdown, stopping sponging objects.");
			return true;
		}
		return false;
	}

}
