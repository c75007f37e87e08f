/*
 * Starts the object store process: main records the arguments, runs startzos, prints any returned
 * error and exits. startzos calls init first, which builds the platform, opens the log, writes a
 * pid file and loads the config. It then may start a local Jetty web console, either blocking or
 * on its own thread. Unless console-only, it wires the data store, password cache, server and
 * object store together, connects to the local galnevan server under the first disk group, and
 * starts the sponge and local server threads. It then runs the server, and in finally tears
 * everything down in the reverse order.
 */
package net.galnevan.zos;

import io.utils.IOLogger;
import io.utils.Ret;
import io.utils.Utils;

import java.awt.Desktop;
import java.io.File;
import java.net.InetSocketAddress;
import java.net.URI;
import java.util.ArrayList;
import java.util.Properties;

import net.galnevan.AppConnection;
import net.galnevan.Platform;
import net.galnevan.PlatformJava;
import net.galnevan.zos.sponge.SpongeMain;
import net.galnevan.zutils;

import org.eclipse.jetty.apache.jsp.JettyJasperInitializer;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.handler.ContextHandler;
import org.eclipse.jetty.server.handler.ContextHandlerCollection;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.webapp.WebAppContext;

public class ZOSServerMain
{
    // Use a static public logger so theres no way to not see logging after the logger is initted, which only has to happen once, in init.
    public static IOLogger log = null;

    /**
     * Reassigned both by init and by the console runner's run, which may execute on the console
     * thread.
     */
    private Properties cfg;
    /**
     * Both come from the platform in init and are passed to the AppConnection in startzos.
     */
    private int zenlistenport;
	private String zenuid;
	private PlatformJava platform;
	private SpongeMain sponge;

	public static void main(String[] cmdlineparams)
	{
		// Stored on Platform before startzos runs; init and check_and_start_console then test
		// flags through Platform.hasparam.
		Platform.cmdlineparams = cmdlineparams;
			
		Ret ret = new ZOSServerMain().startzos();
		if (ret != null)
		{
			System.out.println("Error: " + ret.geterrmsg());
		}
		
		// Exits with status 0 even after an error, and also ends the console thread if it is still
		// running.
		System.exit(0);
	}
	
	/**
	 * -noconsole takes precedence over -consoleonly. With -consoleonly, this call blocks in
	 * startconsole until the web server stops. Returns true for -consoleonly.
	 */
	public boolean check_and_start_console()
	{
		// Defaults are console on, object store on and browser opened; the flags below only switch
		// these off.
		boolean doconsole = true;
		boolean consoleonly = false;
		
		boolean startbrowser = true;
		if (Platform.hasparam("-noconsole"))
		{
			doconsole = false;
			log.info("noconsole param set, not starting console thread.");
		} else if (Platform.hasparam("-consoleonly"))
		{
			consoleonly = true;
			log.info("console param set, not starting galnevan object store server.");
		}
		
		// Checked separately from the other two flags, so it combines with either of them.
		if (Platform.hasparam("-nobrowser"))
		{
			startbrowser = false;
			log.info("nobrowser param set, starting console handler, but not showing browser link.");
		}
			
		String zosdirpath = platform.getbasestoragedirectory() + ZOSDefs.DISK_ZOS_PATH;
		
		if (doconsole)
		{
			if (consoleonly)
			{
				startconsole(zosdirpath, startbrowser); // will not return until web console is shutdown.
			} else
			{
				// start the console in a thread, and continue with execution.
				startconsolethread(zosdirpath, startbrowser);
			}
		}
		// True makes startzos return without starting the object store; it is always false under
		// -noconsole.
		return consoleonly;
	}

	/**
	 * If Jetty recorded an unavailable exception during startup, doStart rethrows it, so
	 * server.start fails and the console runner logs the error. Being an inner class, it needs an
	 * enclosing instance, hence new ZOSServerMain().new WebAppContextPlus() below.
	 */
	public class WebAppContextPlus
	extends WebAppContext
	{
	    @Override
	    protected void doStart() throws Exception
	    {
	        super.doStart();
	        if (getUnavailableException() != null)
	        {
	            throw (Exception)getUnavailableException();
	        }
	    }
	}


	/**
	 * Returns at once; the web server runs on a thread named console.
	 */
	private void startconsolethread(final String zosdirpath, final boolean startbrowser)
	{
		consolethreadrunner runner = new consolethreadrunner(zosdirpath, startbrowser);
		Thread thread = new Thread(runner);
		thread.setName("console");
		thread.start();
	}

	/**
	 * Runs on the calling thread and blocks until server.join returns.
	 */
	private void startconsole(final String zosdirpath, final boolean startbrowser)
	{
		consolethreadrunner runner = new consolethreadrunner(zosdirpath, startbrowser);
		runner.run();
	}
	private class consolethreadrunner implements Runnable
	{
		private String zosdirpath;
		private boolean startbrowser;
		
		
		public consolethreadrunner(final String zosdirpath, final boolean startbrowser)
		{
			this.zosdirpath = zosdirpath;
			this.startbrowser = startbrowser;
		}
		
		@Override
		public void run()
		{
			// Starts at CONSOLE_PORT (1120); a positive consoleport value replaces it, so
			// consoleport=8080 gives 8080, while zero or less keeps 1120.
			int listenport = ZOSDefs.CONSOLE_PORT;

			String enginecfgpathfilename = ZOSTools.getcfgpath(platform);
			File enginecfgpathfile = new File(enginecfgpathfilename);
			
			// Reloads the config itself and overwrites the shared cfg field; if loading fails, the
			// default port is used without any error.
			cfg = new Properties();
			Ret ret = zutils.loadproperties(log, cfg, enginecfgpathfile);
			if (ret == null)
			{
				int possiblelistenport = Utils.val(cfg.getProperty(ZOSDefs.CFG_CONSOLE_PORT), -1);
				if (possiblelistenport > 0)
				{
					listenport = possiblelistenport;
				}
			}
        	

            try
            {
                /* Ensure that JRE6/7 is used to compile JSPs in absence of a JDK */
                System.setProperty("org.apache.jasper.compiler.disablejsr199","true"); 
            	
                /* galnevan object store webapp */
                WebAppContext zoscontext = new ZOSServerMain().new WebAppContextPlus();
                // Both contexts share descriptors and resources and differ only in path. Requests
                // under /zendemicobjectstore go to zoscontext, and all others go to "/".
                zoscontext.setDefaultsDescriptor(zosdirpath + "WebContent/WEB-INF/webdefault.xml");
                zoscontext.setDescriptor(zosdirpath + "WebContent/WEB-INF/web.xml");
                zoscontext.setResourceBase(zosdirpath + "WebContent/");
                zoscontext.setContextPath("/zendemicobjectstore");
                zoscontext.addBean(new ServletContextHandler.Initializer(zoscontext, new JettyJasperInitializer()));

                /* base webapp */
                WebAppContext rootcontext = new ZOSServerMain().new WebAppContextPlus();
                rootcontext.setDefaultsDescriptor(zosdirpath + "WebContent/WEB-INF/webdefault.xml");
                rootcontext.setDescriptor(zosdirpath + "WebContent/WEB-INF/web.xml");
                rootcontext.setResourceBase(zosdirpath + "WebContent/");
                rootcontext.setContextPath("/");
                rootcontext.addBean(new ServletContextHandler.Initializer(rootcontext, new JettyJasperInitializer()));
                
        		ContextHandlerCollection contexts = new ContextHandlerCollection();
        		
        		ContextHandler[] contextsarray = { zoscontext, rootcontext };
        		
        		contexts.setHandlers(contextsarray);
        		
        		// Bound to the loopback address, so the console can only be reached from this
        		// host.
        		InetSocketAddress isa = new InetSocketAddress("127.0.0.1", listenport);
        		Server server = new Server(isa);
        		
        		server.setHandler(contexts); 

            	log.debug("Starting jetty server, listening on port: " + listenport);
                            
            	// start the server.
                server.start();

        		System.out.println("\n\n");
                System.out.println("Connect to the galnevan object store server console at: http://127.0.0.1:" + listenport + "/zendemicobjectstore/console.jsp");
        		System.out.println("\n\n");
                
                if (startbrowser)
                {
                	log.debug("Starting browser call for console display...");
	                // Headless systems print a notice instead; the server keeps running either
	                // way.
	                if(Desktop.isDesktopSupported())
	                {
	                	  Desktop desktop = Desktop.getDesktop();
	                	  URI uri = new URI("http://127.0.0.1:" + listenport + "/zendemicobjectstore/console.jsp");
						desktop.browse(uri);
	                }            
	                else
	                {
	            		System.out.println("\n\n");
	                    System.out.println("Starting a browser session is not supported.");  
	            		System.out.println("\n\n");
	                }
                }
                
                // Blocks until the server stops; in console-only mode this is what keeps startzos
                // from returning.
                server.join();
               
            } catch(Exception e)
            {
            	// Startup failures are only logged; in console-only mode startconsole then returns
            	// and main exits.
            	log.error("Error starting up galnevan objectstore console webserver: " + e.getMessage() + " stacktrace: " + Utils.getstacktrace(e));
            }
		}
	}

	private void log_version()
	{
		// Logs the ZosVersion build string, not ZOSDefs.ZOS_VERSION.
		log.info("zendmic object store build version: " + ZosVersion.ZOS_VERSION);
	}
	
	private Ret init()
	{
		platform = new PlatformJava();
		
		String zosdirpath = platform.getbasestoragedirectory() + ZOSDefs.DISK_ZOS_PATH;
		String logfile = zosdirpath + "zos.log";
		// -stdout sends logging to the console instead of zos.log under the zos directory.
		if (Platform.hasparam("-stdout"))
		{
			logfile = "stdout";
		}
		log = new IOLogger(logfile, 0, "zos");
		platform.setlog(log);
		
		
		String cachedirpath = platform.getcachestoragedirectory();
			
		// create the pid file.
		platform.writepidfile(cachedirpath, ZOSDefs.FILENAME_GALNEVAN_OBJECT_STORE_PID);

		String enginecfgpathfilename = ZOSTools.getcfgpath(platform);
		File enginecfgpathfile = new File(enginecfgpathfilename);
		
		cfg = new Properties();
		Ret ret = zutils.loadproperties(log, cfg, enginecfgpathfile);
		// A config load failure stops startup; main prints its message.
		if (ret != null)
		{
			return ret;
		}

		// print out version to debug log
		log_version();
			
		zenlistenport = platform.getlistenport();
		zenuid = platform.getUID(log);
			
		return null;
	}
	

	public Ret startzos()
	{
		Ret ret = init();
		
		if (ret != null)
		{
			return ret;
		}
		
		// Console-only mode ends here with no error, so the object store is never started.
		if (check_and_start_console())
		{
			return null;
		}
		
		// Declared outside the try so finally can stop whatever was created; null means that step
		// was never reached.
		ZOSLocalServer zoslocalserver = null;
		
		ObjectStore zos = null;
		AppConnection ac = null;
		
		try
		{
			// The one data store is shared by the password cache, object store, sponge and local
			// server.
			ZOSDataStore dataStore = new ZOSDataStore(log, platform);

			PasswordCache passwordCache = new PasswordCache(log, dataStore);
			
			ZOSServer zosserver = new ZOSServer(platform, log, passwordCache);
			
			zos = new ObjectStore(log, platform, zosserver, dataStore, passwordCache);
	
			ret = zos.init();
			
			if (ret != null)
			{
				return ret;
			}
			
			// populate our initial disk groups.
			ArrayList<String> diskGroups = new ArrayList<String>();
			ArrayList<String> diskGroupPasswordHints = new ArrayList<String>();
			// Fills the two lists in parallel, one hint per group.
			Ret dgret = zos.get_disk_groups(diskGroups, diskGroupPasswordHints);
			if (dgret != null)
			{
				return dgret;
			}
			
			String connectedDiskGroup = null;
			
			// An empty group list is fatal; otherwise the first group is the one the connection
			// joins.
			if (diskGroups.size() == 0)
			{
				return Ret.r(log, "Unable to start zos with no defined diskgroups.");
			}
			
			connectedDiskGroup = diskGroups.get(0);
			
			
			log.debug("Connecting to local galnevan server.");
			ac = new AppConnection(log, zenlistenport, zenuid, ZOSDefs.APPNAME_GALNEVAN_OBJECT_STORE, ZOSDefs.APPNAME_GALNEVAN_OBJECT_STORE, "", 3);
			ac.setgroupname(connectedDiskGroup);
			// On failure, returns before the connection is attached to the server or the object
			// store; finally still shuts it down.
			ret = ac.connect(true);
			if (ret != null)
			{
				return ret;
			}
	
			// Set only after connecting, since the server needs both the object store and the
			// connection, and the object store needs the connection.
			zosserver.setos(zos);
			zosserver.setac(ac);
			zos.setac(ac);
			
			// Runs after setac so registration can use the connection.
			zos.register_disk_groups();
			
			// kick off sponge thread
			sponge = new SpongeMain(log, dataStore, zos, zosserver);
			ret = sponge.start();
			if (ret != null)
			{
				return ret;
			}
			
			log.debug("Started zos sponge thread.");
			
			// kick off local server thread
		    zoslocalserver = new ZOSLocalServer(log, dataStore, zos, zosserver, sponge);// will launch threads to handle client connections
			// Started after the sponge, which it receives as a constructor argument.
			ret = zoslocalserver.start();
			if (ret != null)
			{
				return ret;
			}
			
			log.debug("Started zos local server thread");	
			
			log.debug("starting ZOS Server...");
			
			// When this returns, with or without error, finally shuts everything down; its error
			// is logged but not returned, so main prints nothing.
			ret = zosserver.gozenserver(sponge);
			if (ret != null)
			{
				log.error("Unable to create zos server. Error: " + ret.geterrmsg());
			}
		} catch (Throwable t)
		{
			log.error("Caught throwable running zos, error: " + t.getMessage() + " stacktrace: " + Utils.getstacktrace(t));
		} finally
		{
			// Stops parts in the reverse order of their creation: local server, sponge,
			// connection, then object store.
			log.debug("Stopping local server thread.");

			if (zoslocalserver != null)
			{
				zoslocalserver.stop();
			}

			// kill the sponge thread
			log.debug("Stopping sponge threads.");
			if (sponge != null)
			{
				sponge.stop();
			}

			log.debug("Disconnecting from local galnevan server.");
			if (ac != null)  
			{
				ac.shutdown();
			}

			log.debug("shutting down object store.");
			if (zos != null)
			{
				zos.deinit();
			}			
		}	
		
		// Also reached after a logged failure, so callers see success here.
		return null;
	}
	
}
