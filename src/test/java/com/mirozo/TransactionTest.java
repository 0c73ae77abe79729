/*
 * Checks transaction control on live connections: commit and rollback as seen from a second
 * connection, isolation levels, savepoints, the RollbackLevel option, and cancelling from another
 * thread. Tests rebuild txn_test through createTable on a separate autocommit connection and read
 * it back with rows, which joins the values in key order.
 */
package com.mirozo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Savepoint;
import java.sql.Statement;

import org.junit.Test;

/** Jobs 18 (transactions, isolation), 19 (savepoints, statement-level rollback), 26 (cancel). */
public class TransactionTest extends TestBase
{
	/** Fresh table txn_test(i int primary key), through its own autocommit connection. */
	private static void createTable() throws SQLException
	{
		try (Connection con = connect(null))
		{
			// Dropping first clears rows left by any earlier test.
			con.createStatement().execute("drop table if exists txn_test; create table txn_test(i int primary key)");
		}
	}

	/** The values of txn_test in order, e.g. "1 3". */
	private static String rows(Connection con) throws SQLException
	{
		ResultSet rs = con.createStatement().executeQuery("select i from txn_test order by i");
		StringBuilder s = new StringBuilder();
		while (rs.next())
			s.append(s.length() > 0 ? " " : "").append(rs.getInt(1));
		return s.toString();
	}

	private static void insert(Statement st, int i) throws SQLException
	{
		st.executeUpdate("insert into txn_test values (" + i + ")");
	}

	@Test
	public void commitRollbackAndIsolation() throws Exception
	{
		createTable();
		try (Connection con = connect(null); Connection other = connect(null))
		{
			// READ_COMMITTED is the level a new connection reports.
			assertEquals(Connection.TRANSACTION_READ_COMMITTED, con.getTransactionIsolation());
			con.setTransactionIsolation(Connection.TRANSACTION_SERIALIZABLE);
			assertEquals(Connection.TRANSACTION_SERIALIZABLE, con.getTransactionIsolation());
			con.setAutoCommit(false);
			Statement st = con.createStatement();
			insert(st, 1);
			con.rollback();
			insert(st, 2);
			// other cannot see row 2 until con commits, and row 1 was rolled back.
			assertEquals("", rows(other));
			con.commit();
			assertEquals("2", rows(other));
			insert(st, 3);
			con.setAutoCommit(true); // commits the open transaction
			assertEquals("2 3", rows(other));
		}
	}

	@Test
	public void everyAcceptedLevelCommitsAndARefusedOneChangesNothing() throws Exception
	{
		try (Connection con = connect(null))
		{
			con.setAutoCommit(false);
			// commit() begins the next transaction at the level set
			for (int level : new int[] { Connection.TRANSACTION_REPEATABLE_READ, Connection.TRANSACTION_READ_UNCOMMITTED,
				Connection.TRANSACTION_SERIALIZABLE })
			{
				con.setTransactionIsolation(level);
				con.commit();
				// Each level is reported back after the commit that starts its transaction.
				assertEquals(level, con.getTransactionIsolation());
			}
			try
			{
				con.setTransactionIsolation(Connection.TRANSACTION_NONE);
				fail("TRANSACTION_NONE accepted");
			}
			catch (SQLException e)
			{
				assertTrue(e.getMessage(), e.getMessage().startsWith("Unsupported transaction isolation level"));
			}
			con.commit();
			// The refused level left SERIALIZABLE, the last level set, in place.
			assertEquals(Connection.TRANSACTION_SERIALIZABLE, con.getTransactionIsolation());
		}
	}

	@Test
	public void savepoints() throws Exception
	{
		createTable();
		try (Connection con = connect(null))
		{
			try
			{
				// A savepoint needs autocommit off; the empty catch needs only the exception.
				con.setSavepoint();
				fail("savepoint with autocommit on");
			}
			catch (SQLException e)
			{
			}
			con.setAutoCommit(false);
			Statement st = con.createStatement();
			insert(st, 1);
			Savepoint one = con.setSavepoint();
			insert(st, 2);
			Savepoint two = con.setSavepoint("two");
			insert(st, 3);
			con.rollback(two);
			// Rolling back to two undoes row 3 and keeps rows 1 and 2.
			assertEquals("1 2", rows(con));
			con.rollback(one);
			// ROLLBACK TO SAVEPOINT keeps the transaction open, so this rollback undoes row 1
			con.rollback();
			assertEquals("", rows(con));
			assertEquals("two", two.getSavepointName());
			try
			{
				// An unnamed savepoint has no name to return.
				one.getSavepointName();
				fail("name of an unnamed savepoint");
			}
			catch (SQLException e)
			{
			}
			insert(st, 4);
			Savepoint released = con.setSavepoint();
			con.releaseSavepoint(released);
			try
			{
				// After release, the server no longer knows the savepoint.
				con.rollback(released);
				fail("rolled back to a released savepoint");
			}
			catch (SQLException e)
			{
				assertTrue(e.getMessage(), e.getMessage().contains("does not exist"));
			}
			con.rollback();
		}
	}

	@Test
	public void statementLevelRollback() throws Exception
	{
		// RollbackLevel=statement: a failed statement undoes only itself, also twice in one
		// transaction; by default it rolls back the whole transaction.
		for (String level : new String[] { "RollbackLevel=statement", null })
		{
			createTable();
			try (Connection con = connect(level))
			{
				con.setAutoCommit(false);
				Statement st = con.createStatement();
				// Traced: with statement rollback, each duplicate undoes only itself, leaving 1 2
				// 3; by default the second 1 rolls back row 1, and the second 2 rolls back row 2,
				// so only 3 is left.
				for (int i : new int[] { 1, 1, 2, 2, 3 })
				{
					try
					{
						insert(st, i);
					}
					catch (SQLException e)
					{
						assertEquals("23505", e.getSQLState());
					}
				}
				con.commit();
				assertEquals(level == null ? "3" : "1 2 3", rows(con));
			}
		}
	}

	@Test
	public void cancelARunningQuery() throws Exception
	{
		try (Connection con = connect(null))
		{
			Statement st = con.createStatement();
			st.cancel(); // nothing running: no effect
			Thread canceller = new Thread(() -> {
				try
				{
					Thread.sleep(500);
					// The cancel comes from another thread after 500 ms, while executeQuery is
					// still blocked.
					st.cancel();
				}
				catch (Exception e)
				{
				}
			});
			long start = System.currentTimeMillis();
			canceller.start();
			try
			{
				st.executeQuery("select pg_sleep(30)");
				fail("not cancelled");
			}
			catch (SQLException e)
			{
				assertEquals("57014", e.getSQLState());
			}
			canceller.join();
			// Well under the 30 s sleep, showing the query stopped early.
			assertTrue(System.currentTimeMillis() - start < 10000);
			// The statement stays usable after a cancel.
			ResultSet rs = st.executeQuery("select 7");
			assertTrue(rs.next());
			assertEquals(7, rs.getInt(1));
		}
	}
}
