/*
 * Checks the driver's DatabaseMetaData answers against a small schema built once for the class: a
 * parent table, a child with a cascading foreign key, a SQL function and a trigger on the child.
 * Fixed answers such as versions, savepoints and holdability are checked first, then catalog
 * lookups for tables, columns, keys, routine parameters and types, and the driver-specific trigger
 * and package lookups. The last test checks how name patterns are matched with and without
 * CaseSensitive=false.
 */
package com.mirozo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import org.junit.BeforeClass;
import org.junit.Test;

import com.mirozo.jdbc3.AbstractJdbc3DatabaseMetaData;

/** Job 28: database metadata. */
public class DatabaseMetaDataTest extends TestBase
{
	/**
	 * Uses "if not exists" and "or replace" so a database holding the objects from an earlier run
	 * is accepted; nothing is dropped afterwards.
	 */
	@BeforeClass
	public static void createTables() throws SQLException
	{
		try (Connection con = connect(null); Statement st = con.createStatement())
		{
			st.execute("create table if not exists mdt_parent (id integer primary key, name varchar(20) not null)");
			st.execute("create table if not exists mdt_child (id integer primary key,"
				+ " pid integer references mdt_parent on delete cascade)");
			st.execute("create or replace function mdt_f(a integer) returns varchar language sql as $$ select a::varchar $$");
			st.execute("create or replace function mdt_trg() returns trigger language plpgsql as $$ begin return new; end $$");
			st.execute("create or replace trigger mdt_t before insert on mdt_child for each row execute function mdt_trg()");
		}
	}

	/** The values of column col of all rows, joined with spaces. */
	private static String column(ResultSet rs, String col) throws SQLException
	{
		// Reads rs to its end and closes it, so the result set can't be used again; an empty
		// result gives "".
		StringBuilder b = new StringBuilder();
		while (rs.next())
			b.append(b.length() == 0 ? "" : " ").append(rs.getString(col));
		rs.close();
		return b.toString();
	}

	@Test
	public void catalogAnswers() throws SQLException
	{
		try (Connection con = connect(null))
		{
			DatabaseMetaData md = con.getMetaData();
			assertEquals(7, md.getDatabaseMajorVersion());
			assertEquals(1, md.getDatabaseMinorVersion());
			assertTrue(md.supportsSavepoints());
			assertEquals(ResultSet.CLOSE_CURSORS_AT_COMMIT, md.getResultSetHoldability());
			assertFalse(md.supportsResultSetHoldability(ResultSet.HOLD_CURSORS_OVER_COMMIT));
			assertEquals("3.0", md.getJDBCMajorVersion() + "." + md.getJDBCMinorVersion());

			// Names created unquoted are reported in upper case; the escaped underscore matches
			// only '_', and the result must list the child before the parent.
			assertEquals("MDT_CHILD MDT_PARENT", column(md.getTables(null, "PUBLIC", "MDT\\_%", new String[] {"TABLE"}), "TABLE_NAME"));
			// Columns come in table order; varchar(20) gives COLUMN_SIZE 20 and "not null" gives
			// columnNoNulls, and a third column would fail the last check.
			ResultSet rs = md.getColumns(null, "PUBLIC", "MDT_PARENT", "%");
			assertTrue(rs.next());
			assertEquals("ID", rs.getString("COLUMN_NAME"));
			assertEquals(java.sql.Types.INTEGER, rs.getInt("DATA_TYPE"));
			assertTrue(rs.next());
			assertEquals("NAME", rs.getString("COLUMN_NAME"));
			assertEquals("VARCHAR", rs.getString("TYPE_NAME"));
			assertEquals(20, rs.getInt("COLUMN_SIZE"));
			assertEquals(DatabaseMetaData.columnNoNulls, rs.getInt("NULLABLE"));
			assertFalse(rs.next());
			assertEquals("ID", column(md.getPrimaryKeys(null, "PUBLIC", "MDT_PARENT"), "COLUMN_NAME"));
			// The single imported key links MDT_CHILD.PID to MDT_PARENT.ID, and "on delete
			// cascade" shows as importedKeyCascade.
			rs = md.getImportedKeys(null, "PUBLIC", "MDT_CHILD");
			assertTrue(rs.next());
			assertEquals("MDT_PARENT.ID MDT_CHILD.PID", rs.getString("PKTABLE_NAME") + "." + rs.getString("PKCOLUMN_NAME")
				+ " " + rs.getString("FKTABLE_NAME") + "." + rs.getString("FKCOLUMN_NAME"));
			assertEquals(DatabaseMetaData.importedKeyCascade, rs.getInt("DELETE_RULE"));

			// what prepareCall asks: the routine's return value (5) and parameters
			rs = md.getProcedureColumns(null, "PUBLIC", "MDT_F", null);
			// The return value is listed before parameter A; the fourth argument below narrows the
			// result to that one row.
			assertEquals("returnValue A", column(rs, "COLUMN_NAME"));
			rs = md.getProcedureColumns(null, "PUBLIC", "MDT_F", "returnValue");
			assertTrue(rs.next());
			assertEquals(DatabaseMetaData.procedureColumnReturn, rs.getInt("COLUMN_TYPE"));
			assertEquals(java.sql.Types.VARCHAR, rs.getInt("DATA_TYPE"));
			assertTrue(column(md.getTypeInfo(), "TYPE_NAME").contains("INTEGER"));

			// getTrigger and getPackage exist only on the driver's class, hence the cast.
			AbstractJdbc3DatabaseMetaData kmd = (AbstractJdbc3DatabaseMetaData) md;
			assertEquals("ENABLED", column(kmd.getTrigger(null, "PUBLIC", "MDT\\_T"), "TRIGGER_STATUS"));
			// No package matches, so the column string is empty.
			assertEquals("", column(kmd.getPackage(null, "PUBLIC", "%"), "PACKAGE_STATUS"));
			rs = md.getSuperTables(null, null, "%");
			// Both results are empty, but their column counts, 4 and 21, are the layouts JDBC
			// defines for getSuperTables and getAttributes.
			assertEquals(4, rs.getMetaData().getColumnCount());
			assertFalse(rs.next());
			rs = md.getAttributes(null, null, "%", "%");
			assertEquals(21, rs.getMetaData().getColumnCount());
			assertFalse(rs.next());
		}
	}

	@Test
	public void patternsFollowCaseSensitivity() throws SQLException
	{
		// By default patterns are taken as they are: a lower-case name finds nothing ...
		try (Connection con = connect(null))
		{
			AbstractJdbc3DatabaseMetaData md = (AbstractJdbc3DatabaseMetaData) con.getMetaData();
			// The lower-case patterns find no trigger, and an unknown table gives no columns.
			assertEquals("", column(md.getTrigger(null, "public", "mdt\\_t"), "TRIGGER_STATUS"));
			assertEquals("", column(md.getColumns(null, "PUBLIC", "MDT_NOSUCH", "%"), "COLUMN_NAME"));
		}
		// ... and with CaseSensitive=false they are upper-cased.
		try (Connection con = connect("CaseSensitive=false"))
		{
			AbstractJdbc3DatabaseMetaData md = (AbstractJdbc3DatabaseMetaData) con.getMetaData();
			// With CaseSensitive=false the same lower-case patterns find MDT_T and the key of
			// MDT_PARENT.
			assertEquals("ENABLED", column(md.getTrigger(null, "public", "mdt\\_t"), "TRIGGER_STATUS"));
			assertEquals("ID", column(md.getPrimaryKeys(null, "public", "mdt_parent"), "COLUMN_NAME"));
		}
	}
}
