/*
 * Keeps one lazily opened JDBC connection to an SQLite database and runs queries, single updates,
 * batched updates and stored-procedure calls on it, reporting each outcome as a Ret that is null
 * on success. Every public run method hands off to a private runner. The runner calls connect(),
 * binds values through setparams, which also builds a logged copy of the SQL through formatparam,
 * then executes the statement. For queries, processqueryresults turns the rows into lists using a
 * per-column type table from gettypetable. A runner failure whose message isdisconnect recognizes
 * is retried once on a fresh connection, unless the options forbid it or a transaction is open.
 * Transactions nest through a depth counter, so only the outermost begin and end touch JDBC
 * autocommit, commit and rollback.
 */
package net.galnevan.db;

import io.utils.ArrayListPlus;
import io.utils.IOLogger;
import io.utils.Ret;
import io.utils.Utils;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Properties;

public class IODB2 {
  /**
   * Class.forName on this name runs once per instance in connect(), before the first
   * DriverManager.getConnection call.
   */
  public static final String DRIVER = "org.sqlite.JDBC"; //$NON-NLS-1$

  public static final String CONNECT_OPTION_READONLY = "coro"; // If this parameter is present, updates are refused and a failed connect falls back to the primary.
  public static final String CONNECT_OPTION_NOREADONLYFAILOVER = "conrofo"; // If this parameter is passed, and the CONNECT_OPTION_READONLY parameter is present, then don't failover to the primary server.
  public static final String CONNECT_OPTION_NORETRY = "conr"; // If this parameter is passed, and the connection drops, unlike normal processing, don't try to reconnect and retry the call.
  public static final String CONNECT_OPTION_RETURNSTRINGS = "cors"; // If this parameter is passed, return all data as strings.
  public static final String CONNECT_OPTION_GOLIGHTONTHELOGGING = "coglotl"; // If this parameter is passed, then skip informational logging.

	/**
	 * Internal column kinds that gettypetable stores per result column and processqueryresults
	 * switches on; the codes only need to be distinct from each other.
	 */
	private static final int TYPE_BOOLEAN	= 1;  //$NON-NLS-1$
	private static final int TYPE_INTEGER	= 2;  //$NON-NLS-1$
	private static final int TYPE_FLOAT		= 3;  //$NON-NLS-1$
	private static final int TYPE_STRING	= 4;  //$NON-NLS-1$
	private static final int TYPE_DATE		= 5;  //$NON-NLS-1$
	private static final int TYPE_LONG		= 6;  //$NON-NLS-1$
	private static final int TYPE_BIGDECIMAL = 9; //$NON-NLS-1$
  private static final int TYPE_BLOB     = 10;  //$NON-NLS-1$

  private IOLogger logger;
  /**
   * Trimmed JDBC URL handed to DriverManager.getConnection; the constructor sets
   * backupconnectstring to the same string, and that copy is used by the read-only fallback in
   * connect().
   */
  private String connectstring;
  private String backupconnectstring;
  private HashMap<String, String> connectionoptions;
  /**
   * Set only after Class.forName succeeds, so a failed driver load is attempted again on the next
   * connect().
   */
  private boolean driverloaded;
  /**
   * Null means not connected; connect() opens it on demand, and closeconnectionrunner sets it back
   * to null on both the success and the failure path.
   */
  private Connection connection;
  /**
   * Shown code only ever sets this to "nospid"; it appears in the close log and error messages.
   */
  private String spid;
  /**
   * Start instant shared by startsqltimer, notesqltime and endsqltimer, which subtract it from the
   * current time to log elapsed milliseconds.
   */
  private Date sqlstarttime;
  private boolean returnstrings;
  /**
   * Set false by the constructor and changed nowhere in the shown code; when true the timer
   * methods skip all of their logging work.
   */
  private boolean silenttimer;
  /**
   * Number of begintransaction calls not yet matched by endtransaction; while it is above zero the
   * run methods never reconnect and retry.
   */
  private int transactiondepthcounter;
  /**
   * Set true only by commit() at depth 1. It is cleared by rollback(), by an outermost begin, by
   * reset and by the final end, which reads it to choose commit or rollback.
   */
  private boolean committransaction;
  /**
   * Set when the outermost transaction begins and read by endtransactiontimer to log how long the
   * whole transaction took.
   */
  private Date transactionstarttime;

  /**
   * Per-statement log state: start holds the SQL text, note collects notesqltime remarks, and
   * silent suppresses the final line in endsqltimer.
   */
  public class sqltimings {
    public String start;
    public String note;
    public boolean silent;
    /**
     * Fields start as empty strings so endsqltimer can concatenate them even when startsqltimer
     * returns early without setting start.
     */
    public sqltimings() {
      start = new String();
      note = new String();
      silent = false;
    }
  }

  // connectString User Database ApplicationName connectionOptions.
  public IODB2(IOLogger io_logger, String connectString, String user, String database, String applicationName, HashMap<String, String> connectionOptions) {
	  // Only the logger, the trimmed connect string and the options are kept; user, database and
	  // applicationName are accepted but not stored, and no connection is opened until first use.
	  logger = io_logger;
    connectstring = Utils.safetrim(connectString);
    backupconnectstring = connectstring;
    connectionoptions = connectionOptions;
    // A null options map becomes an empty one because nearly every method calls
    // connectionoptions.containsKey without a null check.
    if (connectionoptions == null) {
      connectionoptions = new HashMap<String, String>();
    }
    connection = null;
    spid = "nospid"; //$NON-NLS-1$
    returnstrings = false;
    // Only the presence of the key matters, not its value: an options map holding "cors" mapped to
    // "false" still turns string mode on.
    if (connectionoptions.containsKey(CONNECT_OPTION_RETURNSTRINGS)) {
      returnstrings = true;
    }
    driverloaded = false;
    silenttimer = false;
    transactiondepthcounter = 0;
    committransaction = false;
  }

  /**
   * On success resp is cleared and holds exactly one element, the connection field this instance
   * keeps using; on a connect failure resp is left as it was.
   */
  public Ret getconnection(ArrayList<Connection> resp) {
    if (resp == null) {
      return Ret.r(logger,"Sanity failure: getconnection called with resp == null."); //$NON-NLS-1$
    }
    Ret ret = connect();
    if (ret != null) {
      return ret;
    }
    resp.clear();
    resp.add(connection);
    return null;
  }

  /**
   * Returns at once when a connection already exists, so every runner can call it before each
   * statement. Otherwise it loads the driver once, opens the connection with fixed properties and
   * switches autocommit on.
   */
  private Ret connect() {
    if (connection != null) {
      return null; // Connetion already loaded.
    }
    if (!driverloaded) {
      try {
        Class.forName(DRIVER);
      } catch (ClassNotFoundException e) {
        return Ret.r(logger,"Class not found loading database driver: " + e.getMessage()); //$NON-NLS-1$
      }
      driverloaded = true;
    }
    // msg is empty, so the log reads "Creating new connection on " followed by the URL.
    String msg = ""; //$NON-NLS-1$
    String cs = connectstring;
    loginfo("Creating new " + msg + "connection on " + cs); //$NON-NLS-1$ //$NON-NLS-2$
    // These four properties go with every getConnection call, including the read-only fallback and
    // any reconnect after a dropped connection, so every connection is opened with the same
    // settings.
    Properties props=new Properties() ;
    props.put( "journal_mode", "MEMORY" );
    props.put( "synchronous", "OFF" );
    props.put( "temp_store", "MEMORY" );
    props.put( "cache_size", "100000" );
    try {
      connection = DriverManager.getConnection(cs, props);
      // Autocommit on means each statement commits by itself until begintransactionrunner turns it
      // off; a reconnected connection therefore always starts outside any transaction.
      connection.setAutoCommit(true);
    } catch (SQLException e) {
      // If getConnection succeeded but setAutoCommit threw, this quietly closes that half-set-up
      // connection and leaves the field null, so the next call starts over.
      closeconnectionrunner(true);
      // Fallback happens only when the read-only option is present and the no-failover option is
      // absent; every other failure returns the chained SQL message at once.
      if (connectionoptions.containsKey(CONNECT_OPTION_READONLY) &&
          (!connectionoptions.containsKey(CONNECT_OPTION_NOREADONLYFAILOVER))) {
        cs = backupconnectstring;
        loginfo("Unable to connect to readonly server. Trying primary: " + cs); //$NON-NLS-1$
        try {
          connection = DriverManager.getConnection(cs, props);
          connection.setAutoCommit(true);
        } catch (SQLException ee) {
          closeconnectionrunner(true);
          return Ret.r(logger,"SQL Exception creating fallback connection: " + getchainedexceptionmessage(ee)); //$NON-NLS-1$
        }
      } else {
        return Ret.r(logger,"SQL Exception creating connection: " + getchainedexceptionmessage(e)); //$NON-NLS-1$
      }
    }
    return null;
  }

  /**
   * Close failures are reported here, but the connection field is null afterwards either way, so
   * the next call to any run method opens a new one.
   */
  public Ret closeconnection() {
    return closeconnectionrunner(false);
  }

  // Quiet mode suppresses the close error; used mainly by the reconnect logic.
  private Ret closeconnectionrunner(boolean quiet) {
    // Closing when nothing is open is a no-op, so calling close twice or before the first connect
    // returns null.
    if (connection == null) {
      return null; // No connection to close and it's okay
    }
    loginfo("Closing connection, spid: " + spid); //$NON-NLS-1$
    try {
      connection.close();
    } catch (SQLException e) {
      // The field is cleared even when close throws, so later calls never reuse a connection whose
      // close failed.
      connection = null;
      spid = "nospid"; //$NON-NLS-1$
      if (quiet) {
        return null;
      }
      return Ret.r(logger,"Unable to close connection for spid " + spid + ": " + getchainedexceptionmessage(e)); //$NON-NLS-1$ //$NON-NLS-2$
    }
    connection = null;
    spid = "nospid"; //$NON-NLS-1$
    return null;
  }

  /**
   * Retry rules are checked in this order: success returns null; the no-retry option, a
   * non-disconnect error or an open transaction each return the first error, rebuilt through
   * Ret.r. Only a disconnect at depth 0 gets a second attempt. Example: the first attempt fails
   * with "Connection is already closed", the depth is 0 and "conr" is absent, so the query runs
   * once more on a new connection.
   */
  public Ret runquery(String sql,
                      ArrayList<Object> data,
                      ArrayList<ArrayList<Object>> resp,
                      boolean silent) {
    // Run the query the first time.
		Ret ret = runqueryrunner(sql, data, resp, silent);
		if (ret == null) {
			return ret;
		}

		// If connecntion does not allow us to retry, report the error.
    if (connectionoptions.containsKey(CONNECT_OPTION_NORETRY)) {
      return Ret.r(logger,ret.geterrcode(), ret.getappmsg(), ret.geterrmsg());
    }

    // Else, if we don't have a disconnect, return the original error.
    if (!isdisconnect(ret.geterrmsg())) {
			return Ret.r(logger,ret.geterrcode(), ret.getappmsg(), ret.geterrmsg());
		}

    // disconnect and transactions don't mix.
    if (transactiondepthcounter > 0) {
      return Ret.r(logger,ret.geterrcode(), ret.getappmsg(), ret.geterrmsg());
    }

    // Else, reconnect and retry.
		loginfo("Dropped connection detected. Trying query command on new connection. Original error: " + ret.geterrmsg()); //$NON-NLS-1$
		// Clearing the connection field forces the connect() call inside the second runner attempt
		// to open a new connection.
		closeconnectionrunner(true);
		Ret ret2 = runqueryrunner(sql, data, resp, silent);
		if (ret2 == null) {
			return ret2;
		}

		// We failed a second time...
		loghigh("Failed on reconnect retry, primary error: " + ret.geterrmsg()); //$NON-NLS-1$
		loghigh("Secondary error: " + ret2.geterrmsg()); //$NON-NLS-1$
		return ret2;
	}

	/**
	 * Validates its inputs, connects, prepares and binds, then executes and converts the rows into
	 * resp. The statement is closed in finally on every path, including the early returns.
	 */
	private Ret runqueryrunner(String sql,
			            				   ArrayList<Object> data,
            						     ArrayList<ArrayList<Object>> resp,
            						     boolean silent) {
    // SQL whose safetrim result is empty is refused before any connection is opened.
    if (Utils.safetrim(sql).length() == 0) {
      return Ret.r(logger,"Sanity failure: sql is empty."); //$NON-NLS-1$
    }
    if (resp == null) {
      return Ret.r(logger,"Sanity failure: runquery called with resp == null."); //$NON-NLS-1$
    }
    // Null data means a statement with no parameters; an empty list lets setparams loop zero
    // times.
    if (data == null) {
      data = new ArrayList<Object>();
    }
    Ret ret = connect();
    if (ret != null) {
      return ret;
    }

    boolean failed = false;
    PreparedStatement stmt = null;
    try {
      stmt = connection.prepareStatement(sql);
      // The formatted copy is thrown away here and the timer gets the raw SQL, so query log lines
      // show ? placeholders, while update logs show the substituted values.
      ret = setparams(stmt, data, new StringBuffer(sql));
      if (ret != null) {
        return ret;
      }
      sqltimings s = startsqltimer(sql, silent);
      ResultSet rs = stmt.executeQuery();
      ret = processqueryresults(stmt, rs, resp, s);
      if (ret != null) {
        return ret;
      }
      endsqltimer(resp.size() + " rows returned.", s); //$NON-NLS-1$
    } catch(SQLException e) {
      failed = true;
      return new Ret(logger,1, null, "SQL Exception while getting data from sql: " + getchainedexceptionmessage(e)); //$NON-NLS-1$
    } catch(Throwable t) {
      failed = true;
      return Ret.r(logger,"Exception while getting data from sql: " + t.getMessage()); //$NON-NLS-1$
    } finally {
      try {
        if (stmt != null) {
          stmt.close();
        }
      } catch (SQLException e) {
        // A failure while closing is logged only when the statement itself succeeded, so it never
        // hides the error already being returned.
        if (!failed) {
          loghigh("SQL Exception while closing get data from sql statement: " + getchainedexceptionmessage(e)); //$NON-NLS-1$
        }
      }
    }
    return null;
  }

  /**
   * Clears resp and appends one list per row. Each list holds one entry per column in column
   * order, because every kind gettypetable can store has a case below. String mode skips the type
   * table entirely.
   */
  private Ret processqueryresults(PreparedStatement stmt,
                                  ResultSet rs,
                                  ArrayList<ArrayList<Object>> resp,
                                  sqltimings s) throws SQLException, IOException {
    Ret ret = null;
    resp.clear();
    ResultSetMetaData metadata = stmt.getMetaData();
    int numcols = metadata.getColumnCount();
    ArrayList<Object> rowdata;
    // The remark is appended to s.note and shows up later in the single line endsqltimer logs.
    notesqltime("executeQuery returned, there are " + numcols + " columns of data.", s); //$NON-NLS-1$ //$NON-NLS-2$
    // In string mode every column is read with getString, so a column type gettypetable would
    // reject causes no error here. Example: an integer column holding 42 comes back as "42".
    if (returnstrings) {
      while(rs.next()) {
        rowdata = new ArrayList<Object>();
        for (int col = 0; col < numcols; col++) {
          rowdata.add(rs.getString(col + 1));
        }
        resp.add(rowdata);
      }
      return null;
    }

    // Rather than inspect the type of every field in every result, build
    // a table of column types once.
    ArrayList<Integer> typetable = new ArrayList<Integer>();
    // An unsupported column type fails the call before any row is read, leaving resp empty because
    // it was cleared above.
    ret = gettypetable(metadata, numcols, typetable);
    if (ret != null) {
      return ret;
    }

    while(rs.next()) {
      rowdata = new ArrayList<Object>();
      for (int col = 0; col < numcols; col++) {
        switch(typetable.get(col)) {
          case TYPE_STRING:
          {
            rowdata.add(rs.getString(col + 1));
            break;
          }
          case TYPE_INTEGER:
          {
            // Every INTEGER kind, TINYINT included, arrives as a Long, and per JDBC getLong yields
            // 0 for SQL NULL, so null integers come back as 0L.
            rowdata.add(Long.valueOf(rs.getLong(col + 1)));
            break;
          }
          case TYPE_FLOAT:
          {
            // FLOAT, REAL and DOUBLE columns all land here, so every value comes back as a Float;
            // getFloat yields 0 for SQL NULL.
            rowdata.add(Float.valueOf(rs.getFloat(col + 1)));
            break;
          }
          case TYPE_BOOLEAN:
          {
          	// Per JDBC, getBoolean yields false for SQL NULL, so a null flag arrives as
          	// Boolean.FALSE.
          	boolean val = rs.getBoolean(col+1);
          	rowdata.add(Boolean.valueOf(val));
            break;
          }
          case TYPE_DATE:
          {
            // Date-like columns are read as text and converted by
            // Utils.convertdatabasehumandateandtime, with null as its second argument.
            rowdata.add(Utils.convertdatabasehumandateandtime(rs.getString(col + 1), null));
            break;
          }
          case TYPE_BLOB:
          {
            // The stream is copied 16 KB at a time into a byte array. SQL NULL stays null.
            InputStream blobis = rs.getBinaryStream(col + 1);
            if (blobis == null) {
              rowdata.add(null);
              break;
            }
            // Each blob is read entirely into memory; both streams are closed only after the byte
            // array has been added to the row.
            BufferedInputStream bufis = new BufferedInputStream(blobis);
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            byte[] buf = new byte[16384];
            int readsize = 0;
            while ((readsize = bufis.read(buf, 0, buf.length)) != -1) {
              baos.write(buf, 0, readsize);
            }
            rowdata.add(baos.toByteArray());
            baos.close();
            bufis.close();
            break;
          }
          case TYPE_LONG:
          {
            // Both the LONG and INTEGER kinds are read with getLong, so both produce Long values.
            rowdata.add(Long.valueOf(rs.getLong(col + 1)));
            break;
          }
          case TYPE_BIGDECIMAL:
          {
            // getBigDecimal returns null for SQL NULL, unlike the primitive getters above.
            rowdata.add(rs.getBigDecimal(col + 1));
            break;
          }
          // gettypetable stores only codes handled above, so in practice no column is skipped
          // here.
          default:
          {
            break;
          }
        }
      }
      resp.add(rowdata);
    }
    return null;
  }

	/**
	 * Read-only connections refuse updates before any connect attempt, and that refusal is never
	 * retried. The retry rules after it are the same as in runquery.
	 */
	public Ret runupdate(String sql,
			                 ArrayList<Object> data,
			                 ArrayList<Integer> updatecount,
			                 boolean silent) {
		if (connectionoptions.containsKey(CONNECT_OPTION_READONLY)) {
			return Ret.r(logger,"Sanity failure: you can't perform an update on a read only connection."); //$NON-NLS-1$
		}
		Ret ret = runupdaterunner(sql, data, updatecount, silent);
		if (ret == null) {
			return ret;
		}

    // If connection does not allow us to retry, return the original error.
    if (connectionoptions.containsKey(CONNECT_OPTION_NORETRY)) {
      return Ret.r(logger,ret.geterrcode(), ret.getappmsg(), ret.geterrmsg());
    }

    // Else, if we don't have a disconnect, return the original error.
    if (!isdisconnect(ret.geterrmsg())) {
			return Ret.r(logger,ret.geterrcode(), ret.getappmsg(), ret.geterrmsg());
		}

		// disconnect and transactions don't mix.
		if (transactiondepthcounter > 0) {
			return Ret.r(logger,ret.geterrcode(), ret.getappmsg(), ret.geterrmsg());
		}

		// Else, reconnect and retry.
		loginfo("Dropped connection detected. Trying update command on new connection. Original error: " + ret.geterrmsg()); //$NON-NLS-1$
		closeconnectionrunner(true);
		Ret ret2 = runupdaterunner(sql, data, updatecount, silent);
		if (ret2 == null) {
			return ret2;
		}

		// We failed a second time...
		loghigh("Failed on reconnect retry, primary error: " + ret.geterrmsg()); //$NON-NLS-1$
		loghigh("Secondary error: " + ret2.geterrmsg()); //$NON-NLS-1$
		return ret2;
	}

  /**
   * Same flow as runqueryrunner, but it returns an update count instead of rows, and only
   * SQLException is caught, so runtime exceptions reach the caller.
   */
  private Ret runupdaterunner(String sql,
                       		   ArrayList<Object> data,
                       		   ArrayList<Integer> updatecount,
                       		   boolean silent) {
		if (Utils.safetrim(sql).length() == 0) {
			return Ret.r(logger,"Sanity failure: sql is empty."); //$NON-NLS-1$
		}
		if (data == null) {
			data = new ArrayList<Object>();
		}

		Ret ret = connect();
		if (ret != null) {
			return ret;
		}		
		
		boolean failed = false;
		PreparedStatement stmt = null;
		try {
			stmt = connection.prepareStatement(sql);
			// This copy gets each bound value in place of its ? and becomes the logged statement
			// text, for example "update t set a = 'x' where id = 5".
			StringBuffer formattedsql = new StringBuffer(sql);
			ret = setparams(stmt, data, formattedsql);
			if (ret != null) {
				return ret;
			}
      sqltimings s = startsqltimer(formattedsql.toString(), silent);
      int affectedrecords = stmt.executeUpdate();
      // updatecount is optional. When given, it is cleared and gets a single element, but only
      // after executeUpdate succeeds; on failure its old contents stay.
      if (updatecount != null) {
        updatecount.clear();
        updatecount.add(new Integer(affectedrecords));
      }
      endsqltimer(affectedrecords + " rows affected.", s); //$NON-NLS-1$
		} catch(SQLException e) {
			failed = true;
			return new Ret(logger,1, null, "SQL Exception while running update sql: " + getchainedexceptionmessage(e)); //$NON-NLS-1$
		} finally {
			try {
				if (stmt != null) {
					stmt.close();
				}
			} catch (SQLException e) {
				if (!failed) {
					loghigh("SQL Exception while closing update statement: " + getchainedexceptionmessage(e)); //$NON-NLS-1$
				}
			}
		}
		return null;
  }

  // Runs the statement once per parameter row, executing JDBC batches of batchsize rows.
  // A batchsize of 0 sends all rows in one batch.
  public Ret runbatchupdate(String sql,
                            ArrayList<ArrayList<Object>> data,
                            int batchsize,
                            ArrayList<Integer> updatecount,
                            boolean silent) {
    // The read-only check comes first, so such a connection never opens a connection for a batch.
    if (connectionoptions.containsKey(CONNECT_OPTION_READONLY)) {
      return Ret.r(logger,"Sanity failure: you can't perform an update on a read only connection."); //$NON-NLS-1$
    }
    Ret ret = runbatchupdaterunner(sql, data, batchsize, updatecount, silent);
    if (ret == null) {
      return ret;
    }

    // If connection does not allow us to retry, return the original error.
    if (connectionoptions.containsKey(CONNECT_OPTION_NORETRY)) {
      return Ret.r(logger,ret.geterrcode(), ret.getappmsg(), ret.geterrmsg());
    }

    // Else, if we don't have a disconnect, return the original error.
    if (!isdisconnect(ret.geterrmsg())) {
      return Ret.r(logger,ret.geterrcode(), ret.getappmsg(), ret.geterrmsg());
    }

    // Disconnect and transactions don't mix.
    if (transactiondepthcounter > 0) {
      return Ret.r(logger,ret.geterrcode(), ret.getappmsg(), ret.geterrmsg());
    }

    // Else, reconnect and retry.
    loginfo("Dropped connection detected. Trying batch update command on new connection. Original error: " + ret.geterrmsg()); //$NON-NLS-1$
    closeconnectionrunner(true);
    Ret ret2 = runbatchupdaterunner(sql, data, batchsize, updatecount, silent);
    if (ret2 == null) {
      return ret2;
    }

    // We failed a second time...
    loghigh("Failed on reconnect retry, primary error: " + ret.geterrmsg()); //$NON-NLS-1$
    loghigh("Secondary error: " + ret2.geterrmsg()); //$NON-NLS-1$
    return ret2;
  }

  /**
   * Binds each row of params to the one prepared statement and adds it to the JDBC batch. It
   * executes the batch every batchsize rows and once more for any leftover rows, appending one
   * count per executed row to updatecount.
   */
  private Ret runbatchupdaterunner(String sql,
                                   ArrayList<ArrayList<Object>> params,
                                   int batchsize,
                                   ArrayList<Integer> updatecount,
                                   boolean silent) {
    if (Utils.safetrim(sql).length() == 0) {
      return Ret.r(logger,"Sanity failure: sql is empty."); //$NON-NLS-1$
    }
    // Null or empty params is refused, unlike the single-statement methods, which treat null data
    // as no parameters.
    if (params == null) {
      return Ret.r(logger,"Sanity failure: params is null"); //$NON-NLS-1$
    }
    if (params.size() == 0) {
      return Ret.r(logger,"Sanity failure: params is empty"); //$NON-NLS-1$
    }

    Ret ret = connect();
    if (ret != null) {
      return ret;
    }

    boolean failed = false;
    PreparedStatement stmt = null;
    // updatecount is cleared before executing, so if a later batch fails it still holds the counts
    // from batches already executed.
    if (updatecount != null) {
      updatecount.clear();
    }
    // Only positive per-row counts are added, so negative driver codes for a row, such as
    // Statement.SUCCESS_NO_INFO, do not lower the logged total.
    int affectedrecords = 0;
    try {
      // The timer starts before prepare and binding, so the logged elapsed time covers all rows,
      // and the log shows the raw SQL.
      sqltimings s = startsqltimer(sql, silent);
      stmt = connection.prepareStatement(sql);
      // Zero, or a size larger than the row count, both become the row count, so all rows go in a
      // single batch.
      if (batchsize == 0) {
        batchsize = params.size();
      }
      if (batchsize > params.size()) {
        batchsize = params.size();
      }
      // True while rows have been added since the last executeBatch; it decides whether the final
      // executeBatch after the loop is needed.
      boolean includesunexecuted = false;
      for (int i = 0; i < params.size(); i++) {
        ArrayList<Object> data = params.get(i);
        StringBuffer formattedsql = new StringBuffer(sql);
        ret = setparams(stmt, data, formattedsql);
        if (ret != null) {
          return ret;
        }
        // Each row's formatted SQL goes straight to logger.info, so the light-logging option does
        // not suppress it.
        logger.info(formattedsql.toString());
        stmt.addBatch();
        includesunexecuted = true;
        // Example with 7 rows and batchsize 3: batches run after i = 2 and i = 5, row 7 is left
        // over for the call after the loop, and updatecount ends up with 7 entries.
        if ((i + 1) % batchsize == 0) {
          int affectedarray[] = stmt.executeBatch();
          if (updatecount != null) {
            for (int j = 0; j < affectedarray.length; j++) {
              updatecount.add(Integer.valueOf(affectedarray[j]));
              if (affectedarray[j] > 0) {
                affectedrecords += affectedarray[j];
              }
            }
          }
          includesunexecuted = false;
        }
      }
      if (includesunexecuted) {
        int affectedarray[] = stmt.executeBatch();
        if (updatecount != null) {
          for (int j = 0; j < affectedarray.length; j++) {
            updatecount.add(Integer.valueOf(affectedarray[j]));
            if (affectedarray[j] > 0) {
              affectedrecords += affectedarray[j];
            }
          }
        }
      }
      endsqltimer(affectedrecords + " rows affected.", s); //$NON-NLS-1$
    } catch(SQLException e) {
      failed = true;
      return new Ret(logger,1, null, "SQL Exception while running batch update sql: " + getchainedexceptionmessage(e)); //$NON-NLS-1$
    } finally {
      try {
        if (stmt != null) {
          stmt.close();
        }
      } catch (SQLException e) {
        if (!failed) {
          loghigh("SQL Exception while closing batch update statement: " + getchainedexceptionmessage(e)); //$NON-NLS-1$
        }
      }
    }
    return null;
  }

	/**
	 * Same retry rules as runquery, applied to a callable statement; there is no read-only check,
	 * so calls go through on read-only connections.
	 */
	public Ret runstoredproc(String sql,
                           ArrayList<Object> data,
                           ArrayList<ArrayList<Object>> resp,
                           boolean silent) {
  	// Run the query the first time.
		Ret ret = runstoredprocrunner(sql, data, resp, silent);
		if (ret == null) {
			return ret;
		}
		
		// If connecntion does not allow us to retry, return the original error.
    if (connectionoptions.containsKey(CONNECT_OPTION_NORETRY)) {
      return Ret.r(logger,ret.geterrcode(), ret.getappmsg(), ret.geterrmsg());
    }

    // Else, if we don't have a disconnect, return the original error.
    if (!isdisconnect(ret.geterrmsg())) {
			return Ret.r(logger,ret.geterrcode(), ret.getappmsg(), ret.geterrmsg());
		}
		
		// disconnect and transactions don't mix.
		if (transactiondepthcounter > 0) {
			return Ret.r(logger,ret.geterrcode(), ret.getappmsg(), ret.geterrmsg());
		}

		// Else, reconnect and retry.
		loginfo("Dropped connection detected. Trying stored proc command on new connection. Original error: " + ret.geterrmsg()); //$NON-NLS-1$
		closeconnectionrunner(true);
		Ret ret2 = runstoredprocrunner(sql, data, resp, silent);
		if (ret2 == null) {
			return ret2;
		}

		// We failed a second time...
		loghigh("Failed on reconnect retry, primary error: " + ret.geterrmsg()); //$NON-NLS-1$
		loghigh("Secondary error: " + ret2.geterrmsg()); //$NON-NLS-1$
		return ret2;
	}

	/**
	 * Connects, prepares a call, binds, runs executeQuery and converts the rows only when resp is
	 * non-null. Per JDBC, executeQuery throws if the call produces no result set, so this path
	 * suits procedures that return rows.
	 */
	private Ret runstoredprocrunner(String sql,
			                            ArrayList<Object> data,
            						            ArrayList<ArrayList<Object>> resp,
            						            boolean silent) {
		if (Utils.safetrim(sql).length() == 0) {
			return Ret.r(logger,"Sanity failure: no sql passed to runstoredproc."); //$NON-NLS-1$
		}

		// Only warn if transaction seems to be pending.
		if (transactiondepthcounter > 0) {
			logger.info("Warning: if your stored proc call fails it might be because you're calling it while in a transaction."); //$NON-NLS-1$
		}

		Ret ret = connect();
		if (ret != null) {
			return ret;
		}
		if (data == null) {
			data = new ArrayList<Object>();
		}

		boolean failed = false;
		CallableStatement stmt = null;
		try {
			stmt = connection.prepareCall(sql);
			StringBuffer formattedsql = new StringBuffer(sql);
      // set parameters.
			ret = setparams(stmt, data, formattedsql);
			if (ret != null) {
				return ret;
			}
			sqltimings s = startsqltimer(formattedsql.toString(), silent);
			// Execute.
			ResultSet rs = stmt.executeQuery();
      // See if they are interested in the data coming back.
      if (resp != null) {
				// Get results.
				ret = processqueryresults(stmt, rs, resp, s);
				if (ret != null) {
					return ret;
				}
        endsqltimer(resp.size() + " rows returned.", s); //$NON-NLS-1$
      } else {
        endsqltimer("results ignored.", s); //$NON-NLS-1$
      }
		} catch(SQLException e) {
			failed = true;
			return new Ret(logger,1, null, "SQL Exception while running update sql: " + getchainedexceptionmessage(e)); //$NON-NLS-1$
		} catch(Throwable t) {
			failed = true;
			return Ret.r(logger,"Exception while running update sql: " + t.getMessage()); //$NON-NLS-1$
		} finally {
			try {
				if (stmt != null) {
					stmt.close();
				}
			} catch (SQLException e) {
				if (!failed) {
					loghigh("SQL Exception while closing update statement: " + getchainedexceptionmessage(e)); //$NON-NLS-1$
				}
			}
		}
		return null;
	}

  /**
   * Binds data[i] to parameter i + 1 and, in the same order, writes the value into formattedsql,
   * so the k-th ? in the copy shows the k-th value. Dates and calendars become strings from
   * Utils.getmysqldate, booleans become "1" or "0", byte arrays use setBytes, and anything
   * unlisted is bound with toString. Example: a Double 2.5 is bound as the string "2.5". The value
   * count is not compared with the number of placeholders.
   */
  private Ret setparams(PreparedStatement stmt, ArrayList<Object> data, StringBuffer formattedsql) {
    int setparampos = 0;
    String concatenatedoutput = "";
		try {
			// The counter is declared outside the loop so the error message can report the 0-based
			// position that failed to bind.
			for (setparampos = 0; setparampos < data.size(); setparampos++) {
				Object value = data.get(setparampos);
				if (value == null) {
          // A null value appears unquoted as null in the logged copy and is bound with setNull
          // using the DATE type code.
          formatparam(formattedsql, null);
					stmt.setNull(setparampos + 1, java.sql.Types.DATE); // Nulls are bound as dates.
        } else if (value instanceof Integer) {
					Integer iparm = (Integer)value;
          formatparam(formattedsql, iparm);
          stmt.setInt(setparampos + 1, iparm.intValue());
        } else if (value instanceof Short) {
					Short sparm = (Short)value;
          formatparam(formattedsql, sparm);
          stmt.setInt(setparampos + 1, sparm.intValue());
        } else if (value instanceof Long) {
					Long lparm = (Long)value;
          formatparam(formattedsql, lparm);
          stmt.setLong(setparampos + 1, lparm.longValue());
        } else if (value instanceof Date) {
					String date = Utils.getmysqldate((Date)value);
          formatparam(formattedsql, date);
          stmt.setString(setparampos + 1, date);
        } else if (value instanceof GregorianCalendar) {
					String calendar = Utils.getmysqldate((GregorianCalendar)value);
          formatparam(formattedsql, calendar);
          stmt.setString(setparampos + 1, calendar);
        } else if (value instanceof Boolean) {
					// Booleans are bound as the strings "1" and "0" rather than with setBoolean,
					// and appear quoted, for example '1', in the logged copy.
					String val = ((Boolean)value).booleanValue() ? "1" : "0";
          formatparam(formattedsql, val);
          stmt.setString(setparampos + 1, val);
        } else if (value instanceof byte[]) {
          byte bytes[] = (byte[])value;
          formatparam(formattedsql, bytes);
          stmt.setBytes(setparampos + 1, bytes);
        } else {
					String val = value.toString();
          formatparam(formattedsql, val);
          stmt.setString(setparampos + 1, val);
				}
			}
		} catch(SQLException e) {
			return Ret.r(logger,"Unable to set parameters: " + getchainedexceptionmessage(e) + " param position: " + setparampos + " trying to format: " + formattedsql); //$NON-NLS-1$
		}
    if (concatenatedoutput.length() > 0) {
      loginfo(concatenatedoutput);
    }
		return null;
	}

  /**
   * Replaces the first remaining ? in formattedsql with a literal. Integer, Short and Long values
   * and hex-converted byte arrays are unquoted, null becomes null, and every other value is
   * wrapped in single quotes. The text only feeds logs and error messages and is never executed.
   */
  private void formatparam(StringBuffer formattedsql, Object data) {
    String quote = ""; //$NON-NLS-1$
		if (data == null) {
			data = "null"; //$NON-NLS-1$
		} else if (data instanceof Integer) {
			data = quote + data;
		} else if (data instanceof Short) {
			data = quote + data;
    } else if (data instanceof Long) {
			data = quote + data;
    } else if (data instanceof byte[]) {
      data = quote + Utils.bytestohexstring((byte[])data);
    } else {
			data = '\'' + data.toString() + '\'';
		}
    int idx = formattedsql.indexOf("?"); //$NON-NLS-1$
		// Once no ? is left, any further values leave the copy unchanged.
		if (idx == -1) {
			return;
		}
		formattedsql.replace(idx, idx+1, (String)data);
		return;
	}

  /**
   * Maps each column's java.sql.Types code to an internal kind. Any type not listed fails the
   * whole result with a message naming the column type and the column.
   */
  private Ret gettypetable(ResultSetMetaData metadata,
                           int numcols,
                           ArrayList<Integer> typetable) {
    try {
      for (int col = 0; col < numcols; col++) {
        switch(metadata.getColumnType(col + 1)) {
          case Types.BLOB:
          {
            typetable.add(Integer.valueOf(TYPE_BLOB));
            break;
          }
          case Types.VARCHAR:
          {
            typetable.add(Integer.valueOf(TYPE_STRING));
            break;
          }
          case Types.LONGVARCHAR:
          {
            typetable.add(Integer.valueOf(TYPE_STRING));
            break;
          }
          case Types.TIMESTAMP:
          {
            typetable.add(Integer.valueOf(TYPE_DATE));
            break;
          }
          case Types.TIME:
          {
            typetable.add(Integer.valueOf(TYPE_DATE));
            break;
          }
          case Types.DATE:
          {
            typetable.add(Integer.valueOf(TYPE_DATE));
            break;
          }
          // BIT and BOOLEAN both map to the boolean kind, read with getBoolean.
          case Types.BIT:
          {
            typetable.add(Integer.valueOf(TYPE_BOOLEAN));
            break;
          }
          case Types.BOOLEAN:
          {
            typetable.add(Integer.valueOf(TYPE_BOOLEAN));
            break;
          }
          case Types.TINYINT:
          {
            typetable.add(Integer.valueOf(TYPE_INTEGER));
            break;
          }
          case Types.SMALLINT:
          {
            typetable.add(Integer.valueOf(TYPE_INTEGER));
            break;
          }
          case (Types.INTEGER):
          {
            typetable.add(Integer.valueOf(TYPE_INTEGER));
            break;
          }
          case Types.BIGINT:
          {
            typetable.add(Integer.valueOf(TYPE_INTEGER));
            break;
          }
          // FLOAT, REAL and DOUBLE all map to the float kind, so double columns are read at float
          // precision.
          case Types.FLOAT:
          {
            typetable.add(Integer.valueOf(TYPE_FLOAT));
            break;
          }
          case Types.REAL:
          {
            typetable.add(Integer.valueOf(TYPE_FLOAT));
            break;
          }
          case Types.NUMERIC:
          {
            // NUMERIC with scale 0 reads as a Long; any other scale reads as a BigDecimal.
            // Example: scale 2 gives BigDecimal values.
            if (metadata.getScale(col+1) == 0) {
							typetable.add(Integer.valueOf(TYPE_INTEGER));
							break;
            }
						typetable.add(Integer.valueOf(TYPE_BIGDECIMAL));
            break;
          }
          case Types.DECIMAL:
          {
            // DECIMAL with a nonzero scale is always BigDecimal. With scale 0, precision above 9
            // gives LONG and 9 or less gives INTEGER; both are read with getLong. Example:
            // DECIMAL(12,0) gives LONG and DECIMAL(5,2) gives BIGDECIMAL.
            if (metadata.getPrecision(col+1) > 9) {
              if (metadata.getScale(col+1) == 0) {
                typetable.add(Integer.valueOf(TYPE_LONG));
                break;
              }
              typetable.add(Integer.valueOf(TYPE_BIGDECIMAL));
              break;
            }
            if (metadata.getScale(col+1) == 0) {
              typetable.add(Integer.valueOf(TYPE_INTEGER));
              break;
            }
            typetable.add(Integer.valueOf(TYPE_BIGDECIMAL));
            break;
          }
          case Types.DOUBLE:
          {
            typetable.add(Integer.valueOf(TYPE_FLOAT));
            break;
          }
          case Types.CHAR:
          {
            typetable.add(Integer.valueOf(TYPE_STRING));
            break;
          }
          // The loop stops at the first unsupported column; the partly filled table is never used
          // because the caller returns the error.
          default:
          {
            return Ret.r(logger,"Sanity failure: unhandled SQL return type: " + //$NON-NLS-1$
                                      metadata.getColumnTypeName(col + 1) +
                                      " for column: " + //$NON-NLS-1$
                                      metadata.getColumnName(col + 1));
          }
        }
      }
    } catch (SQLException e) {
      return Ret.r(logger,"SQLException while retrieving SQL return types: " + getchainedexceptionmessage(e)); //$NON-NLS-1$
    }
    return null;
  }

  /**
   * Clears any transaction state whatever the depth, so unlike the run methods it retries after a
   * disconnect even when a transaction looked open.
   */
  public Ret resettransaction() {
    Ret ret = resettransactionrunner();
    if (ret == null) {
      return ret;
    }
    if (connectionoptions.containsKey(CONNECT_OPTION_NORETRY)) {
      return Ret.r(logger,ret.geterrcode(), ret.getappmsg(), ret.geterrmsg());
    }
    if (!isdisconnect(ret.geterrmsg())) {
      return Ret.r(logger,ret.geterrcode(), ret.getappmsg(), ret.geterrmsg());
    }
    loginfo("Dropped connection detected. Trying reset transaction on new connection. Original error: " + ret.geterrmsg()); //$NON-NLS-1$
    closeconnectionrunner(true);
    Ret ret2 = resettransactionrunner();
    if (ret2 == null) {
      return ret2;
    }
    loghigh("Failed on reconnect retry, primary error: " + ret.geterrmsg()); //$NON-NLS-1$
    loghigh("Secondary error: " + ret2.geterrmsg()); //$NON-NLS-1$
    return ret2;
  }

  private Ret resettransactionrunner() {
    Ret ret = connect();
    if (ret != null) {
      return ret;
    }
    try {
      // Rollback throws in autocommit mode, where there is no transaction to discard.
      if (!connection.getAutoCommit()) {
        connection.rollback();
      }
      // Autocommit is switched back on only after a possible rollback, so pending work is
      // discarded rather than committed by the mode change.
      connection.setAutoCommit(true);
      // The depth and commit flag are cleared only when both JDBC calls succeed; if either throws,
      // they keep their old values.
      transactiondepthcounter = 0;
      committransaction = false;
      loginfo("Reset transaction."); //$NON-NLS-1$
    } catch (SQLException e) {
      return new Ret(logger,1, null, "Unable to reset transaction: " + getchainedexceptionmessage(e)); //$NON-NLS-1$
    }
    return null;
  }

	/**
	 * A failure while an outer transaction is open is returned as is and not retried, because a
	 * new connection would not carry that transaction.
	 */
	public Ret begintransaction() {
    Ret ret = begintransactionrunner();
    if (ret == null) {
      return ret;
    }
    if (transactiondepthcounter > 0) {
      return ret;
    }
    if (connectionoptions.containsKey(CONNECT_OPTION_NORETRY)) {
      return Ret.r(logger,ret.geterrcode(), ret.getappmsg(), ret.geterrmsg());
    }
    if (!isdisconnect(ret.geterrmsg())) {
      return Ret.r(logger,ret.geterrcode(), ret.getappmsg(), ret.geterrmsg());
    }
    loginfo("Dropped connection detected. Trying begin transaction on new connection. Original error: " + ret.geterrmsg()); //$NON-NLS-1$
    closeconnectionrunner(true);
    Ret ret2 = begintransactionrunner();
    if (ret2 == null) {
      return ret2;
    }
    loghigh("Failed on reconnect retry, primary error: " + ret.geterrmsg()); //$NON-NLS-1$
    loghigh("Secondary error: " + ret2.geterrmsg()); //$NON-NLS-1$
    return ret2;
  }
	
	/**
	 * Only the outermost begin touches JDBC: it turns autocommit off, clears the commit flag and
	 * starts the transaction timer. Nested begins only raise the depth. Example: two begins give
	 * depth 2, with autocommit switched off once.
	 */
	private Ret begintransactionrunner() {
    Ret ret = connect();
    if (ret != null) {
      return ret;
    }
    if (transactiondepthcounter == 0) {
			try {
        connection.setAutoCommit(false);
      } catch(SQLException e) {
        return new Ret(logger,1, null, "Unable to set autocommit to begin transaction: " + getchainedexceptionmessage(e)); //$NON-NLS-1$
      }
			committransaction = false;
			starttransactiontimer();
		}
		transactiondepthcounter++;
		loginfo("Begin transaction depth: " + transactiondepthcounter); //$NON-NLS-1$
    return null;
  }

  /**
   * Only marks the transaction; nothing is sent to the database until the final endtransaction. A
   * commit at any depth other than 1 is ignored. Example: with depth 2 a commit is ignored; after
   * one end the depth is 1, and a commit there takes effect at the next end.
   */
  public void commit() {
		if (transactiondepthcounter == 1) {
			committransaction = true;
			loginfo("Mark transaction for commit, current depth: " + transactiondepthcounter); //$NON-NLS-1$
		} else {
			loginfo("Not marking transaction for commit, not at transaction depth 1. Current depth: " + transactiondepthcounter); //$NON-NLS-1$
		}
  }

  /**
   * Clears the flag at any depth, so the final end rolls back unless commit() is called again at
   * depth 1 afterwards.
   */
  public void rollback() {
		committransaction = false;
    loginfo("Mark transaction for rollback, current depth: " + transactiondepthcounter); //$NON-NLS-1$
  }
	
	/**
	 * Every begintransaction needs one endtransaction. Only the call that brings the depth to 0
	 * commits or rolls back on the connection and then turns autocommit back on.
	 */
	public Ret endtransaction() {
		if (transactiondepthcounter == 0) {
			return Ret.r(logger,"Sanity failure: call to endtransaction with no begintransaction."); //$NON-NLS-1$
		}
		// The depth drops before the JDBC work, so if commit or rollback throws, the depth is
		// already 0 while autocommit is still off, a state resettransaction clears.
		transactiondepthcounter--;
		if (transactiondepthcounter == 0) {
			loginfo("End transaction depth: " + (transactiondepthcounter + 1) + ", " + (committransaction ? "committing." : "rolling back.")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			try {
				if (committransaction) {
					connection.commit();
        } else {
					connection.rollback();
        }
        endtransactiontimer();
        committransaction = false;
        connection.setAutoCommit(true);
			} catch(SQLException e) {
        return Ret.r(logger,"Unable to complete transaction: " + getchainedexceptionmessage(e));
      }
		} else {
			loginfo("End transaction depth: " + (transactiondepthcounter + 1)); //$NON-NLS-1$
		}
		return null;
	}

  /**
   * Builds a query for one more than the maximum of the column, or startpoint when isnull finds
   * none, filtered by equality on each listed column. It returns the first value through results,
   * which must be non-null. Names are written into the SQL text and only the values are bound.
   * Example: parmcolumns [a, b] gives "where a = ? and b = ?".
   */
  public Ret unsafesequencer(String database,
                             String table,
                             String column,
                             ArrayListPlus<String> parmcolumns,
                             ArrayListPlus<Object> parmvalues,
                             ArrayList<Integer> results,
                             int startpoint,
                             boolean silent) {
    logger.info("Starting sequencer for: " + database + ".." + table + " " + column);
    String where = ""; //$NON-NLS-1$
    ArrayList<Object> data = new ArrayList<Object>();
    // A where clause is built only when both lists are non-null. The two lists are read in
    // parallel up to parmcolumns.size(), so parmvalues needs at least that many entries.
    if ((parmcolumns != null) && (parmvalues != null)) {
      where = "where"; //$NON-NLS-1$
      for (int i = 0; i < parmcolumns.size(); i++) {
        String col = parmcolumns.get(i);
        Object val = parmvalues.get(i);
        if (i > 0) {
          where += " and"; //$NON-NLS-1$
        }
        where += " " + col + " = ?"; //$NON-NLS-1$
        data.add(val);
      }
    }
    String sql = "select isnull((1+max(" + database + ".." + table + "." + column + ")), " + startpoint + ") from " + database + ".." + table + " " + where; //$NON-NLS-1$
    ArrayList<String> tmpresp = new ArrayList<String>();
    Ret ret = runquerylikehandy(sql, data, tmpresp, silent);
    if (ret != null) {
      return ret;
    }
    // runquerylikehandy flattens all cells, so index 0 is the first column of the first row.
    if (tmpresp.size() < 1) {
      return Ret.r(logger,"Sanity failre: sequencer returned data."); //$NON-NLS-1$
    }
    String txtnextresult = tmpresp.get(0);
    // Utils.val parses the text, and Utils.badstring marks a failed parse, which is reported with
    // the returned text.
    int nextresult = Utils.val(txtnextresult);
    if (nextresult == Utils.badstring) {
      return Ret.r(logger,"Unable to get next sequence value. Returned: " + txtnextresult); //$NON-NLS-1$
    }
    results.clear();
    results.add(new Integer(nextresult));
    logger.info("Next sequencer number for: " + table + " " + where + ": " + nextresult);
    return null;
  }

  /**
   * The sequencer table name is the database name followed directly by "sequencers" with no
   * separator, so the default gives "db1sequencers".
   */
  private static final String SYS_DB_NAME = "db1";
  private static final String TXT_SEQUENCERS = "sequencers";

  /**
   * Inside a transaction it adds 1 to seq_value for sequencerId. If no row matched, it inserts the
   * id with value 1, then reads the value back into response. Example: a stored value of 41
   * becomes 42 and 42 is returned; an unknown id gets a new row and 1. The result of
   * begintransaction is not checked.
   */
  public Ret sequencer(String databaseName,
                       String sequencerId,
                       ArrayList<Integer> response,
                       boolean noverbose) {
    logger.info("Running sequencer...");
    ArrayList<Object> data = null;
    begintransaction();
    try {
      data = new ArrayList<Object>();
      String sql = "";
      if (databaseName == null) {
        databaseName = SYS_DB_NAME;
      }
      String table = databaseName + TXT_SEQUENCERS;
      sql = "";
      sql += "update " + table + " set seq_value = 1 + seq_value where seq_id = ?";
      data.add(sequencerId);
      // response receives the update count here, so it must be non-null; it is reused later for
      // the sequence number.
      Ret ret = runupdate(sql, data, response, noverbose);
      if (ret != null) {
        return ret;
      }
      int recordcount = response.get(0).intValue();
      // More than one matching row is an error; the finally block then ends the transaction
      // without a commit mark, rolling back when this is the outermost level.
      if (recordcount > 1) {
        return Ret.r(logger,1, "Unable to complete request.", "Sanity failure: Too many sequencer rows for: " + sequencerId + ": " + sequencerId + "/" + recordcount); //$NON-NLS-1$
      }
      if (recordcount == 0) {
        data.clear();
        response.clear();
        sql = "insert into " + table + " (seq_id, seq_value) values (?, ?)";
        data.add(sequencerId);
        data.add(new Integer(1));
        ret = runupdate(sql, data, response, noverbose);
        if (ret != null) {
          return ret;
        }
      }
      data.clear();
      sql = "select seq_value from " + table + " where seq_id = ?";
      data.add(sequencerId);
      ArrayList<ArrayList<Object>> resp = new ArrayList<ArrayList<Object>>();
      ret = runquery(sql, data, resp, noverbose);
      if (ret != null)  {
        return ret;
      }
      // Exactly one row must come back; zero or several rows fail the call.
      if (resp.size() != 1) {
        return Ret.r(logger,"Sanity failure, can't read sequence value back from sequence table.");
      }
      ArrayList<Object> firstrow = resp.get(0);
      // Integer columns come back as Long, or as String with CONNECT_OPTION_RETURNSTRINGS.
      Object seqvalue = firstrow.get(0);
      // Example: "42" in string mode or Long 42 otherwise both become Integer 42; values beyond
      // int range are narrowed by the int cast.
      Integer seqno = (seqvalue == null) ? null : Integer.valueOf((seqvalue instanceof String) ? (int)Long.parseLong((String)seqvalue) : ((Number)seqvalue).intValue());
      response.clear();
      response.add(seqno);
      // The mark counts only at depth 1; if the caller already had a transaction open, this commit
      // is ignored and the caller's own commit() decides.
      commit();
    } finally {
      // This return runs only when endtransaction fails and then replaces any Ret from the try
      // block; otherwise the try block's own return value stands.
      Ret ret = endtransaction();
      if (ret != null) {
        return ret;
      }
    }
    // Reached only when the read-back and the end of the transaction both succeeded, so response
    // holds exactly the sequence number.
    logger.info("Next sequencer number for: " + sequencerId + ": " + response.get(0));
    return null;
  }

	/**
	 * Errors are logged whatever the light-logging option says, and go to standard error when
	 * there is no logger.
	 */
	private void loghigh(String logmsg) {
    if (logger == null) {
      System.err.println(logmsg);
    } else {
		  logger.error(logmsg);
    }
	}

	/**
	 * The light-logging option suppresses every informational line, including SQL timing and
	 * transaction messages.
	 */
	private void loginfo(String logmsg) {
    if (connectionoptions.containsKey(CONNECT_OPTION_GOLIGHTONTHELOGGING)) {
      return;
    }
    if (logger == null) {
      System.out.println(logmsg);
    } else {
      logger.info(logmsg);
    }
	}

	/**
	 * Joins the messages of the whole SQLException chain with " --> ". Example: a failure with one
	 * chained cause gives "A --> B".
	 */
	private static String getchainedexceptionmessage(SQLException e) {
    String ret = e.getMessage();
    SQLException next = e.getNextException();
    while (next != null) {
      ret += " --> " + next.getMessage(); //$NON-NLS-1$
      next = next.getNextException();
    }
    return ret;
  }

  /**
   * Only a message containing this exact text counts as a dropped connection; any other error is
   * never retried.
   */
  private boolean isdisconnect(String msg) {
    if (msg.contains("Connection is already closed")) {
      return true;
    }
    return false;
  }

  /**
   * Always returns null and leaves myspid holding the single entry "Unknown"; myspid must be
   * non-null.
   */
  public Ret getspid(ArrayList<String> myspid) {
    myspid.clear();
    myspid.add("Unknown");
    return null;
  }

  /**
   * Resets the shared start instant for every statement; when silenttimer is set, s.start stays
   * empty.
   */
  private sqltimings startsqltimer(String start, boolean silent) {
    sqltimings s = new sqltimings();
    sqlstarttime = new Date();
    s.silent = silent;
    if (silenttimer) {
      return s;
    }
    s.start = start;
    return s;
  }

  /**
   * Appends to s.note without a separator, for example "executeQuery returned, there are 3 columns
   * of data. elapsed: 12 ms."
   */
  private void notesqltime(String note, sqltimings s) {
    if (silenttimer) {
      return;
    }
    long nowtime = (new Date()).getTime();
    long diff = nowtime - sqlstarttime.getTime();
    s.note += note + " elapsed: " + diff + " ms."; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
  }

  /**
   * Logs one line per statement unless the caller passed silent, then restarts the shared clock so
   * any following measurement starts from this point.
   */
  private void endsqltimer(String summary, sqltimings s) {
    if (silenttimer) {
      return;
    }
    long nowtime = (new Date()).getTime();
    long diff = nowtime - sqlstarttime.getTime();
    if (s.silent) {
      // Silent timer
    } else {
      loginfo("SQL cmd: " + s.start + " " + s.note + " " + summary + " elapsed: " + diff + " ms."); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
    }
    sqlstarttime = new Date();
  }

  private void starttransactiontimer() {
    transactionstarttime = new Date();
    if (silenttimer) {
      return;
    }
    loginfo("Transaction Timer start."); //$NON-NLS-1$
  }

  /**
   * Logs the time since the outermost begin; it is called only after a successful commit or
   * rollback.
   */
  private void endtransactiontimer() {
    if (silenttimer) {
      return;
    }
    long nowtime = (new Date()).getTime();
    long diff = nowtime - transactionstarttime.getTime();
    loginfo("Transaction Timer end: elapsed: " + diff + " ms."); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
    transactionstarttime = new Date();
  }

  /**
   * Runs runquery and returns every cell as text in row-major order. Example: two rows of two
   * columns give four strings, row 1 column 1 first and row 2 column 2 last.
   */
  public Ret runquerylikehandy(String sql,
                    ArrayList<Object> data,
                    ArrayList<String> response,
                    boolean silent) {
    ArrayList<ArrayList<Object>> tmpresp = new ArrayList<ArrayList<Object>>();
    Ret ret = runquery(sql, data, tmpresp, silent);
    if (ret != null) {
      return ret;
    }
    translatehandy(tmpresp, response);
    return null;
  }

  private void translatehandy(ArrayList<ArrayList<Object>> tmpresp,
                              ArrayList<String> response) {
    // A null response list means the caller wants no output, so nothing is converted.
    if (response == null) {
      return;
    }
    if (tmpresp == null) {
      return;
    }
    response.clear();
    for (int r = 0; r < tmpresp.size(); r++) {
      ArrayList<Object> record = tmpresp.get(r);
      for (int c = 0; c < record.size(); c++) {
        // A SQL NULL cell stays null.
        response.add((record.get(c) == null) ? null : record.get(c).toString());
      }
    }
  }

  // For testing.
  public static void main(String argv[]) {
	// Manual test run with a placeholder connect string. It checks close-before-connect, a batched
	// insert in a transaction, getconnection, getspid, two stored-procedure calls and the
	// sequencer, stopping at the first failure.
	IOLogger logger = new IOLogger("/usr/olc/logs/olcdb2test.log", 0, "iodb2");
    HashMap<String, String> options = new HashMap<String, String>();
    IODB2 db = new IODB2(logger, "connect", "testuser", "olcdb2test", "testapp", options);
    // No connection is open yet, so this returns null without touching the database.
    db.closeconnection();
    
    String sql = "";
    ArrayList<Object> data = null;
    ArrayList<ArrayList<Object>> params = null;
    ArrayList<Integer> results = null;
    sql = "";

    sql = "insert into email_db..olc_configdb values (?, ?, ?, ?)";
    params = new ArrayList<ArrayList<Object>>();
    ArrayList<Object> row = new ArrayList<Object>();
    // Each row is cloned before it is cleared. Without the clone, every entry would be the same
    // list and would end up empty.
    row.add("JUNK"); row.add("key1"); row.add(1); row.add("data1"); params.add((ArrayList<Object>)row.clone()); row.clear();
    row.add("JUNK"); row.add("key2"); row.add(1); row.add("data2"); params.add((ArrayList<Object>)row.clone()); row.clear();
    row.add("JUNK"); row.add("key3"); row.add(1); row.add("data3"); params.add((ArrayList<Object>)row.clone()); row.clear();
    row.add("JUNK"); row.add("key4"); row.add(1); row.add("data4"); params.add((ArrayList<Object>)row.clone()); row.clear();
    row.add("JUNK"); row.add("key5"); row.add(1); row.add("data5"); params.add((ArrayList<Object>)row.clone()); row.clear();
    row.add("JUNK"); row.add("key6"); row.add(1); row.add("data6"); params.add((ArrayList<Object>)row.clone()); row.clear();
    row.add("JUNK"); row.add("key7"); row.add(1); row.add("data7"); params.add((ArrayList<Object>)row.clone()); row.clear();
    // Seven rows with batch size 3 produce executeBatch calls of 3, 3 and 1 rows; commit at depth
    // 1 followed by end commits them together.
    db.begintransaction();
    results = new ArrayList<Integer>();
    Ret ret = db.runbatchupdate(sql, params, 3, results, false);
    if (ret != null) {
      return;
    }
    db.commit();
    db.endtransaction();

    ArrayList<Connection> getcon = new ArrayList<Connection>();
    if (db.getconnection(getcon) != null) {
      return;
    }
    // The connection is fetched and the local reference dropped; the instance keeps the same
    // connection open for the later calls.
    Connection con = getcon.get(0);
    con = null;

    ArrayList<String> spids = new ArrayList<String>();
    if (db.getspid(spids) != null) {
      return;
    }

    sql = "exec sp_ia_get_pagestyle_row ? ?";
    data = new ArrayList<Object>();
    data.add("EX02");
    data.add("OLD-HEADER-BGCOLOR");
    ArrayList<ArrayList<Object>> resp = new ArrayList<ArrayList<Object>>();
    if (db.runstoredproc(sql, data, resp, false) != null) {
      return;
    }

    sql = "exec olc_db..classnotes_main_get_group ?, '', '', '', 'Y', ?";
    data = new ArrayList<Object>();
    data.add("EX02");
    data.add(new Integer(5));
    // resp is reused; processqueryresults clears it first, so only this call's rows are dumped.
    if (db.runstoredproc(sql, data, resp, false) != null) {
      return;
    }

    dumpresponse(resp);

    results = new ArrayList<Integer>();
    // With "db1" the table is "db1sequencers"; get(0) assumes the call succeeded.
    db.sequencer("db1", "seqtest", results, false);
    System.out.println("Next unsafe sequencer is:  " + results.get(0));
  }

  /**
   * Prints each cell on its own line with a blank line after every row; String.valueOf prints null
   * cells as "null".
   */
  private static void dumpresponse(ArrayList<ArrayList<Object>> resp) {
    int numrows = resp.size();
    for (int r = 0; r < numrows; r++) {
      ArrayList<Object> rd = resp.get(r);
      int rowdatasize = rd.size();
      for (int c = 0; c < rowdatasize; c++) {
        Object cellobj = rd.get(c);
        String out;
        if (cellobj instanceof String) {
          out = (String)cellobj;
        } else {
          out = String.valueOf(cellobj);
        }
        System.out.println(out);
      }
      System.out.println();
    }
  }

  /**
   * The usual nesting pattern: begin outside the try, so a failed begin never reaches
   * endtransaction, then commit on success and end in finally so every begin is matched.
   */
  private static Ret nestor(IODB2 db) {
    Ret ret = db.begintransaction();
    if (ret != null) {
      return ret;
    }
    try {
      String sql = "update table set value = 'data' where field = 'value'";
      ret = db.runupdate(sql, null, null, false);
      if (ret != null) {
        return ret;
      }
      db.commit();
    } finally {
      ret = db.endtransaction();
      if (ret != null) {
        return ret;
      }
    }
    return null;
  }
}
