package net.galnevan.zos.bundle;

import io.utils.Base64;
import io.utils.IOLogger;
import io.utils.Ret;
import io.utils.Utils;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import net.galnevan.zos.ObjectDef;
import net.galnevan.zos.ObjectStore;
import net.galnevan.zos.ZOSDefs;
import net.galnevan.zos.ZOSLocalServer;
import net.galnevan.zutils;

/**
 <h3>Bundle a bundle</h3>
 level = 1
 the source object is dumped through a callbacker into an interim object
 named [object name] + '-' + [level in decimal]
 each batch written to the interim object is:
 header: length prefix of the compressed data that follows
 written data: compressed batch

 repeat with the interim object as the next source until the resulting object
 is not smaller than the previous one

 result after layers are built:
 [level] '-' [base64 of the final interim object]

 <h3>Unbundle</h3>
 when unbundling a link:
 parse the level prefix and decode the base64 data
 create the highest level object and write the decoded data into it
 then for each level down to 0:
 load up the metadata for the src object
 read and decompress the src object through a stream
 write the data to the dst object at the level below
 */
public class Bundle {

    //format version of bundles on disk
    private static final long BUNDLE_FORMAT_VERSION = 1;

    //block size of the interim objects created by the bundler (1MB)
    private static final int BUNDLE_BLOCK_SIZE = 1048576;

    private static final String TXT_HYPHEN = "-";

    private IOLogger log;
    private ObjectStore os;
    /**
     * Every progress report goes through this sender, and any non-null result ends the bundle or
     * unbundle in progress.
     */
    private ZOSLocalServer.StillTryingSenderThingInterface stilltryingsender;

    //useful to allow other classes to dig out interim bundle layer objects assuming they knew each layer number
    public static String get_bundle_level_name(String objectid, int level)
    {
        // For example, object "img" at level 3 is named "img-3".
        return objectid+TXT_HYPHEN+level;
    }

    //callbacker passed to dump_object_to_callback and create_object_from_stream
    public class ObjectWriterReaderCallbacker
    {
        //the object we are going to write to
        private ObjectDef od;

        //the bundling level
        private int level;

        private String bundle_level_name;

        //which version of the object are we writing
        private long version;

        //position to write to each time, specifies how much of the object has been written in the previous steps
        private long write_pos;

        private long last_send_still_trying_time;

        //given an object and current level, create the name to be used when managing it
        //with bundle methods
        public ObjectWriterReaderCallbacker(ObjectDef objectdef, int zlevel, long objectversion)
        {
            od = objectdef;
            level = zlevel;
            bundle_level_name = get_bundle_level_name(od.object_id, level);
            version = objectversion;
            write_pos = 0;
            last_send_still_trying_time = System.currentTimeMillis();
        }

        //return error message or null on success
        public Ret create()
        {
            log.debug("Creating interim bundle object: "+od.object_id);
            Ret r = os.create_object(od, 0);
            if(r!=null) return r;
            return null;
        }

        //returns correct name of this object based on level
        public String get_object_name()
        {
            return bundle_level_name;
        }

        //call create() first
        public Ret write(ByteArrayOutputStream block)
        {

            byte[] header;


            //we compress the stream coming to us
            //this is an extra compression layer on top of whatever the object itself is doing
            byte[] inbuffer = block.toByteArray();
            ArrayList<byte[]> outres = new ArrayList<byte[]>();
            Ret r = zutils.compress_data(log, inbuffer, outres);
            if(r!=null)return r;

            // The first entry of outres holds the compressed output.
            byte[] compbuffer = outres.get(0);
            int compsize = compbuffer.length;
            log.debug("bundle batch compressed from "+inbuffer.length+" down to "+compsize);

            //adding prefix of how big the compressed data is to what we write out
            header = Utils.inttobyte(compsize);

            //now merging all this stuff together in bstream
            byte[] bstream = new byte[header.length +compsize];
            System.arraycopy(header, 0, bstream, 0, header.length);
            System.arraycopy(compbuffer, 0, bstream, header.length, compsize);

            //and then writing that out
            r = os.write_new(od, write_pos, bstream.length, bstream, stilltryingsender);
            if(r!=null)return r;

            // The header plus payload advances the position, so batches lie back to back. For
            // example, a 300 byte compressed batch with an h byte header moves the next write to
            // write_pos+h+300.
            write_pos+=bstream.length;

            //but also keeping up with other end, give them a progress report if it has been a while
            if((System.currentTimeMillis()-last_send_still_trying_time)>5000)
            {
                last_send_still_trying_time=System.currentTimeMillis();
                r = stilltryingsender.respond_stilltrying("assembling bundle, writing "+inbuffer.length);
                if(r!=null)return r;
            }
            return null;
        }

        //fill up outbytes with one decompressed batch read from input_stream
        public Ret read(BufferedInputStream input_stream, ArrayList<byte[]> outbytes)
        {
            try{
                int len;

                //read the length of the stored block, which is the metadata about the bytes after it
                byte[] lenblock = Utils.inttobyte(0);
                // A short read is treated as an error rather than retried. The prefix is sized
                // with inttobyte so it matches what write() put in front of each batch.
                len = input_stream.read(lenblock);
                if(len!=lenblock.length) return Ret.r(log, "unable to read prefix size for header, asked for "+lenblock.length+" got "+len);

                int payload_len = Utils.bytetoint(lenblock);
                //the batch can not be longer than what is left in the stream
                if(payload_len<0 || payload_len>input_stream.available())
                    return Ret.r(log, "invalid batch size "+payload_len+" in stream, "+input_stream.available()+" bytes remaining");
                byte[] payloadblock = new byte[payload_len];

                len=input_stream.read(payloadblock);
                if(len!=payloadblock.length) return Ret.r(log, "unable to read "+payload_len+" bytes from stream, got "+len);

                ArrayList<byte[]> decompressed = new ArrayList<byte[]>();
                Ret r = zutils.decompress_data(log, payloadblock, decompressed);
                if(r!=null)return r;
                byte[] result = decompressed.get(0);
                int rlen = result.length;

                log.debug("bundle batch decompressed from "+payloadblock.length+" up to "+rlen);

                // The list is cleared so it holds exactly one decompressed batch after each call.
                outbytes.clear();
                outbytes.add(result);

                //keep up with the other end, give them a progress report if it has been a while
                if((System.currentTimeMillis()-last_send_still_trying_time)>5000) {
                    last_send_still_trying_time = System.currentTimeMillis();
                    r = stilltryingsender.respond_stilltrying("disassembling bundle, reading "+rlen);
                    if(r!=null)return r;
                }
            }catch(Throwable e)
            {
                return Ret.r(log, "Error trying to read metadata entry for unbundle, error: "+e.getMessage());
            }
            return null;
        }

        public long get_version()
        {
            return version;
        }

    }

    public Bundle(IOLogger iologger, ObjectStore objectstore, ZOSLocalServer.StillTryingSenderThingInterface thingsender)
    {
        log = iologger;
        os = objectstore;
        stilltryingsender = thingsender;
    }

    /*
    algo
    src = bundle_obj
    level = 1
    do:
        dst = dst_obj+'-'+level
        load up the the metadata for src
        setup to write to dst
        call os dump_object_to_callback(src, cb)
        bundled_len = save the dst final object length (metadata, byte length)
        if bundled_len >= previous len, done writing now
        else:
            level=level+1
            src=dst

    when done:
        result = [level in decimal]+'-'+[base64 of the final dst object]
    */

    /**
     * Bundle up, not returned until completely finished
     * @param disk_group disk group of the objects
     * @param bundle_obj_id object to bundle up
     * @param dbundle_obj_id base name of the interim bundle objects
     * @param disposition receives the link string if successful
     * @return null if successful or an error
     */
    public Ret bundle_up(String disk_group, String bundle_obj_id, String dbundle_obj_id, ArrayList<String> disposition)
    {
        log.debug("starting bundle up for "+bundle_obj_id+" into "+dbundle_obj_id);
        Ret r = stilltryingsender.respond_stilltrying("Starting to bundle objectid: "+bundle_obj_id);
        if(r!=null)return r;

        String src_obj_id = bundle_obj_id;
        int level = 1;

        // Starting just below Long.MAX_VALUE means the first layer always counts as smaller, so at
        // least two levels are always built and the link's level is never below 2.
        long original_object_size = Long.MAX_VALUE-1;
        long target_object_size;

        // This matches BUNDLE_BLOCK_SIZE, the block size ObjectReader reads in during unbundling.
        int block_size = BUNDLE_BLOCK_SIZE;

        ObjectDef nod = new ObjectDef();
        ObjectDef dst_od;

        while(true)
        {
            log.info("Creating interim bundle layer level: "+level);

            //TODO make this a ring buffer to allow capacity over max block size

            //get metadata on source object
            ObjectDef od=new ObjectDef();
            od.disk_group=disk_group;
            od.object_id=src_obj_id;
            r = os.get_metadata_raw(od);
            if(r!=null)return r;

            //destination is created no matter what, will be at least partially populated
            dst_od = new ObjectDef();
            dst_od.object_id=dbundle_obj_id;


            // The callbacker is built while object_id is still the base name. Its level name is
            // then copied back into dst_od, so this order matters.
            ObjectWriterReaderCallbacker cb = new ObjectWriterReaderCallbacker(dst_od, level, 1);
            dst_od.disk_group=od.disk_group;
            dst_od.object_id=cb.get_object_name();

            //copy over the number of copies
            dst_od.copies=od.copies;
            dst_od.block_size=block_size;

            //compression and encryption of the interim objects
            dst_od.compression_type=ZOSDefs.COMPRESSION_TYPE_NONE;
            dst_od.encryption_type=ZOSDefs.ENCRYPTION_TYPE_NONE;


            //and then we are going to try to create the object...
            r=cb.create();
            if(r!=null)return r;

            //dump the source object through the callbacker, which compresses each batch it is given
            r = os.dump_object_to_callback(od, cb);
            if(r!=null)return r;

            //we are done writing everything out, so we can now see the size of what was written
            //and figure out if the bundle is not getting any smaller and stop
            nod.disk_group=od.disk_group;

            //get not the src object but where it just finished writing
            nod.object_id=cb.get_object_name();
            r=os.get_metadata_raw(nod);
            if(r!=null)return r;

            target_object_size = nod.length;

            // Equal size also stops. The link then holds this last layer, which did not shrink,
            // rather than the previous smaller one.
            if(target_object_size>=original_object_size){
                log.debug("We got the metadata interim bundle down to "+target_object_size+" bytes, we're done, creating link to final level: "+level);
                log.info("finished creating interim bundles, final layer level: "+level+" imagename: "+nod.object_id+" final object length: "+nod.length);
                //done writing, read the data from the last bundle written in as formatted
                byte[] metadata = new byte[(int)nod.length];
                int metadatalength=(int)nod.length;

                r = os.read(nod, 0, metadatalength, metadata, stilltryingsender);
                if(r!=null)return r;

                char[] b64 = Base64.encode(metadata);
                String imagename = ""+Integer.toString(level)+TXT_HYPHEN+new String(b64);
                disposition.clear();
                disposition.add(imagename);

                // This must come after the read above, since it deletes every layer object
                // including the one just read. Its result is ignored; the link is already in
                // disposition.
                destroybundle(disk_group, dbundle_obj_id);

                return null;
            }

            //this new object is now smaller prepare recursion layer up if needed
            original_object_size=target_object_size;
            //next level up from a lower level is source
            src_obj_id = nod.object_id;
            r = stilltryingsender.respond_stilltrying("Bundling up level: "+level);
            if(r!=null)return r;

            level++;
        }

    }

    //unbundle a bundle-encoded string to the specified object...
    //link: <level>-<base64 data> that can be decoded when unbundling
    public Ret unbundle_link(String disk_group, String incoming_bundle, String dbundle_obj_id)
    {
        //get the level that is being unbundled
        int highest_level;
        // Only the first hyphen splits the link, so everything after it is passed to the Base64
        // decoder.
        int firstsplit=incoming_bundle.indexOf(TXT_HYPHEN);
        if(firstsplit==-1){
            return Ret.r(log, "Invalid link, missing level prefix.");
        }else
            highest_level=Utils.val(incoming_bundle.substring(0, firstsplit));

        // Utils.val signals an unparsable level with the badstring value.
        if(highest_level==Utils.badstring)
        {
            return Ret.r(log, "Invalid link, level prefix invalid.");
        }

        log.debug("unbundle highest level is: "+highest_level);

        String zbundle;

        zbundle = incoming_bundle.substring(firstsplit+1);

        //base64 decode it so we have binary data in memory

        byte[] binary_link;
        try {
            binary_link = Base64.decode(zbundle);
        }catch(Throwable e)
        {
            return Ret.r(log, "Invalid link, unable to parse, error: "+e.getMessage());
        }

        ObjectDef od = new ObjectDef();
        od.disk_group=disk_group;
        od.object_id=get_bundle_level_name(dbundle_obj_id, highest_level);

        // Only the top layer gets a single copy here. bundle_up copies the source object's count
        // instead.
        od.copies=1;
        od.block_size=BUNDLE_BLOCK_SIZE;
        od.compression_type=ZOSDefs.COMPRESSION_TYPE_NONE;
        od.encryption_type=ZOSDefs.ENCRYPTION_TYPE_NONE;
        log.debug("Creating first (highest numbered) bundle object: "+od.object_id);
        Ret r = os.create_object(od, 0);
        if(r!=null)return r;

        r=os.write_new(od, 0, binary_link.length, binary_link, stilltryingsender);
        if(r!=null)return r;

        //start at the highest level and work down to level 0
        int level = highest_level;

        while(true)
        {
            log.info("processing interim unbundle layer level: "+level);

            //get id of current level object
            String src_obj_id = get_bundle_level_name(dbundle_obj_id, level);

            //get metadata on object src

            ObjectDef src_od = new ObjectDef();
            src_od.disk_group=disk_group;
            src_od.object_id=src_obj_id;
            r=os.get_metadata_raw(src_od);
            if(r!=null)return r;

            //TODO when add ring buffer, consider build the object into one, after another

            ObjectReader objreader = new ObjectReader(disk_group, src_obj_id);
            r = objreader.init();
            if(r!=null){
                try {
                    // The init error is what gets returned, so a failure while closing is dropped.
                    objreader.close();
                } catch (IOException e) {
                    //nothing more to do, the init error is returned
                }
                return r;
            }
            BufferedInputStream snappycompressedinputstream = new BufferedInputStream(objreader);

            //the callbacker names its objects after the destination object
            src_od.object_id=dbundle_obj_id;
            ObjectWriterReaderCallbacker cb = new ObjectWriterReaderCallbacker(src_od, level, 1);

            //dst level
            int dst_level=level-1;
            // Each pass writes level-1 from level, so the loop ends only when the destination
            // level reaches 0.
            Ret streamresult = os.create_object_from_stream(disk_group, dbundle_obj_id, dst_level, cb, snappycompressedinputstream);
            if(streamresult!=null)return streamresult;

            //decrement our level and we are done unpacking all the bundles
            level=dst_level;

            if(level==0) {
                log.info("finished writing out object "+dbundle_obj_id+" from link");
                // The result of the cleanup is ignored; the level 0 object is already written.
                destroybundle(disk_group, dbundle_obj_id);
                return null;
            }else {
                r = stilltryingsender.respond_stilltrying("Unbundling level: "+level);
                if(r!=null)return r;
            }
        }

    }


    //input stream over the bytes of an object, read a block at a time
    public class ObjectReader extends InputStream
    {
        //object to read from
        private String objectid;
        //position within the current buffer
        private int pos;
        //object byte position of the next buffer to read
        private int bufferstartpos;
        private byte[] buffer;

        private ObjectDef od;
        private String diskgroup;

        private StillTryingUnbundleReaderThing stilltryingthing;

        public class StillTryingUnbundleReaderThing implements ZOSLocalServer.StillTryingSenderThingInterface
        {

            @Override
            public Ret respond_stilltrying(String reason) {
                log.debug("Still trying to read unbundle metadata: "+reason);
                // This always succeeds, so progress reports never stop an object read.
                return null;
            }
        }

        public ObjectReader(String dgroup, String curobject)
        {
            objectid=curobject;
            pos=0;
            bufferstartpos=0;
            buffer = new byte[0];
            diskgroup=dgroup;

            //create on the heap to only need one
            od = new ObjectDef();
            stilltryingthing = new StillTryingUnbundleReaderThing();
        }

        /**
         * Get started with reading
         *
         * @return if non-null error has happened
         */
        public Ret init()
        {
            //get the metadata up front when we initialize
            od.object_id=objectid;
            od.disk_group=diskgroup;
            Ret r = os.get_metadata_raw(od);
            if(r!=null)return r;
            return null;
        }

        public int read()
                throws IOException
        {
            if(pos>=buffer.length || buffer.length==0)
            {
                //read in a complete block, add it to the buffer
                buffer = new byte[BUNDLE_BLOCK_SIZE];
                // A full block is always requested even near the end. Bytes past od.length are cut
                // off by the length check below, not by this read.
                Ret r = os.read(od, bufferstartpos, BUNDLE_BLOCK_SIZE, buffer, stilltryingthing);

                // A failed object read is reported as end of stream, so the caller sees a short
                // read rather than the error.
                if(r!=null)
                    return -1;
                pos=0;
                //absolute byte start position of the next buffer remembered here
                bufferstartpos+=BUNDLE_BLOCK_SIZE;
            }

            //unsigned so a 0xFF byte is not confused with end of stream (-1)
            int value = Byte.toUnsignedInt(buffer[pos]);

            //get the file position of the object we are working with
            int actual_file_pos;
            if(bufferstartpos==0)
                actual_file_pos=pos;
            else
                actual_file_pos = bufferstartpos-BUNDLE_BLOCK_SIZE+pos;

            //the buffer can be larger than what is left in the object, so we must manually determine
            //that the end of the file has been reached
            //by comparing actual file position with the size of the file
            if(actual_file_pos>=od.length) {
                return -1;
            }

            //then we increment pos before we leave
            pos++;
            return value;
        }

        public int available()
        {
            int actual_file_pos;
            //return how many more bytes can be read
            if(bufferstartpos==0)
                //before loading a new buffer pos is used for everything
                actual_file_pos=pos;
            else
                //after a new buffer is loaded this is the file position based on buffer
                // start position and the position in the last buffer
                actual_file_pos = bufferstartpos-BUNDLE_BLOCK_SIZE+pos;

            // Before the first load this is the whole object length, because pos and
            // bufferstartpos are both 0.
            int remaining = (int)od.length-actual_file_pos;
            log.debug("available returns bytes remaining "+remaining+" out of a total of "+od.length);
            return remaining;
        }

    }

    public Ret unbundle(String disk_group, String dbundle_obj_id)
    {
        return Ret.r(log, -1,"not implemented yet.");
    }

    //remove the interim bundle layer objects of a bundle
    public Ret destroybundle(String disk_group, String objid)
    {
        log.debug("looking for bundle pieces for "+objid);

        int level=1;
        while(true)
        {
            log.info("looking for interim bundle layer level: "+level);
            //get the metadata of the interim object at this level
            ObjectDef src_od = new ObjectDef();
            src_od.disk_group=disk_group;
            src_od.object_id=objid;
            ObjectWriterReaderCallbacker cb = new ObjectWriterReaderCallbacker(src_od, level, 1);
            src_od.object_id=cb.get_object_name();
            Ret r=os.get_metadata_raw(src_od);
            if(r!=null){
                // Error code 2 is taken as "object not found" and ends the scan, so deletion stops
                // at the first missing level. A gap leaves any higher levels in place.
                if(r.geterrcode()==2)
                {
                    //we got to the end, no more layers
                    if(level==1)
                        return Ret.r(log, "bundle image name "+objid+" not found.");
                    //we finished deleting the bundle parts
                    log.info("Deleted all the interim bundle parts.");
                    return null;
                }else
                //this is an actual error coming out of the object engine
                    return r;
            }

            log.info("destroying "+src_od.object_id);
            r = os.destroy_object(src_od);
            if(r!=null)return r;

            level=level+1;
        }
    }

}
