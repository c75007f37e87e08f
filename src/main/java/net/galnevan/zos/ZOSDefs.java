package net.galnevan.zos;

/**
 * Shared constants. The string values name commands, fields and config keys that are exchanged or
 * stored, so renaming one changes what the other end or an existing file must contain.
 */
public class ZOSDefs {
	
	/* zos version */
	public static final String ZOS_VERSION = "20170915";
	/**
	 * Written by init into the platform cache storage directory, not under DISK_ZOS_PATH.
	 */
	public static final String FILENAME_GALNEVAN_OBJECT_STORE_PID = "zendemicobjectstore.pid";
	/**
	 * Holds only the '|' section separator, so no capability is declared yet.
	 */
	public static final String ZOS_CAPABILITIES = "|";// in future, list out zos capabilities here... like encryption, only, open source encryption, broken/old encryption, etc.

	/* testing */
	public static final boolean TESTING = false;
	
	/* disk zos data path */
	public static final String DISK_ZOS_PATH = "zendemicobjectstore/";
	public static final String ZOS_DATA_PATH = "data/";// folder where data will be stored in: zendemicobjectstore/data/
	public static final String ZOS_DATA_FILENAME = "zendemicobjectstoreremoteblocks.data";
	
	/* errors */
	public static final int ENOENT = -2;// file not found
	
	/* debug log */
	public static final String DISK_LOGFILE = "zosdebug.log";
	
	/* web console */
	public static final int CONSOLE_PORT = 1120;
	
	/* zos config file */
	public static final String ZOS_CONFIG = "zos.cfg";	
    /**
     * startzos passes this as both name arguments to AppConnection.
     */
    public static final String APPNAME_GALNEVAN_OBJECT_STORE = "zos";
    public static final String CFG_DEBUGGING = "debugging";
    /**
     * The console runner uses this key only if zos.cfg loads and the value parses to a number
     * above 0; otherwise CONSOLE_PORT (1120) stays.
     */
    public static final String CFG_CONSOLE_PORT = "consoleport";
    
    /* galnevan listen port */
    public static final String ZOS_LISTEN_PORT_KEY = "listenport";
    public static final int DEFAULT_LISTEN_PORT = 8686;
    
    /* galnevan object stores files */
    public static final String ZOS_LOCAL_OBJECT_FILENAME = "localobject.sqlite";
    public static final String ZOS_REMOTE_OBJECT_FILENAME = "remoteobject.sqlite";
    
    public static final int PACKET_VERSION = 100;
    
    /* keepalive timeout */
    public static final int PEERMAINTAINER_SHORT_TIMEOUT = 20;
    public static final int PEERMAINTAINER_LONG_TIMEOUT = 45;
    public static final int PEERMAINTAINER_FIRST_TIME_IN_TIMEOUT = 10;
    
    /* ZOS READ/WRITE timeouts */
    public static final int ZOS_LOCAL_CLIENT_RESPONSE_TIMEOUT_SECONDS = 30;
    /**
     * Reads get twice the general wait: 60 seconds against 30.
     */
    public static final int ZOS_LOCAL_CLIENT_RESPONSE_TIMEOUT_FOR_READ_SECONDS = 60;
    
    /* local client read/write/query functions (local server) */
    public static final String FUNCTION_QUIT = "quit";
    public static final String FUNCTION_GET_METADATA = "getmetadata";/* objectid, response will be md_disk_group, md_diskgrouppw, md_disk_group_pw_hint, md_block_size, md_length, md_create_date, md_last_write_date */
    public static final String FUNCTION_READ = "read";/* objectid, offset, length, response will be in the data field */
    public static final String FUNCTION_WRITE = "write"; /* objectid, diskgroup, diskgrouppw, diskgrouppwhint, offset, length, data */	
    public static final String FUNCTION_MULTIREAD = "multiread";/* mpcount = number of paramaeters, rpos1, rlen1, object_id1 with rpos2, rlen2, objectid2, etc. */
    public static final String FUNCTION_MULTIWRITE = "multiwrite";/* mpcount, wpos1, wlen1, objectid1, data1, wpos2, wlen2, objectid2, data2, etc. */    
    public static final String FUNCTION_UNMARK = "unmark"; /* objectid */
    public static final String FUNCTION_CREATE_OBJECT = "createobject"; /* objectid, diskgroup, copies, blocksize, compressiontype, encryptiontype, encryptionkey, clenbytes */
    public static final String FUNCTION_DESTROY_OBJECT = "destroyobject"; /* objectid */
    public static final String FUNCTION_BUNDLE = "bundle"; /* imagename, link */
    public static final String FUNCTION_UNBUNDLE_LINK = "unbundlelink"; /* imagename, link, response will be OK in the link attribute */
    public static final String FUNCTION_DESTROYBUNDLE = "destroybundle"; /* link */
    public static final String FUNCTION_SPONGE_OBJECT_START = "spongeobjectstart"; /* response will be OK if started, otherwise it has err defined with why. */
    public static final String FUNCTION_SPONGE_OBJECT_STOP = "spongeobjectstop";
    public static final String FUNCTION_SPONGE_STORAGE_START = "spongestoragestart"; /* response will be OK if started, otherwise it has err defined with why. */
    public static final String FUNCTION_SPONGE_STORAGE_STOP = "spongestoragestop";
    public static final String FUNCTION_LIST_GROUPS = "listgroups"; // response will have dg1, dg2, .. etc.. 
    public static final String FUNCTION_ADD_GROUP = "addgroup"; // dg1, response will be err or ok
    public static final String FUNCTION_REMOVE_GROUP = "removegroup"; // dg1, response will be err or ok
    public static final String FUNCTION_LIST_OBJECTS = "listobjects"; // response will be lo1, lo2.. etc per object id in the disk group
    public static final String FUNCTION_LIST_PEERS = "listpeers"; // response will be lp1, lp1.. etc
    public static final String FUNCTION_REFRESH_GROUPS = "refreshgroups";// force a zos recalculation per diskgroup that is connected.. runs in the background
    /* local server responses */
    public static final String FUNCTION_RESPONSE_OK = "fok";// response to a valid request
    public static final String FUNCTION_RESPONSE_STILL_TRYING = "fstilltrying";
    public static final String FUNCTION_RESPONSE_ERR = "ferr";// error response
    public static final String FUNCTION_RESPONSE_ERR_NOT_FOUND = "fnotfound";

    /* disk groups */
    public static final int MAX_DISK_GROUP_LENGTH = 64;
    
    /* object id */
    public static final int MAX_OBJECTID_LENGTH = 1024;
    /**
     * Lowercase letters only; uppercase letters are not in the set.
     */
    public static final String VALID_OBJECTID_CHARACTERS = "abcdefghijklmnopqrstuvwxyz01234567890-_./";
    
    /* block size / chunk size / cluster (super block) */
    public static final int MIN_BLOCK_SIZE = 1024;// 1 kb
    /**
     * 1024 * 1024, so block sizes range over a factor of 1024 from MIN_BLOCK_SIZE.
     */
    public static final int MAX_BLOCK_SIZE = 1048576;// 1mb
    
    /* encryption */
    public static final int MIN_ENCRYPTION_KEY_LENGTH = 6;
    /**
     * Key length bounds, inclusive of MIN_ENCRYPTION_KEY_LENGTH through MAX_ENCRYPTION_KEY_LENGTH.
     */
    public static final int MAX_ENCRYPTION_KEY_LENGTH = 128;
    /* encryption defs */
    public static final int ENCRYPTION_TYPE_AES256 = 600;// bouncycastle AES256 cbc encryption, with 32 byte iv, with a sha512 of iv followed by ciphertext written at beginning of block.
    /**
     * Encryption codes are in the 600s and compression codes in the 700s, so a value from one
     * family never equals one from the other.
     */
    public static final int ENCRYPTION_TYPE_NONE = 610;
    
    /* compression */
    /* compression def */
    public static final int COMPRESSION_TYPE_GZIP = 700;// gzip wrapper using built in java zip libraries
    /**
     * Must stay distinct from COMPRESSION_TYPE_GZIP; both are plain int codes.
     */
    public static final int COMPRESSION_TYPE_NONE = 710;
    
    /* max copies defined */
    public static final int MAX_COPIES = 7;
    
    /* read parameters from the object class below, used to create and write an initial object. */
    public static final String OBJECT_DEF_PARAM_DISK_GROUP = "odpdiskgroup";// a place holder in case 2 disk groups of the same name exist, and their passwords are different.. 
    public static final String OBJECT_DEF_PARAM_DISK_GROUP_PASSWORD = "odpdiskgrouppw";
    public static final String OBJECT_DEF_PARAM_DISK_GROUP_PASSWORD_HINT = "odpdiskgrouppwhint";
    public static final String OBJECT_DEF_PARAM_COPIES = "odpcopies";// 1 is the default
    public static final String OBJECT_DEF_PARAM_OBJECT_ID = "odpobjectid";
    public static final String OBJECT_DEF_PARAM_BLOCK_SIZE = "odpblocksize";
    public static final String OBJECT_DEF_PARAM_COMPRESSION_TYPE = "odpcompressiontype";
    public static final String OBJECT_DEF_PARAM_ENCRYPTION_TYPE = "odpencryptiontype";
    public static final String OBJECT_DEF_PARAM_ENCRYPTION_KEY = "odpencryptionkey";
    public static final String OBJECT_DEF_PARAM_OBJECT_SIZE = "odpobjectsize";
    
    /* zos metadata names */
    public static final String ZOS_METADATA_DISK_GROUP = "mdiskgroup";
    /**
     * Metadata field names in the getmetadata response.
     */
    public static final String ZOS_METADATA_BLOCK_SIZE = "mblocksize";
    public static final String ZOS_METADATA_LENGTH = "mlength";
    public static final String ZOS_METADATA_CREATE_DATE = "mcreatedate";
    public static final String ZOS_METADATA_LAST_WRITE_DATE = "mlastwritedate";
    public static final String ZOS_METADATA_COPIES = "mcopies";
    
    /* create parameters */
    public static final String CREATE_LENGTH_BYTES = "clenbytes";

    /* write parameters */
    public static final String WRITE_NEW_PARAM_POSITION = "wpos";
    public static final String WRITE_NEW_PARAM_LENGTH = "wlen";
    
    /* read parameters */
    public static final String READ_PARAM_POSITION = "rpos";
    public static final String READ_PARAM_LENGTH = "rlen";
    
    /* multi read parameters */
    public static final String MULTI_PARAM_COUNT = "mpcount";
    public static final String MULTI_READ_DATA_LENGTH = "mrdatalen";
    
    /* for bundles... */
    public static final String BUNDLE_IMAGE_NAME = "bundleimagename";
    public static final String BUNDLE_LINK = "bundlelink";
    public static final String BUNDLE_LINK_OUT = "bundlelinkout";
    
    /* string for sponge object checks, if you send all objects, this will be used.  */
    public static final String SPONGE_OBJECT_ALL_OBJECTS = "all";
    	
	/* app connection stuff */
	public static final String ZOS_APP_EXECUTION_STRING = "zos";
	
	//constant for galnevan register command request timeout
	public static final int GALNEVAN_REGISTER_REQUEST_TIMEOUT_SECONDS = 5;
	
	//constant for galnevan rolling average timer
	public static final int ZOS_REQUEST_PEER_ROLLING_AVERAGE_SAMPLES = 20;

	//constant for timer to limit how often to run for rolling average zos->zos requests
	public static final int ZOS_REQUEST_PEER_ROLLING_AVERAGE_LIMIT_SECONDS = 5;

	//timeouts for zos->zos requests
	public static final int ZOS_REQUEST_READ_OR_WRITE_TIMEOUT_SECONDS = 30;
	public static final int ZOS_REQUEST_LONG_TIMEOUT_SECONDS = 45;
	
    /**
     * Percent on a 0 to 100 scale.
     */
    public static final long USABLE_SPACE_PERCENTAGE = 80;
	
    /**
     * Accepted hash lengths run from MIN_HASH_LENGTH to MAX_HASH_LENGTH.
     */
    public static final int MIN_HASH_LENGTH = 32;
    public static final int MAX_HASH_LENGTH = 512;
    
    /* commands for zos to zos network communication */
	public static final String RESP_CMD_NOT_RECOGNIZED = "CommandNotRecognized";
	/**
	 * Field name under which the error message text is carried in a response.
	 */
	public static final String RESP_ERRMSG = "em";
	public static final String RESP_INVALID_REQUEST = "invalidrequest";
	
	/* get zos peer info */
	public static final String CMD_GET_ZOS_PEER_INFO = "getzospeerinfo";// request command
	public static final String RESP_GET_ZOS_PEER_INFO_OK = "getzospeerinfook";// response command
	public static final String RESP_GET_ZOS_PEER_INFO_FAIL = "getzospeerinfofail";// response command
	//fields included for get peer info, note that list of hashes stored is not needed.
	public static final String GET_ZOS_PEER_INFO_FREESPACE = "getpeerinfofreespace";// fields not stored in the peer object in the database will have their names...
	public static final String GET_ZOS_PEER_INFO_TOTALSPACE = "getpeerinfototalspace";// total space available on the peer..
    public static final String GET_ZOS_PEER_INFO_ZOS_VERSION = "getpeerinfozosversion";// zos version
    public static final String GET_ZOS_PEER_INFO_ZOS_CAPABILITIES = "getpeerinfozoscapabilities";// zos capabilities, break during future updates if necessary, cap sections separated by a |
	
	/* write block new */
	public static final String CMD_ZEN_WRITE_BLOCK_NEW = "zenwriteblocknew";// send a transaction id, a byte field, and a hash (hash will be generated on host peer)
	public static final String CMD_ZEN_WRITE_BLOCK_REPLACE = "zenwriteblockreplace";// send a transaction id, a byte field, and a hash (if hash being replaced does not exist, will do a write new, and hash will be same)
	public static final String ZEN_WRITE_BLOCK_PARAM_TRANSACTIONID = "zenwriteblockparamtransactionid";
	public static final String ZEN_WRITE_BLOCK_PARAM_HASH = "zenwriteblockparamhash";
	public static final String ZEN_WRITE_BLOCK_PARAM_ACTUALSIZE = "zenwriteblockparamactualsize";// sent only to local galnevan server to count utilization
	public static final String RESP_ZEN_WRITE_BLOCK_OK = "zenwriteblockok";
	/**
	 * Returned when a write reuses a transaction id that was already seen.
	 */
	public static final String RESP_ZEN_WRITE_BLOCK_DUPLICATE_TRANSACTIONID = "zenwriteblockduplicatetransactionid";
	public static final String RESP_ZEN_WRITE_BLOCK_OUT_OF_SPACE = "zenwriteblockoutofspace";
	public static final String RESP_ZEN_WRITE_BLOCK_SIZE_MISMATCH = "zenwriteblocksizemismatch";
	public static final String RESP_ZEN_WRITE_BLOCK_FAIL = "zenwriteblockfail";// returned on exception, with errmsg attached.

	/* read block */
	public static final String CMD_ZEN_READ_BLOCK = "zenreadblock";// send a hash
	public static final String ZEN_READ_BLOCK_PARAM_HASH = "zenreadblockparamhash";
	public static final String RESP_ZEN_READ_BLOCK_OK = "zenreadblockok";
	public static final String RESP_ZEN_READ_BLOCK_RECORD_NOT_FOUND = "zenreadblockrecordnotfound";//  record entry not in table (not found).
	public static final String RESP_ZEN_READ_BLOCK_NOT_FOUND = "zenreadblocknotfound";//  meaning, not found in entry payload (data filename)
	public static final String RESP_ZEN_READ_CHECKSUM_MISMATCH = "zenreadblockchecksummismatch";
	public static final String RESP_ZEN_READ_BLOCK_FAIL = "zenreadblockfail";//  overall fail (exception)
	
	
	/* storage type */
    public static final int STORAGE_TYPE_LOCALFILE = 30;
    public static final int STORAGE_TYPE_STREE_IV = 31;
    
    /* error codes */
    public static final int ERROR_NO_AVAILABLE_PEERS = 900;
    public static final int ERROR_DATA_NOT_AVAILABLE = 910;// data not found anywhere
    
    
    public static final int MAX_BADPEER_LIST_SIZE = 500;
    
    /* max retries for zos requests from zos namespace before giving up. */
    public static final int MAX_ZOS_REQUEST_RETRIES = 10;
    
    /* default diskgroup for zos */
    public static final String ZOS_STARTER_DISKGROUP = "dg1";
    public static final String ZOS_STARTER_DISKGROUP_PASSWORD = "diskgroup1";// default password (hash) generated using default hash... 
    public static final String ZOS_STARTER_DISKGROUP_PASSWORD_HINT = "password is diskgroup1";
    
    public static final String ENVELOPE_PARAM_DISK_GROUP = "envelopediskgroup";
    
    /* zos sponge records stored in zendemicobjectstorage table */
    public static final String TXT_LAST_SPONGE_OBJECT_SCHEDULE_TIME = "last_sponge_object_schedule_time";// last time in milliseconds that the sponge object thread executed to schedule checks.
    public static final String TXT_LAST_SPONGE_STORAGE_SCHEDULE_TIME = "last_sponge_storage_schedule_time";// same as above for storage thread schedule
    public static final String TXT_SPONGE_OBJECT_SCHEDULE_INTERVAL_HOURS = "sponge_object_schedule_interval_hours";// how often to schedule sponge object
    public static final String TXT_SPONGE_STORAGE_SCHEDULE_INTERVAL_HOURS = "sponge_storage_schedule_interval_hours";
    /**
     * Two hours over a day, so each scheduled run lands two hours later in the day than the
     * previous one.
     */
    public static final int DEFAULT_SPONGE_SCHEDULE_HOURS = 26;// roughly once per day
        
    public static final String TXT_SPONGE_OBJECT_INTERVAL_DAYS = "sponge_object_interval_days";
    public static final String TXT_SPONGE_STORAGE_INTERVAL_DAYS = "sponge_storage_interval_days";
    /**
     * Per-object check interval in days; DEFAULT_SPONGE_OBJECT_RETRY_DAYS applies instead after an
     * error.
     */
    public static final int DEFAULT_SPONGE_OBJECT_DAYS = 25;// run this less than once per month for individual objects, by default.
    public static final int DEFAULT_SPONGE_OBJECT_RETRY_DAYS = 1;//how long to wait to retry if it errors out for some reason.
   
    public static final String TXT_SPONGE_STORAGE_EXPIRE_DAYS = "sponge_storage_expire_days";
    public static final int DEFAULT_SPONGE_STORAGE_EXPIRE_DAYS = 30;// run this once per month.

}
