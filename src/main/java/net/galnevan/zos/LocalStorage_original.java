package net.galnevan.zos;

import io.utils.ArrayListPlus;
import io.utils.IOLogger;
import io.utils.Ret;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.HashMap;

import net.galnevan.Platform;
import net.galnevan.db.IODB2;

public class LocalStorage_original {

    public static final int ERROR_IO_ERROR = 1000; // Something failed to do I/O but don't know why.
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
	
	public LocalStorage_original(Platform platform, IOLogger log) {
		this.platform = platform;
		this.log = log;
	}
	
	public Ret init() {
		log.debug("localestorage init.");
		String prefix = "jdbc:sqlite:";
		String zosPath = ZOSTools.getzospath(platform);
		String rdbfilename = zosPath + "remoteobject.sqlite";
		String connectstring = prefix + rdbfilename;
		// A second init returns an error and leaves the open connection in place.
		if (remoteconn != null) {
			return Ret.r(log,"Trying to open database thats already open: " + connectstring);
		}
		remoteconn = null;
		remoteconn = new IODB2(log, connectstring, "", "", "zos", new HashMap());
		if (null == remoteconn) {
			return Ret.r(log,"Unable to access: " + connectstring);
		}					
		
		return null;
	}
	
	void deinit() {
		log.debug("Deinit local storage.");
		if (null != remoteconn) {
			Ret ret = remoteconn.closeconnection();
			if (ret != null) {
				log.error("Unable to close connection to remote: " + ret.geterrmsg());
			}
			// Cleared even when close fails, so a later init can open a new connection.
			remoteconn = null;
		}
	}
	
	// Returns two numbers: 80% of the usable space on the backing store volume and
	// 80% of the total capacity of that volume.
	public Ret getstorageinfo(ArrayList<Long> output) {
		String zosPath = ZOSTools.getzospath(platform);
		
		// Cleared first so values from an earlier call never remain.
		output.clear();
		
		File f = new File(zosPath);
		try {
			long availspace = f.getUsableSpace();
			long capacityspace = f.getTotalSpace();
			
			// Calculate the 80% number
			long recommended = ((availspace * ZOSDefs.USABLE_SPACE_PERCENTAGE)/100);
			// This is just 80% of total capacity.
			long hardlimit = ((capacityspace * ZOSDefs.USABLE_SPACE_PERCENTAGE)/100);
			output.add(recommended);
			output.add(hardlimit);
			
		} catch (Throwable e) {
			return Ret.r(log, "Exception getting storage info for: " + zosPath + " errmsg: " + e.getMessage());
		}
		return null;
	}
	
	public Ret write_block_locally(String transactionId, String blockHash, int blocksize, byte [] datablock) {
		// The lookup and the insert or update run under the connection lock. Two writers of the
		// same hash therefore cannot both see no row and both insert.
		synchronized(remoteconn) {
			// Check for the objects existence
			String qbyobject = "select block_size_comp, transaction_id from remoteblocks where block_hash = ?";
			ArrayList storage = new ArrayList();
			Ret ret = remoteconn.runquery(qbyobject, new ArrayListPlus().chainadd(blockHash), storage, false);
			if (ret != null) {
				return ret;
			}
			
			// If the object does not exist go add it
			if (0 == storage.size()) {
				ret = create_local_block(transactionId, blockHash, blocksize, datablock);
			} else {
				// A block hash must map to at most one row.
				if (1 != storage.size()) {
					return Ret.r(log, "remoteblocks store corruption, more than one object " + storage.size() + " for block hash: " + blockHash);
				}
				ArrayList single = (ArrayList) storage.get(0);
				int cnt = 0;
				Long sizeonstore = (Long) single.get(cnt++);
				String translastwrite = (String) single.get(cnt++);
				if (null == sizeonstore) {
					return Ret.r(log, "remoteblocks write invalid block_size_comp for hash: " + blockHash);
				}
				if (null == translastwrite) {
					return Ret.r(log, "remoteblocks write invalid transactionid for hash: " + blockHash);
				}
				// A transaction id equal to the stored one is treated as a repeat write and
				// rejected. The date is not refreshed in that case.
				if (transactionId.equals(translastwrite)) {
					// This is serious, this transaction ID has already written
					return Ret.r(log, ERROR_DUPLICATE_TRANSACTION_ID, "This transaction id " + transactionId + " already wrote this block for hash: " + blockHash);
				}
				// Size don't match?
				if (sizeonstore != blocksize) {
					// The stored Long unboxes here, so the sizes are compared as numbers.
					return Ret.r(log, ERROR_BLOCK_SIZE_MISMATCH, "This hash has an existing stored size of " + sizeonstore + " caller is telling us it should be " + blocksize + " for hash: " + blockHash);
				}
				// We already have it, just update the last write date
				String lastwritedate = ZOSTools.calendartostring(new GregorianCalendar());
				String updstmt = "update remoteblocks set last_write_date = ? where block_hash = ?";
				ArrayList output = new ArrayList();
				ret = remoteconn.runupdate(updstmt, new ArrayListPlus().chainadd(lastwritedate).chainadd(blockHash), output, false);
				if (ret != null) {
					return ret;
				}
			}
			return ret;
		} // synchronized
	}
	
	private Ret create_local_block(String transactionId, String blockHash, int blocksize, byte [] blockdata) {
		// First write the file to the backing store
		String zosPath = ZOSTools.getzospath(platform);
		String dataStorePath = zosPath + "data/";
		// The relative path is also stored as storage_ext, and reads join that same value with the
		// hash.
		String relPath = ZOSTools.getpathfromhashanddepth(blockHash, 4);
		// The block path is built from the hash, so it is checked against the data store before
		// anything is written.
		if (!isinsidedir(dataStorePath, dataStorePath + relPath + blockHash)) {
			return Ret.r(log, ERROR_IO_ERROR, "Block path for hash: " + blockHash + " is outside of the data store.");
		}
		
		// The file is written and synced before the row is inserted, so a row never points at an
		// unwritten file. If the insert fails, the file stays on disk with no row.
		Ret ret = writefile(blockHash, blocksize, blockdata, dataStorePath + relPath);
		if (ret != null) {
			return ret;
		}
		
		// Then update the database
		return insertremoteblocksrow(transactionId, blockHash, blocksize, relPath);
	}
	
	private Ret insertremoteblocksrow(String transactionId, String blockHash, long blocksize, String storageext) {
		Ret ret = null;
		
		String currday = ZOSTools.calendartostring(new GregorianCalendar());
		String insertrow = "insert into remoteblocks (block_hash, block_size_comp, transaction_id, create_date, last_read_date, last_write_date, storage_type, storage_ext) values (?, ?, ?, ?, ?, ?, ?, ?)";
		ArrayList output = new ArrayList();
		ArrayList params = new ArrayList();
		params.add(blockHash);
		params.add(blocksize);
		params.add(transactionId);
		params.add(currday);
		params.add(currday);
		params.add(currday);
		// Blocks written here always get storage_type 30.
		params.add(ZOSDefs.STORAGE_TYPE_LOCALFILE);
		params.add(storageext);
		ret = remoteconn.runupdate(insertrow, params, output, false);
		if (ret != null) {
			return ret;
		}
		return null;
	}
	
	private Ret writefile(String blockHash, long blocksize, byte[] datablock, String datastorebase) {
		FileOutputStream fio = null;
		ArrayList storageret = new ArrayList();
		Ret ret = getstorageinfo(storageret);
		if (ret != null) {
			return ret;
		}
		// Space we may use on the volume
		long spaceAvail = (Long) storageret.get(0);
		int datablocklen = datablock.length;
		if (datablocklen > spaceAvail) {
			return Ret.r(log, ERROR_OUT_OF_SPACE, "Trying to write " + datablocklen + " only " + spaceAvail + " available.");
		}
		
		// We need to create the directory path
		File targetDir = new File(datastorebase);
		// If it already exists don't try to create
		if (!targetDir.exists()) {
			// Try mkdirs up to 3 times
			int retries = 0;
			// Up to three attempts, one second apart. The mkdirs result is ignored and isDirectory
			// decides, so a directory made by another thread counts as success.
			do {
				log.debug("Creating new data path: " + datastorebase);
				targetDir.mkdirs();
				if (targetDir.isDirectory()) {
					break;
				}
				// retries is 2 only after the third failed attempt.
				if(retries == 2) {
					return Ret.r(log, ERROR_IO_ERROR, "Trying to create data store path failed to yield a directory.");
				}
				retries++;
				log.debug("Sleeping, then try #" + (retries + 1));
				// An interrupt only cuts the wait short and the retry continues.
				try {
					Thread.sleep(1000);
				} catch (InterruptedException e) {
					// Ignore it
				}
			} while(true);
		}
		// Files are stored in the directory directly
		String fullPath = datastorebase + blockHash;
		log.debug("Writing data block of " + blocksize + " bytes to " + fullPath);
		try {
			// An existing file for the same hash is truncated and overwritten.
			fio = new FileOutputStream(fullPath);
			fio.write(datablock);
			fio.flush();
			// Forces the bytes to the device before the caller inserts the row that claims the
			// block exists.
			fio.getFD().sync();
		} catch (Throwable e) {
			return Ret.r(log, ERROR_IO_ERROR, "Unable to write block to disk in file: " + fullPath + " error: " + e.getMessage());
		} finally {
			try {
				if (fio != null) {
					fio.close();
				}
			} catch (IOException e) {
				// Ignore it.
			}
		}
		return null;
	}
	
	public Ret read_block_locally(String blockHash, ArrayList<byte[]> out) {
		synchronized(remoteconn) {
			// Check for the objects existence and the storage path registered for this hash
			String qbyobject = "select block_size_comp, storage_ext from remoteblocks where block_hash = ?";
			ArrayList storage = new ArrayList();
			Ret ret = remoteconn.runquery(qbyobject, new ArrayListPlus().chainadd(blockHash), storage, false);
			if (ret != null) {
				return ret;
			}
			
			// A missing row has its own code, separate from ERROR_BLOCK_NOT_FOUND for a missing
			// file.
			if ( 0 == storage.size()) {
				return Ret.r(log, ERROR_BLOCK_RECORD_NOT_FOUND, "We have no record of this hash here: " + blockHash);
			} else if (1 != storage.size()) {
				return Ret.r(log, "remoteblocks store corruption, more than one object " + storage.size() + " for block hash: " + blockHash);
			}
			
			// We have it, unpack the stuff from it and read it locally.
			ArrayList single = (ArrayList) storage.get(0);
			int cnt = 0;
			Long datasize = (Long) single.get(cnt++);
			String relpath = (String) single.get(cnt++);
			if (null == datasize) {
				return Ret.r(log, "remoteblocks read invalid block_size_comp for hash: " + blockHash);
			}
			if (null == relpath) {
				return Ret.r(log, "remoteblocks read invalid relpath for hash: " + blockHash);
			}
			ret = fetch_local_block(blockHash, relpath, out);
			if (ret != null) {
				return ret;
			}
			// Check the data returned against the size we stored
			byte [] outblock = out.get(0);
			// Catches a file on disk whose length no longer matches the stored size.
			if (outblock.length != datasize.longValue()) {
				return Ret.r(log, ERROR_BLOCK_SIZE_MISMATCH, "The block size record we have stored is " + datasize + "but the data on disk is: " + outblock.length);
			}
			
			// Update the stats record
			String currday = ZOSTools.calendartostring(new GregorianCalendar());
			String rditstmt = "update remoteblocks set last_read_date = ? where block_hash = ?";
			ArrayList output = new ArrayList();
			ret = remoteconn.runupdate(rditstmt, new ArrayListPlus().chainadd(currday).chainadd(blockHash), output , false);
			if (ret != null) {
				return ret;
			}
		}	// synchronized
		return null;
	}
	
	private Ret fetch_local_block(String blockHash, String relpath, ArrayList<byte[]> out) {
		// Read the file from the backing store
		String zosPath = ZOSTools.getzospath(platform);
		String dataStorePath = zosPath + "data/";
		if (!isinsidedir(dataStorePath, dataStorePath + relpath + blockHash)) {
			return Ret.r(log, ERROR_IO_ERROR, "Block path for hash: " + blockHash + " is outside of the data store.");
		}
		
		Ret ret = readfile(blockHash, dataStorePath + relpath, out);
		if (ret != null) {
			return ret;
		}
		return null;
	}
	
	private static boolean isinsidedir(String basedir, String path) {
		try {
			String base = new File(basedir).getCanonicalPath();
			String target = new File(path).getCanonicalPath();
			// Canonical paths resolve ".." and symlinks before the prefix test. The appended
			// separator stops a sibling such as ".../data2" from passing as inside ".../data".
			return target.startsWith(base.endsWith(File.separator) ? base : base + File.separator);
		} catch (IOException e) {
			// A path that cannot be resolved counts as outside, so the caller refuses the block.
			return false;
		}
	}
	
	private Ret readfile(String blockHash, String datastorebase, ArrayList<byte[]> out) {
		FileInputStream fio = null;
		byte [] buffer;
		
		// Files are stored in the the directory registered in the remoteobjects transaction
		String fullPath = datastorebase + blockHash;
		File inFile = new File(fullPath);
		if (!inFile.exists()) {
			return Ret.r(log, ERROR_BLOCK_NOT_FOUND, "There was no data found for hash: " + blockHash + " at " + fullPath);
		}
		
		log.debug("Reading data block from " + fullPath);
		
		// Allocate a buffer and read it from disk
		// The whole file is read in at once, so we have to assume the file isn't gonna be any larger than 2Gb		
		long flen = inFile.length();
		// Java arrays are indexed by int, so a larger file cannot be held in one buffer.
		if (flen > Integer.MAX_VALUE) {
			return Ret.r(log, ERROR_FILE_TOO_LARGE, "File is too large to read in.");
		}
		
		// Make the buffer to return
		buffer = new byte[(int) flen];
		
		int bytesRead = 0;
		int totalread = 0;
		try {
			fio = new FileInputStream(inFile);
			do {
				// A read may return fewer bytes than requested, so this loops until the buffer is
				// full. A return of -1 means the file ended early.
				bytesRead = fio.read(buffer, totalread, buffer.length - totalread);
				if (bytesRead < 0) {
					break;
				}
				totalread += bytesRead;
			} while (totalread < buffer.length);
						
		} catch (Throwable e) {
			return Ret.r(log, ERROR_IO_ERROR, "Unable to read block from disk in file: " + fullPath + " error: " + e.getMessage());
		} finally {
			try {
				if (fio != null) {
					fio.close();
				}
			} catch (IOException e) {
				// Ignore it.
			}
		}
		
		// A file that shrank after length() was taken leaves a short count and fails here.
		if (totalread < buffer.length) {
			return Ret.r(log, ERROR_IO_ERROR, "Unable to read all of block data from disk in file: " + fullPath + ". Read " + totalread + " of " + buffer.length);
		}
		
		// Did everything go ok?  If all the bytes were read in, we have to assume yes.
		out.clear();
		out.add(buffer);
		
		return null;
	}
}
