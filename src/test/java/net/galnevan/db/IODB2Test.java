/*
 * Runs IODB2 against a SQLite file t.sqlite inside a JUnit temporary folder, so each test starts
 * from an empty database. setup makes a logger that writes into the same folder. open builds an
 * IODB2 with the chosen connect options and records it, so teardown closes every connection a test
 * opened. update wraps runupdate and fails the test on any returned error, and the tests check
 * runquery, runquerylikehandy, the sequencer and resettransaction through it.
 */
package net.galnevan.db;

import static org.junit.Assert.*;

import io.utils.IOLogger;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

// IODB2 on a real SQLite file in a temporary folder
public class IODB2Test
{
	/**
	 * The folder is made before and deleted after each test, so neither the SQLite file nor the
	 * log carries over.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private IOLogger log;
	/**
	 * JUnit builds a new test instance per method, so this list only ever holds the connections of
	 * the current test.
	 */
	private ArrayList<IODB2> opened = new ArrayList<IODB2>();

	@Before
	public void setup()
	{
		log = new IOLogger(tmp.getRoot().getPath() + "/iodb2.log", 0, "iodb2");
	}

	@After
	public void teardown()
	{
		for (IODB2 db : opened)
		{
			db.closeconnection();
		}
	}

	/**
	 * Each option name maps to an empty string; the URL, the empty user and password and "zos"
	 * never change, so two calls in one test reach the same file.
	 */
	private IODB2 open(String... options)
	{
		HashMap<String, String> opts = new HashMap<String, String>();
		for (String o : options)
		{
			opts.put(o, "");
		}
		IODB2 db = new IODB2(log, "jdbc:sqlite:" + tmp.getRoot().getPath() + "/t.sqlite", "", "", "zos", opts);
		opened.add(db);
		return db;
	}

	private void update(IODB2 db, String sql, Object... params)
	{
		// The params go in as a fresh list in the given order, so a call with none passes an empty
		// list.
		assertNull(db.runupdate(sql, new ArrayList<Object>(Arrays.asList(params)), new ArrayList<Integer>(), true));
	}

	// every column comes back in its place: a decimal with a scale, a null blob, and null text through runquerylikehandy
	@Test
	public void query_columns() throws Exception
	{
		IODB2 db = open();
		update(db, "create table t(a decimal(10,2), b blob, c text, d text)");
		update(db, "insert into t values(12.5, null, null, 'last')");
		ArrayList<ArrayList<Object>> rows = new ArrayList<ArrayList<Object>>();
		assertNull(db.runquery("select a, b, c, d from t", null, rows, true));
		// BigDecimal.equals compares scale too, so the column must come back as 12.5 with scale 1,
		// not 12.50, though the column is declared decimal(10,2).
		assertEquals(Arrays.asList(new BigDecimal("12.5"), null, null, "last"), rows.get(0));

		ArrayList<String> flat = new ArrayList<String>();
		assertNull(db.runquerylikehandy("select c, d from t", null, flat, true));
		assertEquals(Arrays.asList(null, "last"), flat);
	}

	// the sequencer counts 1, 2 also when the instance returns strings
	@Test
	public void sequencer_returnstrings() throws Exception
	{
		IODB2 db = open(IODB2.CONNECT_OPTION_RETURNSTRINGS);
		update(db, "create table db1sequencers(seq_id text primary key, seq_value integer)");
		ArrayList<Integer> seq = new ArrayList<Integer>();
		assertNull(db.sequencer(null, "s1", seq, true));
		assertEquals(Integer.valueOf(1), seq.get(0));
		assertNull(db.sequencer(null, "s1", seq, true));
		assertEquals(Integer.valueOf(2), seq.get(0));
	}

	// a reset with no open transaction succeeds; a reset inside one discards its work
	@Test
	public void resettransaction() throws Exception
	{
		IODB2 db = open();
		update(db, "create table t(a text)");
		// No begintransaction has run yet, so this reset has nothing to discard and must still
		// return null.
		assertNull(db.resettransaction());
		assertNull(db.begintransaction());
		update(db, "insert into t values('x')");
		assertNull(db.resettransaction());
		ArrayList<ArrayList<Object>> rows = new ArrayList<ArrayList<Object>>();
		assertNull(db.runquery("select a from t", null, rows, true));
		// No rows left shows the insert made after begintransaction was discarded by the reset.
		assertEquals(0, rows.size());
	}
}
