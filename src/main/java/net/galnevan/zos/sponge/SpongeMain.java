package net.galnevan.zos.sponge;

import io.utils.IOLogger;
import io.utils.Ret;
import io.utils.Utils;

import java.util.Calendar;

import net.galnevan.zos.LocalStorage;
import net.galnevan.zos.ObjectDef;
import net.galnevan.zos.ObjectStore;
import net.galnevan.zos.ZOSDataStore;
import net.galnevan.zos.ZOSServer;
import net.galnevan.zos.ZOSTools;
import net.galnevan.zutils;

/*
Sponge system.

key/value pair datastore data to use is:
last_sponge_object_schedule_time 		- when the object sponge was last scheduled.
sponge_object_schedule_interval_hours 	- in hours. default 26.
last_sponge_storage_schedule_time 		- when the storage sponge was last scheduled.
sponge_storage_schedule_interval_hours 	- in hours. default 26.

What's defined:

scheduler, part of main.
object sponge, own thread.
storage sponge, own thread.

*/
public class SpongeMain implements Runnable 
{
	/**
	 * The scheduler runs on its own thread, and the object and storage workers run on theirs. They
	 * coordinate through the flags and triggers below, always read and written under lock.
	 */
	private IOLogger log;
	private ZOSDataStore datastore;
	private ObjectStore os;
	private Object lock;
	private Thread sponge_scheduler_thread;
	private Thread sponge_objects_thread;
	private Thread sponge_storage_thread;
	private SpongeObjects sponge_objects;
	private SpongeStorage sponge_storage;
	/**
	 * Static, so it is shared by every instance. The constructor resets it to false, and stop sets
	 * it for all of them.
	 */
	private static boolean stopflag;
	private boolean flag_stop_sponge_object;
	private boolean flag_stop_sponge_storage;
	/**
	 * null means no object sponge is requested, "" means all objects, and any other value is one
	 * object id.
	 */
	private String trigger_sponge_object_to_start;
	private boolean trigger_sponge_storage_to_start;
	private ZOSServer zos;
	private LocalStorage localstorage;

	/*****************************************************************************************
	 * Constructor.
	 */
	public SpongeMain(IOLogger log, ZOSDataStore datastore, ObjectStore os, ZOSServer zos)
	{
		this.log = log;
		this.datastore = datastore;
		this.os = os;
		this.zos = zos;
		lock = new Object();
		stopflag = false;
		flag_stop_sponge_object = false;
		flag_stop_sponge_storage = false;
		trigger_sponge_object_to_start = null;
		trigger_sponge_storage_to_start = false;
	}

	/*****************************************************************************************
	 * Functions.
	 */
	public boolean get_stopflag() { synchronized(lock) { return stopflag; } }
	public String get_trigger_sponge_object_to_start() { synchronized(lock) { return trigger_sponge_object_to_start; } }
	public boolean get_trigger_sponge_storage_to_start() { synchronized(lock) { return trigger_sponge_storage_to_start; } }

	public void clear_trigger_sponge_object_to_start() { synchronized(lock) { trigger_sponge_object_to_start = null; } }
	public void clear_trigger_sponge_storage_to_start() { synchronized(lock) { trigger_sponge_storage_to_start = false; } }

	public boolean get_flag_stop_sponge_object() { synchronized(lock) { return flag_stop_sponge_object; } }
	public boolean get_flag_stop_sponge_storage() { synchronized(lock) { return flag_stop_sponge_storage; } }
	
	public void clear_stop_sponge_object() { synchronized(lock) { flag_stop_sponge_object = false; } }
	public void clear_stop_sponge_storage() { synchronized(lock) { flag_stop_sponge_storage = false; } }
	
	/**
	 * Only records the request; no thread is started here.
	 */
	public void start_sponge_object(String object_id) { synchronized(lock) { trigger_sponge_object_to_start = object_id; } }
	public void stop_sponge_object() { synchronized(lock) { flag_stop_sponge_object = true; } }
	
	public void start_sponge_storage() { synchronized(lock) { trigger_sponge_storage_to_start = true; } }
	public void stop_sponge_storage() { synchronized(lock) { flag_stop_sponge_storage = true; } }
	
	public void set_localstorage(LocalStorage ls) { synchronized(lock) { localstorage = ls; } }
	public LocalStorage get_localstorage() { synchronized(lock) {return localstorage; } }
	
	/*****************************************************************************************
	 * Start up.
	 */
    public Ret start()
    {
    	// create the sponge workers, then start the scheduler and worker threads.
    	// on failure, stop whatever was started.
    	sponge_objects = new SpongeObjects(log, this, datastore, os, zos);
    	// Both workers exist before any thread starts, so the scheduler's is_running calls have an
    	// object to call.
    	sponge_storage = new SpongeStorage(log, this, datastore, os, zos);
    	
    	try
    	{
    		// sponge scheduler start
    		log.debug("Starting sponge scheduler thread.");
            sponge_scheduler_thread = new Thread(this);
            sponge_scheduler_thread.setName("sponge_scheduler");
            sponge_scheduler_thread.start();
            
            // sponge objects start
    		log.debug("Starting sponge object thread.");
    		sponge_objects_thread = new Thread(sponge_objects);
    		sponge_objects_thread.setName("sponge_objects");
    		sponge_objects_thread.start();
            
            // sponge storage start
    		log.debug("Starting sponge storage thread.");
    		sponge_storage_thread = new Thread(sponge_storage);
    		sponge_storage_thread.setName("sponge_storage");
    		sponge_storage_thread.start();
    		
    		return null;
    	}
    	catch (Throwable ex)
    	{
    		log.error("Error starting up sponge subsystem: " + ex.getMessage());
    		// stop joins only the threads already created; a field still null is skipped.
    		stop();
    		return Ret.r(log, "Error starting local server thread: " + ex.getMessage());
    	}
    }
    
    /*****************************************************************************************
     * Stop all threads. Static stop flag so any thread can set it.
     */
    public void stop()
    {
    	log.debug("Stopping sponge threads.");
    	// The flag is set before joining, and each join waits with no timeout. The scheduler
    	// checks the flag only between one-minute sleeps, so its sleep is interrupted.
    	synchronized(lock) { stopflag = true; }
    	if (sponge_scheduler_thread != null)
    	{
    		try
    		{
    			sponge_scheduler_thread.interrupt();
    			log.debug("Waiting for sponge scheduler thread to end.");
    			sponge_scheduler_thread.join();
    			log.debug("sponge scheduler thread finished.");
    		}
    		catch (Throwable ex)
    		{
    			log.error("Error joining on sponge scheduler thread: " + ex.getMessage());
    		}
    	}
    	if (sponge_objects_thread != null)
    	{
    		try
    		{
    			log.debug("Waiting for sponge objects thread to end.");
    			sponge_objects_thread.join();
    			log.debug("sponge objects thread finished.");
    		}
    		catch (Throwable ex)
    		{
    			log.error("Error joining on sponge objects thread: " + ex.getMessage());
    		}
    	}
    	if (sponge_storage_thread != null)
    	{
    		try
    		{
    			log.debug("Waiting for sponge storage thread to end.");
    			sponge_storage_thread.join();
    			log.debug("sponge storage thread finished.");
    		}
    		catch (Throwable ex)
    		{
    			log.error("Error joining on sponge storage thread: " + ex.getMessage());
    		}
    	}
    	log.debug("All sponge threads stopped.");
    }
	
	
	/*****************************************************************************************
     * Scheduler loop. Every minute checks whether the object or storage sponge
     * is due to run, until the stop flag is set.
     */
	public void run()
	{
		// The loop ends only through the stop flag. Any error is logged and the next pass still
		// runs.
		while (true)
		{
			try
			{

				// default is not to overlap a sponger


				if (get_stopflag())
				{
					log.debug("ending sponge scheduler because of stop flag");
					return;
				}
				// wait 1 minute
				Thread.sleep(60 * 1000);

				// see if we need to start object sponge because it's time to run
				String last_time_str = datastore.get_key_value_value_default("last_sponge_object_schedule_time", null);
				Calendar previous_sponge_time = ZOSTools.stringtocalendar_default(last_time_str, 0L);
				String scheduling_str = "sponge_object_schedule_interval_hours";
				String scheduling_val_str = datastore.get_key_value_value_default(scheduling_str, "26");
				// 26 hours is the default when the interval key is absent.
				int scheduling_val = Utils.val(scheduling_val_str, 26);
				// Not requested again while a run is in progress; a run that is due is picked up
				// on a later minute after the current one ends.
				if (!sponge_objects.is_running() && zutils.timedouthours(previous_sponge_time, scheduling_val))
				{
					// yep, start up object sponge
					log.debug("scheduler determined a sponge object should start now.");
					// An empty trigger requests a run over all objects.
					start_sponge_object("");
				}

				// see if we need to start storage sponge because it's time to run
				last_time_str = datastore.get_key_value_value_default("last_sponge_storage_schedule_time", null);
				Calendar previous_sponge_storage_time = ZOSTools.stringtocalendar_default(last_time_str, 0L);
				scheduling_str = "sponge_storage_schedule_interval_hours";
				scheduling_val_str = datastore.get_key_value_value_default(scheduling_str, "26");
				scheduling_val = Utils.val(scheduling_val_str, 26);
				if (!sponge_storage.is_running() && zutils.timedouthours(previous_sponge_storage_time, scheduling_val))
				{
					// yep, start up storage sponge
					log.debug("scheduler determined a sponge storage should start now.");
					start_sponge_storage();
				}

			}
			catch (Throwable ex)
			{
				log.error("Error running sponge scheduler, error: " + ex.getMessage());
			}
		}
	}
	
	/***************************************************************************************
	 * Start option for sponge - object.
	 * @param disk_group the disk group of the object.
	 * @param object_id object to start on (to validate).
	 * @param bAllObjects true if on all objects.
	 * @return null if started.
	 */
	public Ret sponge_object_on_demand(String disk_group, String object_id, boolean bAllObjects)
	{
		
		if (sponge_objects.is_running())
		{
			// The trigger names the active run: "" means all objects. If the worker has already
			// cleared it, the generic message below is returned.
			String trigger = get_trigger_sponge_object_to_start();
			if (trigger != null)
			{
				if (trigger.length() == 0)
					return Ret.r(log, "A sponge object is already running for all objects.");
				else
					return Ret.r(log, "A sponge object is already running for object id: " + trigger);
			}
			return Ret.r(log, "A sponge object is already running.");
		}
		
		// An all-objects run skips validation, and disk_group and object_id are ignored.
		if (bAllObjects)
		{
			log.info("got command to start sponge object on all objects.");
			start_sponge_object("");
			return null;
		}
		
		// we need to check the validity of the object ID
		log.info("got command to start sponge object for " + object_id);
		ObjectDef od = new ObjectDef();
		
		od.disk_group = disk_group;
		od.object_id = object_id;
		// The metadata lookup checks that the object exists in that disk group before a run is
		// requested. Its error is returned unchanged.
		Ret r = os.get_metadata_raw(od);
		if (r != null) return r;  // failed this .
		
		start_sponge_object(object_id);
		return null;
	}
	
	public Ret sponge_object_stop_on_demand()
	{
		// Only sets the stop flag and returns at once, always with null.
		stop_sponge_object();
		return null;
	}

	

	
	/***************************************************************************************
	 * Start option for sponge - storage.
	 * @return null if started.
	 */
	public Ret sponge_storage_start_on_demand()
	{
		// Refuses a second run while one is active; otherwise it only sets the trigger.
		if (sponge_storage.is_running())
		{
			return Ret.r(log, "A sponge storage is already running.");
		}
		start_sponge_storage();
		return null;
	}
	
	public Ret sponge_storage_stop_on_demand()
	{
		stop_sponge_storage();
		return null;
	}

}
