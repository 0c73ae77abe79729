/*
 * Exercises the driver's statement layer against a live server: closing and probing connections,
 * plain SQL with typed reads, warnings, row limits and multiple results, escape translation,
 * prepared statements on each transport setting, cursor-backed reads, batches and generated row
 * identity. Each test picks a code path through URL query options such as FetchSize, Protocol or
 * UseExtendedProtocol, passed to TestBase.connect. Tables are built by run on a separate
 * autocommit connection, so they exist before the connection under test uses them. first reads one
 * cell and returns null when no row comes back. The tests share only server tables, each named
 * after its test.
 */
package com.mirozo;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.math.BigDecimal;
import java.sql.BatchUpdateException;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.Statement;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.Calendar;
import java.util.TimeZone;

import org.junit.Test;

import com.mirozo.jdbc2.AbstractJdbc2Statement;

/**
 * Jobs 7 (close), 8 (isClosed), 9 (run SQL), 10 (escapes), 11 (prepared statements on each
 * transport), 12 (cursor reads), 13 (batches), 14 (generated keys).
 */
public class StatementTest extends TestBase
{
	/** Runs the SQL on a connection of its own (autocommit). */
	private static void run(String sql) throws SQLException
	{
		// Try-with-resources closes the connection after the statement; with autocommit on,
		// everything in the string, including several statements split by semicolons, is committed
		// before run returns.
		try (Connection con = connect(null))
		{
			con.createStatement().execute(sql);
		}
	}

	/** The first column of the first row. */
	private static String first(Connection con, String sql) throws SQLException
	{
		ResultSet rs = con.createStatement().executeQuery(sql);
		// Returns null both for an empty result and for a SQL NULL in the first cell.
		return rs.next() ? rs.getString(1) : null;
	}

	@Test
	public void closeEndsTheOpenTransaction() throws Exception
	{
		// Dropping first lets the test run again over rows left by an earlier run.
		run("drop table if exists stmt_close; create table stmt_close(i int)");
		Connection con = connect(null);
		con.setAutoCommit(false);
		// With autocommit off, this insert is still in an open transaction when close runs.
		con.createStatement().executeUpdate("insert into stmt_close values (1)");
		con.close(); // rolls back
		// A second close on a closed connection must not throw.
		con.close();
		assertTrue(con.isClosed());
		try
		{
			con.createStatement().executeQuery("select 1");
			fail();
		}
		catch (SQLException e)
		{
			// The exact message is matched, so rewording the closed-connection error breaks this
			// test.
			assertEquals("The connection is closed.", e.getMessage());
		}
		con = connect(null);
		// The transaction is begun in SQL while the driver still has autocommit on.
		con.createStatement().execute("begin");
		con.createStatement().executeUpdate("insert into stmt_close values (2)");
		con.close(); // autocommit on: commits
		try (Connection c = connect(null))
		{
			// Only "2" proves both halves: row 1 was rolled back by the first close and row 2 was
			// committed by the second.
			assertEquals("2", first(c, "select string_agg(i::text, ',') from stmt_close"));
		}
	}

	@Test
	public void isClosedProbesTheServerWithCheckConnection() throws Exception
	{
		// plain has no probe, checked sets CheckConnection=true, and other is used to end
		// checked's server process.
		try (Connection plain = connect(null); Connection checked = connect("CheckConnection=true");
			Connection other = connect(null))
		{
			assertFalse(plain.isClosed());
			assertFalse(checked.isClosed());
			String pid = first(checked, "select pg_backend_pid()");
			assertEquals("t", first(other, "select pg_terminate_backend(" + pid + ")"));
			// Ending the process takes effect asynchronously, so this polls up to 50 times at 100
			// ms (5 s) until the pid leaves pg_stat_activity.
			for (int i = 0; i < 50 && first(other, "select 1 from pg_stat_activity where pid = " + pid) != null; i++)
				Thread.sleep(100);
			// checked was never closed on the client side, so true here comes from the server
			// probe that CheckConnection enables.
			assertTrue(checked.isClosed());
			plain.close();
			// plain reports closed here after its own close.
			assertTrue(plain.isClosed());
		}
	}

	@Test
	public void runSqlAndReadTypedColumnsWarningsMaxRowsAndMultipleResults() throws Exception
	{
		try (Connection con = connect(null))
		{
			Statement st = con.createStatement();
			// One execute carries both the drop and the create; the columns cover each getter
			// checked below.
			st.execute("drop table if exists stmt_types; create table stmt_types(i int, b bigint, n numeric(8,2),"
				+ " d float8, s varchar(10), t boolean, dt date, ts timestamp, by bytea)");
			// The doubled quote stores it's, and the hex bytea literal stores two bytes that read
			// back as 1 and -1.
			assertEquals(1, st.executeUpdate("insert into stmt_types values (1, 3000000000, 12.34, 2.5, 'it''s', true,"
				+ " '2024-02-29', '2024-02-29 13:14:15.5', '\\x01ff')"));
			assertEquals(1, st.executeUpdate("insert into stmt_types (i) values (2)"));
			ResultSet rs = st.executeQuery("select * from stmt_types order by i");
			assertTrue(rs.next());
			assertEquals(1, rs.getInt("i"));
			// 3000000000 is beyond the int range, so the bigint is read with getLong.
			assertEquals(3000000000L, rs.getLong(2));
			assertEquals(new BigDecimal("12.34"), rs.getBigDecimal(3));
			assertEquals(2.5, rs.getDouble(4), 0);
			assertEquals("it's", rs.getString(5));
			assertEquals(Boolean.TRUE, rs.getObject(6));
			assertEquals(Date.valueOf("2024-02-29"), rs.getDate(7));
			assertEquals(Timestamp.valueOf("2024-02-29 13:14:15.5"), rs.getTimestamp(8));
			assertArrayEquals(new byte[] { 1, -1 }, rs.getBytes(9));
			assertTrue(rs.next());
			// Row 2 has only i set; getLong on NULL yields 0, and wasNull tells it apart from a
			// stored zero.
			assertEquals(0, rs.getLong(2));
			assertTrue(rs.wasNull());
			assertNull(rs.getString(5));
			assertFalse(rs.next());

			st.execute("create or replace function stmt_warn() returns int language plpgsql as"
				+ " $$ begin raise notice 'first'; raise warning 'second'; return 5; end $$");
			// Clearing first leaves getWarnings with only the function's two messages, chained in
			// the order they were raised.
			st.clearWarnings();
			rs = st.executeQuery("select stmt_warn()");
			SQLWarning w = st.getWarnings();
			// Only the end of each message is matched; the first message is also passed as the
			// failure text.
			assertTrue(w.getMessage(), w.getMessage().endsWith("NOTICE: first"));
			assertTrue(w.getNextWarning().getMessage().endsWith("WARNING: second"));
			assertEquals("01000", w.getNextWarning().getSQLState());

			// A limit of 3 cuts the 10 generated rows to 3; setting it back to 0 removes the limit
			// for the queries that follow.
			st.setMaxRows(3);
			rs = st.executeQuery("select generate_series(1, 10)");
			int n = 0;
			while (rs.next())
				n++;
			assertEquals(3, n);
			st.setMaxRows(0);

			// every statement runs; the result is the last one's, and no other follows
			assertTrue(st.execute("update stmt_types set i = i + 10; select count(*) from stmt_types where i > 10"));
			rs = st.getResultSet();
			assertTrue(rs.next());
			assertEquals(2, rs.getInt(1));
			assertFalse(st.getMoreResults());
			// After the last result no update count remains, so -1.
			assertEquals(-1, st.getUpdateCount());
			assertFalse(st.getMoreResults());

			try
			{
				// executeUpdate refuses SQL that yields rows.
				st.executeUpdate("select 1");
				fail();
			}
			catch (SQLException e)
			{
				assertEquals("A result set was returned where none was expected.", e.getMessage());
			}
			try
			{
				st.executeQuery("select * from stmt_no_such_table");
				fail();
			}
			catch (SQLException e)
			{
				// The server's SQL state for the missing table is passed through unchanged.
				assertEquals("42P01", e.getSQLState());
			}
			try
			{
				// A negative row limit is refused; the empty catch needs only the exception.
				st.setMaxRows(-1);
				fail();
			}
			catch (SQLException e)
			{
			}
		}
	}

	@Test
	public void jdbcEscapes() throws Exception
	{
		try (Connection con = connect(null))
		{
			Statement st = con.createStatement();
			// Worked values: insert('abcdef',2,3,'X') replaces bcd with X, giving aXef; locate of
			// c is 3; month of March is 3; round(2.345, 2) is 2.35; and '{d x}' inside a string
			// literal stays text.
			ResultSet rs = st.executeQuery("select {d '2024-01-02'}, {ts '2024-01-02 10:11:12.5'}, {fn ucase('ab')},"
				+ " {fn concat('a', 'b')}, {fn insert('abcdef',2,3,'X')}, {fn locate('c', 'abcdef')}, {fn ifnull(null, 7)},"
				+ " {fn month('2024-03-04')}, {fn round(2.345, 2)}, '{d x}'");
			assertTrue(rs.next());
			assertEquals(Date.valueOf("2024-01-02"), rs.getDate(1));
			assertEquals(Timestamp.valueOf("2024-01-02 10:11:12.5"), rs.getTimestamp(2));
			assertEquals("AB ab aXef 3 7 3 2.35 {d x}", rs.getString(3) + " " + rs.getString(4) + " " + rs.getString(5)
				+ " " + rs.getString(6) + " " + rs.getString(7) + " " + rs.getString(8) + " " + rs.getString(9) + " "
				+ rs.getString(10));
			st.execute("drop table if exists stmt_esc; create table stmt_esc(id int, n varchar(10));"
				+ " insert into stmt_esc values (1, 'a_b'), (2, 'ab')");
			// The oj escape keeps both rows of a: id 1 matches b's row 1 (a_b), and id 2 has no
			// match, so it gives NULL.
			rs = st.executeQuery("select b.n from {oj stmt_esc a left outer join stmt_esc b on a.id = b.id and b.id = 1}"
				+ " order by a.id");
			assertTrue(rs.next());
			assertEquals("a_b", rs.getString(1));
			assertTrue(rs.next());
			assertNull(rs.getString(1));
			// {escape} after another escape: the brace that ends it is the next one
			rs = st.executeQuery("select {d '2024-01-02'}, n from stmt_esc where n like 'a#_%' {escape '#'}");
			assertTrue(rs.next());
			assertEquals("a_b", rs.getString(2));
			assertFalse(rs.next());
			// With escapes off, the braces reach the server unchanged and it reports a syntax
			// error.
			st.setEscapeProcessing(false);
			try
			{
				st.executeQuery("select {fn ucase('ab')}");
				fail();
			}
			catch (SQLException e)
			{
				assertEquals("42601", e.getSQLState());
			}
			// nativeSQL gives the text with its escapes done, so it runs with escape processing off
			rs = st.executeQuery(con.nativeSQL("select {fn insert('abcdef', 2, 3, 'XY')}, {fn locate('cd', 'abcdcd', 4)},"
				+ " {fn left(upper('abc'), 2)}, {fn locate('B', upper('abc'))}, {fn hour('10:30:00')}"));
			assertTrue(rs.next());
			assertEquals("aXYef 5 AB 2 10", rs.getString(1) + " " + rs.getString(2) + " " + rs.getString(3) + " "
				+ rs.getString(4) + " " + rs.getString(5));
		}
	}

	@Test
	public void preparedStatementOnEachTransport() throws Exception
	{
		// The table is built once; each pass below empties it first.
		run("drop table if exists stmt_prep; create table stmt_prep(i int, b bigint, s text, t boolean, d date,"
			+ " by bytea, n numeric)");
		// q picks the transport: 0 default, 1 ExecutePreparedStatement off, 2 server prepare off,
		// 3 simple protocol; the from_sql expectations below are indexed in the same order.
		String[] queries = { null, "ExecutePreparedStatement=false", "UseServerPrepare=false", "UseExtendedProtocol=false" };
		for (int q = 0; q < queries.length; q++)
		{
			try (Connection con = connect(queries[q]))
			{
				con.createStatement().execute("delete from stmt_prep");
				PreparedStatement ps = con.prepareStatement("insert into stmt_prep values (?, ?, ?, ?, ?, ?, ?)");
				// On the simple protocol, server prepare is turned on for this statement only.
				if (q == 3)
					((AbstractJdbc2Statement) ps).setUseServerPrepare(true);
				for (int i = 1; i <= 2; i++)
				{
					ps.setInt(1, i);
					ps.setLong(2, 3000000000L + i);
					// The text mixes a quote, X'AB' and a backslash, each of which must arrive
					// unchanged on every transport.
					ps.setString(3, "it's X'AB' \\" + i);
					ps.setBoolean(4, i == 1);
					// Gives 2024-02-21 and 2024-02-22.
					ps.setDate(5, Date.valueOf("2024-02-2" + i));
					// The last byte depends on i, so the two rows differ in their binary value.
					ps.setBytes(6, new byte[] { 0, 0x27, 0x5c, (byte) (0xf0 + i) });
					// A typed null for the numeric column, read back below as a null object.
					ps.setNull(7, Types.NUMERIC);
					assertEquals(1, ps.executeUpdate());
				}
				PreparedStatement sel = con.prepareStatement("select b, s, t, d, by, n from stmt_prep where i = ?");
				for (int i = 1; i <= 2; i++)
				{
					sel.setInt(1, i);
					ResultSet rs = sel.executeQuery();
					assertTrue(rs.next());
					assertEquals(3000000000L + i, rs.getLong(1));
					assertEquals("it's X'AB' \\" + i, rs.getString(2));
					assertEquals(i == 1, rs.getBoolean(3));
					assertEquals(Date.valueOf("2024-02-2" + i), rs.getDate(4));
					assertArrayEquals(new byte[] { 0, 0x27, 0x5c, (byte) (0xf0 + i) }, rs.getBytes(5));
					assertNull(rs.getObject(6));
				}
				// Parse on the extended protocol, none when inlined, PREPARE in SQL
				assertEquals(new String[] { "f", null, null, "t" }[q],
					first(con, "select bool_and(from_sql) from pg_prepared_statements"));
				// clearParameters drops parameter 1's value, so the next run is refused before it
				// executes.
				sel.clearParameters();
				try
				{
					sel.executeQuery();
					fail();
				}
				catch (SQLException e)
				{
					assertEquals("No value was given for parameter 1.", e.getMessage());
				}
			}
		}
		// a bytea parameter whose type the server described: its raw bytes travel in binary
		try (Connection con = connect(null))
		{
			PreparedStatement ps = con.prepareStatement("update stmt_prep set by = ? where i = 1");
			// The server described the parameter as bytea, which is reported as VARBINARY.
			assertEquals(Types.VARBINARY, ps.getParameterMetaData().getParameterType(1));
			ps.setBytes(1, new byte[] { (byte) 0xff, 0x5c });
			assertEquals(1, ps.executeUpdate());
			// The hex encoding shows that both bytes were stored unchanged.
			assertEquals("ff5c", first(con, "select encode(by, 'hex') from stmt_prep where i = 1"));
		}
	}

	@Test(timeout = 60000)
	public void preparedModesUnsetParametersAndTimeZones() throws Exception
	{
		// stmt_day returns a fixed date for the callable-statement check below.
		run("drop table if exists stmt_modes; create table stmt_modes(s varchar(5), d date, t time, tz timestamptz);"
			+ " create or replace function stmt_day() returns date as $$ select date '2024-01-15' $$ language sql");
		// The default zone is global to the JVM; it is saved here and restored in finally, so a
		// failed assertion leaves the default zone as it was for other tests.
		TimeZone zone = TimeZone.getDefault();
		Calendar utc = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
		// Pass 0 uses the default transport and pass 1 the simple protocol; the from_sql
		// expectation below is indexed the same way.
		String[] queries = { null, "UseExtendedProtocol=false" };
		try
		{
			for (int q = 0; q < queries.length; q++)
				try (Connection con = connect(queries[q]))
				{
					con.createStatement().execute("delete from stmt_modes");
					PreparedStatement ps = con.prepareStatement("insert into stmt_modes values (?, ?, ?, ?)");
					((AbstractJdbc2Statement) ps).setUseServerPrepare(true);
					try
					{
						// With nothing set, the refusal names the first parameter.
						ps.executeUpdate();
						fail();
					}
					catch (SQLException e)
					{
						assertEquals("No value was given for parameter 1.", e.getMessage());
					}
					// "" stays text while the type is unknown; dates and times read and written in a calendar's zone
					TimeZone.setDefault(TimeZone.getTimeZone("America/New_York"));
					// The values are read under the New York default but through a UTC calendar,
					// and written with the same calendar, so the stored date and time stay
					// 2024-01-15 10:30:00 whatever the default zone.
					ResultSet day = con.createStatement().executeQuery("select date '2024-01-15', time '10:30:00'");
					day.next();
					ps.setString(1, "");
					ps.setDate(2, day.getDate(1, utc), utc);
					ps.setTime(3, day.getTime(2, utc), utc);
					// A call escape with an OUT parameter; its date, read with the UTC calendar,
					// must equal the date read the same way from the query.
					CallableStatement cs = con.prepareCall("{? = call stmt_day()}");
					cs.registerOutParameter(1, Types.DATE);
					cs.execute();
					assertEquals(day.getDate(1, utc), cs.getDate(1, utc));
					TimeZone.setDefault(TimeZone.getTimeZone("Europe/Berlin"));
					// Without a calendar the timestamp uses the Berlin default; it is read back
					// under the same default, so the same wall time returns.
					ps.setTimestamp(4, Timestamp.valueOf("2024-07-01 12:00:00"));
					assertEquals(1, ps.executeUpdate());
					ResultSet rs = con.createStatement().executeQuery("select s, d::text, t::text, tz from stmt_modes");
					assertTrue(rs.next());
					assertEquals("", rs.getString(1));
					assertEquals("2024-01-15 10:30:00", rs.getString(2) + " " + rs.getString(3));
					assertEquals(Timestamp.valueOf("2024-07-01 12:00:00"), rs.getTimestamp(4));
					TimeZone.setDefault(zone);
					// The default transport prepares through the protocol (f); the simple protocol
					// uses SQL PREPARE (t).
					assertEquals(new String[] { "f", "t" }[q], first(con, "select bool_and(from_sql) from pg_prepared_statements"));
					// a null value with a calendar is NULL
					ps.setDate(2, null, utc);
					ps.setTime(3, null, utc);
					ps.setTimestamp(4, null, utc);
					// s keeps its earlier value, so the second row differs from the first only in
					// the three nulls counted below.
					assertEquals(1, ps.executeUpdate());
					assertEquals("1", first(con, "select count(*) from stmt_modes where d is null and t is null and tz is null"));
					// nothing is sent for a statement with a parameter left unset
					try
					{
						con.prepareStatement("select * from no_such_table where a = ?").executeQuery();
						fail();
					}
					catch (SQLException e)
					{
						assertEquals("No value was given for parameter 1.", e.getMessage());
					}
					// The connection still answers after the refusal.
					assertEquals("1", first(con, "select 1"));
				}
		}
		finally
		{
			TimeZone.setDefault(zone);
		}
	}

	@Test(timeout = 60000)
	public void largeSelectThroughAServerCursor() throws Exception
	{
		// Fills the table with 1 to 1000.
		run("drop table if exists stmt_cursor; create table stmt_cursor(i int);"
			+ " insert into stmt_cursor select generate_series(1, 1000)");
		// FetchSize=30 becomes the default fetch size of each statement on this connection, as
		// checked below.
		try (Connection con = connect("FetchSize=30"))
		{
			con.setAutoCommit(false);
			// a failing Parse in a transaction to be begun: the server's error, after the begin
			PreparedStatement ps = con.prepareStatement("select i from stmt_no_such_table where i > ?");
			// Fetch size 0 applies to this statement only.
			ps.setFetchSize(0);
			ps.setInt(1, 1);
			try
			{
				ps.executeQuery();
				fail();
			}
			catch (SQLException e)
			{
				assertEquals("42P01", e.getSQLState());
			}
			// Ends the transaction in which the error came, before the cursor checks begin.
			con.rollback();
			Statement st = con.createStatement();
			assertEquals(30, st.getFetchSize());
			st.setFetchSize(100);
			// Fetch size 100 over 1000 rows.
			ResultSet rs = st.executeQuery("select i from stmt_cursor order by i");
			Statement probe = con.createStatement();
			probe.setFetchSize(0); // no cursor
			long sum = 0;
			int n = 0;
			while (rs.next())
			{
				sum += rs.getInt(1);
				// The count is taken once, at the first row, while rs is still open and being
				// read.
				if (++n == 1)
				{
					ResultSet c = probe.executeQuery("select count(*) from pg_cursors");
					assertTrue(c.next());
					assertEquals(1, c.getInt(1));
				}
			}
			assertEquals(1000, n);
			// 1 + … + 1000 = 1000 × 1001 / 2 = 500500.
			assertEquals(500500, sum);
			// the same statement, other SQL: no cursor for an update
			assertEquals(10, st.executeUpdate("update stmt_cursor set i = i where i <= 10"));

			// with a parameter on the extended protocol, run again on the same statement
			ps = con.prepareStatement("select i from stmt_cursor where i > ? order by i");
			// Fetch size 7 is smaller than either result: 100 rows after 900 and 20 rows after
			// 980.
			ps.setFetchSize(7);
			for (int from : new int[] { 900, 980 })
			{
				ps.setInt(1, from);
				rs = ps.executeQuery();
				n = 0;
				while (rs.next())
					assertEquals(from + ++n, rs.getInt(1));
				assertEquals(1000 - from, n);
			}
			// Ends the transaction opened by turning autocommit off.
			con.commit();
		}
	}

	@Test
	public void batches() throws Exception
	{
		// The primary key on i lets duplicate inserts fail in the blocks below.
		run("drop table if exists stmt_batch; create table stmt_batch(i int primary key, v text)");
		// protocol 3.3: one Bind with all rows; 3.2: one statement per entry
		for (String query : new String[] { null, "Protocol=3.2" })
		{
			try (Connection con = connect(query))
			{
				Statement st = con.createStatement();
				st.execute("delete from stmt_batch");
				PreparedStatement ps = con.prepareStatement("insert into stmt_batch values (?, ?)");
				for (int i = 1; i <= 3; i++)
				{
					ps.setInt(1, i);
					ps.setString(2, "v" + i);
					ps.addBatch();
				}
				// Three inserts, each counting one row.
				assertArrayEquals(new int[] { 1, 1, 1 }, ps.executeBatch());
				PreparedStatement up = con.prepareStatement("update stmt_batch set v = ? where i <= ?");
				up.setString(1, "a");
				up.setInt(2, 1);
				up.addBatch();
				up.setString(1, "b");
				up.setInt(2, 2);
				up.addBatch();
				int[] counts = up.executeBatch();
				// The default reports SUCCESS_NO_INFO for each entry; Protocol=3.2 gives the real
				// counts, 1, then 2 for i <= 2.
				assertArrayEquals(query == null ? new int[] { Statement.SUCCESS_NO_INFO, Statement.SUCCESS_NO_INFO }
					: new int[] { 1, 2 }, counts);
				// The second entry overwrote row 1's a, so rows 1 and 2 end as b.
				assertEquals("b,b,v3", first(con, "select string_agg(v, ',' order by i) from stmt_batch"));
				// An empty batch returns an empty array.
				assertArrayEquals(new int[0], st.executeBatch());
			}
		}
		try (Connection con = connect(null))
		{
			Statement st = con.createStatement();
			st.addBatch("insert into stmt_batch values (10, 'x')");
			// Row 1 is left from the loop above, so this entry fails.
			st.addBatch("insert into stmt_batch values (1, 'duplicate')");
			st.addBatch("insert into stmt_batch values (11, 'y')");
			try
			{
				st.executeBatch();
				fail();
			}
			catch (BatchUpdateException e)
			{
				// Only the first entry's count is reported; the third never runs, as the check of
				// rows 10 and up confirms.
				assertArrayEquals(new int[] { 1 }, e.getUpdateCounts());
				// The server's own error is chained behind the batch exception.
				assertEquals("23505", e.getNextException().getSQLState());
			}
			assertEquals("10", first(con, "select string_agg(i::text, ',') from stmt_batch where i >= 10"));
		}
		// one-by-one path: a failed entry leaves the statement's own SQL and values in place
		try (Connection con = connect("Protocol=3.2"))
		{
			PreparedStatement ps = con.prepareStatement("insert into stmt_batch values (?, ?)");
			ps.setInt(1, 1);
			ps.setString(2, "duplicate");
			ps.addBatch();
			ps.setInt(1, 20);
			ps.setString(2, "z");
			ps.addBatch();
			try
			{
				ps.executeBatch();
				fail();
			}
			catch (BatchUpdateException e)
			{
			}
			// The duplicate stopped the batch before row 20, so this insert with the values last
			// set, 20 and z, succeeds.
			assertEquals(1, ps.executeUpdate());
			assertEquals("z", first(con, "select v from stmt_batch where i = 20"));
		}
	}

	@Test
	public void rowIdentityOfInsertedRows() throws Exception
	{
		run("drop table if exists stmt_keys; create table stmt_keys(i int); drop table if exists stmt_nokeys;"
			+ " create table stmt_nokeys(i int)");
		// Generated keys are returned only for tables named in this list.
		try (Connection con = connect("GeneratedKeyOptimize=(stmt_keys)"))
		{
			for (int i = 1; i <= 2; i++)
			{
				PreparedStatement ps = con.prepareStatement("insert into stmt_keys values (?)", Statement.RETURN_GENERATED_KEYS);
				ps.setInt(1, i);
				assertEquals(1, ps.executeUpdate());
				ResultSet keys = ps.getGeneratedKeys();
				assertTrue(keys.next());
				// The keys carry ctid and xmin, which must match the inserted row as the server
				// reports it.
				assertEquals(first(con, "select ctid || ' ' || xmin from stmt_keys where i = " + i),
					keys.getString("ctid") + " " + keys.getString("xmin"));
			}
			// a table not in the list has no keys
			PreparedStatement ps = con.prepareStatement("insert into stmt_nokeys values (?)");
			ps.setInt(1, 1);
			assertEquals(1, ps.executeUpdate());
			assertFalse(ps.getGeneratedKeys().next());
		}
		try
		{
			// An empty table list is refused when connecting.
			connect("GeneratedKeyOptimize=()");
			fail();
		}
		catch (SQLException e)
		{
			assertEquals("Invalid value for the connection property GeneratedKeyOptimize.", e.getMessage());
		}
	}
}
