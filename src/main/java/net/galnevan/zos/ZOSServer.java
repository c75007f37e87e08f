package net.galnevan.zos;

import io.utils.IOLogger;
import io.utils.QuickThread;
import io.utils.Ret;
import io.utils.Utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

import net.galnevan.AppConnection;
import net.galnevan.PlatformJava;
import net.galnevan.apppacket;
import net.galnevan.findnodecallback;
import net.galnevan.node;
import net.galnevan.zos.sponge.SpongeMain;
import net.galnevan.zos.stree_iv.ByteableByteArray;
import net.galnevan.zos.stree_iv.file_store;
import net.galnevan.zos.stree_iv.stree_iv;
import net.galnevan.zutils;

public class ZOSServer
{
   
   private PlatformJava platform;
   private IOLogger log;
   private AppConnection ac;
   private Thread peermaintainerthread;
   private HashMap<String, HashMap<String, zospeer>> diskgroupmap;
   private String myemail;
   private String myzenuid;
   private String mydisplayname;
   private LocalStorage localstorage;
   private PeerMaintainer pm;
   private ObjectStore os;
   private PasswordCache passcache;
   private static HashMap<String, GregorianCalendar> badpeers = new HashMap<String, GregorianCalendar>();
   
   public static int NODE_SIZE_BYTES = 4096;
   public static int NODES_PER_BLOCK = 257;
   
   public static int MAX_BLOCK_DATA_SIZE = (NODE_SIZE_BYTES * NODES_PER_BLOCK);
   
   class PeerMaintainer implements Runnable
   {
      private Object pmsleeper;
      
      public PeerMaintainer() 
      {
         this.pmsleeper = new Object();
      }
      
      public void run() 
      {
         int sleep_minutes = 60;
         // first pass uses a 10 second timeout
         int timeout_seconds = ZOSDefs.PEERMAINTAINER_FIRST_TIME_IN_TIMEOUT;
         
         while (true) 
         {
            collectpeers(timeout_seconds);
            
            // after the first pass use a longer timeout
            timeout_seconds = ZOSDefs.PEERMAINTAINER_LONG_TIMEOUT;
            
            log.debug("Sleeping for " + sleep_minutes + " minutes before collecting peers again.");
            synchronized (this.pmsleeper) 
            {
               try 
               {
                  this.pmsleeper.wait(sleep_minutes * (1000 * 60));
               }
               catch (InterruptedException e) 
               {
                  // the server has stopped
                  return;
               } 
            }
         }
      }
      
      public void kick() 
      {
         synchronized (this.pmsleeper) 
         {
            this.pmsleeper.notify();
         }
      }
      
      private Ret collectpeers(int timeout) 
      {
         if (ac == null) 
         {
            return Ret.r(log, "Initialization error, ac not set in collect peers.");
         }

         log.info("Peer maintainer, starting collectpeers.");
         
         // get a list of the diskgroups we belong to
         ArrayList<String> diskgroups = new ArrayList<String>();
         ArrayList<String> descriptions = new ArrayList<String>();
         Ret ret;
         
         ret = os.get_disk_groups(diskgroups, descriptions);
         if (ret != null) 
         {
            return ret;
         }
         
         // for each diskgroup, find the nodes associated with it
         for (String diskgroup : diskgroups) 
         {
            log.info("Peer maintainer, requesting a list of diskgroup peers for diskgroup: " + diskgroup);
            
            HashMap<String, zospeer> findnode_diskgroup_responses = new HashMap<String, zospeer>();
            findnodecallback_diskgroup callback = new findnodecallback_diskgroup(diskgroup, findnode_diskgroup_responses);
            // findgroupnodes searches the connection's group, so no other search may set it meanwhile
            synchronized (ac) 
            {
               ac.setgroupname(diskgroup);
               ret = zutils.findgroupnodes(log, ac, callback, timeout, false);
            }
            
            if (ret != null)
            {
               log.error("Error finding group peers for diskgroup: " + diskgroup + " error: " + ret.geterrmsg());
               continue;
            }
            
            // the callback filled up the responses map with zospeer entries, replace the diskgroup's peers with them
            synchronized (diskgroupmap)
            {
               log.debug("updating diskgroupmap for diskgroup " + diskgroup + " with " + findnode_diskgroup_responses.size() + " peers in the list.");
               diskgroupmap.remove(diskgroup);   
               diskgroupmap.put(diskgroup, findnode_diskgroup_responses);
            }
         }
         
         return null;
      }
      
      class findnodecallback_diskgroup extends findnodecallback
      {
         private String diskgroup;
         private HashMap<String, zospeer> zp;
         
         public findnodecallback_diskgroup(String diskgroup, HashMap<String, zospeer> zp) 
         {
             super();
             this.diskgroup = diskgroup;
             this.zp = zp;
         }
         
         // todo:  make sure we don't pick up duplicate peers in the diskgroup zen file   
         private boolean checkduplicatepeer() 
         {
            return false;
         }

         public Ret call() 
         {
            // run through our attached list to see if this is a duplicate peer or not
            if (checkduplicatepeer()) 
            {
               return null;
            }
            
            // if not, connect with them and learn more about this peer.
            // makes a list of zospeer objects that we can sort on...
            zospeer peer = new zospeer();
            peer.node = n;
            
            log.debug("Got findnode response for diskgroup " + diskgroup + " peer: " + n.displayname);
            Ret ret = zutils.getapproute(log, platform, ac, diskgroup, n, mydisplayname, myemail, myzenuid);
            if (ret != null) 
            {
               return ret;
            }
            ret = getzospeerinfo(diskgroup, n, peer);
            if (ret != null) 
            {
               return ret;
            }
            
            synchronized (zp) 
            {
               zp.put(n.zenuid, peer);
            }
            
            return null;
         }
      }
      
      // for collecting peers of interest, like collecting a list of possessors for a read request
      public Ret collect_specific_peers_read(String diskgroup, ArrayList<String> posessors, int timeout, boolean handle_possessor)
      {
         if (ac == null) 
         {
            return Ret.r(log, "Initialization error, ac not set in collect specific peers.");
         }

         log.info("Peer maintainer, requesting a list of diskgroup peers for diskgroup: " + diskgroup);
         
         HashMap<String, zospeer> findnode_diskgroup_responses = new HashMap<String, zospeer>();
         findnodecallback_specific_diskgroup_peers callback = new findnodecallback_specific_diskgroup_peers(diskgroup, posessors, findnode_diskgroup_responses, handle_possessor);
         Ret ret;
         synchronized (ac) 
         {
            ac.setgroupname(diskgroup);
            ret = zutils.findgroupnodes(log, ac, callback, timeout, false);
         }
         
         if (ret != null)
         {
            return Ret.r(log, "Error finding group peers for diskgroup: " + diskgroup + " error: " + ret.geterrmsg());
         }
         
         // the callback filled up the responses map with zospeer entries, replace the diskgroup's peers with them
         synchronized (diskgroupmap)
         {
            diskgroupmap.remove(diskgroup);   
            diskgroupmap.put(diskgroup, findnode_diskgroup_responses);
         }
         
         return null;
      }
      
      class findnodecallback_specific_diskgroup_peers extends findnodecallback
      {
         private String diskgroup;
         private HashMap<String, zospeer> zp;   
         private HashSet<String> possessors;
         private boolean return_after_one;
      
         public findnodecallback_specific_diskgroup_peers(String diskgroup, ArrayList<String> params_possessors, HashMap<String, zospeer> zp, boolean params_handle_possessor) 
         {
             super();
             this.diskgroup = diskgroup;
             this.zp = zp;
             // we return after we get one in our possessor set
             this.return_after_one = params_handle_possessor;
             this.possessors = new HashSet<String>();
             
             String s = "";   
             for (String uid : params_possessors) 
             {
                possessors.add(uid);
                s += uid + " ";
             }
             
             log.debug("findnode callback for specific peers, looking for one of these peers: " + s);
         }
         
         // todo:  make sure we don't pick up duplicate peers in the diskgroup zen file   
         private boolean checkduplicatepeer() 
         {
            return false;   
         }

         public Ret call() 
         {
            // run through our attached list to see if this is a duplicate peer or not
            if (checkduplicatepeer()) 
            {
               return null;
            }
            
            // if not, connect with them and learn more about this peer.
            // makes a list of zospeer objects that we can sort on...
            zospeer peer = new zospeer();
            peer.node = n;
            log.debug("Got findnode response for diskgroup peer: " + n.displayname);
            Ret ret = zutils.getapproute(log, platform, ac, diskgroup, n, mydisplayname, myemail, myzenuid);
            if (ret != null) 
            {
               return ret;
            }
            ret = getzospeerinfo(diskgroup, n, peer);
            if (ret != null) 
            {
               return ret;
            }
            
            synchronized (zp) 
            {
               zp.put(n.zenuid, peer);
            }
            
            // handle_possessor - have we been found, stop searching?
            if (return_after_one) 
            {
               if (possessors.contains(n.zenuid)) 
               {
                  log.info("We found a peer in our possessor list, stopping search for peers, found: " + n.zenuid);
                  stopsearching();
               }
            }
            
            // continue on
            return null;
         }
      }
      
      // for collecting enough peers to write the requested number of copies to
      public Ret collect_specific_peers_write(String diskgroup, int peer_count_needed, int timeout)
      {
         if (ac == null) 
         {
            return Ret.r(log, "Initialization error, ac not set in collect specific peers.");
         }

         log.info("Peer maintainer specific peers write, requesting a list of diskgroup peers for diskgroup: " + diskgroup);
         
         HashMap<String, zospeer> findnode_diskgroup_responses = new HashMap<String, zospeer>();
         findnodecallback_diskgroup_peers_count callback = new findnodecallback_diskgroup_peers_count(diskgroup, peer_count_needed, findnode_diskgroup_responses);
         Ret ret;
         synchronized (ac) 
         {
            ac.setgroupname(diskgroup);
            ret = zutils.findgroupnodes(log, ac, callback, timeout, false);
         }
         
         if (ret != null)
         {
            return Ret.r(log, "Error finding group peers for diskgroup: " + diskgroup + " error: " + ret.geterrmsg());
         }
         
         // the callback filled up the responses map with zospeer entries, replace the diskgroup's peers with them
         synchronized (diskgroupmap)
         {
            diskgroupmap.remove(diskgroup);   
            diskgroupmap.put(diskgroup, findnode_diskgroup_responses);
         }
         
         return null;
      }
      
      class findnodecallback_diskgroup_peers_count extends findnodecallback
      {
         private String diskgroup;
         private HashMap<String, zospeer> zp;   
         private int peer_count_needed;
         private int peer_count_found;
         
         public findnodecallback_diskgroup_peers_count(String diskgroup, int params_peer_count_needed, HashMap<String, zospeer> zp) 
         {
             super();
             this.diskgroup = diskgroup;
             this.zp = zp;
             this.peer_count_needed = params_peer_count_needed;
             this.peer_count_found = 0;
             
             log.debug("findnode callback for count needed peers, looking for " + peer_count_needed + " peers.");
         }
         
         // todo:  make sure we don't pick up duplicate peers in the diskgroup zen file
         private boolean checkduplicatepeer() 
         {
            return false;  
         }

         public Ret call() 
         {
            // run through our attached list to see if this is a duplicate peer or not
            if (checkduplicatepeer()) 
            {
               return null;
            }
            
            // if not, connect with them and learn more about this peer.
            // makes a list of zospeer objects that we can sort on...
            zospeer peer = new zospeer();
            peer.node = n;
            log.debug("Got findnode response for diskgroup peer: " + n.displayname);
            
            Ret ret = zutils.getapproute(log, platform, ac, diskgroup, n, mydisplayname, myemail, myzenuid);
            if (ret != null) 
            {
               return ret;
            }
            ret = getzospeerinfo(diskgroup, n, peer);
            if (ret != null) 
            {
               return ret;
            }
            
            synchronized (zp) 
            {
               zp.put(n.zenuid, peer);
            }
            
            peer_count_found++;
            log.debug("found peer " + n.zenuid + " in diskgroup " + diskgroup + " found " + peer_count_found + "/" + peer_count_needed);
                  
            if (peer_count_found >= peer_count_needed) 
            {
               log.info("We found enough peers to write to, stopping search for peers, found " + peer_count_found + " peers.");
               stopsearching();
            }
            
            // continue on
            return null;
         }
      }
      
   }
   
   public ZOSServer(PlatformJava p, IOLogger l, PasswordCache params_passcache) 
   {
      platform = p;
      log = l;
      ac = null;
      passcache = params_passcache;
      peermaintainerthread = null;
      pm = new PeerMaintainer();
   }
   
   public void setac(AppConnection params_ac) 
   {
      ac = params_ac;
   }
   
   public void setos(ObjectStore params_os) 
   {
      os = params_os;   
   }
   
   public void kickpeermaintainer() 
   {
      pm.kick();
   }
   
   public boolean is_ready() 
   {
      // if we have a diskgroup map, then we are good to go
      // here we want to do a transaction on local storage to see if it's operating okay
      if (diskgroupmap != null) 
      {
         return true;
      }
      
      return false;
   }
   
   private Ret get_zos_remote_block_data_path_and_file(ArrayList<String> paths) 
   {
      String zospath = ZOSTools.getzospath(platform);
      String basepath = zospath + "data/";
      new java.io.File(basepath).mkdirs();
      String f = basepath + "zendemicobjectstoreremoteblocks.data";
      paths.clear();
      paths.add(basepath);
      paths.add(f);
      return null;
   }
   
   private Ret get_total_available_storage_for_use_in_bytes(ArrayList<Long> available) 
   {
      ArrayList<String> paths = new ArrayList<String>();
      Ret ret = get_zos_remote_block_data_path_and_file(paths);
      if (ret != null) 
      {
         return ret;
      }
      String basepath = paths.get(0);
      
      available.clear();
      
      // TODO:  add cross platform calculation
      java.io.File file = new java.io.File(basepath);
      
      // TODO: remove hardcoded 80% useable amount.
      long availablestorageforuse = 0;
      
      try 
      {
         long totalspace = file.getTotalSpace();
         availablestorageforuse = (totalspace * ZOSDefs.USABLE_SPACE_PERCENTAGE) / 100;
         available.add(availablestorageforuse);
      }
      catch (Throwable t) 
      {
         return Ret.r(log, "Exception getting storage info for: " + basepath + " errmsg: " + t.getMessage());
      }
      
      return null;
   }
   
   public Ret start_backing_data_store(ArrayList<stree_iv> streelist) 
   {
      ArrayList<Long> list = new ArrayList<Long>();
      Ret ret = get_total_available_storage_for_use_in_bytes(list);
      if (ret != null) 
      {
         return ret;
      }
      long availablestorageforuse = list.get(0);
      
      // calculate size of block we'll use
      // our hash will be the resultant hash size.
      // temporary initial hash
      byte[] tempbarray = new byte[1];
      byte[] hashbytes = zutils.hashbytearray(log, tempbarray);
      int k, vsize, hashsize;
      hashsize = hashbytes.length;
      
      log.debug("block storage hash key is " + hashsize + " bytes");
      
      // key size, value size, and nodes per block will determine how big our file will be.
      k = NODE_SIZE_BYTES;
      vsize = NODE_SIZE_BYTES;
      
      ByteableByteArray ksizeobj = new ByteableByteArray(hashbytes);
      ByteableByteArray vsizeobj = new ByteableByteArray(new byte[vsize]);
      
      int nodesperblock = NODES_PER_BLOCK;
      ArrayList<Integer> intlist = new ArrayList<Integer>();
      Ret sizeret = stree_iv.calculate_block_size(log, ksizeobj, vsizeobj, hashsize, vsize, nodesperblock, intlist);
      if (sizeret != null) 
      {
         return Ret.r(log, "can't calculate block size: " + sizeret.geterrmsg());
      }
      
      int blocksize = intlist.get(0);
      
      ArrayList<String> filelist = new ArrayList<String>();
      Ret fileret = get_zos_remote_block_data_path_and_file(filelist);
      if (fileret != null) 
      {
         return fileret;
      }
      String f = filelist.get(1);
      
      log.debug("zos remote block data store stree filename: " + f);
      
      // blockstore needs to know blocksize
      file_store iv = new file_store(log, f, availablestorageforuse, blocksize, NODES_PER_BLOCK);
      stree_iv sti = new stree_iv(log, iv, hashsize, k, NODES_PER_BLOCK, blocksize, ksizeobj, vsizeobj);
      
      Ret startret = sti.startup();
      if (startret != null) 
      {
         return Ret.r(log, "can't init stree: " + startret);
      }
      
      streelist.clear();
      streelist.add(sti);
      
      return null;
   }
   
   public Ret gozenserver(SpongeMain sp) 
   {
      log.debug("Starting zos zen server...");

      myemail = platform.getemail();
      myzenuid = platform.getUID(log);
      mydisplayname = platform.getdisplayname();
      
      diskgroupmap = new HashMap<String, HashMap<String, zospeer>>();
      
      // startup our stree so we can create a local storage conduit
      ArrayList<stree_iv> list = new ArrayList<stree_iv>();
      Ret strexret = start_backing_data_store(list);
      if (strexret != null) 
      {
         return strexret;
      }
      stree_iv strex = list.get(0);
      
      localstorage = new LocalStorage(platform, log, strex);
      Ret ret = localstorage.init();
      if (ret != null) 
      {
         strex.shutdown();
         return ret;   
      }
      sp.set_localstorage(localstorage);
      
      peermaintainerthread = new Thread(pm);
      peermaintainerthread.setName("peermaintainer");
      peermaintainerthread.start();
      
      // now go into a listening loop waiting for incoming commands
      int errcode = 0;
      while (errcode != -10) 
      {
         Ret commandret = handleservercommands(ac);
         errcode = commandret.geterrcode();
      }
      
      peermaintainerthread.interrupt();
      
      // and finally, terminate the localstorage and the backing store
      localstorage.deinit();
      
      // todo: do we need to close the localstorage before we do this?
      strex.shutdown();
      
      return null;   
   }
   
   private Ret handleservercommands(AppConnection ac) 
   {
      int errorcount = 0;
      
      while (true) 
      {
         Ret ret;
         
         // TODO:  is this okay to have in a loop, how much does creating these objects hurt us?
         node recnode = new node(log, "receivenode", "receivenode@node.example", "receivezenuid", 31540000);

         log.debug("Waiting for server command packet.");

         ArrayList<apppacket> recpacketenvs = new ArrayList<apppacket>();
         ret = recnode.receiveenvelope(ac, recpacketenvs, recnode.gettimeoutseconds(), false);
         if (ret != null) 
         {
            // TODO:  Terminate would be nice here, have socket return an error of -10.
            // TODO: do we need to change this to look for specific errors that can be recovered from, like
            // bad packet receives?
            return ret;
         }
         if (recpacketenvs.size() == 0) 
         {
            continue;   
         }
         
         Date zosrequestpackettime = new Date();
         
         apppacket recpacketenv = recpacketenvs.get(0);
         
         // TODO: Check to make sure we're suposed to allow access to this diskgroup
         
         String diskgroup = recpacketenv.getstring("envelopediskgroup");
         if (Utils.safetrim(diskgroup).length() == 0) 
         {
            return Ret.r(log, "Incoming zos remote command packet had no diskgroup to decrypt with. Dropping.");
         }
         
         ArrayList<String> passwords = new ArrayList<String>();
         ret = passcache.lookup_disk_group_password(diskgroup, passwords);
         if (ret != null) 
         {
            // TODO: respond and say we have no password.
            return ret;
         }
         String password = passwords.get(0);
         
         // the payload gives us the requesting node information so we can respond back to them
         ArrayList<apppacket> packets = new ArrayList<apppacket>();
         byte[] packetblob = recpacketenv.blob;
         ret = ac.unwrapenvelope(packetblob, packets, password);
         if (ret != null) 
         {
            // TODO: don't return, just wait for next envelope
            log.error("Unable to retreive request packet from client, possibly non matching password.");
            return ret;
         }
         
         apppacket recpacket = packets.get(0);
         log.debug("Got remote zos command request packet: " + recpacket.toString());
         log.debug("Got remote zos command request envelope: " + recpacketenv.toString());
         
         node returnnode = null;
         ArrayList<node> retnodelist = new ArrayList<node>();
         ret = preparereturnnode(recpacket, recpacketenv, retnodelist);
         if (ret != null) 
         {
            continue;
         }
         returnnode = retnodelist.get(0);
         
         String appname = recpacket.getstringn("an");
         if (!appname.equals("zos")) 
         {
            return Ret.r(log, "remote zos command request packet contained invalid appname: " + appname + " expected " + "zos");
         }
         Long requestidvalue = recpacket.getlong8("ari");
         if (requestidvalue == null) 
         {
            return Ret.r(log, "remote zos command request packet contained no request id.");  
         }
         long requestid = requestidvalue.longValue();
         // only the diskgroup whose password opened the envelope may be named inside it
         if (!recpacket.getstringn("gn").equals(diskgroup)) 
         {
            return Ret.r(log, "remote zos command request packet named diskgroup " + recpacket.getstringn("gn") + " but was sealed for diskgroup " + diskgroup);
         }
         
         if (recpacket.function.equals("getzospeerinfo")) 
         {
            ret = handle_getpeerinfo(requestid, returnnode, recpacket);
            if (ret != null) 
            {
               errorcount++;
            }
         }
         else if (recpacket.function.equals("zenwriteblocknew")) 
         {
            ret = handle_zenwriteblocknew(requestid, returnnode, recpacket);
            if (ret != null) 
            {
               errorcount++;
            }
         }
         else if (recpacket.function.equals("zenwriteblockreplace")) 
         {
            ret = handle_zenwriteblockreplace(requestid, returnnode, recpacket);
            if (ret != null) 
            {
               errorcount++;
            }
         }
         else if (recpacket.function.equals("zenreadblock")) 
         {
            ret = handle_zenreadblock(requestid, returnnode, recpacket);
            if (ret != null) 
            {
               errorcount++;
            }
         }
         else 
         {
            // reply we don't understand this command...
            errorcount++;
            log.error("Client command not recognized by server: " + recpacket.function);
            apprespond(ac, returnnode, requestid, "CommandNotRecognized", diskgroup, "Client sent a request we don't understand, check for software upgrade.", null);
         }

         // after more than five errors, who knows what this guy is trying to do
         if (errorcount > 5) 
         {
            log.error("Too many errors, we should blacklist this guy.");
            errorcount = 0;
         }
         
         long elapsedtime = (new Date()).getTime() - zosrequestpackettime.getTime();
      
         log.debug("zos remote command process time for function: " + recpacket.function + ", elapsed: " + elapsedtime + " ms.");
      }

   }
   
   private Ret preparereturnnode(apppacket recpacket, apppacket recpacketenv, ArrayList<node> list) 
   {
      String displayname = recpacket.getstringn("dn");
      if (displayname.length() == 0) 
      {
         return Ret.r(log, "apppacket for command request had no displayname.");
      }
      
      String email = recpacket.getstringn("em");
      if (email.length() == 0) 
      {
         return Ret.r(log, "apppacket for command request had no email.");
      }
      
      String clientzenuid = recpacket.getstringn("czu");
      if (clientzenuid.length() == 0) 
      {
         return Ret.r(log, "apppacket for command request had no clientzenuid.");
      }
      
      node returnnode = new node(log, displayname, email, clientzenuid, 300);
      
      String recroute = recpacketenv.getstringn("RB");
      if (recroute.length() == 0) 
      {
         return Ret.r(log, "envelope for command request had no routeback.");
      }
      
      Ret myret = returnnode.setrouteandapphop(recpacketenv);
      if (myret != null) 
      {
         return Ret.r(log, "Unable to set server send node apphop from envelope route: " + recpacketenv.toString());   
      }
      
      list.clear();
      list.add(returnnode);
      return null;
   }
   
   private Ret apprespond(AppConnection ac, node returnnode, Long requestid, String function, String diskgroup, String textresponse, byte[] longresponse) 
   {
      // need to fetch password
      Ret apret; 
      ArrayList<String> passwords = new ArrayList<String>();
      apret = passcache.lookup_disk_group_password(diskgroup, passwords);
      if (apret != null) 
      {
         return apret;
      }
      String password = passwords.get(0);
      
      apppacket sendpacket = new apppacket(log, password);
      
      sendpacket.function = function;
      
      if (requestid != null) 
      {
         sendpacket.add("ard", requestid.longValue());
      }
      
      if (textresponse != null) 
      {
         sendpacket.add("em", textresponse);
      }
      
      if (longresponse != null) 
      {
         sendpacket.blob = longresponse;
      }
      
      log.debug("sending response: " + sendpacket.toString());
      
      HashMap<String, Object> req = new HashMap<String, Object>();
      req.put("envelopediskgroup", diskgroup);
      
      Ret myret = returnnode.send(ac, sendpacket, req);
      if (myret != null) 
      {
         return myret;
      }
      
      return null;
   }
   
   private Ret handle_getpeerinfo(long requestid, node returnnode, apppacket recpacket) 
   {
      Ret ret;
      
      String diskgroup = recpacket.getstringn("gn");      
      
      log.debug("Got zos getpeerinfo request for diskgroup: " + diskgroup + " response id will be: " + requestid);
      ArrayList<String> passwords = new ArrayList<String>();
      ret = passcache.lookup_disk_group_password(diskgroup, passwords);
      if (ret != null) 
      {
         return ret;
      }
      String password = passwords.get(0);
      apppacket sendpacket = new apppacket(log, password);
      sendpacket.function = "getzospeerinfook";

      sendpacket.add("ard", requestid);
      
      ret = addpeerinfodata(sendpacket);
      if (ret != null) 
      {
         sendpacket.function = "getzospeerinfofail";
         log.error("Unable to get free or total space: " + ret.geterrmsg());
         sendpacket.add("em", "Unable to get available storage information.");
      }
      HashMap<String, Object> req = new HashMap<String, Object>();
      req.put("envelopediskgroup", diskgroup);
      ret = returnnode.send(ac, sendpacket, req);
      if (ret != null) 
      {
         return ret;
      }
      
      // we get the peer info from the incoming packet, since this is a two way exchange.
      Long spacevalue = recpacket.getlong8("getpeerinfofreespace");
      if (spacevalue == null) 
      {
         Ret.r(log, "Invalid response from zos get peer info request, no freespace.");
         return null;
      }
      long freespace = spacevalue.longValue();
      
      spacevalue = recpacket.getlong8("getpeerinfototalspace");
      if (spacevalue == null) 
      {
         Ret.r(log, "Invalid response from zos get peer info request, no totalspace.");
         return null;
      }
      long totalspace = spacevalue.longValue();
      
      String peerzosversion = recpacket.getstring("getpeerinfozosversion");
      String peerzoscapabilities = recpacket.getstring("getpeerinfozoscapabilities");
      
      log.debug("Got zos peer info in getpeerinfo request from: " + returnnode.displayname + " has " + Utils.prettydisknumber(freespace) + " free out of " + Utils.prettydisknumber(totalspace) + " total bytes available.");
      log.debug("zos peer version: " + peerzosversion + " capabilities: " + peerzoscapabilities);
      
      // need to update our hashmap
      String action;
      HashMap<String, zospeer> zp;
      // with a sync-able section...
      synchronized (diskgroupmap)
      {
         zp = diskgroupmap.get(diskgroup);
         
         if (zp == null) 
         {
            zp = new HashMap<String, zospeer>();
            diskgroupmap.put(diskgroup, zp);
            log.debug("Adding new diskgroup " + diskgroup + " to our diskgroup list.");
         }
      }
      
      // lock map while we update it
      synchronized (zp) 
      {
         zospeer peer = zp.get(returnnode.zenuid);
         action = "Updating ";
         if (peer == null) 
         {
            action = "Adding ";
            peer = new zospeer();
            zp.put(returnnode.zenuid, peer);
         }
         
         // update this guy's info
         peer.node = returnnode;
         peer.freespace = freespace;
         peer.totalspace = totalspace;
         peer.zosversion = peerzosversion;
         peer.zoscapabilities = peerzoscapabilities;
      
         log.debug(action + returnnode.displayname + " in diskgroup " + diskgroup);
      }
      
      return null;
   }
 
   // TODO:  implement handle zenwriteblockreplace
   private Ret handle_zenwriteblockreplace(long requestid, node returnnode, apppacket recpacket) 
   {
      return Ret.r(log, "not implemented yet.");
   }
   
   private Ret handle_zenwriteblocknew(long requestid, node returnnode, apppacket recpacket) 
   {
      Ret ret;
      
      String diskgroup = recpacket.getstringn("gn");
      if (diskgroup.length() == 0) 
      {
         return apprespond(ac, returnnode, requestid, "invalidrequest", diskgroup, "No diskgroup in packet for zenwriteblock.", null);
      }
      
      String zenwriteblocktransactionid = recpacket.getstringn("zenwriteblockparamtransactionid");
      if (zenwriteblocktransactionid.length() == 0) 
      {
         return apprespond(ac, returnnode, requestid, "invalidrequest", diskgroup, "No transactionid in packet for zenwriteblock.", null);
      }
      
      byte[] zenwriteblockhash = recpacket.getbytearray("zenwriteblockparamhash");
      if (zenwriteblockhash.length == 0) 
      {
         return apprespond(ac, returnnode, requestid, "invalidrequest", diskgroup, "No hash in packet for zenwriteblock.", null);
      }
      else if (zenwriteblockhash.length < ZOSDefs.MIN_HASH_LENGTH) 
      {
         // todo:  minimum hash size
         return apprespond(ac, returnnode, requestid, "invalidrequest", diskgroup, "Hash in packet for zenwriteblock too short", null);
      }
      else if (zenwriteblockhash.length > ZOSDefs.MAX_HASH_LENGTH) 
      {
         // todo:  max hash size
         return apprespond(ac, returnnode, requestid, "invalidrequest", diskgroup, "Hash in packet for zenwriteblock too long", null);
      }
      
      // limited to max block data size
      Integer actualsizevalue = recpacket.getint4("zenwriteblockparamactualsize");
      if (actualsizevalue == null) 
      {
         return apprespond(ac, returnnode, requestid, "invalidrequest", diskgroup, "No actual size in packet for zenwriteblock.", null);
      }
      int zenwriteblockactualsize = actualsizevalue.intValue();
      if (zenwriteblockactualsize == 0) 
      {
         return apprespond(ac, returnnode, requestid, "invalidrequest", diskgroup, "Can't store zero bytes.", null);
      }
      if (zenwriteblockactualsize < 0 || zenwriteblockactualsize > MAX_BLOCK_DATA_SIZE) 
      {
         return apprespond(ac, returnnode, requestid, "invalidrequest", diskgroup, "Actual size in packet for zenwriteblock exceeds max block data size.", null);
      }
      
      byte[] zenwriteblockbuffer = recpacket.blob;
      if (zenwriteblockbuffer == null) 
      {
         return apprespond(ac, returnnode, requestid, "invalidrequest", diskgroup, "No write buffer data in packet for zenwriteblock.", null);
      }
      if (zenwriteblockactualsize != zenwriteblockbuffer.length) 
      {
         return apprespond(ac, returnnode, requestid, "invalidrequest", diskgroup, "No write buffer data length doesn't match actualsize in packet for zenwriteblock.", null);
      }
      
      ret = localstorage.write_block_locally(zenwriteblocktransactionid, zenwriteblockhash, zenwriteblockactualsize, zenwriteblockbuffer);
      if (ret == null) 
      {
         return apprespond(ac, returnnode, requestid, "zenwriteblockok", diskgroup, null, null);
      }
      else if (ret.geterrcode() == LocalStorage.ERROR_DUPLICATE_TRANSACTION_ID) 
      {
         return apprespond(ac, returnnode, requestid, "zenwriteblockduplicatetransactionid", diskgroup, ret.getappmsg(), null);
      }
      else if (ret.geterrcode() == LocalStorage.ERROR_OUT_OF_SPACE) 
      {
         return apprespond(ac, returnnode, requestid, "zenwriteblockoutofspace", diskgroup, ret.getappmsg(), null);
      }
      else if (ret.geterrcode() == LocalStorage.ERROR_BLOCK_SIZE_MISMATCH) 
      {
         return apprespond(ac, returnnode, requestid, "zenwriteblocksizemismatch", diskgroup, ret.getappmsg(), null);
      }
      else 
      {
         return apprespond(ac, returnnode, requestid, "zenwriteblockfail", diskgroup, ret.geterrmsg(), null);
      }
   }
   
   
   // TODO: add reading by partial hash for verifying backup meta data
   
   
   private Ret handle_zenreadblock(long requestid, node returnnode, apppacket recpacket) 
   {
      Ret ret;
      
      String diskgroup = recpacket.getstringn("gn");
      if (diskgroup.length() == 0) 
      {
         return apprespond(ac, returnnode, requestid, "invalidrequest", diskgroup, "No diskgroup in packet for zenreadblock.", null);
      }
      
      byte[] zenreadblockhash = recpacket.getbytearray("zenreadblockparamhash");
      if (zenreadblockhash.length == 0) 
      {
         return apprespond(ac, returnnode, requestid, "invalidrequest", diskgroup, "No hash in packet for zenreadblock.", null);
      }
      else if (zenreadblockhash.length < ZOSDefs.MIN_HASH_LENGTH) 
      {
         // todo:  minimum hash size
         return apprespond(ac, returnnode, requestid, "invalidrequest", diskgroup, "Hash in packet for zenreadblock too short", null);
      }
      
      ArrayList<byte[]> rb = new ArrayList<byte[]>();
      ret = localstorage.read_block_locally(zenreadblockhash, rb);
      if (ret == null) 
      {
         byte[] zenblockdata = rb.get(0);
         return apprespond(ac, returnnode, requestid, "zenreadblockok", diskgroup, null, zenblockdata);
      }
      else if (ret.geterrcode() == LocalStorage.ERROR_BLOCK_RECORD_NOT_FOUND) 
      {
         return apprespond(ac, returnnode, requestid, "zenreadblockrecordnotfound", diskgroup, ret.getappmsg(), null);
      }
      else if (ret.geterrcode() == LocalStorage.ERROR_BLOCK_NOT_FOUND) 
      {
         return apprespond(ac, returnnode, requestid, "zenreadblocknotfound", diskgroup, ret.getappmsg(), null);
      }
      else if (ret.geterrcode() == LocalStorage.ERROR_CHECKSUM_MISMATCH) 
      {
         return apprespond(ac, returnnode, requestid, "zenreadblockchecksummismatch", diskgroup, ret.getappmsg(), null);
      }
      else 
      {
         return apprespond(ac, returnnode, requestid, "zenreadblockfail", diskgroup, ret.geterrmsg(), null);
      }
   }
   
   private Ret addpeerinfodata(apppacket p) 
   {
      Ret ret;
      ArrayList<Long> spaces = new ArrayList<Long>();
      ret = localstorage.getstorageinfo(spaces);
      if (ret != null) 
      {
         return ret;
      }
      
      Long freespace = spaces.get(0);      
      Long totalspace = spaces.get(1);
      
      // get our version and capabilities
      String zosversion = "20170915";
      String zoscapabilities = "|";
      
      p.add("getpeerinfofreespace", freespace);
      p.add("getpeerinfototalspace", totalspace);
      
      p.add("getpeerinfozosversion", zosversion);
      p.add("getpeerinfozoscapabilities", zoscapabilities);

      return null;
   }

   
   private Ret getzospeerinfo(String diskgroup, node peernode, zospeer peerentry) 
   {
      if (ac == null) 
      {
         return Ret.r(log, "Initialization error, ac not set in getzospeerinfo.");
      }

      Ret ret;
      
      // look up password for diskgroup
      ArrayList<String> passwords = new ArrayList<String>();      
      ret = passcache.lookup_disk_group_password(diskgroup, passwords);
      if (ret != null) 
      {
         return ret;
      }
      String password = passwords.get(0);
      
      apppacket sendpacket = new apppacket(log, password);
      
      long requestid = zutils.randomrequestid();
      sendpacket.function = "getzospeerinfo";
      
      // properly format the apppacket for sending to target
      setserverrequirements(sendpacket, requestid, diskgroup);
      log.debug("Sending get zos peer info request for: " + diskgroup + " to peer: " + peerentry.node.displayname);
      
      ret = addpeerinfodata(sendpacket);
      if (ret != null) 
      {
         return ret;
      }
      
      HashMap<String, Object> req = new HashMap<String, Object>();
      req.put("envelopediskgroup", diskgroup);
      ret = peernode.send(ac, sendpacket, req);
      if (ret != null) 
      {
         return ret;
      }
      
      // now we need to wait for the response back from this transaction and parse out the information
      log.debug("waiting for get zos peer info response from: " + peerentry.node.displayname);
      
      // now we wait for a response for this particular request id..
      ArrayList<apppacket> packets = new ArrayList<apppacket>();
      
      ret = ac.findpacketinenvelope(requestid, packets, password, ZOSDefs.ZOS_REQUEST_LONG_TIMEOUT_SECONDS);
      if (ret != null) 
      {
         return ret;
      }
      
      apppacket recpacket = packets.get(0);

      ret = recpacket.expectfunctionorerror("getzospeerinfook", "getzospeerinfofail");
      if (ret != null) 
      {
         return ret;
      }
      
      Long spacevalue = recpacket.getlong8("getpeerinfofreespace");
      if (spacevalue == null) 
      {
         return Ret.r(log, "Invalid response from zos get peer info request, no freespace.");
      }
      peerentry.freespace = spacevalue;
      
      spacevalue = recpacket.getlong8("getpeerinfototalspace");
      if (spacevalue == null) 
      {
         return Ret.r(log, "Invalid response from zos get peer info request, no totalspace.");
      }
      peerentry.totalspace = spacevalue;
      
      String zosversion = recpacket.getstring("getpeerinfozosversion");
      peerentry.zosversion = zosversion;
      
      String zoscapabilities = recpacket.getstring("getpeerinfozoscapabilities");
      peerentry.zoscapabilities = zoscapabilities;
      
      log.debug("Got zos peer info response from: " + peerentry.node.displayname + " " + Utils.prettydisknumber(peerentry.freespace) + " out of " + Utils.prettydisknumber(peerentry.totalspace) + " bytes available.");
      log.debug("zos peer version: " + zosversion + " capabilities: " + zoscapabilities);
      
      return null;
   }
   
   // sets our identity, the request id, app name and diskgroup in an outgoing request packet
   private void setserverrequirements(apppacket recpacket, long requestid, String diskgroup) 
   {
            recpacket.add("dn", mydisplayname);
            recpacket.add("em", myemail);
            recpacket.add("czu", myzenuid);
            recpacket.add("ari", requestid);
            recpacket.add("an", "zos");
            recpacket.add("gn", diskgroup);
   }
   
   // checks the data length before hashing it
   public Ret hashbytearray(byte[] blob, long size, ArrayList<byte[]> hashes) 
   {
      if (blob.length != size) 
      {
         return Ret.r(log, "Invalid request for hash, data size doesn't match specified data size: " + blob.length + "/" + size);
      }
      
      byte[] bytes = zutils.hashbytearray(log, blob);
      
      hashes.clear();
      hashes.add(bytes);
      
      return null;
   }
   
   public Ret client_read_block(String diskgroup, String regionpassword, byte[] hashbytes, ArrayList<String> posessors, int blockcompressedsize, ArrayList<byte[]> zenblock, ZOSLocalServer.StillTryingSenderThingInterface ststi) 
   {
      Ret ret = client_read_block_runner(diskgroup, regionpassword, hashbytes, posessors, blockcompressedsize, zenblock, ststi, ZOSDefs.ZOS_REQUEST_READ_OR_WRITE_TIMEOUT_SECONDS);
      if (ret == null) 
      {
         return ret;
      }
      else 
      {
         if (ret.geterrcode() != ZOSDefs.ERROR_NO_AVAILABLE_PEERS) 
         {
            return ret;
         }
         
         // assume: there are no peers with this searched for hash...
         ret = ststi.respond_stilltrying("Unable to read block from peer, starting slower retries.");
         if (ret != null) 
         {
            return ret;
         }
         removefrombadpeerslist(posessors);
         int retrycount = ZOSDefs.MAX_ZOS_REQUEST_RETRIES;
         for (int i=0; i<retrycount; i++)
         {
            // retry if there are no peers available with this hash, we may just now be joining the network and can get peers
            log.debug("No peers found with this diskgroup " + diskgroup + " for this hash " + Utils.maxout(Utils.bytestohexstring(hashbytes), 20) + " Collecting peers and trying again #"+ (i+1) + " of " + retrycount + " with a " + ZOSDefs.ZOS_REQUEST_LONG_TIMEOUT_SECONDS + " timeout.");
            if (i < 3) 
            {
               ret = pm.collect_specific_peers_read(diskgroup, posessors, ZOSDefs.PEERMAINTAINER_SHORT_TIMEOUT, true);
            }
            else 
            {
               ret = pm.collectpeers(ZOSDefs.PEERMAINTAINER_SHORT_TIMEOUT);
            }
            if (ret != null) 
            {
               return ret;
            }
            ststi.respond_stilltrying("Completed request for more group peers, attempting block read retry #" + (i+1));
            
            ret = client_read_block_runner(diskgroup, regionpassword, hashbytes, posessors, blockcompressedsize, zenblock, ststi, ZOSDefs.ZOS_REQUEST_LONG_TIMEOUT_SECONDS);
            if (ret == null) 
            {
               return ret;
            }
            else 
            {
               ststi.respond_stilltrying("Unable to read block from peer for retry #" + (i+1) + " Requesting more group peers.");
               removefrombadpeerslist(posessors);
            }
         }
      }
      
      return ret;
   }
   
   // returns 900 if there are no peers in the diskgroup with this hash
   public Ret client_read_block_runner(String diskgroup, String regionpassword, byte[] hashbytes, ArrayList<String> posessors, int blockcompressedsize, ArrayList<byte[]> zenblock, ZOSLocalServer.StillTryingSenderThingInterface ststi, int timeout_seconds) 
   {
      zenblock.clear();
      
      // todo: implement server information, like fastest response, etc, etc
      Ret ret;
      
      HashMap<String, zospeer> zp;
      // with a sync-able section...
      synchronized (diskgroupmap)
      {
         zp = diskgroupmap.get(diskgroup);
         if (zp == null) 
         {
            return Ret.r(log, ZOSDefs.ERROR_NO_AVAILABLE_PEERS, "Unable to find any peers for this diskgroup: " + diskgroup + ". Can't read block.");
         }
      }
      
      // read from a copy: while we wait on a peer, this server's own thread has to update the map and may have to answer us
      synchronized (zp) 
      {
         zp = new HashMap<String, zospeer>(zp);
      }
      
      // count read errors, so if every possessor says the block isn't there we report that instead
      int corruptfilecount = 0;
      int numberofpeerscontacted = posessors.size();
      
      synchronized (zp) 
      {
         int i=0;
         for (String zenuid : posessors) 
         {
            log.debug("Looking for hash " + Utils.maxout(Utils.bytestohexstring(hashbytes), 20) + " from zenuid " + zenuid);
            
            if (isonbadpeerlist(zenuid)) 
            {
               log.debug("zenuid " + zenuid + " is on the bad peer list, skipping.");
               continue;
            }
            
            zospeer peernode = zp.get(zenuid);
            if (peernode == null) 
            {
               log.debug("We're not attached to zenuid " + zenuid);
               
               ret = ststi.respond_stilltrying("Unable to read from peer, we're not attached to zenuid " + zenuid);
               if (ret != null) 
               {
                  return ret;
               }
               addtobadpeerlist(zenuid);
               continue;
            }
            
            log.debug("Sending read packet request to: " + peernode.node.displayname + " for hash: " + Utils.maxout(Utils.bytestohexstring(hashbytes), 20) + " peer " + (i+1) + " of " + zp.size());
            ArrayList<String> res = new ArrayList<String>();
            ret = sendreadrequesttothispeer(diskgroup, regionpassword, peernode, hashbytes, zenblock, timeout_seconds, res);
            if (ret != null) 
            {
               if (is_read_error(res)) 
               {
                  // not really an error, this guy just doesn't have what we want
                  corruptfilecount++;
               }
   
               // report read errors to the parent interface
               ststi.respond_stilltrying("Unable to read from peer: " + peernode.node.displayname + ": " + ret.geterrmsg());
               addtobadpeerlist(zenuid);
   
               // we don't abort on one guy not working, we try the other guys, who probably have the data.
               continue;
            }
            
            // TODO:  compress/uncompress block, for now, send same number of bytes back?
            // TODO: figure out where we should handle what happens if we get back bad data from one of the  peers.  Maybe set a flag that we wrote something to the datahandler and if we fail the next  loop we need to restore from backup?
            if (zenblock.get(0).length != blockcompressedsize) 
            {
               String ts = "We got back a compressed block of data from " + peernode.node.displayname + " who's size: " + zenblock.get(0).length + " doesn't match what we were expecting: " + blockcompressedsize + " Trying another peer.";
               log.error(ts);
               
               ststi.respond_stilltrying(ts);
               addtobadpeerlist(zenuid);
               zenblock.clear();
   
               continue;
            }
            
            // got the block
            return null;
         }
      }
      
      // if this request just isn't stored on this diskgroup any longer
      if (corruptfilecount == numberofpeerscontacted) 
      {
         return Ret.r(log, ZOSDefs.ERROR_DATA_NOT_AVAILABLE, "All " + numberofpeerscontacted + " responded but all had read errors, the block is no longer available..");
      }
      
      return Ret.r(log, ZOSDefs.ERROR_NO_AVAILABLE_PEERS, "No peers responded with requested block. Try later when more peers may be available.");
   }
   
   public Ret client_read_block_all_copies(String diskgroup, String regionpassword, byte[] hashbytes, ArrayList<String> posessors, int blockcompressedsize, ArrayList<byte[]> zenblocklist, ZOSLocalServer.StillTryingSenderThingInterface ststi) 
   {
      zenblocklist.clear();
      
      // attempt to read just from the current posessors
      // if one is unavailable, perhaps all are.. so collect new peers
      removefrombadpeerslist(posessors);
      
      Ret ret = client_read_block_all_copies_runner(diskgroup, regionpassword, hashbytes, posessors, blockcompressedsize, zenblocklist, ststi, ZOSDefs.ZOS_REQUEST_READ_OR_WRITE_TIMEOUT_SECONDS);
      if (ret == null) 
      {
         return ret;
      }
      else 
      {
         if (ret.geterrcode() != ZOSDefs.ERROR_NO_AVAILABLE_PEERS) 
         {
            return ret;
         }
         
         // assume: there are no peers with this searched for hash...
         log.debug("No peers found with this diskgroup " + diskgroup + " for this hash " + Utils.maxout(Utils.bytestohexstring(hashbytes), 20) + " Collecting posessor peers and trying again with a " + ZOSDefs.ZOS_REQUEST_LONG_TIMEOUT_SECONDS + " timeout.");
         ret = pm.collect_specific_peers_read(diskgroup, posessors, ZOSDefs.PEERMAINTAINER_SHORT_TIMEOUT, false);
         if (ret != null) 
         {
            return ret;
         }
         
         ret = client_read_block_all_copies_runner(diskgroup, regionpassword, hashbytes, posessors, blockcompressedsize, zenblocklist, ststi, ZOSDefs.ZOS_REQUEST_LONG_TIMEOUT_SECONDS);
         if (ret == null) 
         {
            return ret;
         }
         else 
         {
            return ret;
         }
      }
   }   
   
   // returns 900 if there are no peers in the diskgroup
   public Ret client_read_block_all_copies_runner(String diskgroup, String regionpassword, byte[] hashbytes, ArrayList<String> posessors, int blockcompressedsize, ArrayList<byte[]> zenblocklist, ZOSLocalServer.StillTryingSenderThingInterface ststi, int timeout_seconds) 
   {
      zenblocklist.clear();
      
      // todo: implement server information, like fastest response, etc, etc
      Ret ret;
      
      HashMap<String, zospeer> zp;
      // with a sync-able section...
      synchronized (diskgroupmap)
      {
         zp = diskgroupmap.get(diskgroup);
         if (zp == null) 
         {
            return Ret.r(log, ZOSDefs.ERROR_NO_AVAILABLE_PEERS, "Unable to find any peers for this diskgroup: " + diskgroup + ". Can't read block.");
         }
      }
      
      // read from a copy: while we wait on a peer, this server's own thread has to update the map and may have to answer us
      synchronized (zp) 
      {
         zp = new HashMap<String, zospeer>(zp);
      }
      
      synchronized (zp) 
      {
         // TODO: could be threaded.
         int i = 0;
         for (String zenuid : posessors) 
         {
            log.debug("Looking for hash " + Utils.maxout(Utils.bytestohexstring(hashbytes), 20) + " from zenuid " + zenuid);
   
            zospeer peernode = zp.get(zenuid);
            if (peernode == null) 
            {
               log.debug("We're not attached to zenuid " + zenuid);
               
               continue;
            }
            
            log.debug("Sending read packet request to: " + peernode.node.displayname + " for hash: " + Utils.maxout(Utils.bytestohexstring(hashbytes), 20) + " peer " + (i+1) + " of " + zp.size());
            ArrayList<String> res = new ArrayList<String>();
            ArrayList<byte[]> searchdata = new ArrayList<byte[]>();
            ret = sendreadrequesttothispeer(diskgroup, regionpassword, peernode, hashbytes, searchdata, timeout_seconds, res);
            if (ret != null) 
            {
               // not an error, just try the other peers
               continue;               
            }
            
            // TODO:  compress/uncompress block, for now, send same number of bytes back?
            if (searchdata.get(0).length != blockcompressedsize) 
            {
               String ts = "We got back a compressed block of data from " + peernode.node.displayname + " who's size: " + searchdata.get(0).length + " doesn't match what we were expecting: " + blockcompressedsize + " Still trying other peers.";
               log.error(ts);
               
               continue;
            }
            
            zenblocklist.add(searchdata.get(0));
         }
      }
      
      return null;
   }   

   // returns true if the response function we got looks like a read error
   private boolean is_read_error(ArrayList<String> res) 
   {
      if (res.size() == 0) 
      {
         return false;
      }
      
      String s = res.get(0);
      
      if ((s.equals("zenreadblockrecordnotfound")) || (s.equals("zenreadblocknotfound")) || (s.equals("zenreadblockchecksummismatch") || s.equals("zenreadblockfail"))) 
      {
         return true;
      }
      
      return false;
   }
   
   private void removefrombadpeerslist(ArrayList<String> posessors) 
   {
      for (String zenuid : posessors) 
      {
         removefrombadpeerslist(zenuid);   
      }
   }
   
   private void addtobadpeerlist(String zenuid) 
   {
      log.debug("Adding to badpeer list: " + zenuid);
      
      if (zenuid == null) 
      {
         return;
      }
      
      synchronized (badpeers) 
      {
         if (badpeers.containsKey(zenuid) == true) 
         {
            return;   
         }
         badpeers.put(zenuid, new GregorianCalendar());
         
         // above a certain number of peers, lets start dropping off old peers.
         TreeMap<GregorianCalendar, String> tm = new TreeMap<GregorianCalendar, String>();
         for (Map.Entry<String, GregorianCalendar> entry : badpeers.entrySet())
         {
            tm.put(entry.getValue(), entry.getKey());
         }
         
         int peermax = ZOSDefs.MAX_BADPEER_LIST_SIZE;
         while (badpeers.size() > peermax) 
         {
            Map.Entry<GregorianCalendar, String> tme = tm.firstEntry();
            
            log.debug("badpeers list too big, removing: " + tme.getKey());
            badpeers.remove(tme.getValue());
            tm.remove(tme.getKey());
         }
         
         return;
      }
   }
   
   private boolean isonbadpeerlist(String zenuid) 
   {
      if (zenuid == null) 
      {
         return false;
      }
      
      synchronized (badpeers) 
      {
         if (badpeers.containsKey(zenuid) == true) 
         {
            log.debug("zenuid: " + zenuid + " is on badpeer list.");

            return true;
         }
      }
      
      return false;
   }
   
   private void removeallfrombadpeerslist() 
   {
      log.debug("Removing all from badpeer list.");
      
      synchronized (badpeers) 
      {
         badpeers.clear();
         return;
      }
   }
   
   private void removefrombadpeerslist(String zenuid) 
   {
      if (zenuid == null) 
      {
         return;
      }
      
      synchronized (badpeers) 
      {
         if (badpeers.containsKey(zenuid) == true) 
         {
            log.debug("Removing from badpeer list: " + zenuid);

            badpeers.remove(zenuid);
         }
      }
   }

   public Ret client_write_block(String diskgroup, String regionpassword, int copies_zenfile, byte[] hashbytearray, byte[] block, int actualsize, ArrayList<String> posessors, ZOSLocalServer.StillTryingSenderThingInterface ststi) 
   {
      // todo:  make sure to lock guids, if the posessor node dies during a write, we may lose that copy.
      
      Ret ret = client_write_block_runner(diskgroup, regionpassword, copies_zenfile, hashbytearray, block, actualsize, posessors, ZOSDefs.ZOS_REQUEST_READ_OR_WRITE_TIMEOUT_SECONDS, ststi);
      if (ret == null) 
      {
         return ret;
      }
      else 
      {
         if (ret.geterrcode() != ZOSDefs.ERROR_NO_AVAILABLE_PEERS) 
         {
            return ret;
         }
         
         // assume: there are no peers to write to in this diskgroup
         ret = ststi.respond_stilltrying("Unable to write block to any peer, starting slower retries.");
         if (ret != null) 
         {
            return ret;
         }
         
         removeallfrombadpeerslist();
         int retrycount = ZOSDefs.MAX_ZOS_REQUEST_RETRIES;
         for (int i=0; i<retrycount; i++)
         {
            // retry if there are no peers available, we may just now be joining the network and can get peers
            log.debug("No peers found with this diskgroup " + diskgroup + ". Collecting peers and trying again #"+ (i+1) + " of " + retrycount + " with a " + ZOSDefs.ZOS_REQUEST_LONG_TIMEOUT_SECONDS + " timeout.");
            if (i < 3) 
            {
               ret = pm.collect_specific_peers_write(diskgroup, copies_zenfile, ZOSDefs.PEERMAINTAINER_SHORT_TIMEOUT);
            }
            else 
            {
               ret = pm.collectpeers(ZOSDefs.PEERMAINTAINER_SHORT_TIMEOUT);
            }
            if (ret != null) 
            {
               return ret;
            }
            ststi.respond_stilltrying("Completed request for more group peers, attempting block write retry #" + (i+1));
            
            ret = client_write_block_runner(diskgroup, regionpassword, copies_zenfile, hashbytearray, block, actualsize, posessors, ZOSDefs.ZOS_REQUEST_LONG_TIMEOUT_SECONDS, ststi);
            if (ret == null) 
            {
               return ret;   
            }
            else 
            {
               ststi.respond_stilltrying("Unable to write block to any peer for retry #" + (i+1) + " Requesting more group peers.");
               
               removeallfrombadpeerslist();
            }
         }
      }
      
      return ret;
   }
   
   // returns 900 if there are no peers in the diskgroup to write to
   public Ret client_write_block_runner(String diskgroup, String regionpassword, int copies, byte[] hashbytearray, byte[] block, int actualsize, ArrayList<String> posessors, int timeout_seconds, ZOSLocalServer.StillTryingSenderThingInterface ststi) 
   {
      // TODO:  check the return packet to make sure it tagged our transactionid.
      String transactionid = zutils.world_unique_id();
      
      Ret ret;
      
      HashMap<String, zospeer> zp;
      // with a sync-able section...
      synchronized (diskgroupmap)
      {
         zp = diskgroupmap.get(diskgroup);
         if (zp == null) 
         {
            return Ret.r(log, ZOSDefs.ERROR_NO_AVAILABLE_PEERS, "Unable to find any peers for this diskgroup: " + diskgroup + ". Can't write block.");
         }
      }
      
      ArrayList<zospeer> listofpeers;

      synchronized (zp) 
      {
         listofpeers = new ArrayList<zospeer>(zp.values());
      }
      
      // sort the peers so they're in priority order
      Collections.sort(listofpeers);
      posessors.clear();
      
      // the iterator keeps track of which peer we're on across the passes
      Iterator<zospeer> iterator = listofpeers.iterator();
      
      int writtencopies = 0;
      while (writtencopies < copies) 
      {
         log.debug("writing more copies because we've only done " + writtencopies + " of " + copies);
         
         // we're going to loop to see if we need to write more copies if we haven't done the requested copies
         int copiesleft = copies - writtencopies;
         
         // start a threadedwriter for each copy still needed
         ArrayList<threadedwriter> writers = new ArrayList<threadedwriter>();
         
         for (int i=0; i<copiesleft; i++) 
         {
            log.debug("getting a peer to write remaining copy " + i + " of " + copiesleft);
            if (iterator.hasNext() == false) 
            {
               // well, we need more peers...
               log.debug("out of peers trying to write another copy. going to go get more.");
               break;
            }
            zospeer onepeer = iterator.next();
            
            if (isonbadpeerlist(onepeer.node.zenuid)) 
            {
               log.debug("zenuid: " + onepeer.node.zenuid + " is on the bad list, not trying to write to him.");
               continue;
            }
            else 
            {
               log.debug("starting a thread to write copy " + i + " to " + onepeer.node.displayname);
               threadedwriter th = new threadedwriter(log, diskgroup, regionpassword, transactionid, onepeer, hashbytearray, block, actualsize, timeout_seconds);
               writers.add(th);
               th.start();
            }
         }
      
         // when a thread succeeds, we add its peer as a posessor
         log.debug("waiting for copies threads to finish.");
         
         Iterator<threadedwriter> writeriterator = writers.iterator();
         while (writeriterator.hasNext()) 
         {
            threadedwriter writer = writeriterator.next();
            ret = writer.join();
            if (ret == null) 
            {
               writtencopies++;
               posessors.add(writer.peer.node.zenuid);   
            }
         }
         
         // if we couldn't find a new guy to donate a copy to, we'll get stuck here, so stop once we're out of peers
         if (iterator.hasNext() == false) 
         {
            break;
         }
      }
      
      if (writtencopies < copies) 
      {
         String ts = "First wave to write yielded an insufficent number of diskgroup peers to write " + copies + " copies";
         log.debug(ts);
         ret = ststi.respond_stilltrying("Unable to write block: " + ts);
         if (ret != null) 
         {
            return ret;   
         }
               
         return Ret.r(log, ZOSDefs.ERROR_NO_AVAILABLE_PEERS, "Not enough available peers to write " + copies + " copies.");
      }
      
      return null;
   }
   
   
   public class threadedwriter extends QuickThread
   {
      private String diskgroup;
      private String diskgrouppassword;
      private String transactionid;
      private zospeer peer;
      private byte[] hashbytearray;
      private byte[] writebuffer;
      private int actualsize;
      private int timeout;
      
      public threadedwriter(IOLogger log, String params_diskgroup, String params_password, String params_transactionid, zospeer params_peer, byte[] params_hashbytearray, byte[] params_block, int params_size, int params_timeout) 
      {
         super(log);
         
         diskgroup = params_diskgroup;
         diskgrouppassword = params_password;
         transactionid = params_transactionid;
         peer = params_peer;
         hashbytearray = params_hashbytearray;
         writebuffer = params_block;
         actualsize = params_size;
         timeout = params_timeout;
      }

      public Ret run() 
      {
         log.debug("Sending write packet request to: " + peer.node.displayname);
         return sendwriterequesttothispeer(diskgroup, diskgrouppassword, transactionid, peer, hashbytearray, writebuffer, actualsize, timeout);
      }
   }
   
   private Ret sendwriterequesttothispeer(String diskgroup, String password, String transactionid, zospeer peernode, byte[] hashbytearray, byte[] writebuffer, int actualsize, int timeout_seconds) 
   {
      if (ac == null) 
      {
         return Ret.r(log, "Initialization error, ac not set in sendwriterequesttothispeer.");
      }

      apppacket sendpacket = new apppacket(log, password);
      
      long requestid = zutils.randomrequestid();
      sendpacket.function = "zenwriteblocknew";
      
      // properly format the apppacket for sending to target
      setserverrequirements(sendpacket, requestid, diskgroup);
      
      log.debug("Sending zos write block request for: " + diskgroup + " to peer: " + peernode.node.displayname);

      sendpacket.add("zenwriteblockparamtransactionid", transactionid);
      sendpacket.add("zenwriteblockparamhash", hashbytearray);
      sendpacket.add("zenwriteblockparamactualsize", actualsize);
      sendpacket.blob = writebuffer;
      
      HashMap<String, Object> req = new HashMap<String, Object>();
      req.put("envelopediskgroup", diskgroup);

      Ret ret = peernode.node.send(ac, sendpacket, req);
      if (ret != null) 
      {
         return ret;
      }
      peernode.peerrollingaverage.start();
      
      // now we need to wait for the response back from this transaction and parse out the information
      log.debug("waiting for zos write block response from: " + peernode.node.displayname);
      
      // now we wait for a response for this particular request id..
      ArrayList<apppacket> packets = new ArrayList<apppacket>();
      
      ret = ac.findpacketinenvelope(requestid, packets, password, timeout_seconds);
      if (ret != null) 
      {
         // if we timed out, add them to the bad peer list.
         if (ret.geterrcode() == 110) 
         {
            log.debug("Peer timed out (" + timeout_seconds + " seconds) waiting for write response, adding them to bad peer list.");
            addtobadpeerlist(peernode.node.zenuid);
         }
         return ret;
      }

      log.debug("Rolling average delay for " + peernode.node.displayname + " is " + peernode.peerrollingaverage.get_rolling_average());
      
      // todo - just set a flag here instead of dither around
      if (peernode.peerrollingaverage.end_and_is_average_over(ZOSDefs.ZOS_REQUEST_PEER_ROLLING_AVERAGE_LIMIT_SECONDS)) 
      {
         ret = Ret.r(log,  "Peer's rolling average is over 5 seconds) waiting for write response, adding them to bad peer list.");
         addtobadpeerlist(peernode.node.zenuid);
         return ret;
      }
      
      apppacket recpacket = packets.get(0);

      ret = recpacket.expectfunction("zenwriteblockok");
      if (ret != null) 
      {
         return ret;
      }
      
      return null;
   }
   
   private Ret sendreadrequesttothispeer(String diskgroup, String password, zospeer peernode, byte[] hashbytearray, ArrayList<byte[]> blockdata, int timeout_seconds, ArrayList<String> res) 
   {
      res.clear();
      
      if (ac == null) 
      {
         return Ret.r(log, "Initialization error, ac not set in sendreadrequesttothispeer.");
      }

      apppacket sendpacket = new apppacket(log, password);
      
      long requestid = zutils.randomrequestid();
      sendpacket.function = "zenreadblock";
      
      // properly format the apppacket for sending to target
      setserverrequirements(sendpacket, requestid, diskgroup);
      
      sendpacket.add("zenreadblockparamhash", hashbytearray);
      
      log.debug("Sending zos read block request for: " + diskgroup + " to peer: " + peernode.node.displayname + " for hash: " + Utils.maxout(Utils.bytestohexstring(hashbytearray), 20));

      HashMap<String, Object> req = new HashMap<String, Object>();
      log.debug("Adding diskgroup: " + diskgroup + " to envelope of packet.");   
      req.put("envelopediskgroup", diskgroup);

      Ret ret = peernode.node.send(ac, sendpacket, req);
      if (ret != null) 
      {
         return ret;
      }
      
      // now we need to wait for the response back from this transaction and parse out the information
      log.debug("waiting for zos read block response from: " + peernode.node.displayname);
      
      // now we wait for a response for this particular request id..
      ArrayList<apppacket> packets = new ArrayList<apppacket>();

      ret = ac.findpacketinenvelope(requestid, packets, password, timeout_seconds);
      if (ret != null) 
      {
         return ret;
      }
      
      apppacket recpacket = packets.get(0);
      res.add(recpacket.function);
      
      // TODO:  Fork on expectfunctioncall and return different errors for different calls
      ret = recpacket.expectfunction("zenreadblockok");
      if (ret != null) 
      {
         return ret;
      }
   
      byte[] blob = recpacket.blob;
      if (blob == null) 
      {
         return Ret.r(log, "Got read block back okay, but no blob data in response packet.");
      }
      
      blockdata.add(blob);
      
      return null;
   }

   public Ret list_peers(String diskgroup, HashMap<String, Object> somepeers) 
   {
      somepeers.clear();
   
      // get our diskgroup peers
      HashMap<String, zospeer> peers;
      synchronized (diskgroupmap) 
      {
         peers = diskgroupmap.get(diskgroup);
         if (peers == null) 
         {
            peers = new HashMap<String, zospeer>();
         }
      }
      
      synchronized (peers) 
      {
         for (zospeer peer : peers.values()) 
         {
            String mystring = Utils.spacepad("zen version: " + peer.zosversion, 25);
            mystring += Utils.spacepad(Utils.prettydisknumber(peer.freespace), 10);
            mystring += " free of ";
            mystring += Utils.spacepad(Utils.prettydisknumber(peer.totalspace), 10);
            mystring += " total.";
            somepeers.put(peer.node.displayname, mystring);
         }
      }
      
      return null;
   }
   
}
