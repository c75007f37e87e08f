package net.galnevan.zos;

import io.utils.IOLogger;
import io.utils.Packet;
import io.utils.QuickThread;
import io.utils.Ret;
import io.utils.Utils;
import io.utils.ZenSerializer;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;

import net.galnevan.AppConnection;
import net.galnevan.Platform;
import net.galnevan.apppacket;
import net.galnevan.zos.bundle.Bundle;
import net.galnevan.zutils;

// this is a block store abstractor. it takes objects and chops them into blocks.

public class ObjectStore
{
	// contains a list of diskgroups.
	// also maintains objects, the header information for storing a bunch of blocks in a file
	// also maintains localblocks, associates a block space location with its hash
	
	private IOLogger log;
	private ZOSServer zos;
	private AppConnection ac;
	private ZOSDataStore datastore; // holds the actual data
	private PasswordCache passcache; // looks up disk group passwords
	/**
	 * dump_object_to_callback writes this after the last block row, and create_object_from_stream
	 * looks for it, so both sides must use the same value.
	 */
	private String end_of_data_marker = "||";
	private static final SecureRandom iv_random = new SecureRandom();
	
	public ObjectStore(IOLogger log, Platform platform, ZOSServer zos, ZOSDataStore datastore, PasswordCache passcache)
	{
		this.log = log;
		this.zos = zos;
		this.datastore = datastore;
		this.passcache = passcache;
	}
	
	public void setac(AppConnection ac)
	{
		this.ac = ac;
	}
	
	public Ret init()
	{
		// not really much to initialize ourselves here, the datastore has what we need
		Ret ret;
		ret = datastore.init();
		if (ret != null)
			return ret;

		ret = first_time_setup();
		if (ret != null)
			return ret;

		return null;
	}
	
	public void deinit()
	{
		datastore.deinit();
	}
	
	private Ret first_time_setup()
	{
		ArrayList<String> diskgroups = new ArrayList<>();
		ArrayList<String> desc = new ArrayList<>();
		Ret ret;

		ret = get_disk_groups(diskgroups, desc);
		if (ret != null)
			return ret;

		// Only an empty group list triggers creating the default group, so this setup happens once
		// per store.
		if (diskgroups.size() > 0)
			return null; // means don't do a first time install

		ret = add_group("dg1", "diskgroup1", "password is diskgroup1");
		if (ret != null)
			return ret;

		return null;
	}

	private Ret unregister_from_galnevan()
	{
		log.debug("Unregistering all groups from galnevan.");
		if (ac == null)
			return Ret.r(log, "No appconnection exists to communicate with galnevan.");

		apppacket packet = new apppacket(log, null);
		// The random request id is sent as ari and is what findpacket uses to match the response.
		long requestid = zutils.randomrequestid();

		// add our ari
		packet.function = "unregisterallappgroup";
		packet.add("ari", requestid);
		packet.add("an", "zos");

		log.debug("Sending unregister request for: " + "zos");

		// send it
		Ret ret = ac.sendpacket(packet);
		if (ret != null)
			return ret;

		// wait for response
		log.debug("waiting for unregister response from zen server");
		ArrayList<apppacket> list = new ArrayList<>();
		ret = ac.findpacket(requestid, list, ZOSDefs.GALNEVAN_REGISTER_REQUEST_TIMEOUT_SECONDS);
		if (ret != null)
			return ret;

		// check for results
		packet = list.get(0);
		ret = packet.expectfunction("unregisterallappgroupresponse");
		if (ret != null)
			return ret;

		return null;
	}

	
	public void register_disk_groups()
	{
		// Every registration for this app is cleared before registering, so groups removed locally
		// also disappear from the server. The result is not looked at, and registration goes on
		// regardless.
		unregister_from_galnevan();
		
		log.debug("Registering the disk groups with zen server.");
		
		ArrayList<ArrayList<Object>> result = new ArrayList<>();
		Ret ret;
		ret = datastore.get_diskgroups_list(result);
		if (ret != null)
			return;
		
		int size =  result.size();
		for (int i = 0; i < size; i++)
		{
			ArrayList<Object> row = result.get(i);
			String name = (String)row.get(0);
			log.debug("Registering disk group: " + name);
			// A failure for one group does not stop the loop, so the remaining groups still get
			// registered.
			ret = register_disk_group(name);
		}

		return;
	}
	private Ret register_disk_group(String diskgroup)
	{
		if (ac == null)
			return Ret.r(log, "No appconnection exists to communicate with galnevan.");
		
		if (!zutils.isvalidgroup(diskgroup))
			return Ret.r(log, "Invalid disk group name: " + diskgroup);
		
		String groupendpoint = "na";
	
		apppacket packet = new apppacket(log, null);
		long requestid = zutils.randomrequestid();
		
		// add our ari
		packet.function = "registerapp";
		packet.add("ari", requestid);
		packet.add("an", "zos");
		packet.add("gn", diskgroup);
		packet.add("ae", groupendpoint);

		log.debug("Sending registration request for: " + diskgroup);

		// send it
		Ret ret = ac.sendpacket(packet);
		if (ret != null)
			return ret;
		
		// wait for response
		log.debug("waiting for register response from zen server");
		ArrayList<apppacket> list = new ArrayList<>();
		ret = ac.findpacket(requestid, list, ZOSDefs.GALNEVAN_REGISTER_REQUEST_TIMEOUT_SECONDS);
		if (ret != null)
			return ret;

		// check for results
		packet = list.get(0);
		ret = packet.expectfunction("registerappresponse");
		if (ret != null)
			return ret;

		return null;
	}
	
	/**
	 * Returns null only when at least one row exists for the id. create_object uses this as its
	 * not-exists test.
	 */
	private Ret validate_object_exists(ObjectDef def)
	{
		synchronized (zos) 
		{
			// first see if the object exists locally
			ArrayList<ArrayList<Object>> list = new ArrayList<>();
			Ret ret = datastore.get_objectid(def.object_id, list);
			if (ret != null)
				return ret;
			
			if (list.size() == 0)
			{
				// the object couldn't be found here
				return Ret.r(log, "Object id " + def.object_id + " not found.");
			}
			
			return null;
		}
	}
	
	/**
	 * Loads the stored row for def.object_id under the zos lock. It requires exactly one row whose
	 * disk group and block size match def, and copies the stored length into def.length.
	 */
	private Ret validate_object(ObjectDef def)
	{
		synchronized (zos) 
		{
			// first see if the object exists locally
			ArrayList<ArrayList<Object>> list = new ArrayList<>();
			Ret ret = datastore.get_objectid(def.object_id, list);
			if (ret != null)
				return ret;
			
			if (list.size() == 0)
			{
				// the object couldn't be found here
				return Ret.r(log, "Object id " + def.object_id + " not found.");
			}
			
			if (list.size() != 1)
			{
				// The object store is corrupted, there should only be one entry for every object id
				return Ret.r(log, "Object store corruption, more than one object " + list.size() + " for object id: " + def.object_id);
			}
			
			List<Object> entry = list.get(0);
			int i = 0;
			
			String diskgroup = (String)entry.get(i++);
			Long blocksize = (Long)entry.get(i++);
			Long objectsize = (Long)entry.get(i++);
			
			if (diskgroup == null)
				return Ret.r(log, "Invalid disk group name for object id: " + def.object_id);
			
			if (!diskgroup.equals(def.disk_group))
				return Ret.r(log, "Disk group name " + def.disk_group +  " for object id: " + def.object_id +  " doesn't match: " + diskgroup);
			
			if (blocksize == null)
				return Ret.r(log, "Invalid block size for object id: " + def.object_id);
			
			if (blocksize.intValue() != def.block_size)
				return Ret.r(log, "Block size " + def.block_size + " for object id: " + def.object_id +  " doesn't match: " + blocksize);
			
			if (objectsize == null)
				return Ret.r(log, "Invalid length for object id: " + def.object_id);
			
			if (objectsize < 0)
				return Ret.r(log, "Invalid length for object id: " + def.object_id  + " less than zero: " + objectsize);
			
			def.length = objectsize;
			
			return null;
		}
	}
	
	// address is local to object, len is local to object starting at address
	public Ret write_new(ObjectDef def, long address, int len, byte[] data, ZOSLocalServer.StillTryingSenderThingInterface stiller)
	{
		// For example, block_size 4096 and address 10000 give block 2, position 1808.
		long block_num = address / def.block_size;  // integer remainder will round down on division
		int block_pos = (int) (address % def.block_size);  // 0 based position in the block we start
		
		// address + len is passed on as the object length to record once all blocks are written.
		return write_new_current_block(def, block_num, block_pos, len, data, address + len, stiller);
	}
	
	public Ret write_new_current_block(ObjectDef def, long block_num, int block_pos, int len, byte[] data, long newlen, ZOSLocalServer.StillTryingSenderThingInterface stiller)
	{
		Ret ret;
		
		// if the object doesn't exists or the data in the object doesn't match up, we will fail
		ret = validate_object(def);
		if (ret != null)
			return ret;
			
		// it's important to take note that we have to be able to be positioned in any part of the block for anything!
		
		if (len == 0)
			return null;
		
		if (data.length < len)
			return Ret.r(log, "Invalid write request, not enough data suppled to write " + len + " bytes.");
	
		// One timestamp is used for every block of this write and for the object metadata.
		String date = ZOSTools.calendartostring(new GregorianCalendar());
		
		int ptr_in_data = 0;
		
		// Each pass handles one block. The first pass starts at block_pos and every later pass
		// starts at 0, while i counts the bytes consumed from data. With block_size 4096, address
		// 10000 and len 5000, pass one fills block 2 from 1808 to 4096 (2288 bytes) and pass two
		// fills block 3 from 0 to 2712.
		for (int i = 0; i < len; )
		{
    		// see if we need to do a complete read of the block to update
    		long all_data_from_pos_in_block = len - i + block_pos;
    		boolean must_read_block = false;
    		if (block_pos > 0)
    			must_read_block = true;
    		// all_data_from_pos_in_block counts from the start of the block: the block_pos bytes
    		// kept plus what remains to write. Only a pass that starts at 0 and covers the whole
    		// block skips the fetch and starts from zeros. Any other pass reads the block, patches
    		// it and rewrites it, so the untouched bytes survive.
    		if (all_data_from_pos_in_block < def.block_size) // only part of the block is overwritten
    			must_read_block = true;
    		
    		ArrayList<byte[]> block_data = new ArrayList<>();
    		if (must_read_block)
    		{
    			log.debug("reading block " + block_num + " length " + def.block_size + " to update part of a block pos " + block_pos + " len " + (len - i) );
    			ret = read_block(def, block_num, block_data, stiller);
    			if (ret != null)
    				return ret;
    		}
    		else
    		{
    			byte[] block = new byte[def.block_size];
    			Arrays.fill(block, (byte)0);
    			block_data.add(block);
    		}
    		
    		byte[] block = block_data.get(0);
    		
    		// update the block with what we were supplied
    		
    		int start_in_block = block_pos;

    		int remain = len - i; // bytes still to copy from the incoming data
    		int end_of_where_we_append_into_block = start_in_block + remain; // where our block data will go in the block
    		if (end_of_where_we_append_into_block > def.block_size) // don't go beyond the end of the block
    			end_of_where_we_append_into_block = def.block_size;
    	
    		int how_much_appending_into_block = end_of_where_we_append_into_block - start_in_block;
    		
    		System.arraycopy(data, ptr_in_data, block, start_in_block, end_of_where_we_append_into_block - start_in_block); // fill in what changed
			ptr_in_data = ptr_in_data + end_of_where_we_append_into_block - start_in_block;
    		
    		// write the block
    		
    	
    		ArrayList<byte[]> hash = new ArrayList<>();
    		ArrayList<Integer> dataout_len = new ArrayList<>();
    		ArrayList<Integer> compression_type = new ArrayList<>();
    		ArrayList<String> possessors = new ArrayList<>();
    		ret = write_block(def, block_num, block, hash, dataout_len, compression_type, possessors, stiller);
    		if (ret != null)
    			return ret;

    		int compression_type_i = compression_type.get(0);
    		byte[] hash_b = hash.get(0);
    		Integer dataout_len_i = dataout_len.get(0);
    		
    		// Each block is recorded as soon as its remote write succeeds, with the hash, stored
    		// length and compression type actually used. If a later block fails, the earlier ones
    		// stay recorded, but the object length and write date below are not updated.
    		ret = datastore.write_localblock(def, block_num, hash_b, dataout_len_i, compression_type_i, date, possessors);
    		if (ret != null)
    			return ret;
			i =  i + how_much_appending_into_block;
    		block_num++;
    		block_pos = 0; // second time through we write at pos 0 in the block
    	}
	
		
		// The block writes run without the zos lock, so the object is checked again under the lock
		// before its metadata changes. validate_object also reloads def.length from the store
		// here.
		synchronized (zos) 
		{
			// the object could have been removed by some other write call!
			ret = validate_object(def);
			if (ret != null)
				return ret;
	
			// update the object
			ArrayList<Integer> list = new ArrayList<>();
			// newlen is the end of this write, address + len. For address 10000 and len 5000 it is
			// 15000.
			ret = datastore.update_object_metadata(def, date, newlen, list);
			if (ret != null)
				return ret;

		}
	
		log.debug("finished write_new for pos: " + (newlen - len) + ", len: " + len);
		
		
		return null;
	}
	
	private Ret read_block(ObjectDef def, long block_num, ArrayList<byte[]> blockout, ZOSLocalServer.StillTryingSenderThingInterface stiller)
	{
		Ret ret;
		String diskgroup = def.disk_group;
		
		ArrayList<String> password_holder = new ArrayList<>();
		ret = passcache.lookup_disk_group_password(diskgroup, password_holder); // fills in password_holder array[0] with the disk group password for this disk group
		if (ret != null)
			return ret;
		String pass = password_holder.get(0);

		// Cleared so that index 0 is the block this call returns.
		blockout.clear();
		
		// figure out the hash for this block so we can look any copy up
		ArrayList<LocalBlockDef> rows = new ArrayList<>();
	
		ret = datastore.read_block(def, block_num, rows);
		if (ret != null)
			return ret;
		
		// A block with no local record has never been written. It reads as block_size zeros, so
		// reads of untouched regions and the read-modify-write of a first partial write see zeros.
		if (rows.size() == 0)
		{
			// this is an uninitialized part of the file. return all zeros.
			byte[] block = new byte[def.block_size];
			Arrays.fill(block, (byte)0);
			blockout.add(block);
			return null; 
		}
		
		LocalBlockDef block = rows.get(0);
	
		// The remote read is given the hash, the possessors and the compressed length recorded for
		// this block.
		ret = zos.client_read_block(diskgroup, pass, block.block_hash, block.possessors, block.block_size_comp, blockout, stiller);
		if (ret != null)
			return ret;
		
		// decrypt and uncompress the block before comparing it to the decompressed length
		String encryption_key = def.encryption_key;
		ret = decrypt_uncompress_block(block.compression_type, block.encryption_type, encryption_key, blockout);
		if (ret != null)
			return ret;
		
		// The decoded block has to be exactly the original length recorded when it was written.
		int out_len = blockout.get(0).length;
		if (out_len != block.block_size_orig)
			return Ret.r(log, "Block returned " + out_len + " bytes, but we expected a block size of " + block.block_size_orig);
	
		return null;
	}
	
	public static class good_rewritable_data
	{
		public boolean filled = false;
		public byte[] data;
		public byte[] hashbytearray;
		
		public good_rewritable_data()
		{
		}
	}
	
	// reads every copy of a block and counts how many of them are intact
	public Ret read_raw_block_all_copies(ObjectDef def, long block_num, int copies, ZOSLocalServer.StillTryingSenderThingInterface stiller, good_rewritable_data grd)
	{
		Ret ret;
		String diskgroup = def.disk_group;
		
		ArrayList<String> password_holder = new ArrayList<>();
		ret = passcache.lookup_disk_group_password(diskgroup, password_holder); // fills in password_holder array[0] with the disk group password for this disk group
		if (ret != null)
			return ret;
		String pass = password_holder.get(0);
		
		// figure out the hash for this block so we can look any copy up
		ArrayList<LocalBlockDef> rows = new ArrayList<>();
	
		ret = datastore.read_block(def, block_num, rows);
		if (ret != null)
			return ret;
		
		// Unlike read_block, a block with no local record is an error here rather than a block of
		// zeros.
		if (rows.size() == 0)
		{
			// this is an uninitialized part of the file. this call should not happen.
			return Ret.r(log, "read block all copies asked to read a block that doesn't exist.");
		}
		
		LocalBlockDef block = rows.get(0);

		ArrayList<byte[]> copies_out = new ArrayList<>();
		ret = zos.client_read_block_all_copies(diskgroup, pass, block.block_hash, block.possessors, block.block_size_comp, copies_out, stiller);
		if (ret != null)
			return ret;
		
		int good_copies = 0;
		
		for (int i = 0; i < copies_out.size(); i++)
		{
			byte[] copy = copies_out.get(i);
		
			// make sure the compressed data length is the correct size
			int out_len = copy.length;
			// A copy must have exactly the stored length recorded at write time before it is
			// hashed.
			if (out_len != block.block_size_comp)
			{
				log.error("Block copy number " + i + " returned " + out_len + " bytes, but we expected a block size of " + block.block_size_comp);
				continue;
			}
			
			ArrayList<byte[]> block_hash_out = new ArrayList<>();
			ret = zos.hashbytearray(copy, out_len, block_hash_out);
			if (ret != null)
			{
				log.error("Block copy number " + i +" returned hash error: " + ret.geterrmsg());
				continue;
			}
			
			if (block_hash_out.size() != 1)
			{
				log.error("Error creating hash for data block, hash return size not 1: " + block_hash_out.size());
				continue;
			}
				
			byte[] hash_test = block_hash_out.get(0);
			byte[] hash_input = block.block_hash;

			// Copies are compared by the hash of their stored bytes without decoding, so a copy
			// matches only if it is bit for bit what was written.
			if (!Arrays.equals(hash_input, hash_test))
			{
				log.error("read data all copies, stored hash of data " + Utils.maxout(Utils.bytestohexstring(hash_input), 20) + " doesn't match calculated hash of returned data copy " + i + " " + Utils.maxout(Utils.bytestohexstring(hash_test), 20));
				continue;
			}

			// grd keeps the first intact copy in its stored form, with its hash, so a caller can
			// write it out again as it is.
			if (grd.filled == false)
			{
				grd.filled = true;
				grd.hashbytearray = hash_test;
				grd.data = copy;
			}
			good_copies++;
		}
		
		// This succeeds only when the count of intact copies equals copies. On any other count,
		// grd.filled shows whether at least one intact copy was found.
		if (good_copies == copies)
			return null;
		
		if (good_copies > 0)
			return Ret.r(log, "read_raw_block_all_copies was able to retrieve " + good_copies + " out of " + copies + " so we will rewrite to get " + copies + "copies");
		else
			return Ret.r(log, "read_raw_block_all_copies was unable to retrieve any of the " + copies + " that should exist, we will try to sponge this object " + def.object_id + " again at the next sponge object scheduled time." );
	}
	
	private Ret decrypt_uncompress_block(int compression_type, int encryption_type, String encryption_key, ArrayList<byte[]> temp_out)
	{
		Ret ret;
		if (temp_out.size() != 1)
		{
			return Ret.r(log, "Invalid request for uncompress, incoming buffer holder size not 1: " + temp_out.size() );
		}

		byte[] data = temp_out.get(0);

		// decrypt first
		ArrayList<byte[]> decrypted_out = new ArrayList<>();
		ret = decrypt(encryption_type, encryption_key, data, decrypted_out);
		if (ret != null)
			return ret;

		if (decrypted_out.size() < 1)
			return Ret.r(log, "Decryption algorithm didn't return decrypted data.");

		ArrayList<byte[]> decompressed_out = new ArrayList<>();
		ret = decompress(compression_type, decrypted_out.get(0), decompressed_out);
		if (ret != null)
			return ret;

		if (decompressed_out.size() < 1)
			return Ret.r(log, "Decompression algorithm didn't return decompressed data.");

		temp_out.set(0, decompressed_out.get(0) ); // decompressed data

		return null;
	}

	// encryption type 610 is no encryption, 600 is aes
	private Ret decrypt(int encyption_type, String key, byte[]  input, ArrayList<byte[]>  temp_out)
	{
		Ret ret;

		if (encyption_type == ZOSDefs.ENCRYPTION_TYPE_NONE)
		{
			temp_out.clear();
			temp_out.add(input);
			return null;
		}
		else if (encyption_type != ZOSDefs.ENCRYPTION_TYPE_AES256)
		{
			return Ret.r(log, "Encryption type " +encyption_type+ " not supported.");
		}

		if (key == null)
			return Ret.r(log, "Encryption type " +encyption_type+ " selected to decrypt, but no key available." );

		ret = zutils.decrypt(log, input, key, temp_out);
		if (ret != null)
		{
			return ret;
		}

		return null;
	}

	// compression type 710 is no compression, 700 is compressed
	private Ret decompress(int compression_type, byte[]  input, ArrayList<byte[]>  temp_out)
	{
		Ret ret;

		if ((compression_type != ZOSDefs.COMPRESSION_TYPE_NONE) && (compression_type != ZOSDefs.COMPRESSION_TYPE_GZIP))
		{
			return Ret.r(log, "Compression type " +compression_type+ " not supported.");
		}

		if (compression_type == ZOSDefs.COMPRESSION_TYPE_NONE)
		{
			temp_out.clear();
			temp_out.add(input);
			return null;
		}

		ret = zutils.decompress_data(log, input, temp_out);
		if (ret != null)
			return ret;

		return null;
	}

	private Ret write_block(ObjectDef def, long block_num, byte[] data, ArrayList<byte[]> hashout, ArrayList<Integer> blocklenout, ArrayList<Integer> compression_typeout, ArrayList<String> possessorsout, ZOSLocalServer.StillTryingSenderThingInterface stiller)
	{
		Ret ret;

		int copies = def.copies;

		ArrayList<byte[]> block_data_in = new ArrayList<>();
		block_data_in.add(data);
		ArrayList<Integer> dataoutlen = new ArrayList<>();
		// This holds the expected input length. compress_encrypt_block checks it against
		// data.length and then replaces it with the stored length.
		dataoutlen.add(def.block_size);

		byte[] iv = null;
		// make_iv is skipped for 610, so iv stays null and encrypt passes the data through
		// unchanged.
		if (def.encryption_type != ZOSDefs.ENCRYPTION_TYPE_NONE) // anything but no encryption needs an iv
		{
			// make the iv
			ArrayList<byte[]> iv_out = new ArrayList<>();
			ret = make_iv(block_num, def.block_size, def.encryption_key, def.length, iv_out);
			if (ret != null)
				return ret;
			iv = iv_out.get(0);
		}

		ret = compress_encrypt_block(def.compression_type, def.encryption_type, def.encryption_key, block_data_in, dataoutlen, iv, compression_typeout);
		if (ret != null)
			return ret;

		data = block_data_in.get(0);
		int len = dataoutlen.get(0);

		// The hash is taken over the compressed and encrypted bytes, the same bytes that are sent
		// out and later checked in read_raw_block_all_copies. Since the iv is fresh and random on
		// each write, rewriting the same content yields a different hash.
		ArrayList<byte[]> hash_holder = new ArrayList<>();
		ret = zos.hashbytearray(data, len, hash_holder);
		if (ret != null)
			return ret;
		if (hash_holder.size() != 1)
			return Ret.r(log, "Error creating hash for data block, hash return size not 1: " + hash_holder.size());

		byte[] hash = hash_holder.get(0);

		ret = this.write_block_internal(def, copies, hash, data, len, possessorsout, stiller);
		if (ret != null)
			return ret;

		hashout.clear();
		hashout.add(hash);

		blocklenout.clear();
		blocklenout.add(len);

		return null;
	}
	
	public Ret write_block_internal(ObjectDef def, int copies, byte[] hash, byte[] data, int len, ArrayList<String> possessorsout, ZOSLocalServer.StillTryingSenderThingInterface stiller)
	{
		Ret ret;
		
	
		ArrayList<String> password_holder = new ArrayList<>();
		ret = passcache.lookup_disk_group_password(def.disk_group, password_holder); // fills in password_holder array[0] with the disk group password for this disk group
		if (ret != null)
			return ret;
	
		// now send this data out to the cloud to others who are holding this disk group id
		
		String password = password_holder.get(0);
		ret = zos.client_write_block(def.disk_group, password, copies, hash, data, len, possessorsout, stiller);
		if (ret != null)
			return ret;
    
		return null;
	}
	
	private Ret make_iv(long block_num, int block_size, String encryption_key, long object_len, ArrayList<byte[]> iv_out)
	{
		// create iv

		// 16 bytes, freshly generated for every block write

		byte[] iv = new byte[16];
		// iv_random is shared by all writer threads, and SecureRandom can be used from several
		// threads at once.
		iv_random.nextBytes(iv);
		iv_out.clear();
		iv_out.add(iv);
		return null;
	}
	
	private Ret compress_encrypt_block(int compression_type, int encryption_type, String encryption_key, ArrayList<byte[]> data, ArrayList<Integer> len_holder, byte[] iv, ArrayList<Integer> compression_typeout)
	{
		compression_typeout.clear();
		
		Ret ret;

		if (data.size() != 1)
		{
			return Ret.r(log, "Invalid request for compress, incoming buffer holder size not 1: " + data.size() );
		}

		byte[] input = data.get(0);

		if (len_holder.size() != 1)
		{
			return Ret.r(log, "Invalid request for compress, incoming buffer length holder size not 1: " + len_holder.size() );
		}

		int expected_len = len_holder.get(0);

		if (input.length != expected_len)
			return Ret.r(log, "Invalid compression request, data length is not the same size as length specified: " + input.length + "/" +expected_len);
		
		// run the compression now
		ArrayList<byte[]> temp_out = new ArrayList<>();
		ret = compress(compression_type, input, temp_out);
		if (ret !=  null)
			return ret;
		
		// compress clears its output when compression did not make the data smaller, so the raw
		// bytes are stored and 710 is reported. The reported type, not def.compression_type, is
		// what write_new_current_block records, and read_block decodes with the recorded type.
		if (temp_out.size() < 1) // compression did not go smaller
		{
			temp_out.add(input);
			compression_typeout.add(ZOSDefs.COMPRESSION_TYPE_NONE); // stored uncompressed
		}
		else
		{
			compression_typeout.add(ZOSDefs.COMPRESSION_TYPE_GZIP); // stored compressed
		}
		
		byte [] temp = temp_out.get(0);
		
		// run the encryption now
		temp_out.clear();
		ret = encrypt(encryption_type, encryption_key, temp, iv, temp_out);
		if (ret !=  null)
			return ret;
		
		if (temp_out.size() < 1)
			return Ret.r(log, "Encryption algorithm didn't return encrypted data.");
		
		data.set(0, temp_out.get(0) ); // encrypted data

		//explicitly set new length back into len_holder, this is required because raw data is sometimes way shorter
		len_holder.set(0, temp_out.get(0).length );
		
		return null;
	}
	
	// encryption type 610 is no encryption, 600 is aes
	private Ret encrypt(int encyption_type, String key, byte[]  input, byte[] iv, ArrayList<byte[]>  temp_out)
	{
		Ret ret;
		
		if (encyption_type == ZOSDefs.ENCRYPTION_TYPE_NONE)
		{
			temp_out.clear();
			temp_out.add(input);
			return null;
		}
		else if (encyption_type != ZOSDefs.ENCRYPTION_TYPE_AES256)
		{
			return Ret.r(log, "Encryption type " +encyption_type+ " not supported.");
		}
		
		if (key == null)
			return Ret.r(log, "Encryption type " +encyption_type+ " selected to encrypt, but no key available." );
                        
		ret = zutils.encrypt(log, input, key, iv, temp_out);
		if (ret != null)
		{
			return ret;
		}
		
		return null;
	}
	
	private Ret compress(int compression_type, byte[]  input, ArrayList<byte[]>  temp_out)
	{
		Ret ret;
		
		if ((compression_type != ZOSDefs.COMPRESSION_TYPE_NONE) && (compression_type != ZOSDefs.COMPRESSION_TYPE_GZIP)) 
		{
			return Ret.r(log, "Compression type " +compression_type+ " not supported.");
		}
	
		// Only output strictly smaller than the input is kept. An equal or larger result leaves
		// temp_out empty, and the caller falls back to the raw data.
		ret = zutils.compress_data(log, input, temp_out);
		if (ret != null)
			return ret;
		
		// if the output is not smaller than the input, store it uncompressed
		if (temp_out.get(0).length >= input.length)
			temp_out.clear();
		
		return null;
	}
	
	public Ret read(ObjectDef def, long address, int len, byte[] data, ZOSLocalServer.StillTryingSenderThingInterface stiller)
	{
		Ret ret;

		// if the object doesn't exists or the data in the object doesn't match up, we will fail
		ret = validate_object(def);
		if (ret != null)
			return ret;
		
		// it's important to take note that we have to be able to be positioned in any part of the block for anything!
		if (data.length < len)
			return Ret.r(log, "Invalid read request, not enough storage supplied to read " + len + " bytes.");

		// This uses the same split as write_new: block_size 4096 and address 10000 start at block
		// 2, position 1808. A len of 0 copies nothing but still validates the object.
		long block_num = address / def.block_size;  // integer remainder will round down on division
		int block_pos = (int) (address % def.block_size);  // 0 based position in the block we start
	
		int ptr_in_data = 0;
		int i = 0;
		// Each pass copies from one block and fetches that whole block. Reading 5000 bytes from
		// that address takes 2288 bytes from block 2 and 2712 from block 3.
		while (i < len)
		{
			
			ArrayList<byte[]> block_data = new ArrayList<>();
			ret = read_block(def, block_num, block_data, stiller);
			if (ret != null)
				return ret;

			byte[] block = block_data.get(0);
			
			int start_in_block = block_pos;
			int remain = len - i; // bytes still to copy into the outgoing data
			int end_of_what_we_want_in_block = start_in_block + remain; // where our wanted data ends in the block
			if (end_of_what_we_want_in_block > def.block_size) // don't go beyond the end of the block
				end_of_what_we_want_in_block = def.block_size;
		
			int how_much_reading_from_block = end_of_what_we_want_in_block - start_in_block;
	
			System.arraycopy(block, start_in_block, data, ptr_in_data, end_of_what_we_want_in_block - start_in_block);
			ptr_in_data = ptr_in_data + end_of_what_we_want_in_block - start_in_block;

   			i = i + how_much_reading_from_block;
    		block_num++;
    		block_pos = 0; // second time through we read at pos 0
    		
		}
		
		return null;
	}
	
	// this is syntax sugar which translates into read
	public Ret read_multi_2(ObjectDef def, ArrayList<Long> offsets, HashMap<Long, ZOSLocalServer.multi_entry> offset_entries, byte[] data, ZOSLocalServer.StillTryingSenderThingInterface stiller)
	{
		// This merges the segments into one read. offsets must be in order and back to back:
		// entries at 0 (length 100) and 100 (length 50) become one read of 150 bytes from 0, while
		// entries at 0 and 120 are rejected. An empty list reads 0 bytes at 0.
		long expected_next_offset = -1;
		long start_offset = 0;
		int total_length = 0;
		for (int i = 0; i < offsets.size(); i++)
		{
			long offset = offsets.get(i);
			if (expected_next_offset == -1)
			{
				expected_next_offset = offset;
				start_offset = offset;
			}
			else
			{
				if (expected_next_offset != offset)
					return Ret.r(log, "read_multi_2 segments are not contiguous, expected start " + expected_next_offset + " got start " + offset);
			}
			
			ZOSLocalServer.multi_entry me = offset_entries.get(offset);
			if (me == null)
				return Ret.r(log, "sanity failure: read_multi_2 got request for " + offset + " but it was not in the request set.");
			
			expected_next_offset = offset + me.length;
			total_length = total_length + me.length;
		}
		
		return read(def, start_offset, total_length, data, stiller);
	}
	
	public Ret read_multi(ObjectDef def, ArrayList<Long> offsets, HashMap<Long, ZOSLocalServer.multi_entry> offset_entries, byte[] data, ZOSLocalServer.StillTryingSenderThingInterface stiller)
	{
		Ret ret;

		
		// With one entry, the read lands directly at the start of data, wherever that entry sits
		// in the object.
		if (offset_entries.size() == 1) // a thread is a waste of resources for one read, plus we won't have to copy the data over.
		{
			for ( ZOSLocalServer.multi_entry value : offset_entries.values() ) 
			{
				ret = read(def, value.start, value.length, data, stiller);
				if (ret != null)
					return ret;
			}

			return null;
		}
				
		// create a thread per entry
		
		ArrayList<threadedmultiread> threads = new ArrayList<>();
		
		long total_len = 0;
		for (int k = 0; k < offsets.size(); k++)
		{
			Long offset = offsets.get(k);
			ZOSLocalServer.multi_entry me = offset_entries.get(offset);
			if (me == null)
				return Ret.r(log, "sanity failure: read_multi got request for " + offset + " but it was not in the request set.");
			// Each thread reads into its own buffer sized from its entry. The results are copied
			// into data once all threads have been joined.
			me.data = new byte [me.length];
			total_len = total_len + me.length;

			threadedmultiread read = new threadedmultiread(log, def, me, stiller);
			threads.add(read);
			read.start();
		}

		if (data.length < total_len)
			return Ret.r(log, "sanity failure: read_multi got total request for " + total_len + " but caller only supplied " + data.length);

		
		for (threadedmultiread read : threads)
		{
			ret = read.join();
			if (ret != null)
				return ret;
		}	
		
		// merge those into data
		
		long data_pos = 0;
		
		// Results are packed back to back in the order of offsets, ignoring any gap between the
		// object offsets. data_pos is a position in data, not in the object.
		for (int k = 0; k < offsets.size(); k++)
		{
			Long offset = offsets.get(k);
			ZOSLocalServer.multi_entry me = offset_entries.get(offset);
			if (me == null)
				return Ret.r(log, "sanity failure: read_multi piecing together request for " + offset + " but it was not in the request set.");
			
			if ((data_pos + me.length) > total_len)
				return Ret.r(log, "sanity failure: read_multi piecing together request for " + offset + ", the return data was too long. expected " + total_len + " but got " + data_pos + me.length);
	
			System.arraycopy(me.data, 0, data, (int) data_pos, me.length);
			
			data_pos = data_pos + me.length;
		}

		return null;
	}
	
	/**
	 * Reads one entry on its own thread into that entry's data buffer, which read_multi allocates
	 * before start. The result comes back from join.
	 */
	public class threadedmultiread extends QuickThread
	{
		private ObjectDef od;
		private ZOSLocalServer.multi_entry me;
		private ZOSLocalServer.StillTryingSenderThingInterface stiller;
		
		public threadedmultiread(IOLogger log, ObjectDef od, ZOSLocalServer.multi_entry me, ZOSLocalServer.StillTryingSenderThingInterface stiller)
		{
			super(log);
			this.od = od;
			this.me = me;
			this.stiller = stiller;

		}
		
		@Override
		public Ret run()
		{
			log.debug("Sending read request for: " + me.start + "/" + me.length);
			
			return ObjectStore.this.read(od, me.start, me.length, me.data, stiller);
		}
	}
	
	// this is syntax sugar which translates into write_new
	public Ret write_new_multi_2(ObjectDef def, ArrayList<Long> offsets, HashMap<Long, ZOSLocalServer.multi_entry> offset_entries, byte[] data, ZOSLocalServer.StillTryingSenderThingInterface stiller)
	{
		// This uses the same merging as read_multi_2 and ends in one write_new. An empty list
		// gives len 0, which writes nothing and leaves the metadata as it was.
		long expected_next_offset = -1;
		long start_offset = 0;
		int total_length = 0;
		for (int i = 0; i < offsets.size(); i++)
		{
			long offset = offsets.get(i);
			if (expected_next_offset == -1)
			{
				expected_next_offset = offset;
				start_offset = offset;
			}
			else
			{
				if (expected_next_offset != offset)
					return Ret.r(log, "write_new_multi_2 segments are not contiguous, expected start " + expected_next_offset + " got start " + offset);
			}
			
			ZOSLocalServer.multi_entry me = offset_entries.get(offset);
			if (me == null)
				return Ret.r(log, "sanity failure: write_new_multi_2 got request for " + offset + " but it was not in the request set.");
			
			expected_next_offset = offset + me.length;
			total_length = total_length + me.length;
		}
		
		return write_new(def, start_offset, total_length, data, stiller);
	}
	
	public Ret write_new_multi(ObjectDef def, ArrayList<Long> offsets, HashMap<Long, ZOSLocalServer.multi_entry> offset_entries, byte[] data, ZOSLocalServer.StillTryingSenderThingInterface stiller)
	{
		Ret ret;

		
		if (offset_entries.size() == 1) // a thread is a waste of resources for one write
		{
			log.debug("write_new_multi only writing one item.");
			for ( ZOSLocalServer.multi_entry value : offset_entries.values() ) 
			{
				ret = write_new(def, value.start, value.length, value.data, stiller);
				if (ret != null)
					return ret;
			}

			return null;
		}
				
		// create a thread per entry
		
		ArrayList<threadedmultiwrite> threads = new ArrayList<>();
		
		for (int k = 0; k < offsets.size(); k++)
		{
			Long offset = offsets.get(k);
			ZOSLocalServer.multi_entry me = offset_entries.get(offset);
			if (me == null)
				return Ret.r(log, "sanity failure: write_new_multi got request for " + offset + " but it was not in the request set.");

			// Each thread runs a full write_new, including its own validation and its own metadata
			// update.
			threadedmultiwrite write = new threadedmultiwrite(log, def, me, stiller);
			threads.add(write);
			write.start();
		}

		
		for (threadedmultiwrite write : threads)
		{
			ret = write.join();
			if (ret != null)
				return ret;
		}

		return null;
	}
	
	/**
	 * Writes one entry's data at that entry's start on its own thread. The result comes back from
	 * join.
	 */
	public class threadedmultiwrite extends QuickThread
	{
		private ObjectDef od;
		private ZOSLocalServer.multi_entry me;
		private ZOSLocalServer.StillTryingSenderThingInterface stiller;
		
		public threadedmultiwrite(IOLogger log, ObjectDef od, ZOSLocalServer.multi_entry me, ZOSLocalServer.StillTryingSenderThingInterface stiller)
		{
			super(log);
			this.od = od;
			this.me = me;
			this.stiller = stiller;
			
		}
		
		@Override
		public Ret run()
		{
			log.debug("starting quickthread write_new request for: " + me.start + "/" + me.length);
			
			// Entries can share a block, and write_new reads, patches and rewrites whole blocks, so
			// the threads of one multiwrite (they share od) write one at a time.
			synchronized (od)
			{
				return ObjectStore.this.write_new(od, me.start, me.length, me.data, stiller);
			}
		}
	}


	// address is local to object, len is local to object starting at address
	public Ret unmap(ObjectDef def, long address, long len)
	{
		Ret ret;

		// if the object doesn't exists, we will fail to clear this object
		ret = validate_object(def);
		if (ret != null)
			return ret;

		return Ret.r(log, "not implemented.");
	}
	
	public Ret create_object(ObjectDef def, long len)
	{
		Ret ret;
		
		// The existence check and the insert share one hold of the zos lock, so two creates of the
		// same id can't both pass the check. The nested synchronized blocks in the called methods
		// take the same monitor again, which Java allows.
		synchronized (zos) 
		{
			// no object by this id may exist already
			ret = validate_object_exists(def);
			if (ret == null)
				return Ret.r(log, "Can not create object " +def.object_id+ ". It already exists.");
			
			ret = datastore.create_object(def, len);
			if (ret != null)
				return ret;
		}
		
		return null;
	}
	
	public Ret destroy_object(ObjectDef def)
	{
		Ret ret;
		
		synchronized (zos) 
		{
			// The caller's length is kept before validate_object replaces def.length. The destroy
			// goes ahead only if that length equals the stored one.
			long len = def.length;
			ret = validate_object(def);
			if (ret != null)
				return ret;
		
			if (len != def.length)
				return Ret.r(log, "Object size " + def.length +  " for object id: " + def.object_id +  " doesn't match: " + len);
		
			ret = datastore.destroy_object(def);
			if (ret != null)
				return ret;
		}
		
		return null;
	}
	
	public Ret get_metadata_raw(ObjectDef def)
	{
		Ret ret;

		log.debug("get metadata raw");

		ArrayList<ArrayList<Object>> list = new ArrayList<>();
		ret = datastore.get_metadata(def.object_id, list);
		if (ret != null)
			return ret;

		List<Object> entry = list.get(0);
		int i = 0;

		String diskgroup = (String)entry.get(i++);
		Long blocksize = (Long)entry.get(i++);
		Long objectsize = (Long)entry.get(i++);
		String create = (String)entry.get(i++);
		String write = (String)entry.get(i++);
		Long copies = (Long)entry.get(i++);
		
		create = Utils.safetrim(create);
		write = Utils.safetrim(write);

		if (diskgroup == null)
			return Ret.r(log, "Invalid disk group name for object id: " + def.object_id);

		if (!diskgroup.equals(def.disk_group))
			return Ret.r(log, "Disk group name " + def.disk_group +  " for object id: " + def.object_id +  " doesn't match: " + diskgroup);

		if (blocksize == null)
			return Ret.r(log, "Invalid block size for object id: " + def.object_id);

		int block_size = blocksize.intValue();

		if (objectsize == null)
			return Ret.r(log, "Invalid length for object id: " + def.object_id);

		if (objectsize < 0)
			return Ret.r(log, "Invalid length for object id: " + def.object_id  + " less than zero: " + objectsize);
		
		if (copies == null)
			return Ret.r(log, "Invalid copies for object id: " + def.object_id);
		
		int copies_i = copies.intValue();
		
		// The stored dates are checked only for having the same length as a freshly formatted
		// timestamp.
		String checker = ZOSTools.calendartostring(new GregorianCalendar());
		
		if (create.length() != checker.length())
			return Ret.r(log, "Invalid create date in object metadata.");
		
		if (write.length() != checker.length())
			return Ret.r(log, "Invalid last write date in object metadata.");
		
		// Fields are copied into def only after every check passes, so on an error def is left as
		// it was.
		def.length = objectsize;
		def.block_size = block_size;
		def.copies = copies_i;
		
		return null;
	}
	
	public Ret get_metadata(ObjectDef def, Packet out)
	{
		Ret ret;
		
		ret = get_metadata_raw(def);
		if (ret != null)
			return ret;
		
		out.add("mdiskgroup", def.disk_group);
		out.add("mblocksize", def.block_size);
		out.add("mlength", def.length);
		out.add("mcopies", def.copies);
		
		return null;
	}
	
	public Ret list_groups(HashMap<String, Object> out)
	{
		Ret ret = null;
		
		synchronized (zos) 
		{
			ArrayList<String> diskgroups = new ArrayList<>();
			ArrayList<String> desc = new ArrayList<>();
			
			ret = get_disk_groups(diskgroups, desc);
			if (ret != null)
				return ret;
			
			out.clear();
			
			int i = 0;
			for (String group : diskgroups)
			{
				// Descriptions are paired with names by position.
				out.put(group, desc.get(i++));
			}
		}
		
		return ret;
	}
	
	public Ret add_group(String group_name, String password, String password_hint)
	{
		Ret ret;
		
		if (!zutils.isvalidgroup(group_name))
			return Ret.r(log, "Invalid disk group name: " + group_name);

		String new_password;
		
		new_password = zutils.funnyhash(password, password_hint);
		
		synchronized (zos) 
		{

			ArrayList<ArrayList<Object>> list = new ArrayList<>();
			ret = datastore.get_diskgroup(group_name, list);
			if (ret != null)
				return ret;
			
			if (list.size() > 0)
				return Ret.r(log, "disk group " + group_name + " already exists.");
			
			ret = datastore.insert_diskgroup(group_name, new_password, password_hint);
			if (ret != null)
				return ret;
		}
		
		// The refresh runs after the lock is released, because it sends requests to the zen server
		// and waits for the responses.
		if (ret == null)
		{
			refresh_groups();
		}
		
		return ret;
	}
	
	public void refresh_groups()
	{
		// clear the cached passwords
		passcache.invalidate();
		
		// re register the disk groups with zen server
		register_disk_groups();
		
		// ask peers for new password information
		zos.kickpeermaintainer();
		
		return;
	}
	
	public Ret remove_group(String group_name)
	{
		Ret ret;
		
		synchronized (zos) 
		{
			ArrayList<ArrayList<Object>> list = new ArrayList<>();
			ret = datastore.get_diskgroup(group_name, list);
			if (ret != null)
				return ret;
			
			if (list.size() == 0)
				return Ret.r(log, "disk group " + group_name + " doesn't exist.");
			
			ret = datastore.delete_diskgroup(group_name);
			if (ret != null)
				return ret;
		}
		
		if (ret == null)
		{
			// re register
			register_disk_groups();
		}
		
		return ret;
	}
	
	// return the groups known at this node, not necessarily the ones that peers know about
	public Ret get_disk_groups(ArrayList<String> group_names_out, ArrayList<String> groups_desc_out)
	{
		Ret ret;
		
		ArrayList<ArrayList<Object>> result = new ArrayList<>();
		synchronized (zos) 
		{
			ret = datastore.get_diskgroups_list(result);
			if (ret != null)
				return ret;
		}
		
		// Only the datastore call is under the lock, and the rows are copied out after it is
		// released. Column 0 is the name and column 1 the description.
		group_names_out.clear();
		
		int size = result.size();
		for (int i = 0; i < size; i++)
		{
			ArrayList<Object> row = result.get(i);
			
			group_names_out.add((String)row.get(0));
			groups_desc_out.add((String)row.get(1));
		}
		
		return null;
	}
	
	public Ret get_objects(String group_name, ArrayList<String> object_names_out)
	{
		Ret ret;
		
		ArrayList<ArrayList<Object>> result = new ArrayList<>();
		synchronized (zos) 
		{
			ret = datastore.get_objects_list(group_name, result);
			if (ret != null)
				return ret;
		}
		
		object_names_out.clear();
		
		int size = result.size();
		for (int i = 0; i < size; i++)
		{
			ArrayList<Object> row = result.get(i);
			
			object_names_out.add((String)row.get(0));
		}
		
		return null;
	}
	
	public Ret list_objects(String group_name, HashMap<String, Object> out)
	{
		Ret ret = null;
		
		synchronized (zos) 
		{
			ArrayList<String> objects = new ArrayList<>();
			
			ret = get_objects(group_name, objects);
			if (ret != null)
				return ret;
			
			out.clear();
			
			for (String obj : objects)
			{
				// Only the keys carry information; every value is an empty string.
				out.put(obj, "");
			}
		}
		
		return ret;
	}
	
	public Ret dump_object_to_callback(ObjectDef def, Bundle.ObjectWriterReaderCallbacker cb)
	{
			
		Ret ret = null;
		
		try 
		{
		
			// The stream is written in this order: the version, the serialized ObjectDef, one
			// LocalBlockDef per stored block, then end_of_data_marker. create_object_from_stream
			// reads the same order, so both must change together.
			ByteArrayOutputStream version_stream = new ByteArrayOutputStream();
			version_stream.write(ZenSerializer.tobytes( Long.valueOf(cb.get_version()) ));
				
			ret = cb.write(version_stream);
			if (ret != null)
				return ret;
				
			ByteArrayOutputStream def_stream = new ByteArrayOutputStream();
			def_stream.write( def.serialize(cb.get_version()).toByteArray() );   	
				
			ret = cb.write(def_stream);
			if (ret != null)
				return ret;
				
			ArrayList<LocalBlockDef> list = new ArrayList<>();
			ArrayList<Integer> row_count = new ArrayList<>();

			// get the row count of the object's local block data
			ret = datastore.get_object_row_count(def.object_id, row_count);
			if (ret != null)
				return ret;
				
			// get the first row of the object's local block data

			ret = datastore.get_object_metadata_first_row(def.object_id, list);
			if (ret != null)
				return ret;

			if (list.size() > 0)
			{
					
				// now iterate the rows and write them out
				while(true) 
				{
					LocalBlockDef lbd = list.get(0);
			
					ret = cb.write(lbd.serialize(1));
					if (ret != null)
						return ret;

					int block_num = lbd.block_num;
					
					// advance the iteration
					ret = datastore.get_object_metadata_next_row(def.object_id, block_num, list);
					if (ret != null)
						return ret;
						
					// see if we got enough data to advance the iteration
					if (list.size() == 0)
					{
						// we're done, write the end of data marker
						ByteArrayOutputStream marker_stream = new ByteArrayOutputStream();
						marker_stream.write( ZenSerializer.tobytes(end_of_data_marker) );   
						ret = cb.write(marker_stream);
						if (ret != null)
							return ret;
						break;
					}
				}
			}
			else
			{
				// we're done, write the end of data marker
				ByteArrayOutputStream marker_stream = new ByteArrayOutputStream();
				marker_stream.write( ZenSerializer.tobytes(end_of_data_marker) );   
				ret = cb.write(marker_stream);
				if (ret != null)
					return ret;
			}	
			
		} 
		catch (Throwable ex) 
		{
			return Ret.r(log, "Unable to dump object metadata to new object. Error: " + Utils.getcause(ex) + " " + ex.getMessage() + " --> " + Utils.getstacktrace(ex));
		} 
		
		return null;
	}
	
	// takes a stream as the data source
	public Ret create_object_from_stream(String group_name, String obj_id, int bundle_level, Bundle.ObjectWriterReaderCallbacker cb, BufferedInputStream stream)
	{
			
		Ret ret = null;
		
		ArrayList<byte[]> versiondata = new ArrayList<byte[]>();
		
		ret = cb.read(stream, versiondata);
		if (ret != null)
			return ret;
		
		byte[] versionbytes = versiondata.get(0);
		
		ArrayList<Long> versionholder = new ArrayList<Long>();
		// The first record is the version written by dump_object_to_callback. It is parsed as a
		// number and passed to both deserialize calls.
		ret = ZenSerializer.unstring(log, new String(versionbytes), versionholder, new Long(0));
		if (ret != null)
			return ret;
		
		int version = versionholder.get(0).intValue();
		
		ArrayList<byte[]> data = new ArrayList<byte[]>();
		
		ret = cb.read(stream, data);
		if (ret != null)
			return ret;
		
		byte[] databytes = data.get(0);
		
		ObjectDef od = new ObjectDef();
		ret = od.deserialize(log, version, new String(databytes));
		if (ret != null)
			return ret;

		if (!od.disk_group.equals(group_name))
			return Ret.r(log, "the link metadata refers to diskgroup " + od.disk_group + " but you specified diskgroup " + group_name + ". the unbundle can not work across diskgroups.");

		// bundle_level 0 keeps obj_id as it is, and any other level uses the derived bundle name.
		od.object_id = Bundle.get_bundle_level_name(obj_id, bundle_level);
		if (bundle_level == 0)
			od.object_id = obj_id;

		log.debug("Creating interim bundle object: " + od.object_id);

		// prepare for population
		
		long final_object_len = od.length;
		
		// insert the ObjectDef
		ret = create_object(od, 0);
		if (ret != null)
			return ret;

		// Until the end marker arrives, the object exists with length 0. A stream that fails part
		// way leaves it at 0 with the block rows inserted so far.
		while (true)
		{
			// read the next one
			ArrayList<byte[]> record_holder = new ArrayList<byte[]>();

			ret = cb.read(stream, record_holder);
			if (ret != null)
				return ret;

			byte[] record = record_holder.get(0);

			// check for the end of data marker
			byte[] endofdatab = ZenSerializer.tobytes(end_of_data_marker);
			
			boolean done = false;
			
			// A record counts as the end marker when it starts with the serialized marker bytes.
			if (record.length >= endofdatab.length)
			{
				
			    byte[] truncated = Arrays.copyOfRange(record, 0, endofdatab.length);
				if (Arrays.equals(endofdatab, truncated))
				{
					done = true;
					log.debug("found end of data marker, done with this object.");
				}	
			}
			
			if (done)
			{
				synchronized (zos) 
				{
					ArrayList<Integer> list = new ArrayList<>();
					String datedefault = ZOSTools.calendartostring(new GregorianCalendar());
					ret = datastore.update_object_metadata(od, datedefault, final_object_len, list);
					if (ret != null)
						return ret;
	
				}
				break;
			}
			else
			{
				// create & insert the local block def
				LocalBlockDef lbd = new LocalBlockDef();
				ret = lbd.deserialize(log, version, new String(record));
				if (ret != null)
					return ret;

				ret = datastore.insert_localblock(od, lbd);
				if (ret != null)
					return ret;
			}
			
		}


		return null;
	}

	
}
