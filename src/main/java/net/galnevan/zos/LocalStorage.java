/*
 * Keeps blocks keyed by hash. The bytes go into an stree_iv store, and a SQLite table,
 * remoteblocks, records each hash's compressed size, transaction, storage type and dates. init
 * must open the database before any block operation, because those operations lock on remoteconn.
 * A write of a hash that already has a row passes checks and then only updates its write date. A
 * read checks the stored size against the fetched bytes. A delete clears both the store and the
 * row. Error Rets are returned and null means success.
 */
package net.galnevan.zos;

import io.utils.ArrayListPlus;
import io.utils.IOLogger;
import io.utils.Ret;
import io.utils.Utils;

import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.HashMap;

import net.galnevan.Platform;
import net.galnevan.db.IODB2;
import net.galnevan.zos.stree_iv.ByteableByteArray;
import net.galnevan.zos.stree_iv.stree_interface;
import net.galnevan.zos.stree_iv.stree_iv;

public class LocalStorage {
	
	public static final int ERROR_IO_ERROR = 1000;
	
	public static final int ERROR_DUPLICATE_TRANSACTION_ID = 1100;
	public static final int ERROR_OUT_OF_SPACE = 1101;
	public static final int ERROR_BLOCK_SIZE_MISMATCH = 1102;
	
	public static final int ERROR_BLOCK_RECORD_NOT_FOUND = 1200;
	public static final int ERROR_BLOCK_NOT_FOUND = 1201;
	public static final int ERROR_FILE_TOO_LARGE = 1202;
	public static final int ERROR_CHECKSUM_MISMATCH = 1203;
	
	private Platform platform;
	private IOLogger log;
	private IODB2 remoteconn;
	private stree_interface storage;
	
	public LocalStorage(Platform plat, IOLogger lg, stree_iv stiv) {
		platform = plat;
		log = lg;
		storage = stiv;
	}
	
	/**
	 * Opens remoteobject.sqlite under the zos path; a second call is refused so an open connection
	 * that other methods lock on is not replaced.
	 */
	public Ret init() {
		log.debug("local storage init.");
		String schemaname = "zos";
		String fullremotedbpath = "jdbc:sqlite:"+ZOSTools.getzospath(platform)+"remoteobject.sqlite";
		if (remoteconn != null) {
			return Ret.r(log, "Trying to open database thats already open: "+fullremotedbpath);
		}
		remoteconn = null;
		
		remoteconn = new IODB2(log, fullremotedbpath, "", "", schemaname, new HashMap<String, String>());
		if (remoteconn == null) {
			return Ret.r(log, "Unable to access: "+fullremotedbpath);
		}
		return null;
	}
	
	/**
	 * Setting remoteconn to null after closing lets init open it again.
	 */
	void deinit() {
		log.debug("Deinit local storage.");
		if (remoteconn != null) {
			Ret ret = remoteconn.closeconnection();
			if (ret != null) {
				log.error("Unable to close connection to remote: "+ret.geterrmsg());
			}
			remoteconn = null;
		}
	}

	/**
	 * On success amounts holds exactly two values, remaining bytes then total bytes; it is cleared
	 * first, so on error it stays empty.
	 */
	public Ret getstorageinfo(ArrayList<Long> amounts) {
		String path = ZOSTools.getzospath(platform);
		int usedblocks = 0;
		long total = 0;
		long rem = 0;
		amounts.clear();
		try {
			ArrayList<Integer> getblocksreturn = new ArrayList<Integer>();
			Ret ret = storage.get_used_blocks(getblocksreturn);
			if (ret != null) {
				return Ret.r(log, "Error getting allocated storage space for: "+path+" errmsg: "+ret.geterrmsg());
			}
			usedblocks = getblocksreturn.get(0);
			ret = storage.get_total_blocks(getblocksreturn);
			if (ret != null) {
				return Ret.r(log, "Error getting total available storage space for: "+path+" errmsg: "+ret.geterrmsg());
			}
			total = getblocksreturn.get(0);
			if (total == 0) {
				return Ret.r(log, "Error getting total available storage space for: "+path+" errmsg: total space is zero");
			}
			// The long cast makes the product long; e.g. 10 used of 100 blocks at 4096 bytes gives
			// 40960 allocated, 409600 total and 368640 remaining.
			long alloc = (long)usedblocks * storage.get_block_size_in_bytes(); // TODO: if we some day support different sized blocks this will be an issue
			total *= storage.get_block_size_in_bytes(); // TODO: if we some day support different sized blocks this will be an issue
			rem = total - alloc;
			amounts.add(rem);
			amounts.add(total);
		} catch (Throwable e) {
			return Ret.r(log, "Exception getting storage info for: "+path+" errmsg: "+e.getMessage());
		}
		return null;
	}

	
	// errors - transaction id exists, hash record exists w/ mismatching size value
	public Ret write_block_locally(String transaction_id, byte[] hash, int block_size_comp, byte[] blockdata) {
		// The lock keeps the lookup and the insert or update that follows from interleaving with
		// other locked block operations; remoteconn must be open, since synchronizing on null
		// throws NullPointerException.
		synchronized(remoteconn) {
			String query = "select block_size_comp, transaction_id from remoteblocks where block_hash = ?";
			ArrayList<ArrayList<Object>> out = new ArrayList<ArrayList<Object>>();
			Ret ret = remoteconn.runquery(query, new ArrayListPlus<Object>().chainadd(hash), out, false);
			if (ret != null) {
				return ret;
			}
			if (out.size() == 0) {
				// this hash is new, just write the object
				return create_local_block(transaction_id, hash, block_size_comp, blockdata);
			}
			// block_hash should match at most one row, so several rows are reported as corruption
			// rather than picking one.
			if (out.size() != 1) {
				return Ret.r(log, "remoteblocks store corruption, more than one object "+out.size()+" for block hash: "+Utils.maxout(Utils.bytestohexstring(hash), 20));
			}
			ArrayList<Object> rec = out.get(0);
			// block is not new, sanity checks
			int recnum = 0;
			// Columns come back in select order, and the integer column arrives as a Long, so it
			// is null-checked before use.
			Long cursize = (Long)rec.get(recnum++);
			String priortransid = (String)rec.get(recnum++);
			if (cursize == null) {
				return Ret.r(log, "remoteblocks write invalid block_size_comp for hash: "+Utils.maxout(Utils.bytestohexstring(hash), 20));
			}
			if (priortransid == null) {
				return Ret.r(log, "remoteblocks write invalid transactionid for hash: "+Utils.maxout(Utils.bytestohexstring(hash), 20));
			}
			// The transaction check runs before the size check, so a repeat from the same
			// transaction gets ERROR_DUPLICATE_TRANSACTION_ID even when the sizes agree.
			if (transaction_id.equals(priortransid)) {
				// the same transaction id already wrote this block
				return Ret.r(log, ERROR_DUPLICATE_TRANSACTION_ID, "This transaction id "+transaction_id+" already wrote this block for hash: "+Utils.maxout(Utils.bytestohexstring(hash), 20));
			}
			// Long against int compares by value after unboxing; e.g. a stored 4096 against a
			// caller's 4000 returns ERROR_BLOCK_SIZE_MISMATCH.
			if (cursize != block_size_comp) {
				// the stored size disagrees with the caller's size for this hash, reject
				return Ret.r(log, ERROR_BLOCK_SIZE_MISMATCH, "This hash has an existing stored size of "+cursize+" caller is telling us it should be "+block_size_comp+" for hash: "+Utils.maxout(Utils.bytestohexstring(hash), 20));
			}
			// everything checks out, update the last write date
			String update = "update remoteblocks set last_write_date = ? where block_hash = ?";
			ArrayList<Integer> updated = new ArrayList<Integer>();
			// The block bytes are not rewritten; only this hash's timestamp changes, and the
			// updated count is not inspected.
			ret = remoteconn.runupdate(update, new ArrayListPlus<Object>().chainadd(ZOSTools.calendartostring(new GregorianCalendar())).chainadd(hash), updated, false);
			if (ret != null) {
				return ret;
			}
			return null;
		}
	}
	
	/**
	 * The row is added only after the backing store write succeeds; storage_ext is given as an
	 * empty string, which passes read_block_locally's null check.
	 */
	private Ret create_local_block(String transaction_id, byte[] hash, int block_size_comp, byte[] blockdata) {
		ByteableByteArray key = new ByteableByteArray(hash);
		ByteableByteArray data = new ByteableByteArray(blockdata);
		log.debug("create local block key: "+Utils.maxout(Utils.bytestohexstring(hash), 20)+" data len: "+block_size_comp);
		Ret ret = storage.update_or_insert(key, data);
		if (ret != null) {
			return Ret.r(log, "Error writing to backing datastore: "+ret.geterrmsg());
		}
		ret = insertremoteblocksrow(transaction_id, hash, block_size_comp, "");
		if (ret != null) {
			return ret;
		}
		return null;
	}
	
	/**
	 * Values are bound in the insert's column order; the create, read and write dates all get the
	 * same timestamp.
	 */
	private Ret insertremoteblocksrow(String transaction_id, byte[] hash, long block_size_comp, String fullpath) {
		String now = ZOSTools.calendartostring(new GregorianCalendar());
		String insert = "insert into remoteblocks (block_hash, block_size_comp, transaction_id, create_date, last_read_date, last_write_date, storage_type, storage_ext) values (?, ?, ?, ?, ?, ?, ?, ?)";
		ArrayList<Integer> results = new ArrayList<Integer>();
		ArrayList<Object> vars = new ArrayList<Object>();
		vars.add(hash);
		vars.add(Long.valueOf(block_size_comp));
		vars.add(transaction_id);
		vars.add(now);
		vars.add(now);
		vars.add(now);
		vars.add(Integer.valueOf(ZOSDefs.STORAGE_TYPE_STREE_IV)); // storage type of the backing store
		vars.add(fullpath);
		Ret ret = remoteconn.runupdate(insert, vars, results, false);
		if (ret != null) {
			return ret;
		}
		return null;
	}
	
	// errors - hash not found, actual data size missmatches size in record
	public Ret read_block_locally(byte[] hash, ArrayList<byte[]> blockdata) {
		// The row must exist and be unique, and the fetched bytes must match the recorded size
		// before last_read_date is refreshed; blockdata already holds the bytes even when the size
		// check fails.
		synchronized(remoteconn) {
			String query = "select block_size_comp, storage_ext from remoteblocks where block_hash = ?";
			ArrayList<ArrayList<Object>> out = new ArrayList<ArrayList<Object>>();
			Ret ret = remoteconn.runquery(query, new ArrayListPlus<Object>().chainadd(hash), out, false);
			if (ret != null) {
				return ret;
			}
			if (out.size() == 0) {
				return Ret.r(log, ERROR_BLOCK_RECORD_NOT_FOUND, "We have no record of this hash here: "+Utils.maxout(Utils.bytestohexstring(hash), 20));
			}
			if (out.size() != 1) {
				return Ret.r(log, "remoteblocks store corruption, more than one object "+out.size()+" for block hash: "+Utils.maxout(Utils.bytestohexstring(hash), 20));
			}
			ArrayList<Object> rec = out.get(0);
			int recnum = 0;
			Long cursize = (Long)rec.get(recnum++);
			// The path is only checked for null; the bytes are fetched by hash whatever its value.
			String relpath = (String)rec.get(recnum++);
			if (cursize == null) {
				return Ret.r(log, "remoteblocks read invalid block_size_comp for hash: "+Utils.maxout(Utils.bytestohexstring(hash), 20));
			}
			if (relpath == null) {
				return Ret.r(log, "remoteblocks read invalid relpath for hash: "+Utils.maxout(Utils.bytestohexstring(hash), 20));
			}
			ret = fetch_local_block(hash, blockdata);
			if (ret != null) {
				return ret;
			}
			byte[] mydata = blockdata.get(0);
			// e.g. a record of 4096 with 4000 bytes fetched returns ERROR_BLOCK_SIZE_MISMATCH and
			// leaves last_read_date unchanged.
			if (mydata.length != cursize) {
				return Ret.r(log, ERROR_BLOCK_SIZE_MISMATCH, "The block size record we have stored is "+cursize+"but the data on disk is: "+mydata.length);
			}
			
			// everything checks out, update the last read date
			String update = "update remoteblocks set last_read_date = ? where block_hash = ?";
			ArrayList<Integer> updated = new ArrayList<Integer>();
			ret = remoteconn.runupdate(update, new ArrayListPlus<Object>().chainadd(ZOSTools.calendartostring(new GregorianCalendar())).chainadd(hash), updated, false);
			if (ret != null) {
				return ret;
			}
			
			return null;
		}
	}
	
	/**
	 * Reads the backing store without touching remoteblocks or taking the lock. On success
	 * blockdata is cleared and holds the one array at index 0; a missing key returns
	 * ERROR_BLOCK_NOT_FOUND and leaves blockdata as it was.
	 */
	public Ret fetch_local_block(byte[] hash, ArrayList<byte[]> blockdata) {
		ByteableByteArray key = new ByteableByteArray(hash);
		ArrayList<Boolean> success = new ArrayList<Boolean>(); // boolean
		ArrayList<byte[]> output = new ArrayList<byte[]>(); // byteable
		Ret ret = storage.fetch(key, success, output);
		if (ret != null) {
			return Ret.r(log, "Error fetching from backing datastore for: "+Utils.maxout(Utils.bytestohexstring(hash), 20)+" error: "+ret.geterrmsg());
		}
		// The store reports absence through the success list, not an error Ret, so the missing key
		// is turned into a coded error here.
		if (success.get(0) == false) {
			return Ret.r(log, ERROR_BLOCK_NOT_FOUND, "There was no data found for hash: "+Utils.maxout(Utils.bytestohexstring(hash), 20));
		}
		byte[] mydata = output.get(0);
		blockdata.clear();
		blockdata.add(mydata);
		return null;
	}
	
	public Ret delete_local_block(byte[] hash) {
		// A missing key in the backing store is logged and tolerated, so a row without data can
		// still be removed; any other store error returns before the row is touched.
		synchronized(remoteconn) {
			ByteableByteArray key = new ByteableByteArray(hash);
			Ret ret = storage.delete(key);
			if (ret != null) {
				if (ret.geterrcode() != ZOSDefs.ENOENT) { // -2: key not found in the backing store
					return ret;
				}
				log.info("attempting to delete "+Utils.maxout(Utils.bytestohexstring(hash), 20)+", not found in backing store.");
			}
			String update = "delete from remoteblocks where block_hash = ?";
			ArrayList<Integer> results = new ArrayList<Integer>();
			ArrayList<Object> vars = new ArrayList<Object>();
			vars.add(hash);
			// The affected-row count in results is not checked, so the outcome depends only on
			// runupdate's Ret.
			ret = remoteconn.runupdate(update, vars, results, false);
			if (ret != null) {
				return ret;
			}
			return null;
		}
	}
	
	/**
	 * Inner class, so it is created through a LocalStorage instance; the trailing numbers give
	 * each field's position in read_remoteblock_for_sql's select list.
	 */
	public class RemoteBlockDef {
		public byte[] block_hash;						// 0
		public int block_size_comp;						// 1
		public String transaction_id;					// 2
		public String create_date;						// 3
		public String last_read_date;					// 4
		public String last_write_date;					// 5
		public int storage_type;						// 6
		public String storage_ext;						// 7
		@Override
		public String toString() {
			String hex = Utils.maxout(Utils.bytestohexstring(block_hash), 20);
			return hex+" "+block_size_comp+" bytes, last read: "+last_read_date;
		}
	}
	
	/**
	 * Appends filterstr to the full-column select, binds vars to its placeholders and converts
	 * only the first row, so records ends empty when nothing matches or with one record otherwise.
	 * Only the query itself holds the remoteconn lock.
	 */
	private Ret read_remoteblock_for_sql(String filterstr, ArrayList<Object> vars, ArrayList<RemoteBlockDef> records) {
		String sql = "select block_hash, block_size_comp, transaction_id, create_date, last_read_date, last_write_date, storage_type, storage_ext from remoteblocks "+filterstr;
		ArrayList<ArrayList<Object>> qres = new ArrayList<ArrayList<Object>>();
		synchronized(remoteconn) {
			Ret ret = remoteconn.runquery(sql, vars, qres, false);
			if (ret != null) {
				return ret;
			}
		}
		records.clear();
		if (qres.size() == 0) {
			return null;
		}
		int recnum = 0;
		ArrayList<Object> recobj = qres.get(0);
		RemoteBlockDef newrec = new RemoteBlockDef();
		newrec.block_hash = (byte[])recobj.get(recnum++);
		// Integer columns arrive as Long and are narrowed with intValue to fit the int fields.
		newrec.block_size_comp = ((Long)recobj.get(recnum++)).intValue();
		newrec.transaction_id = (String)recobj.get(recnum++);
		newrec.create_date = (String)recobj.get(recnum++);
		newrec.last_read_date = (String)recobj.get(recnum++);
		newrec.last_write_date = (String)recobj.get(recnum++);
		newrec.storage_type = ((Long)recobj.get(recnum++)).intValue();
		newrec.storage_ext = (String)recobj.get(recnum++);
		records.add(newrec);
		return null;
	}

	/**
	 * Starts a walk of remoteblocks in block_hash order: recs gets the lowest-hash record, or
	 * stays empty when the table has no rows.
	 */
	public Ret get_first_remote_object(ArrayList<RemoteBlockDef> recs) {
		recs.clear();
		return read_remoteblock_for_sql(" order by block_hash limit 1", new ArrayList<Object>(), recs);
	}

	/**
	 * Continues the walk with the record whose hash sorts right after the given one; feeding each
	 * returned block_hash back in visits the rows in order, and an empty recs marks the end.
	 */
	public Ret get_next_remote_object_after(byte[] hash, ArrayList<RemoteBlockDef> recs) {
		recs.clear();
		return read_remoteblock_for_sql("where block_hash > ? order by block_hash limit 1", new ArrayListPlus<Object>().chainadd(hash), recs);
	}
}
