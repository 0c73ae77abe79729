/*
 * Exercises the table-buffer COPY writer CopyInImpl, then LISTEN/NOTIFY. Helpers create a fresh
 * table with a writer bound to it, add one row per call from name/type/value triples, and flatten
 * a query's rows into one string that is compared with an expected one. The COPY tests drive the
 * writer through buffer flushes, commit, cancelCopy and copyComplete, then read the table back
 * over the same connection. The notify test sends from a second connection and reads what the
 * first one received.
 */
package com.mirozo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.mirozo.tableBuffer.CopyInImpl;

import java.io.ByteArrayInputStream;
import java.io.StringReader;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;

import javax.sql.rowset.serial.SerialBlob;
import javax.sql.rowset.serial.SerialClob;

import org.junit.Test;

/** Job 24: COPY rows in through the table buffer; job 25: LISTEN/NOTIFY. */
public class CopyNotifyTest extends TestBase
{
	/**
	 * Drops and recreates the table so each run starts empty, then binds a new writer to it in
	 * schema public; the name is concatenated into SQL, so it must be a plain identifier.
	 */
	private static CopyInImpl copyIn(Connection con, String table, String columns) throws SQLException
	{
		Statement st = con.createStatement();
		st.execute("drop table if exists " + table);
		st.execute("create table " + table + " (" + columns + ")");
		CopyInImpl cp = new CopyInImpl(con);
		cp.setTableName(table);
		cp.setSchemaPattern("public");
		return cp;
	}

	/**
	 * Takes arguments in groups of three: column name, a java.sql.Types code and the value, so
	 * ("id", Types.INTEGER, 7) sets id to 7; columns left out are not set. A count that is not a
	 * multiple of three throws ArrayIndexOutOfBoundsException at the last group.
	 */
	private static void row(CopyInImpl cp, Object... nameTypeValue) throws SQLException
	{
		cp.moveToInsertRow();
		for (int i = 0; i < nameTypeValue.length; i += 3)
			cp.setObject((String) nameTypeValue[i], nameTypeValue[i + 2], (Integer) nameTypeValue[i + 1]);
		cp.insertRow();
	}

	/** The rows of a query, one string per row, columns joined with '|'. */
	private static String rows(Connection con, String sql) throws SQLException
	{
		ResultSet rs = con.createStatement().executeQuery(sql);
		StringBuilder sb = new StringBuilder();
		while (rs.next())
		{
			for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++)
			{
				Object v = rs.getObject(i);
				// Large values are cut to at most 100 bytes or characters from position 1, enough
				// for the short test values; bytes become a String in the platform charset.
				if (v instanceof Blob)
					v = new String(((Blob) v).getBytes(1, 100));
				else if (v instanceof Clob)
					v = ((Clob) v).getSubString(1, 100);
				// Columns are joined by '|' and each row ends with ';', and a null prints as
				// "null", so row 3 below reads "3|null|back\\slash;".
				sb.append(i > 1 ? "|" : "").append(v);
			}
			sb.append(';');
		}
		return sb.toString();
	}

	/**
	 * Passes only when call throws an SQLException whose message equals message exactly; fail
	 * raises an AssertionError, which this catch does not take.
	 */
	private static void expectCopyError(String message, Call call)
	{
		try
		{
			call.run();
			fail(message);
		}
		catch (SQLException e)
		{
			assertEquals(message, e.getMessage());
		}
	}

	/**
	 * Lets lambdas that throw SQLException be passed to expectCopyError, which Runnable would not
	 * allow.
	 */
	private interface Call
	{
		void run() throws SQLException;
	}

	@Test
	public void copyRowsThroughTheTableBuffer() throws Exception
	{
		try (Connection con = connect(null))
		{
			CopyInImpl cp = copyIn(con, "copytest_rows", "id int, name varchar(20), note text");
			// Both refusals are checked before any row exists, each with its exact message.
			expectCopyError("Invalid Buffer Size : -1", () -> cp.setBufferSize(-1));
			expectCopyError("Before invoke this function,you must invoke the function moveToInsertRow",
				() -> cp.setObject("id", 1, Types.INTEGER));
			cp.setBufferSize(2);
			// The names "n|1" and so on contain the delimiter and the notes a backslash; the
			// expected result shows both arriving unchanged, and row 3's null name arriving as SQL
			// null, not text.
			cp.setDelimiter('|');
			cp.setNullIdentifier("NULL");
			// a full buffer is sent by the next moveToInsertRow, the rest by commit and copyComplete
			for (int i = 1; i <= 5; i++)
				row(cp, "id", Types.INTEGER, i, "name", Types.VARCHAR, i == 3 ? null : "n|" + i,
					"note", Types.VARCHAR, "back\\slash");
			cp.commit();
			// Added after commit, row 6 is sent by copyComplete; its null note reads back as null.
			row(cp, "id", Types.INTEGER, 6, "name", Types.VARCHAR, "six", "note", Types.VARCHAR, null);
			cp.copyComplete();
			assertEquals("1|n|1|back\\slash;2|n|2|back\\slash;3|null|back\\slash;4|n|4|back\\slash;"
				+ "5|n|5|back\\slash;6|six|null;", rows(con, "select * from copytest_rows order by id"));

			// cancelCopy aborts the running COPY and drops the rows not yet sent
			row(cp, "id", Types.INTEGER, 7);
			// Row 7 is sent by commit but its COPY is still open, so cancelCopy discards it
			// together with the unsent row 8; only row 9, added after the cancel, is kept, giving
			// ids 1 to 6 and 9.
			cp.commit();
			row(cp, "id", Types.INTEGER, 8);
			cp.cancelCopy("given up");
			row(cp, "id", Types.INTEGER, 9);
			cp.copyComplete();
			assertEquals("1;2;3;4;5;6;9;", rows(con, "select id from copytest_rows order by id"));
			// the server's error comes from copyComplete, and the connection stays usable
			row(cp, "id", Types.VARCHAR, "ten");
			try
			{
				cp.copyComplete();
				fail("a bad value was copied");
			}
			catch (SQLException e)
			{
				assertTrue(e.getMessage(), e.getMessage().contains("invalid input syntax for type integer"));
			}
			// Seven rows, ids 1 to 6 and 9: the rejected row added nothing and the same connection
			// still answers.
			assertEquals("7;", rows(con, "select count(*) from copytest_rows"));
			// a Boolean is the usual value of a BIT column
			CopyInImpl bits = copyIn(con, "copytest_bit", "id int, f bit(1)");
			row(bits, "id", Types.INTEGER, 1, "f", Types.BIT, true);
			row(bits, "id", Types.INTEGER, 2, "f", Types.BIT, false);
			bits.copyComplete();
			assertEquals("1|1;2|0;", rows(con, "select id, f::text from copytest_bit order by id"));
		}
	}

	@Test
	public void copyBlobAndClobColumns() throws Exception
	{
		try (Connection con = connect(null))
		{
			// Row 0 is written by a prepared statement so that its driver-made Blob and Clob can
			// be fed to the writer as values.
			CopyInImpl cp = copyIn(con, "copytest_lob", "id int, b blob, c clob");
			PreparedStatement ps = con.prepareStatement("insert into copytest_lob values (0, ?, ?)");
			ps.setBinaryStream(1, new ByteArrayInputStream("src blob".getBytes()), 8);
			ps.setCharacterStream(2, new StringReader("src clob"), 8);
			ps.executeUpdate();
			ResultSet rs = con.createStatement().executeQuery("select b, c from copytest_lob");
			assertTrue(rs.next());
			Blob b = rs.getBlob(1);
			Clob c = rs.getClob(2);
			// Autocommit is off here, so the copied rows become final only through con.commit
			// after copyComplete.
			con.setAutoCommit(false);
			// a batch without large objects leaves the COPY running; the next batch's large objects end it
			cp.setBufferSize(2);
			// Row 1 holds no large objects and is sent by commit; rows 2 to 4 mix driver values
			// and nulls in each column.
			row(cp, "id", Types.INTEGER, 1, "b", Types.BLOB, null, "c", Types.CLOB, null);
			cp.commit();
			row(cp, "id", Types.INTEGER, 2, "b", Types.BLOB, b, "c", Types.CLOB, c);
			row(cp, "id", Types.INTEGER, 3, "b", Types.BLOB, b, "c", Types.CLOB, null);
			row(cp, "id", Types.INTEGER, 4, "b", Types.BLOB, null, "c", Types.CLOB, c);
			// values of other Blob and Clob classes are copied too
			row(cp, "id", Types.INTEGER, 5, "b", Types.BLOB, new SerialBlob("ser blob".getBytes()), "c", Types.CLOB,
				new SerialClob("ser clob".toCharArray()));
			cp.copyComplete();
			con.commit();
			assertEquals("0|src blob|src clob;1|null|null;2|src blob|src clob;3|src blob|null;4|null|src clob;"
				+ "5|ser blob|ser clob;",
				rows(con, "select * from copytest_lob order by id"));
			// each copied value is a large object of its own
			assertEquals("8;", rows(con, "select count(distinct b::oid) + count(distinct c::oid) from copytest_lob"));
		}
	}

	@Test
	public void listenNotify() throws Exception
	{
		// con listens and other sends, so a notification has to cross sessions.
		try (Connection con = connect(null); Connection other = connect(null))
		{
			Statement st = con.createStatement();
			st.execute("listen copytest_a");
			st.execute("listen copytest_b");
			// other's backend process id, compared below with the sender recorded in a
			// notification.
			ResultSet rs = other.createStatement().executeQuery("select pg_backend_pid()");
			assertTrue(rs.next());
			int pid = rs.getInt(1);
			other.createStatement().execute("notify copytest_a");
			other.createStatement().execute("notify copytest_b, 'payload'");
			// No one listens on copytest_c, so only two notifications are expected.
			other.createStatement().execute("notify copytest_c");
			// notifications arrive with the next reply from the server
			rs = st.executeQuery("select 1");
			assertTrue(rs.next());
			// Notifications come in send order; the second call returns null because the first
			// took them all. The payload of copytest_b is not checked.
			KBNotification[] n = ((KBConnection) con).getNotifications();
			assertEquals(2, n.length);
			assertEquals("copytest_a", n[0].getName());
			assertEquals(pid, n[0].getPID());
			assertEquals("copytest_b", n[1].getName());
			assertNull(((KBConnection) con).getNotifications());
		}
	}
}
