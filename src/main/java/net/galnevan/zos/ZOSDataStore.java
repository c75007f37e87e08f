/*
 * Keeps object, block, disk-group and key/value metadata in two SQLite databases in the zos
 * directory: a local one and a remote one that holds only the remoteblocks table. init opens both
 * files, creates any missing tables and adds the last_sponge_date column if absent, then closes
 * the remote connection; every method after that runs on the local connection only. Objects are
 * rows in localobjects, and their blocks are rows in localblocks keyed by (object_id, block_num).
 * Callers read blocks one at a time by passing the last block number seen back in. Every method
 * returns null on success or a Ret describing the failure, and fills caller-supplied lists with
 * results.
 */
package net.galnevan.zos;

import io.utils.ArrayListPlus;
import io.utils.IOLogger;
import io.utils.Ret;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.GregorianCalendar;
import java.util.HashMap;

import net.galnevan.Platform;
import net.galnevan.ZDefs;
import net.galnevan.db.IODB2;

// IO Object store.
//
// two stores, local, and remote
//
// local stores
// - object id
// - disk group
// - block size
// - length
// - create date
// - last written date
// - number of copies
//
// - objectid
// - blocknumber
// - hash key
// - block possessor list (ZDefs.delim delimited)
// - create date
// - last written date
// - compression type
// - encryption type
// - length original
// - length on storage

// remote stores
// - hashkey
// - length on storage
// - transactionid
// - create date
// - last read date
// - last write date
// - storage type
// - storage ext

public class ZOSDataStore {

  /**
   * Set by open_create and left open after init; every public data method depends on it being
   * non-null.
   */
  private IODB2 localconn;            // sqlite database connection
  /**
   * Non-null only while init runs: it is opened in open_create and closed once the schema has been
   * checked.
   */
  private IODB2 remoteconn;           // sqlite database connection
  private IOLogger log;
  /**
   * Used only to locate the directory that holds the two database files.
   */
  private Platform platform;

  /**
   * Does no I/O, so init must succeed before any other method is called, or localconn is still
   * null.
   */
  public ZOSDataStore(IOLogger _log, Platform _platform) {
    log = _log;
    platform = _platform;
  }

  /**
   * Returns null when both databases opened and the schema is in place, otherwise the first error
   * met.
   */
  public Ret init() {
    log.debug("Init data store.");

    return open_create_database();
  }

  /**
   * Each connection is nulled even if its close reports an error, so calling this twice only logs
   * once.
   */
  public void deinit() {
    log.debug("Deinit object store.");

    if (localconn != null) {
      Ret ret = localconn.closeconnection();
      if (ret != null) {
        log.error("Unable to close connection to local: "+ret.geterrmsg());
      }
      localconn = null;
    }

    if (remoteconn != null) {
      Ret ret = remoteconn.closeconnection();
      if (ret != null) {
        log.error("Unable to close connection to remote: "+ret.geterrmsg());
      }
      remoteconn = null;
    }
  }

  /**
   * validate_schema must run before the remote connection is closed, because it creates
   * remoteblocks through that connection. The close happens whether or not validation failed, so a
   * failed init still leaves only localconn open.
   */
  private Ret open_create_database() {
    // if the database is not there then, create the database and build the tables.

    Ret ret = open_create();
    if (ret != null) return ret;

    ret = validate_schema();

    // shut down the database connection.
    if (remoteconn != null) {
      Ret closeret = remoteconn.closeconnection();
      if (closeret != null) {
        log.error("Unable to close connection to remote: " + closeret.geterrmsg());
      }
      remoteconn = null;
    }
    if (ret != null) return ret;

    return ret;
  }

  /**
   * The file URLs are built by plain concatenation, so the path from getzospath must already end
   * with a separator. If either connection is still set, this refuses to reopen rather than
   * replace it.
   */
  private Ret open_create() {
    String urlprefix = "jdbc:sqlite:";
    String zospath = ZOSTools.getzospath(platform);
    String localdbfilename = urlprefix + zospath + "localobject.sqlite";
    String remotedbfilename = urlprefix + zospath + "remoteobject.sqlite";

    if (localconn != null) return Ret.r(log, "Trying to open database thats already open: " + localdbfilename);
    if (remoteconn != null) return Ret.r(log, "Trying to open database thats already open: " + remotedbfilename);

    localconn = null;
    remoteconn = null;

    // The local database gets diskgroups, localobjects, localblocks and keyvalue; the remote one
    // gets only remoteblocks.
    localconn = new IODB2(log, localdbfilename, "", "", "zos", new HashMap<String, String>());
    if (localconn == null) return Ret.r(log,"Unable to access: "+localdbfilename);

    remoteconn = new IODB2(log, remotedbfilename, "", "", "zos", new HashMap<String, String>());
    if (remoteconn == null) {
      localconn.closeconnection();
      return Ret.r(log,"Unable to access: "+ remotedbfilename);
    }
    return null;
  }

  /**
   * Uses "if not exists" throughout, so running it on an existing database changes nothing except
   * adding the sponge column where it is missing. The composite key on localblocks allows one row
   * per block of an object. That key is what makes insert_localblock fail on a repeat and lets
   * write_localblock replace a row. Blocks in remoteblocks are keyed by their hash instead.
   */
  private Ret validate_schema() {

    // diskgroups
    Ret ret = localconn.runupdate(
      "create table if not exists diskgroups ("+
        "disk_group               text primary key, " +
        "disk_group_password      text not null, " +
        "disk_group_password_hint text not null, " +
        "create_date              text not null );",
      null, null, false);
    if (ret != null) return Ret.r(log, "Unable to create diskgroups table: " + ret.geterrmsg());

    // local objects
    ret = localconn.runupdate(
      "create table if not exists localobjects ("+
        "object_id        text primary key, "+
        "disk_group       text not null, "+
        "block_size       int  not null, "+
        "length           int  not null, "+
        "create_date      text not null, "+
        "last_write_date  text not null,"+
        "copies           int  not null);", null, null, false);
    if (ret != null) return Ret.r(log, "Unable to create localobjects table: " + ret.geterrmsg());

    // local blocks
    ret = localconn.runupdate(
      "create table if not exists localblocks ("+
        "object_id        text not null, "+
        "block_num        int  not null, "+
        "block_hash       blob not null, "+
        "possessors       text not null, "+
        "create_date      text not null, "+
        "last_write_date  text not null, "+
        "compression_type int  not null, "+
        "encryption_type  int  not null, "+
        "block_size_orig  int  not null, "+
        "block_size_comp  int  not null, "+
        "primary key (object_id, block_num));", null, null, false);
    if (ret != null) return Ret.r(log, "Unable to create localblocks table: " + ret.geterrmsg());

    // remote blocks
    ret = remoteconn.runupdate(
      "create table if not exists remoteblocks ("+
        "block_hash       blob primary key, "+
        "block_size_comp  int not null, "+
        "transaction_id   text not null, "+
        "create_date      text not null, "+
        "last_read_date   text not null, "+
        "last_write_date  text not null, "+
        "storage_type     int not null, "+
        "storage_ext      text not null );", null, null, false);
    if (ret != null) return Ret.r(log, "Unable to create remoteblocks table: " + ret.geterrmsg());

    // key/value
    ret = localconn.runupdate(
      "create table if not exists keyvalue("+
        "key text primary key, "+
        "value text not null );", null, null, false);
    if (ret != null) return Ret.r(log, "Unable to create keyvalue table: " + ret.geterrmsg());

    // This must come after localobjects is created, since it queries and alters that table.
    ret = check_existence_of_sponge_fields();
    if (ret != null) return Ret.r(log, "Unable to handle sponge fields datastore: " + ret.geterrmsg());

    return null;
  }

  private Ret check_field_exist(String tablename, String fieldname) {

    // see if the field exists in the table, returns error code -2 if it does not

    String querystr = "select count(1) from pragma_table_info('"+tablename+"') where name=?;";
    ArrayList<ArrayList<Object>> result = new ArrayList<>();
    ArrayList<Object> params = new ArrayList<>();
    params.add(fieldname);

    Ret ret = localconn.runquery(querystr, params, result, false);
    if (ret != null) return ret;

    // A count query always yields one row, so an empty result means the query layer misbehaved.
    if (result.size() == 0) return Ret.r(log, "sanity failure, select count returned zero rows.");

    // The cast assumes the query layer hands back integer columns as Long; the same assumption
    // recurs in every reader below.
    Long val = (Long)result.get(0).get(0);
    if (val.intValue() == 1) {
      // nothing to do, its present.
      return null;
    } else {
      // not counted, error
      return Ret.r(log, -2, "table: "+tablename+" field: " +fieldname + " not found.");
    }
  }

  /**
   * Migrates older local databases that predate the sponge tracking columns.
   */
  private Ret check_existence_of_sponge_fields() {

    // see if last_sponge_date exists in the database, it icould not
    // so put a check in here to see if it does not, then place it if not exists

    Ret ret = check_field_exist("localobjects", "last_sponge_date");
    if (ret != null) {
      // Only the "not found" code -2 from check_field_exist leads to an ALTER; any other error is
      // passed back unchanged.
      if (ret.geterrcode() == -2) {
        // didnt find it so add it.

        String alterstatement = "alter table localobjects add column last_sponge_date text not null default '';";
        // The default is needed because SQLite cannot add a NOT NULL column to a table with
        // existing rows unless a default is given; it also fills the column for later inserts that
        // omit it.
        ret = localconn.runupdate(alterstatement, null, null, false);
        if (ret != null) return Ret.r(log, "Unable to add column last_sponge_date to localobjects table: "+ret.geterrmsg());

      } else {
        return ret;
      }
    }
    return null;
  }

  //
  // OBJECTS
  //

  public Ret get_objectid(String objectid, ArrayList<ArrayList<Object>> result) {
    // Returns no error when the id is unknown: result is simply left without rows, unlike
    // get_metadata.
    Ret ret;

    String query = "select disk_group, block_size, length from localobjects where object_id = ?";
    ArrayList<Object> params = new ArrayListPlus<>().chainadd(objectid);

    ret = localconn.runquery(query, params, result, false);
    if (ret != null) return ret;

    return null;
  }

  /**
   * Fails before touching the database when copies is zero. The new row starts with both dates set
   * to now.
   */
  public Ret create_object(ObjectDef object_definition, long object_size) {
    log.debug("Creating new object id: "+object_definition.object_id+" disk group: "+object_definition.disk_group+" block size: "+object_definition.block_size+" object size: "+object_size);

    String query = "insert into localobjects (object_id, disk_group, block_size, length, create_date, last_write_date, copies) values (?, ?, ?, ?, ?, ?, ?)";

    if (object_definition.copies == 0) return Ret.r(log, "Can not create a new object with zero copies.");

    // One timestamp is reused for create_date and last_write_date so the two start out identical.
    String datestring = ZOSTools.calendartostring(new GregorianCalendar());

    ArrayListPlus<Object> params = new ArrayListPlus<>();
    params.chainadd(object_definition.object_id).
      chainadd(object_definition.disk_group).
      chainadd(object_definition.block_size).
      chainadd(object_size).
      chainadd(datestring).
      chainadd(datestring).
      chainadd(object_definition.copies);

    // The stored length column gets object_size, while the in-memory length is zeroed.
    // update_object_metadata only ever raises it from there.
    object_definition.length = 0;   // object defs length reset to zero now.

    return localconn.runupdate(query, params, null, false);

  }

  /**
   * Removes the object row first and then all of its block rows. If the first delete fails, the
   * blocks are untouched. If the second fails, the object row is already gone.
   */
  public Ret destroy_object(ObjectDef object_definition) {
    log.debug("Destroying object id: "+object_definition.object_id+" disk group: "+object_definition.disk_group+" block size: "+object_definition.block_size+" object size: "+object_definition.length);

    String query = "delete from localobjects where object_id = ?";
    ArrayListPlus<Object> params = new ArrayListPlus<>();
    params.chainadd(object_definition.object_id);

    Ret ret = localconn.runupdate(query, params, null, false);
    if (ret != null) return ret;

    String query2 = "delete from localblocks where object_id = ?";
    ArrayListPlus<Object> params2 = new ArrayListPlus<>();
    params2.chainadd(object_definition.object_id);

    return localconn.runupdate(query2, params2, null, false);
  }

  /*
  * update_object_metadata
  *   after a write, this method is called to update the object info, the write system doesnt
  *   know about the contents of the object. its not needed till now, and this provides a write
  *   by offset (next block number * block size)
  *
  * possible races: last_write_date and length.
  *
  * */

  public Ret update_object_metadata(ObjectDef object_definition, String last_write_date, long calculated_object_length, ArrayList<Integer> updated_count) {

    // The length only grows. For example, with a stored length of 8192, a call with 4096 leaves
    // 8192, while a call with 12288 raises it to 12288. updated_count must be non-null because the
    // row count is read from its first element.
    String query = "update localobjects set length = ?, last_write_date = ? where object_id = ?";

    // This also mutates the caller's ObjectDef, so its length tracks the stored value.
    if (calculated_object_length > object_definition.length) object_definition.length = calculated_object_length;

    ArrayListPlus<Object> params = new ArrayListPlus<>();
    params.chainadd(object_definition.length).
      chainadd(last_write_date).
      chainadd(object_definition.object_id);

    Ret ret = localconn.runupdate(query, params, updated_count, false);
    if (ret != null) return ret;

    // check the updated count

    if (updated_count.get(0) == 0) return Ret.r(log, "Error on update after write, object id "+object_definition.object_id+" not found.");
    // object_id is the primary key, so a count above one should not occur; it is reported as
    // corruption rather than ignored.
    if (updated_count.get(0) != 1) return Ret.r(log, "Object store corruption, more than one object " + updated_count.get(0) + " for object id: " + object_definition.object_id);

    return null;
  }

  /**
   * Upserts one block row and requires exactly one affected row. For example, if block 3 already
   * exists with create date D1 and is rewritten with date D2, the row ends up with create D1 and
   * last write D2. A block written for the first time gets D2 for both.
   */
  public Ret write_localblock(ObjectDef object_definition, long block_num, byte[] block_hash, Integer block_size_comp, Integer compression_type, String last_write_date, ArrayList<String> possessor_list) {

    // write a new block, or replace it.
    // if we are replacing it, we need to keep the original create date.
    // we keep a list of possessors, so all of the instances of the same object
    // (id, num) point to the same storage block.

    // create date of a replacement is set to the prior create date. if there is no prior
    // then we set to the current date/time.
    String query = "insert or replace into localblocks (object_id, block_num, block_hash, possessors, create_date, last_write_date, compression_type, encryption_type, block_size_orig, block_size_comp) values "+
      "(?, ?, ?, ?, "+
      // insert "create date"
      "coalesce((select create_date from localblocks where object_id = ? and block_num = ?), ?),  ?, ?, ?, ?, ?)";

    // Joins the possessors with ZDefs.delim, so ["a","b"] becomes "a", delim, "b", and an empty
    // list becomes an empty string. read_block_for_sql splits on the same delimiter.
    String possessor_list_str = "";
    for (String s : possessor_list) {
      if (possessor_list_str.length() > 0) possessor_list_str += ZDefs.delim;
      possessor_list_str += s;
    }

    ArrayList<Object> params = new ArrayList<>();
    ArrayList<Integer> updatedcount = new ArrayList<>();

    // Parameters 5 and 6 repeat the key for the coalesce subquery, which looks up the existing
    // create date before the replace happens.
    params.add(object_definition.object_id);                  // 1
    params.add(block_num);                                    // 2
    params.add(block_hash);                                   // 3
    params.add(possessor_list_str);                           // 4

    //
    // note in this case we use 2 copies of last write date the create date is replace by
    // the query and what is there, or is set to the last_write_date
    //
    params.add(object_definition.object_id);                  // 5
    params.add(block_num);                                    // 6
    // Used as create date only when the subquery finds no prior row.
    params.add(last_write_date);                              // 7 - create date
    params.add(last_write_date);                              // 8 - last write date

    params.add(compression_type);                             // 9
    params.add(object_definition.encryption_type);            // 10
    params.add(object_definition.block_size);                 // 11
    params.add(block_size_comp);                              // 12

    // The encryption type and original block size come from the object definition, not from the
    // block arguments.
    Ret ret = localconn.runupdate(query, params, updatedcount, false);
    if (ret != null) return ret;

    // updatedcount is filled by runupdate; anything other than 1 is treated as a failed write.
    if (updatedcount.get(0) != 1) return Ret.r(log, "Unable to set local block metadata for objectid " + object_definition.object_id + " block " + block_num);

    return null;
  }

  /**
   * Unlike write_localblock, the caller's create_date and all sizes and types are stored as given.
   * This makes it fit for copying an existing block record whose dates must be kept.
   */
  public Ret insert_localblock(ObjectDef object_definition, LocalBlockDef localblock) {

    // like write, but does not upsert. it must fail if the block is already in place.

    String query = "insert into localblocks (object_id, block_num, block_hash, possessors, create_date, last_write_date, compression_type, encryption_type, block_size_orig, block_size_comp) values "+
                   "(?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";

    String possessor_list_str = "";
    for (String s : localblock.possessors) {
      if (possessor_list_str.length() > 0) possessor_list_str += ZDefs.delim;
      possessor_list_str += s;
    }

    ArrayList<Object> params = new ArrayList<>();
    ArrayList<Integer> updatedcount = new ArrayList<>();

    params.add(object_definition.object_id);                  // 1
    params.add(localblock.block_num);                         // 2
    params.add(localblock.block_hash);                        // 3
    params.add(possessor_list_str);                           // 4

    params.add(localblock.create_date);                       // 5
    params.add(localblock.last_write_date);                   // 6

    params.add(localblock.compression_type);                  // 7
    params.add(localblock.encryption_type);                   // 8
    params.add(localblock.block_size_orig);                   // 9
    params.add(localblock.block_size_comp);                   // 10

    // A block already present at (object_id, block_num) violates the primary key, so the error
    // comes back here as a non-null Ret.
    Ret ret = localconn.runupdate(query, params, updatedcount, false);
    if (ret != null) return ret;

    // should get back not null if database constraint fails (if its already inserted).

    if (updatedcount.get(0) != 1) {
      return Ret.r(log, "Unable to insert local block metadata for objectid " + object_definition.object_id + " block " + localblock.block_num);
    }

    return null;
  }

  /**
   * Looks up one block by its exact key; an absent block leaves localblock empty and returns null.
   */
  public Ret read_block(ObjectDef object_definition, long block_num, ArrayList<LocalBlockDef> localblock) {

    String wherestatement = "object_id = ? and block_num = ?";
    ArrayList<Object> params = new ArrayList<>();
    params.add(object_definition.object_id);
    params.add(block_num);

    return read_block_for_sql(wherestatement, params, localblock);
  }

  /**
   * Appends the caller's where clause, which may also carry order and limit, to a fixed select.
   * The column order here fixes the index order used when reading the row back.
   */
  private Ret read_block_for_sql(String wherestatement, ArrayList<Object> params, ArrayList<LocalBlockDef> localblock) {

    String query = "select object_id, block_num, block_hash, possessors, create_date, last_write_date, compression_type, encryption_type, block_size_orig, block_size_comp from localblocks where ";
    query += wherestatement;

    ArrayList<ArrayList<Object>> result = new ArrayList<>();

    Ret ret = localconn.runquery(query, params, result, false);
    if (ret != null) return ret;

    // The output list is cleared only after a successful query, so on a query error it keeps
    // whatever the caller put in it.
    localblock.clear();
    if (result.size()==0) return null;

    int i = 0;

    // Only the first row is read; callers rely on their where clause to select at most one row
    // that matters.
    ArrayList<Object> resultrow = result.get(0);
    LocalBlockDef newlocalblockdef = new LocalBlockDef();

    newlocalblockdef.object_id = (String)resultrow.get(i++);
    // SQLite integers arrive as Long and are narrowed to int, so a value beyond int range would
    // wrap.
    newlocalblockdef.block_num = (int) ((Long)resultrow.get(i++)).longValue();
    newlocalblockdef.block_hash = (byte[])resultrow.get(i++);
    String possessorstring = (String)resultrow.get(i++);
    // The delimiter is escaped with a backslash because split takes a regular expression. An empty
    // possessor string comes back as a one-element list holding an empty string.
    newlocalblockdef.possessors = new ArrayList<String>(Arrays.asList(possessorstring.split("\\"+ZDefs.delim)));
    newlocalblockdef.create_date = (String)resultrow.get(i++);
    newlocalblockdef.last_write_date = (String)resultrow.get(i++);
    newlocalblockdef.compression_type = (int) ((Long)resultrow.get(i++)).longValue();
    newlocalblockdef.encryption_type = (int) ((Long)resultrow.get(i++)).longValue();
    newlocalblockdef.block_size_orig = (int) ((Long)resultrow.get(i++)).longValue();
    newlocalblockdef.block_size_comp = (int) ((Long)resultrow.get(i++)).longValue();

    localblock.add(newlocalblockdef);

    return null;
  }

  /**
   * Starts a block-by-block walk; pass the returned block_num to get_object_metadata_next_row and
   * repeat until the list comes back empty.
   */
  public Ret get_object_metadata_first_row(String objectid, ArrayList<LocalBlockDef> localblock) {

    String wherestatement = "object_id = ? order by block_num limit 1";
    ArrayList<Object> params = new ArrayList<>();
    params.add(objectid);

    return read_block_for_sql(wherestatement, params, localblock);
  }

  /**
   * Returns the next block above last_block_num, so gaps are skipped. With blocks 0, 1 and 5, the
   * calls return 0, then 1, then 5, then nothing.
   */
  public Ret get_object_metadata_next_row(String objectid, int last_block_num, ArrayList<LocalBlockDef> localblock) {

    String wherestatement = "object_id = ? and block_num > ? order by block_num limit 1";
    ArrayList<Object> params = new ArrayList<>();
    params.add(objectid);
    params.add(last_block_num);

    return read_block_for_sql(wherestatement, params, localblock);
  }

  /**
   * Unlike get_objectid, a missing object is an error, with code 2, so callers can tell "not
   * found" apart from other failures.
   */
  public Ret get_metadata(String objectid, ArrayList<ArrayList<Object>> result) {

    Ret ret;
    String query = "select disk_group, block_size, length, create_date, last_write_date, copies from localobjects where object_id = ?";
    ArrayList<Object> params = new ArrayListPlus<>().chainadd(objectid);

    ret = localconn.runquery(query, params, result, false);
    if (ret != null) return ret;

    if (result.size() == 0) return Ret.r(log, 2, "Object id " + objectid + " not found.");
    if (result.size() != 1) return Ret.r(log, "Object store corruption, more than one object " + result.size() + " for object id: " + objectid);

    return null;
  }

  //
  // DISKGROUPS
  //

  public Ret insert_diskgroup(String strGroupname, String strPassword, String strHint) {

    // The password and hint are stored as passed in; the group name is the primary key, so a
    // repeated name makes runupdate fail.
    String query = "insert into diskgroups (disk_group, disk_group_password, disk_group_password_hint, create_date) values (?, ?, ?, ?)";
    ArrayList<Object> params = new ArrayList<>();
    params.add(strGroupname);
    params.add(strPassword);
    params.add(strHint);
    params.add(ZOSTools.calendartostring(new GregorianCalendar()));

    ArrayList<Integer> numrowsaffectedarray = new ArrayList<>();

    return localconn.runupdate(query, params, numrowsaffectedarray, false);
  }

  /**
   * Removes only the diskgroups row; localobjects rows naming the group are left in place. The
   * affected-row count is collected but not checked, so deleting an unknown group still returns
   * null.
   */
  public Ret delete_diskgroup(String strGroupname) {

    String querystr = "delete from diskgroups where disk_group = ?";
    ArrayList<Object> params = new ArrayList<>();
    params.add(strGroupname);

    ArrayList<Integer> numrowsaffectedarray = new ArrayList<>();

    return localconn.runupdate(querystr, params, numrowsaffectedarray, false);
  }

  /**
   * Selects the name and hint of every group, leaving out the password column.
   */
  public Ret get_diskgroups_list(ArrayList<ArrayList<Object>> result) {

    Ret ret;
    String query = "select disk_group, disk_group_password_hint from diskgroups";

    ret = localconn.runquery(query, null, result, false);
    if (ret != null) return ret;

    return null;
  }

  /**
   * Unlike the list query, this one returns the password column too. An unknown group yields an
   * empty result with no error.
   */
  public Ret get_diskgroup(String diskgroup, ArrayList<ArrayList<Object>> result) {

    String query = "select disk_group, disk_group_password, disk_group_password_hint from diskgroups where disk_group = ?";
    ArrayList<Object> params = new ArrayList<>();
    params.add(diskgroup);

    return localconn.runquery(query, params, result, false);
  }

  /**
   * A group with no objects yields an empty result, not an error.
   */
  public Ret get_objects_list(String diskgroup, ArrayList<ArrayList<Object>> result) {
    Ret ret;

    String query = "select object_id from localobjects where disk_group = ?";
    ArrayList<Object> params = new ArrayList<>();
    params.add(diskgroup);

    ret = localconn.runquery(query, params, result, false);

    if (ret != null) return ret;

    return null;
  }

  /**
   *
   * @param objectid the object id to tally total number of blocks for
   * @param rowcount return the total number of blocks for this object id
   * @return null on success, otherwise the error
   */
  public Ret get_object_row_count(String objectid, ArrayList<Integer> rowcount) {
    // count(1) always yields exactly one row, so an unknown object id gives a count of zero rather
    // than an error.
    Ret ret;

    String query = "select count(1) from localblocks where object_id = ?";
    ArrayList<Object> params = new ArrayList<>();
    params.add(objectid);

    ArrayList<ArrayList<Object>> result = new ArrayList<>();

    ret = localconn.runquery(query, params, result, false);
    if (ret != null) return ret;

    // shoudl not ever return zero.
    if (result.size() == 0) return Ret.r(log, "getting object row count yielded no rows.");

    // The output list is cleared and gets exactly one element on success.
    int rowcountval = ((Long)result.get(0).get(0)).intValue();

    rowcount.clear();
    rowcount.add(rowcountval);

    return null;
  }

  /**
   * Returns the first value found for the key, falling back to defaultvalue.
   */
  public String get_key_value_value_default(String key, String defaultvalue) {
    ArrayList<String> retval = new ArrayList<>();
    // any error, including a missing key, yields the default value
    if (get_key_value_value(key, retval) != null) return defaultvalue;
    return retval.get(0);
  }

  //
  // KEY VALUE STORE
  //

  public Ret get_key_value_value(String key, ArrayList<String> result) {

    // A missing key is reported with code -2, which get_key_value_value_default treats like any
    // other error.
    String query = "select value from keyvalue where key = ?";
    ArrayList<Object> params = new ArrayList<>();
    params.add(key);

    ArrayList<ArrayList<Object>> querier_result = new ArrayList<>();

    Ret ret = localconn.runquery(query, params, querier_result, true);
    if (ret != null) return ret;

    // Built with the Ret constructor directly instead of Ret.r.
    if (querier_result.size() == 0) return new Ret(log, -2, null, "key not found: "+key);

    String retvalue = (String)querier_result.get(0).get(0);

    result.clear();
    result.add(retvalue);

    return null;
  }

  /**
   * The key is the primary key of keyvalue, so a second set for the same key leaves one row
   * holding the newer value.
   */
  public Ret set_key_value_value(String key, String value) {

    // using insert or replace, i assume that it doest actually just replace, but actually
    // does a delete then an insert.

    String query = "insert or replace into keyvalue (key, value) values (?, ?)";
    ArrayList<Object> params = new ArrayList<>();
    ArrayList<Integer> updatedcount = new ArrayList<>();

    params.add(key);
    params.add(value);

    Ret ret = localconn.runupdate(query, params, updatedcount, false);
    if (ret != null) return ret;

    // An affected-row count other than 1 is treated as failure; the count comes from runupdate.
    if (updatedcount.get(0) != 1) return Ret.r(log, "Unable to set keyvalue for " + key +" -> "+ value);

    return null;
  }

  /**
   * Dates are compared as text, so "older than" holds only as far as calendartostring produces
   * strings that sort in time order. Finding no candidate is not an error: the output list is
   * simply left empty.
   */
  public Ret get_oldest_object_not_sponged_since(GregorianCalendar last_sponge_date, ArrayList<String> oldest_object_id) {

    // get the one object that is oldest, that has not been sponged since the last spoge date
    oldest_object_id.clear();

    // Orders by last_sponge_date so the object that waited longest comes first; limit 1 returns
    // only that one.
    String query = "select object_id from localobjects where last_sponge_date < ? order by last_sponge_date limit 1";
    ArrayList<Object> params = new ArrayList<>();
    params.add(ZOSTools.calendartostring(last_sponge_date));

    ArrayList<ArrayList<Object>> result = new ArrayList<>();

    Ret ret = localconn.runquery(query, params, result, false);
    if (ret != null) return ret;

    if (result.size() == 0) {
      log.info("There were no objects found needing a sponge.");
      return null;
    }

    oldest_object_id.add((String)result.get(0).get(0));

    return null;
  }

  /**
   * Updates a single object's sponge time; only a zero affected-row count is reported as an error.
   */
  public Ret set_sponge_object_time(String object_id, GregorianCalendar sponge_time) {

    String query = "update localobjects set last_sponge_date = ? where object_id = ?";
    String date_value = ZOSTools.calendartostring(sponge_time);
    ArrayList<Object> params = new ArrayListPlus<Object>().chainadd(date_value).chainadd(object_id);
    ArrayList<Integer> update_count = new ArrayList<>();

    Ret ret = localconn.runupdate(query, params, update_count, false);
    if (ret != null) return ret;

    if (update_count.get(0) == 0) return Ret.r(log, "Error on update to sponge object time, object id "+object_id+" not found.");

    return null;
  }
}
