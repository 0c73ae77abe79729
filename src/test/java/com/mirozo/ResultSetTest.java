/*
 * Covers parameter and result metadata, the client result-set cache, scrollable updatable result
 * sets and the driver log file. Most tests rebuild rs_test with three rows whose nulls, row 2's
 * date and row 3's amount, show up in readbacks. Several checks are repeated under connection
 * properties that turn off server-side prepare or the extended protocol. The cache tests change
 * data through a second connection behind a caching one, and the log test saves and restores the
 * Driver's static logging fields around its own changes.
 */
package com.mirozo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.PrintWriter;
import java.math.BigDecimal;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.Date;
import java.sql.ParameterMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;

import org.junit.Test;

/**
 * Jobs 16 (parameter metadata), 17 (result metadata before execution), 27 (client result-set
 * cache), 30 (updatable and scrollable results), 31 (driver log file).
 */
public class ResultSetTest extends TestBase
{
	private static void createTable(Connection con) throws SQLException
	{
		// Drop, create and insert go in one execute, separated by semicolons.
		con.createStatement().execute("drop table if exists rs_test; create table rs_test(id int primary key,"
			+ " name varchar(20), amount numeric(10,2), d date); insert into rs_test values (1, 'one', 1.5, '2020-01-01'),"
			+ " (2, 'two', 2.5, null), (3, 'three', null, '2020-03-03')");
	}

	/**
	 * Each row as id/name/amount, rows joined by a space; a null amount prints as "null".
	 */
	private static String rows(Connection con) throws SQLException
	{
		ResultSet rs = con.createStatement().executeQuery("select id, name, amount from rs_test order by id");
		StringBuilder s = new StringBuilder();
		while (rs.next())
			s.append(s.length() > 0 ? " " : "").append(rs.getInt(1) + "/" + rs.getString(2) + "/" + rs.getBigDecimal(3));
		return s.toString();
	}

	/**
	 * The first column of the first row as a String; the test fails if there is no row.
	 */
	private static String first(PreparedStatement ps) throws SQLException
	{
		ResultSet rs = ps.executeQuery();
		assertTrue(rs.next());
		return rs.getString(1);
	}

	@Test
	public void parameterMetaData() throws Exception
	{
		try (Connection con = connect(null))
		{
			createTable(con);
			ParameterMetaData md = con.prepareStatement("insert into rs_test values (?, ?, ?, ?)").getParameterMetaData();
			assertEquals(4, md.getParameterCount());
			// The four placeholders take the column types in table order, each with its Java
			// class.
			int[] types = { Types.INTEGER, Types.VARCHAR, Types.NUMERIC, Types.DATE };
			String[] classes = { "java.lang.Integer", "java.lang.String", "java.math.BigDecimal", "java.sql.Date" };
			for (int i = 0; i < types.length; i++)
			{
				assertEquals(types[i], md.getParameterType(i + 1));
				assertEquals(classes[i], md.getParameterClassName(i + 1));
			}
			assertEquals(ParameterMetaData.parameterModeIn, md.getParameterMode(1));
			try
			{
				// Asking past the count of 4 must raise SQLException.
				md.getParameterType(5);
				fail("parameter 5 of 4");
			}
			catch (SQLException e)
			{
			}
			// a call's metadata is kept after the first request and maps its placeholders again
			con.createStatement().execute("create or replace function rs_test_f(a int, b varchar) returns int"
				+ " as $$ select a + length(b) $$ language sql");
			CallableStatement cs = con.prepareCall("{? = call rs_test_f(?, ?)}");
			for (int k = 0; k < 2; k++)
			{
				// Placeholder 1 is the return value, so 2 and 3 are a int and b varchar.
				assertEquals(Types.INTEGER, cs.getParameterMetaData().getParameterType(2));
				assertEquals(Types.VARCHAR, cs.getParameterMetaData().getParameterType(3));
			}
		}
		try (Connection con = connect("UseServerPrepare=false"))
		{
			// without server-side prepare: the metadata built when the statement was parsed
			ParameterMetaData md = con.prepareStatement("select * from rs_test where id = ?").getParameterMetaData();
			assertEquals(1, md.getParameterCount());
			assertEquals(ParameterMetaData.parameterModeIn, md.getParameterMode(1));
		}
	}

	@Test
	public void resultMetaDataBeforeExecution() throws Exception
	{
		try (Connection con = connect(null))
		{
			createTable(con);
			ResultSetMetaData md = con.prepareStatement("select id, name, amount from rs_test where d > ?").getMetaData();
			assertEquals(3, md.getColumnCount());
			// The extended path reports the name in lower case; scale 2 comes from numeric(10,2),
			// and an update with no result gives null metadata.
			assertEquals("name", md.getColumnName(2));
			assertEquals(Types.VARCHAR, md.getColumnType(2));
			assertEquals(2, md.getScale(3));
			assertNull(con.prepareStatement("update rs_test set name = ?").getMetaData());
		}
		// The text fallback reads the columns of "PREPARE name AS select ... FROM table" from the catalog.
		try (Connection con = connect("UseExtendedProtocol=false"))
		{
			// Here * expands to the four columns in table order, named in upper case.
			ResultSetMetaData md = con.prepareStatement("PREPARE rs_test_p AS select * from rs_test").getMetaData();
			assertEquals(4, md.getColumnCount());
			assertEquals("AMOUNT", md.getColumnName(3));
			assertEquals(Types.NUMERIC, md.getColumnType(3));
			assertEquals(Types.DATE, md.getColumnType(4));
			md = con.prepareStatement("PREPARE rs_test_q AS SELECT id, name FROM rs_test").getMetaData();
			assertEquals(2, md.getColumnCount());
			assertEquals("ID", md.getColumnName(1));
			assertEquals(Types.VARCHAR, md.getColumnType(2));
			// An insert has no result columns, so null.
			assertNull(con.prepareStatement("insert into rs_test values (?)").getMetaData());
		}
	}

	@Test
	public void resultSetCache() throws Exception
	{
		try (Connection other = connect(null))
		{
			createTable(other);
			// UseResultSetCache=n: results are kept n seconds unless the text says /*NOCACHE*/;
			// with 0 only texts with /*CACHE n*/ are kept. The key is the text without its hint, and a
			// text without the hint is not answered from the hinted one's rows when the time is 0.
			for (String seconds : new String[] { "30", "0" })
			{
				try (Connection con = connect("UseResultSetCache=" + seconds))
				{
					// Row 1 is reset before each pass, since the pass before left it as 'uno'.
					other.createStatement().execute("update rs_test set name = 'one' where id = 1");
					// The "30 = 30" or "0 = 0" term gives each pass its own texts, so no pass is
					// answered from the other's entries.
					String sql = "select name from rs_test where id = ? and " + seconds + " = " + seconds;
					PreparedStatement plain = con.prepareStatement(sql);
					PreparedStatement no = con.prepareStatement("/*NOCACHE*/" + sql);
					PreparedStatement hint = con.prepareStatement(sql + "/*CACHE 30*/");
					// Each statement's first run reads "one", storing it where caching applies.
					for (PreparedStatement ps : new PreparedStatement[] { plain, no, hint })
					{
						ps.setInt(1, 1);
						assertEquals("one", first(ps));
					}
					other.createStatement().execute("update rs_test set name = 'uno' where id = 1");
					// With 30 seconds plain is still answered from the cache with "one"; with 0 it
					// reads "uno", while the hinted text keeps "one" in both passes.
					assertEquals(seconds.equals("0") ? "uno" : "one", first(plain));
					assertEquals("uno", first(no));
					assertEquals("one", first(hint));
					plain.setInt(1, 2);
					// A different bound value is not answered from the entry for id 1.
					assertEquals("two", first(plain));
					for (int v = 1; v <= 2; v++)
					{
						// The texts differ only in their literal, so each must return its own
						// value, 1 and 3, then 2 and 4, wherever the hint or another comment sits.
						assertEquals("" + v, first(con.prepareStatement("select /* c */ " + v + " /*CACHE 30*/")));
						assertEquals("" + (v + 2), first(con.prepareStatement("/*CACHE 30*/select " + (v + 2))));
					}
					PreparedStatement nullBind = con.prepareStatement("select coalesce(?::int, 7)");
					nullBind.setNull(1, Types.INTEGER);
					// A null bound value still runs, and coalesce gives 7.
					assertEquals("7", first(nullBind));
				}
			}
		}
	}

	@Test
	public void resultSetCacheThreads() throws Exception
	{
		// two connections, each caching new values while the other is answered from the cache
		Thread[] t = new Thread[2];
		for (int k = 0; k < t.length; k++)
		{
			t[k] = new Thread(() -> {
				try (Connection con = connect("UseResultSetCache=30"))
				{
					PreparedStatement ps = con.prepareStatement("select ?::int");
					for (int i = 0; i < 1000; i++)
					{
						// i % 2 * i is 0 for even i and i for odd i, so one value repeats while
						// every odd one is new; SQLException is swallowed, so the test checks only
						// that both threads finish.
						ps.setInt(1, i % 2 * i);
						ps.executeQuery();
					}
				}
				catch (SQLException e)
				{
				}
			});
			// Daemon threads so a hung one can't keep the JVM alive; each join waits up to 10
			// seconds.
			t[k].setDaemon(true);
			t[k].start();
		}
		for (Thread x : t)
		{
			x.join(10000);
			assertFalse(x.isAlive());
		}
	}

	@Test
	public void updatableAndScrollable() throws Exception
	{
		try (Connection con = connect(null))
		{
			createTable(con);
			Statement st = con.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_UPDATABLE);
			ResultSet rs = st.executeQuery("select id, name, amount from rs_test order by id");
			assertTrue(rs.last());
			assertEquals(3, rs.getRow());
			assertTrue(rs.previous());
			assertEquals(2, rs.getInt(1));
			// absolute(-3) counts from the end and lands on row 1 of 3; absolute(9) is past the
			// end and returns false.
			assertTrue(rs.absolute(-3));
			assertTrue(rs.isFirst());
			assertFalse(rs.absolute(9));
			assertTrue(rs.isAfterLast());
			assertTrue(rs.absolute(2));
			// Row 2 becomes TWO with 22.25, row 4 is inserted with a null amount, and row 1 is
			// deleted, giving the string checked below.
			rs.updateString("name", "TWO");
			rs.updateBigDecimal(3, new BigDecimal("22.25"));
			rs.updateRow();
			assertEquals("TWO", rs.getString(2));
			rs.moveToInsertRow();
			rs.updateInt(1, 4);
			rs.updateString(2, "four");
			rs.insertRow();
			rs.moveToCurrentRow();
			assertTrue(rs.first());
			rs.deleteRow();
			assertEquals("2/TWO/22.25 3/three/null 4/four/null", rows(con));
			rs.beforeFirst();
			try
			{
				// Before the first row there is no current row to update.
				rs.updateRow();
				fail("updateRow before the first row");
			}
			catch (SQLException e)
			{
			}
			ResultSet readOnly = con.createStatement().executeQuery("select id from rs_test");
			assertTrue(readOnly.next());
			try
			{
				// The default result is read-only, so an update is refused.
				readOnly.updateInt(1, 9);
				fail("update of a read-only result");
			}
			catch (SQLException e)
			{
			}
		}
	}

	@Test
	public void logFile() throws Exception
	{
		// The static logging state is saved here and restored in finally, so other tests keep
		// theirs.
		boolean debug = Driver.isDebug;
		PrintWriter stream = Driver.logStream;
		Path log = Files.createTempFile("rs_test", ".log");
		try
		{
			// as in a JVM that has not logged yet: a log file that can't be opened changes nothing
			Driver.isDebug = false;
			Driver.logStream = null;
			try
			{
				// A log file in a directory that does not exist fails the connect, and a plain
				// connect must still work afterwards.
				connect("LogFile=/nonexistent/rs_test/x.log");
				fail("log file in a missing directory");
			}
			catch (SQLException e)
			{
			}
			connect(null).close();
			// Closing one connection leaves the log open for the others.
			try (Connection a = connect("LogFile=" + log))
			{
				// The inner connection shares the file and is closed first; the query made through
				// a afterwards must still reach the log.
				connect("LogFile=" + log).close();
				a.createStatement().executeQuery("select 'rs_test_marker'");
			}
			assertTrue(new String(Files.readAllBytes(log)).contains("SQL : select 'rs_test_marker'"));
		}
		finally
		{
			Driver.isDebug = debug;
			Driver.logStream = stream;
			// The temp file is removed whatever the outcome.
			Files.delete(log);
		}
	}
}
