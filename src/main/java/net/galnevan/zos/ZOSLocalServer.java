/*
 * Runs a command server that listens only on the loopback address for a local object-store peer.
 * An instance built without a socket binds the port read from the datastore and accepts
 * connections on its own thread. Each accepted connection gets a new instance that holds that
 * socket; its thread reads one packet at a time, dispatches on the packet's function name and
 * writes back one response packet. Handlers check fields, call the object store, bundle, sponge or
 * server objects, and record their result in a fresh Command that is sent unless the client asked
 * to quit. The static stop flag is shared by the listener and every client instance, so stop()
 * ends each loop at its next check. Long operations can send interim "fstilltrying" packets on the
 * same socket before the final response.
 */
package net.galnevan.zos;

import io.utils.IOLogger;
import io.utils.Packet;
import io.utils.Ret;
import io.utils.Utils;

import java.net.InetSocketAddress;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import net.galnevan.zos.bundle.Bundle;
import net.galnevan.zos.sponge.SpongeMain;
import net.galnevan.zutils;

public class ZOSLocalServer implements Runnable {
    private IOLogger log;

    private Thread thread;

    /**
     * Static, so one flag covers the listener and all client instances. stop() sets it and the
     * listener constructor clears it. Loops test it only between accepts or packets, so a thread
     * blocked in a read sees it only after that read returns.
     */
    private static boolean stopflag;

    private SocketChannel clientsocket;   // used now by clients but null by the listener

    private ObjectStore os;
    private ZOSDataStore datastore;
    private ZOSServer zos;
    /**
     * Set by listenup(); stays 0 until start() has run.
     */
    private int listenport = 0;

    private ServerSocketChannel acceptsocket = null;

    private SpongeMain sponge;

    /**
     * Builds the listener role: with no client socket, run() takes the accept loop. Clearing the
     * shared stop flag here lets a listener built after an earlier stop() run again.
     */
    public ZOSLocalServer(IOLogger l, ZOSDataStore ds, ObjectStore o, ZOSServer z, SpongeMain sp) {
        super();
        this.log = l;
        this.os = o;
        this.zos = z;
        this.datastore = ds;
        this.sponge = sp;
        this.acceptsocket = null;
        thread = null;
        stopflag = false;
    }

    /**
     * Builds a client-session role for one accepted connection, sharing the listener's logger,
     * stores, server and sponge. The stop flag is left as it is, so a pending stop is not undone
     * by a new connection.
     */
    public ZOSLocalServer(IOLogger l, ZOSDataStore ds, ObjectStore o, ZOSServer z, SpongeMain sp, SocketChannel cs) {
        super();
        this.log = l;
        this.os = o;
        this.zos = z;
        this.datastore = ds;
        this.sponge = sp;
        this.acceptsocket = null;
        thread = null;
        clientsocket = cs;
    }

    /**
     * Binds before starting the thread, so accept() never runs on a null channel. Returns null on
     * success, or a Ret describing the failure. If the thread cannot start, cleanup() releases the
     * bound port.
     */
    public Ret start() {
        try {
            Ret r;
            r = this.listenup();
            if (r != null)
                return r;
            log.debug("Starting local acceptor thread.");
            thread = new Thread(this);
            thread.setName("localaccept");
            thread.start();
        } catch (Throwable e) {
            this.cleanup();
            return Ret.r(log,"Error starting local server thread: " + e.getMessage());
        }
        return null;
    }

    private Ret listenup() {
        log.debug("Binding to local listen ports for OS server...");
        String ls;
        ls = datastore.get_key_value_value_default("listenport", "8686");

        this.listenport = Utils.val(ls,ZOSDefs.DEFAULT_LISTEN_PORT);

        try {
            log.debug("Opening listen socket on port " + this.listenport);
            this.acceptsocket = ServerSocketChannel.open();
            // Blocking mode makes accept() wait in the listener thread rather than return null
            // when no connection is pending.
            this.acceptsocket.configureBlocking(true);
            this.acceptsocket.socket().bind(new InetSocketAddress("127.0.0.1", this.listenport));   // local clients only
        } catch (Throwable e) {
            try {
                if (acceptsocket != null)
                    this.acceptsocket.close();
            } catch (Throwable eignore) {}
            return Ret.r(log,"Unable to bind to port: " + ls + " Error: " + e.getMessage());
        }
        return null;
    }

    /**
     * Closes the listen socket and the client socket in separate try blocks, so a failure closing
     * one still lets the other close. Nulling both fields makes later calls no-ops, which matters
     * because a client session can reach this more than once on the same exit path.
     */
    private void cleanup() {
        try {
            if (acceptsocket != null)
                this.acceptsocket.close();
        } catch (Throwable e) {
            log.error("Unable to close server listen socket: " + e.getMessage());
        }
        this.acceptsocket = null;
        try {
            if (clientsocket != null)
                this.clientsocket.close();
        } catch (Throwable e) {
            log.error("Unable to close client socket: " + e.getMessage());
        }
        this.clientsocket = null;
    }

    /**
     * Sets the flag before closing the socket. The blocked accept() then throws, the catch block
     * logs and sleeps 1000 ms, and the next pass sees the flag and breaks, so join() can wait
     * about a second. Only the listener thread is joined; client threads leave at their own next
     * flag check.
     */
    public void stop() {
        log.debug("Stopping local server thread and all client threads.");

        stopflag = true;
        if (thread == null)   // nothing to do
            return;

        try {
            log.debug("Waiting for thread to end.");
            cleanup();    // closing the listen socket ends the blocking accept
            thread.join();
            log.debug("Local server thread finished.");
        } catch (Throwable e) {
            log.error("Error joining on local server thread: " + e.getMessage());
        }
    }

    /**
     * The role is chosen by whether a client socket was passed to the constructor.
     */
    public void run() {
        if (clientsocket == null)
            runlistenthread();
        else
            runclientthread();
    }

    private void runlistenthread() {
        while (true) {
            try {
                if (stopflag) {
                    log.debug("Stop request flag set, exiting listener thread.");
                    this.cleanup();
                    break;
                }
                log.debug("Blocking on accept.");
                // In blocking mode this waits until a client connects, or throws once the socket
                // is closed by stop().
                SocketChannel socketChannel = acceptsocket.accept();

                log.info("Accepted connection on port: " + acceptsocket.socket().getLocalPort());
                // Each connection gets its own instance and thread, but all of them share the same
                // os, zos, datastore and sponge objects. Calls into those objects can therefore
                // arrive from several client threads at once.
                ZOSLocalServer client = new ZOSLocalServer(log,datastore,os,zos,sponge,socketChannel);
                try {
                    log.debug("Starting client handler thread.");
                    Thread thread = new Thread(client);
                    thread.setName("clientthread");
                    thread.start();
                } catch (Throwable e) {
                    // If the handler thread cannot start, closing the accepted socket makes the
                    // client see a hang-up instead of waiting for a reply.
                    client.cleanup();
                    log.error("Error starting local client thread: " + e.getMessage());
                }
            } catch (Throwable e) {
                // a failed accept is logged and we keep going after a short pause, so one bad accept
                // doesn't take down the whole peer. A stop request is picked up on the next pass.
                log.info("Error from accept. Error: " + Utils.getcause(e) + " " + e.getMessage());
                // The pause keeps an accept that fails over and over from spinning the CPU.
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException i) {       // someone else doesn't want us sleeping - then try again right away
                }
            }
        }
    }

    /**
     * Holds per-packet working state: the quit request, the read buffer, the response to send, a
     * map for list results and the interim-reply sender. A new one is built for every packet, so
     * nothing carries over between commands.
     */
    public class Command {
        public boolean quit = false;
        public byte[] data;

        /**
         * Starts as an empty Packet so get_metadata can fill it directly. Most handlers replace it
         * with a "fok" or "ferr" packet.
         */
        public Packet response;

        /**
         * Filled by the list calls and then copied flat into the response's datapile.
         */
        public HashMap<String, Object> hash;

        public ZOSLocalServer.StillTryingSenderThingInterface stilltryingsender;


        public Command() {
            super();
            response = new Packet(log);
            hash = new HashMap<String, Object>();
        }

        /**
         * Generic failure reply: function "ferr", with the message under "em".
         */
        public Packet make_error_packet(String em) {
            Packet p = new Packet(log);
            p.function = "ferr";
            p.add("em",em);
            return p;
        }

        /**
         * Same layout as the error packet, but the caller chooses the function name, for example
         * "fnotfound".
         */
        public Packet make_special_error_packet(String f, String em) {
            Packet p = new Packet(log);
            p.function = f;
            p.add("em",em);
            return p;
        }

        /**
         * Success reply with no fields. Handlers add outputs to its datapile or blob afterwards.
         */
        public Packet make_successful_packet_response() {
            Packet p = new Packet(log);
            p.function = "fok";
            return p;
        }
    }

    /**
     * Handles one client session: read one packet, process it, log the elapsed time in
     * milliseconds, and repeat. It ends on the stop flag, a hang-up, a quit command or any
     * exception; the finally block closes the socket in every case.
     */
    private void runclientthread() {
        try {
            // Logs "waiting" once per command, not again on each retry after a failed read.
            boolean printwait = true;
            while (true) {
                if (stopflag) {
                    log.debug("Stop request flag set, exiting client thread.");
                    this.cleanup();
                    return;
                }
                if (printwait)
                    log.debug("Waiting for local client zos command.");
                printwait = false;

                ArrayList<Packet> pa = new ArrayList<Packet>();
                // Asks for one packet; pa is filled only when the returned Ret is null. Error code
                // 309 is treated as the client closing the connection. Any other read error loops
                // back and reads again.
                Ret r = zutils.blockreadpacket(log,clientsocket,pa,1);
                if (r != null) {
                    if (r.geterrcode() == 309) {     // client closed the connection
                        log.debug("Client hung up on us, exiting client thread.");
                        this.cleanup();
                        return;
                    }
                    continue;
                }
                Packet p = pa.get(0);
                Date start = new Date();
                printwait = true;
                Command cmd = new Command();
                Ret pcret = process_command(cmd,p);
                long elapsed = (new Date()).getTime() - start.getTime();
                log.debug("zos local command process time for function: " + p.function + ", elapsed: " + elapsed + " ms.");
                // A non-null result here means only that sending the response failed. It is logged
                // and the session keeps reading.
                if (pcret != null) {
                    log.error("Error processing client command: " + pcret.geterrmsg() + ". Waiting for another...");
                    continue;
                }
                // command processed fully -- see if client wants to quit.
                if (cmd.quit) {
                    log.debug("Client session ending cleanly.");
                    // Leaving here still runs the finally block, which closes the client socket.
                    return;
                }
            }
        } catch (Throwable e) {
            log.error("Error while processing requests for client session. Error: " + Utils.getcause(e) + " " + e.getMessage() + " --> " + Utils.getstacktrace(e));
            return;
        }
        finally {

            // Also runs after the stop-flag and hang-up paths, which have already cleaned up. The
            // second call does nothing because both socket fields are null by then.
            this.cleanup();
            log.info("Exiting client thread.");
        }
    }

    /**
     * Any handler Ret, such as a failed field check or an unknown function, is turned into a
     * "ferr" packet. Many handlers instead store their own error packet and return null. A quit
     * sends nothing at all. The returned Ret reflects only send errors, so a handler failure still
     * counts as a processed command.
     */
    private Ret process_command(Command cmd, final Packet p) {
        Packet pf;
        // The sender writes on this instance's client socket, so interim packets reach the same
        // client ahead of the final reply.
        cmd.stilltryingsender = new StillTryingSenderThing();
        Ret r = switch_cmd(p,cmd);
        if (r != null)
            pf = cmd.make_error_packet(r.geterrmsg());
        else
            pf = cmd.response;
        if (cmd.quit)
            return null;
        r = sendresponse(pf);
        return r;           // see if errors when sending response packet.
    }

    /**
     * Serializes the packet and writes it as one data block on the client socket. It is public
     * because StillTryingSenderThing also sends through it. A null packet is replaced by an error
     * packet, so the client always gets some reply.
     */
    public Ret sendresponse(Packet pf) {
        if (pf == null) { // should NEVER happen but just in case!!
            pf = new Command().make_error_packet("Unable to generate response from processed command.");
        }
        Ret r;
        byte[] pfb = pf.serialize_data();
        r = zutils.senddatablock(log,clientsocket,pfb,100);
        if (r != null) {
            log.error("Error sending response packet: " + r.geterrmsg());
            return r;
        }
        return null;
    }

    /**
     * Matches the function name exactly and with case sensitivity, returning the handler's Ret
     * unchanged. "quit" only sets the flag, and process_command then skips the reply. A name not
     * listed yields a Ret that process_command sends as "ferr" with "Unrecognized function:
     * <name>".
     */
    private Ret switch_cmd(final Packet p, Command cmd) {
        if (p.function.equals("quit")) {
            log.debug("Got quit command.");
            cmd.quit = true;
            return null;
        } else if (p.function.equals("read")) {
            return process_read(p,cmd);
        } else if (p.function.equals("getmetadata")) {
            return process_get_metadata(p,cmd);
        } else if (p.function.equals("write")) {
            return process_write(p,cmd);
        } else if (p.function.equals("multiread")) {
            return process_multiread(p,cmd);
        } else if (p.function.equals("multiwrite")) {
            return process_multiwrite(p,cmd);
        } else if (p.function.equals("createobject")) {
            return process_create_object(p,cmd);
        } else if (p.function.equals("destroyobject")) {
            return process_destroy_object(p,cmd);
        } else if (p.function.equals("unmark")) {
            return process_unmark(p, cmd);
        } else if (p.function.equals("listgroups")) {
            return process_list_groups(p,cmd);
        } else if (p.function.equals("addgroup")) {
            return process_add_group(p,cmd);
        } else if (p.function.equals("removegroup")) {
            return process_remove_group(p,cmd);
        } else if (p.function.equals("listobjects")) {
            return process_list_objects(p,cmd);
        } else if (p.function.equals("listpeers")) {
            return process_list_peers(p,cmd);
        } else if (p.function.equals("refreshgroups")) {
            return process_refresh_groups(p,cmd);
        } else if (p.function.equals("bundle")) {
            return process_bundle(p,cmd);
        } else if (p.function.equals("unbundlelink")) {
            return process_unbundle_link(p,cmd);
        } else if (p.function.equals("destroybundle")) {
            return process_destroybundle(p,cmd);
        } else if (p.function.equals("spongeobjectstart")) {
            return process_spongeobjectstart(p,cmd);
        } else if (p.function.equals("spongeobjectstop")) {
            return process_spongeobjectstop(p,cmd);
        } else if (p.function.equals("spongestoragestart")) {
            return process_spongestoragestart(p,cmd);
        } else if (p.function.equals("spongestoragestop")) {
            return process_spongestoragestop(p,cmd);
        }

        // not a cmd we even recognize

        return Ret.r(log,"Unrecognized function: " + p.function);
    }

    /**
     * Requires non-empty odpdiskgroup, odpobjectid and bundlelink; an empty string counts as
     * missing. Errors from unbundle_link are returned as a Ret and sent as "ferr"; success sends a
     * bare "fok".
     */
    private Ret process_unbundle_link(Packet p, Command cmd) {
        Ret r;
        Bundle b;

        b = new Bundle(log,os,  cmd.stilltryingsender);

        String dgname = p.getstringn("odpdiskgroup");
        if (dgname.length() == 0)
            return Ret.r(log,"No diskgroup name provided to bundle.");

        String objectid = p.getstringn("odpobjectid");
        if (objectid.length() == 0)
            return Ret.r(log,"No objectid provided to unbundle into.");

        String bundlelink = p.getstringn("bundlelink");
        if (bundlelink.length() == 0)
            return Ret.r(log,"No link was provided to unbundle.");


        r = b.unbundle_link(dgname,bundlelink,objectid);
        if (r != null)
            return r;

        cmd.response = cmd.make_successful_packet_response();
        return null;
    }


    /**
     * bundle_up reports the created link through retlist. When it returns null, this takes the
     * first element and returns it to the client under "bundlelinkout" in the "fok" datapile.
     */
    private Ret process_bundle(Packet p, Command cmd) {
        Ret r;
        Bundle b;

        b = new Bundle(log,os,  cmd.stilltryingsender);

        String dgname = p.getstringn("odpdiskgroup");
        if (dgname.length() == 0)
            return Ret.r(log,"No diskgroup name provided to bundle.");

        String objectid = p.getstringn("odpobjectid");
        if (objectid.length() == 0)
            return Ret.r(log,"No objectid name provided to bundle.");

        String bundleimagename = p.getstringn("bundleimagename");
        if (bundleimagename.length() == 0)
            return Ret.r(log,"No imagename name provided to bundle into.");

        ArrayList<String> retlist = new ArrayList<>();

        r = b.bundle_up(dgname,objectid,bundleimagename,retlist);
        if (r != null)
            return r;

        String bundlelinkout = retlist.get(0);

        cmd.response = cmd.make_successful_packet_response();
        cmd.response.datapile.put("bundlelinkout",bundlelinkout);   // putting returnval/out

        return null;
    }

    /**
     * Needs the disk group and bundle image name. Any destroybundle error reaches the client as
     * "ferr" through process_command.
     */
    private Ret process_destroybundle(Packet p, Command cmd) {
        Ret r;
        Bundle b;

        b = new Bundle(log,os,  cmd.stilltryingsender);

        String dgname = p.getstringn("odpdiskgroup");
        if (dgname.length() == 0)
            return Ret.r(log,"No diskgroup name provided to destroy bundle.");

        String bundleimagename = p.getstringn("bundleimagename");
        if (bundleimagename.length() == 0)
            return Ret.r(log,"No bundle image name provided for destroy bundle.");

        r = b.destroybundle(dgname,bundleimagename);
        if (r != null)
            return r;

        cmd.response = cmd.make_successful_packet_response();
        return null;
    }

    /**
     * objectid is required only when "all" is false. With all set, an empty objectid is passed
     * through and the sponge decides the scope. The result is a bare "fok" or, via the returned
     * Ret, a "ferr".
     */
    private Ret process_spongeobjectstart(Packet p, Command cmd) {
        Ret r;

        String dgname = p.getstringn("odpdiskgroup");
        if (dgname.length() == 0)
            return Ret.r(log,"No diskgroup name provided to sponge object.");

        String objectid = p.getstringn("odpobjectid");              // empty if "all".
        boolean all = Utils.safeboolean(p.getboolean("all"));
        if (!all) {
            // if not all then we must have a object
            if (objectid.length() == 0)
                return Ret.r(log,"No objectid name provided to sponge.");
        }

        r = sponge.sponge_object_on_demand(dgname,objectid,all);
        if (r != null)
            return r;

        cmd.response = cmd.make_successful_packet_response();
        return null;
    }

    /**
     * This and the next two handlers take no fields from the packet. Each forwards one on-demand
     * sponge call and replies "fok" when it returns null.
     */
    private Ret process_spongeobjectstop(Packet p, Command cmd) {
        Ret r;
        r = sponge.sponge_object_stop_on_demand();
        if (r != null)
            return r;

        cmd.response = cmd.make_successful_packet_response();
        return null;
    }

    private Ret process_spongestoragestart(Packet p, Command cmd) {
        Ret r;
        r = sponge.sponge_storage_start_on_demand();
        if (r != null)
            return r;

        cmd.response = cmd.make_successful_packet_response();
        return null;
    }

    private Ret process_spongestoragestop(Packet p, Command cmd) {
        Ret r;
        r = sponge.sponge_storage_stop_on_demand();
        if (r != null)
            return r;

        cmd.response = cmd.make_successful_packet_response();
        return null;
    }


    /**
     * Store failures are turned into a "ferr" packet right here and null is returned, so
     * process_command sends this packet unchanged. On success every entry list_groups put in
     * cmd.hash becomes a top-level datapile field.
     */
    private Ret process_list_groups(Packet p, Command cmd) {
        Ret r;

        r = os.list_groups(cmd.hash);
        if (r != null) {
            cmd.response = cmd.make_error_packet(r.geterrmsg());
            return null;
        }

        cmd.response = cmd.make_successful_packet_response();
        cmd.response.datapile.putAll(cmd.hash);
        return null;
    }

    /**
     * The refresh result is not checked, so the client always receives "fok".
     */
    private Ret process_refresh_groups(Packet p, Command cmd) {
        os.refresh_groups();

        cmd.response = cmd.make_successful_packet_response();
        return null;
    }

    /**
     * Password and hint must each be at least 6 characters. For example, "abc12" (5 characters) is
     * rejected and "abc123" (6) is accepted. Failed checks return a Ret, while add_group failures
     * are packed into "ferr" here; both reach the client as "ferr".
     */
    private Ret process_add_group(Packet p, Command cmd) {
        Ret r;

        String dgname = p.getstringn("odpdiskgroup");
        if (dgname.length() == 0)
            return Ret.r(log,"No diskgroup name provided to add group.");

        String pwd = p.getstringn("odpdiskgrouppw");
        if (pwd.length() == 0)
            return Ret.r(log,"No diskgroup password provided.");
        if (pwd.length() < 6)
            return Ret.r(log,"Password is too short must be at least 6 characters.");

        String pwdhint = p.getstringn("odpdiskgrouppwhint");
        if (pwdhint.length() == 0)
            return Ret.r(log,"No diskgroup password hint provided.");
        if (pwdhint.length() < 6)
            return Ret.r(log,"Password hint is too short must be at least 6 characters.");

        r = os.add_group(dgname,pwd,pwdhint);
        if (r != null) {
            cmd.response = cmd.make_error_packet(r.geterrmsg());
            return null;
        }

        cmd.response = cmd.make_successful_packet_response();
        return null;
    }

    /**
     * An empty group name is rejected before calling the store. Store errors become a "ferr" reply
     * and success a bare "fok".
     */
    private Ret process_remove_group(Packet p, Command cmd) {
        Ret r;

        String dgname = p.getstringn("odpdiskgroup");
        if (dgname.length() == 0)
            return Ret.r(log,"No diskgroup name provided to remove.");

        r = os.remove_group(dgname);
        if (r != null) {
            cmd.response = cmd.make_error_packet(r.geterrmsg());
            return null;
        }

        cmd.response = cmd.make_successful_packet_response();
        return null;
    }

    /**
     * Same pattern as listing groups, but scoped to one disk group, whose name must be non-empty.
     */
    private Ret process_list_objects(Packet p, Command cmd) {
        Ret r;

        String dgname = p.getstringn("odpdiskgroup");
        if (dgname.length() == 0)
            return Ret.r(log,"No diskgroup name provided to list objects for.");

        r = os.list_objects(dgname,cmd.hash);
        if (r != null) {
            cmd.response = cmd.make_error_packet(r.geterrmsg());
            return null;
        }

        cmd.response = cmd.make_successful_packet_response();
        cmd.response.datapile.putAll(cmd.hash);
        return null;
    }

    /**
     * Peer listing is answered by the ZOSServer rather than the object store. Its map entries are
     * copied flat into the "fok" datapile.
     */
    private Ret process_list_peers(Packet p, Command cmd) {
        Ret r;

        String dgname = p.getstringn("odpdiskgroup");
        if (dgname.length() == 0)
            return Ret.r(log,"No diskgroup name provided to list peers for.");

        r = zos.list_peers(dgname,cmd.hash);
        if (r != null) {
            cmd.response = cmd.make_error_packet(r.geterrmsg());
            return null;
        }

        cmd.response = cmd.make_successful_packet_response();
        cmd.response.datapile.putAll(cmd.hash);
        return null;
    }

    /**
     * The object identity comes from ObjectDef.read_from_packet. The size comes from the 8-byte
     * "clenbytes" field, and a missing or unreadable value rejects the request before
     * create_object runs.
     */
    private Ret process_create_object(Packet p, Command cmd) {
        Ret r;
        ObjectDef odp;

        log.debug("starting create object.");

        odp = new ObjectDef();
        r = odp.read_from_packet(log,p);
        if (r != null)
            return r;

        Long lclen = p.getlong8("clenbytes");
        if (lclen == null)
            return Ret.r(log,"Missing or invalid length for create object.");
        long clen = lclen;

        r = os.create_object(odp,clen);
        if (r != null) {
            cmd.response = cmd.make_error_packet(r.geterrmsg());
            return null;
        }

        cmd.response = cmd.make_successful_packet_response();
        return null;
    }

    /**
     * Only the ObjectDef fields are needed. Parse errors return a Ret, and store errors are packed
     * into "ferr" here.
     */
    private Ret process_destroy_object(Packet p, Command cmd) {
        Ret r;
        ObjectDef odp;

        log.debug("starting destroy object.");

        odp = new ObjectDef();
        r = odp.read_from_packet(log,p);
        if (r != null)
            return r;

        r = os.destroy_object(odp);
        if (r != null) {
            cmd.response = cmd.make_error_packet(r.geterrmsg());
            return null;
        }

        cmd.response = cmd.make_successful_packet_response();
        return null;
    }

    /**
     * Makes no store call; the client just receives "fok".
     */
    private Ret process_unmark(Packet p, Command cmd) {
        cmd.response = cmd.make_successful_packet_response();
        return null;
    }

    /**
     * The runner returns a Ret, and this wrapper turns any failure into "ferr" and success into a
     * bare "fok".
     */
    private Ret process_write(Packet p, Command cmd) {

        Ret r;

        r = process_write_runner(p,cmd);
        if (r != null) {
            cmd.response = cmd.make_error_packet(r.geterrmsg());
            return null;
        }

        cmd.response = cmd.make_successful_packet_response();
        return null;
    }

    /**
     * Reads the 8-byte "wpos" and 4-byte "wlen" fields. A blob is required only when wlen is
     * positive, so a zero-length write with no blob still reaches write_new. The blob's length is
     * not compared with wlen here. The sender is passed in so a long write can send interim
     * packets.
     */
    private Ret process_write_runner(Packet p, Command cmd) {
        Ret r;
        ObjectDef object;
        int wlen;
        byte[] blob;

        log.debug("starting process write.");

        object = new ObjectDef();
        r = object.read_from_packet(log,p);
        if (r != null)
            return r;

        Long lwpos = p.getlong8("wpos");
        if (lwpos == null)
            return Ret.r(log,"Missing or invalid position for write.");
        long wpos = lwpos;

        Integer iwlen = p.getint4("wlen");
        if (iwlen == null)
            return Ret.r(log,"Missing or invalid length for write.");
        wlen = iwlen;

        blob = p.blob;
        if (wlen > 0) {
            if (blob == null)
                return Ret.r(log,"No data provided for write.");
        }

        return os.write_new(object,wpos,wlen,blob,cmd.stilltryingsender);
    }

    /**
     * The reply carries the read bytes as its blob. For a zero-length read cmd.data stays null, so
     * the "fok" has no blob.
     */
    private Ret process_read(Packet p, Command cmd) {

        Ret r;

        r = process_read_runner(p,cmd);
        if (r != null) {
            cmd.response = cmd.make_error_packet(r.geterrmsg());
            return null;
        }

        cmd.response = cmd.make_successful_packet_response();
        cmd.response.blob = cmd.data;
        return null;
    }

    /**
     * Rejects negative lengths and returns early for zero without touching the store. Otherwise it
     * allocates exactly rlen bytes, for example 4096 for rlen 4096, and stores them in cmd.data
     * before os.read fills them, so the wrapper can attach that same array.
     */
    private Ret process_read_runner(Packet p, Command cmd) {
        Ret r;
        ObjectDef object;
        int rlen;
        byte[] blob;

        log.debug("starting process read.");

        object = new ObjectDef();
        r = object.read_from_packet(log,p);
        if (r != null)
            return r;

        Long lrpos = p.getlong8("rpos");
        if (lrpos == null)
            return Ret.r(log,"Missing or invalid position for read.");
        long rpos = lrpos;

        Integer irlen = p.getint4("rlen");
        if (irlen == null)
            return Ret.r(log,"Missing or invalid length for read.");
        rlen = irlen;

        if (rlen < 0)
            return Ret.r(log,"Invalid length for read: " + rlen);

        if (rlen == 0)
            return null;         // nothing to do!!

        blob = new byte[rlen];
        cmd.data = blob;

        return os.read(object,rpos,rlen,blob,cmd.stilltryingsender);
    }

    /**
     * One segment of a multi-read or multi-write: its start position, its length and, for writes
     * only, its copied data. For reads, data is left null.
     */
    public class multi_entry {
        public long start;
        public int length;
        public byte[] data;
    }

    private Ret process_multiread(Packet p, Command cmd) {
        Ret r;

        r = process_multiread_runner(p,cmd);
        if (r != null) {
            cmd.response = cmd.make_error_packet(r.geterrmsg());
            return null;
        }

        cmd.response = cmd.make_successful_packet_response();
        cmd.response.blob = cmd.data;
        return null;
    }

    /**
     * Reads "mpcount", then the pairs "rpos-i" and "rlen-i" for i from 0 upward, and sums the
     * lengths into one result buffer. For example, mpcount 2 with rlen-0 100 and rlen-1 50 gives a
     * 150-byte blob. Entries are keyed by position, so a repeated rpos replaces the earlier map
     * entry while positions keeps both. A count of zero or less skips the loop and allocates an
     * empty buffer.
     */
    private Ret process_multiread_runner(Packet p, Command cmd) {
        Ret r;
        ObjectDef object;
        int rlen, totallen;
        byte[] blob;

        log.debug("starting process multiread.");

        object = new ObjectDef();
        r = object.read_from_packet(log,p);
        if (r != null)
            return r;

        HashMap<Long, multi_entry> entries = new HashMap<>();
        ArrayList<Long> positions = new ArrayList<>();
        totallen = 0;

        Integer imp = p.getint4("mpcount");
        if (imp == null)
            return Ret.r(log,"missing or invalid multiread param count");
        for (int i=0; i < imp; i++) {
            String ipos = "rpos-" + i;       // rpos-i
            Long lrpos = p.getlong8(ipos);
            if (lrpos == null)
                return Ret.r(log,"Missing or invalid position for multiread: " + ipos);
            long rpos = lrpos;

            String ilen = "rlen-" + i;       // rlen-i
            Integer irlen = p.getint4(ilen);
            if (irlen == null)
                return Ret.r(log,"Missing or invalid length for multiread: " + ilen);
            rlen = irlen;

            // The sum check is written as a subtraction so it cannot wrap. For example, totallen
            // 2,000,000,000 with rlen 200,000,000 fails because 2,000,000,000 is greater than
            // 2,147,483,647 minus 200,000,000, which is 1,947,483,647.
            if (rlen < 0 || totallen > Integer.MAX_VALUE - rlen)
                return Ret.r(log,"Invalid length for multiread: " + ilen);

            multi_entry me = new multi_entry();
            me.start = rpos;
            me.length = rlen;
            me.data = null;
            totallen += rlen;
            positions.add(rpos);
            entries.put(rpos,me);
        }

        // The buffer is stored in cmd.data before read_multi_2 fills it, so the wrapper sends the
        // filled bytes.
        blob = new byte[totallen];
        cmd.data = blob;
        return os.read_multi_2(object,positions,entries,blob,cmd.stilltryingsender);
    }

    private Ret process_multiwrite(Packet p, Command cmd) {

        Ret r;

        r = process_multiwrite_runner(p,cmd);
        if (r != null) {
            cmd.response = cmd.make_error_packet(r.geterrmsg());
            return null;
        }

        cmd.response = cmd.make_successful_packet_response();
        return null;
    }

    /**
     * The packet carries one blob with all segment data concatenated in index order, and each
     * segment takes the next wlen bytes. For example, wlen-0 10, wlen-1 0 and wlen-2 5 over a
     * 15-byte blob take bytes 0–9 and 10–14, and the zero segment uses none. Bytes left past the
     * last segment are not checked. write_new_multi_2 receives both the copied segments and the
     * whole blob.
     */
    private Ret process_multiwrite_runner(Packet p, Command cmd) {
        Ret r;
        ObjectDef object;
        int wlen;
        byte[] blob;

        log.debug("starting process multiwrite.");

        object = new ObjectDef();
        r = object.read_from_packet(log,p);
        if (r != null)
            return r;

        byte[] bloball = p.blob;
        if (bloball == null)
            return Ret.r(log,"process_multiwrite_runner got a packet with no blob in it.");

        HashMap<Long, multi_entry> entries = new HashMap<>();
        ArrayList<Long> positions = new ArrayList<>();

        int offset = 0;

        Integer imp = p.getint4("mpcount");
        if (imp == null)
            return Ret.r(log,"missing or invalid multiwrite param count");
        log.debug("multiwrite writing " + imp + " segments.");
        for (int i=0; i < imp; i++) {
            String ipos = "wpos-" + i;       // wpos-i
            Long lwpos = p.getlong8(ipos);
            if (lwpos == null)
                return Ret.r(log,"Missing or invalid position for multiwrite: " + ipos);
            long wpos = lwpos;

            String ilen = "wlen-" + i;       // wlen-i
            Integer iwlen = p.getint4(ilen);
            if (iwlen == null)
                return Ret.r(log,"Missing or invalid length for multiwrite: " + ilen);
            wlen = iwlen;

            // Zero-length segments add no entry and do not advance offset.
            if (wlen == 0) // allow for and skip over 0 length writes.
                continue;

            if (wlen < 0)
                return Ret.r(log,"Invalid length for multiwrite: " + ilen);

            // Written as a comparison against the remaining length, so offset plus wlen is never
            // computed and cannot overflow. Because every step passes this check, offset never
            // goes past the blob's end.
            if (wlen > p.blob.length - offset)
                return Ret.r(log,"Missing or invalid write data for multiwrite: "
                        + ilen
                        + ". We're trying to read from position "
                        + offset
                        + " for a length of "
                        + wlen
                        + " but the total write blob length with all the data is "
                        + p.blob.length
                );

            log.debug("segment " + i + " start: " + wpos + " length: " + wlen);

            blob = new byte[wlen];
            System.arraycopy(p.blob,offset,blob,0,wlen);   // get the data already
            offset += wlen;

            multi_entry me = new multi_entry();
            me.start = wpos;
            me.length = wlen;
            me.data = blob;         // already set to go
            positions.add(wpos);
            entries.put(wpos,me);
        }

        r = os.write_new_multi_2(object,positions,entries,p.blob, cmd.stilltryingsender);
        return r;
    }

    /**
     * Error code 2 from the runner, meaning the object was not found, is sent as "fnotfound" so
     * the client can tell a missing object from other failures. On success the fields get_metadata
     * put into cmd.response are copied into a new "fok" packet, because that initial packet's
     * function was never set.
     */
    private Ret process_get_metadata(Packet p, Command cmd) {
        Ret r;

        r = process_get_metadata_runner(p,cmd);
        if (r != null) {
            if (r.geterrcode() == 2)      // object not found
                cmd.response = cmd.make_special_error_packet("fnotfound",r.geterrmsg());
            else
                cmd.response = cmd.make_error_packet(r.geterrmsg());
            return null;
        }

        Packet pnew = cmd.make_successful_packet_response();

        pnew.datapile.putAll(cmd.response.datapile);   // from get_metadata
        cmd.response = pnew;

        return null;
    }

    /**
     * Passes cmd.response, the empty Packet made by the Command constructor, for get_metadata to
     * fill with the object's metadata fields.
     */
    private Ret process_get_metadata_runner(Packet p, Command cmd) {
        Ret r;
        ObjectDef object;

        log.debug("starting process get metadata runner.");

        object = new ObjectDef();
        r = object.read_from_packet(log,p);
        if (r != null)
            return r;

        r = os.get_metadata(object,cmd.response);
        return r;
    }

    // sends an "fstilltrying" packet to the client while a long operation is still running.
    public class StillTryingSenderThing implements StillTryingSenderThingInterface {
        /**
         * Sends through sendresponse on the session's socket, so a client may get several
         * "fstilltrying" packets, each with its message under "em", before the final reply. Send
         * errors are returned to the operation that called this.
         */
        public Ret respond_stilltrying(String em) {
            Packet p = new Packet(log);
            p.function = "fstilltrying";
            p.add("em",em);
            return sendresponse(p);
        }
    }

    /**
     * Lets Bundle and the object store send interim replies during long operations without holding
     * the socket themselves.
     */
    public interface StillTryingSenderThingInterface {
        Ret respond_stilltrying(String em);
    }
}
