/*
 * Runs callable statements against a live server: function return values, procedure IN, INOUT and
 * OUT parameters set by index and by name, schema-qualified and plain call texts, and a ref cursor
 * read as a result set. The routines and the callt_t table are created once for the class, before
 * any test runs. Each test opens its own connection. The last test checks the exact text that each
 * refused mistake reports.
 */
package com.mirozo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.ParameterMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;

import org.junit.BeforeClass;
import org.junit.Test;

/** Job 15: call procedures and functions, OUT parameters, ref cursors. */
public class CallTest extends TestBase
{
	/**
	 * "if not exists" and "create or replace" let this run again against a database that already
	 * holds these objects.
	 */
	@BeforeClass
	public static void createRoutines() throws SQLException
	{
		try (Connection con = connect(null); Statement st = con.createStatement())
		{
			st.execute("create table if not exists callt_t (a integer, b varchar(10))");
			st.execute("create schema if not exists callt_s");
			st.execute("create or replace function callt_add(a integer, b integer) returns integer"
				+ " language sql as $$ select a + b $$");
			st.execute("create or replace function callt_s.twice(a integer) returns integer language sql as $$ select a * 2 $$");
			// b becomes a + b and c becomes 'p' || a, so a = 5 and b = 7 give b = 12 and c = "p5".
			st.execute("create or replace procedure callt_proc(a integer, inout b integer, out c varchar)"
				+ " language plpgsql as $$ begin b := a + b; c := 'p' || a; end $$");
			st.execute("create or replace procedure callt_ins(a integer, b varchar) language sql"
				+ " as $$ insert into callt_t values (a, b) $$");
			st.execute("create or replace procedure callt_cur(n integer, inout c refcursor) language plpgsql"
				+ " as $$ begin open c for select generate_series(1, n); end $$");
			st.execute("create or replace function callt_null() returns integer language sql as $$ select null::integer $$");
			st.execute("create or replace function callt_cat(a text, b text) returns text language sql as $$ select a || b $$");
			// Positions 2 and 4 are OUT parameters between the IN ones, so a = 7 and b = 2 give s
			// = 9 and d = "d5".
			st.execute("create or replace function callt_out(a integer, out s integer, b integer, out d text)"
				+ " language sql as $$ select a + b, 'd' || (a - b) $$");
		}
	}

	@Test
	public void functionsProceduresAndRefCursors() throws SQLException
	{
		try (Connection con = connect(null))
		{
			// a function's value, twice on the same statement
			CallableStatement cs = con.prepareCall("{? = call callt_add(?, ?)}");
			cs.registerOutParameter(1, Types.INTEGER);
			cs.setInt(2, 3);
			cs.setInt(3, 4);
			cs.execute();
			assertEquals(7, cs.getInt(1));
			// The same statement is run again with new inputs, so the OUT value must follow them:
			// 30 + 40 = 70.
			cs.setInt(2, 30);
			cs.setInt(3, 40);
			cs.execute();
			assertEquals(70, cs.getInt(1));
			// getObject must return an Integer for assertEquals to match the boxed 70.
			assertEquals(70, cs.getObject(1));

			// IN, INOUT and OUT parameters of a procedure, by index and by name
			cs = con.prepareCall("{call callt_proc(?, ?, ?)}");
			cs.setInt(1, 5);
			cs.setInt(2, 7);
			// The OUT-only position still gets a value, which keeps all three placeholders set.
			cs.setNull(3, Types.VARCHAR);
			assertEquals(ParameterMetaData.parameterModeInOut, cs.getParameterMetaData().getParameterMode(2));
			cs.registerOutParameter(2, Types.INTEGER);
			cs.registerOutParameter("c", Types.VARCHAR);
			cs.execute();
			assertEquals(12, cs.getInt(2));
			assertEquals("p5", cs.getString(3));
			// Expects the lookup by name to find parameter b even though the name is given in
			// upper case.
			assertEquals(12, cs.getInt("B"));

			// a schema-qualified function
			cs = con.prepareCall("{? = call callt_s.twice(?)}");
			cs.registerOutParameter(1, Types.INTEGER);
			cs.setInt(2, 21);
			cs.execute();
			assertEquals(42, cs.getInt(1));

			// plain call syntax
			con.createStatement().execute("delete from callt_t");
			cs = con.prepareCall("call callt_ins(?, ?)");
			cs.setInt(1, 9);
			cs.setString(2, "nine");
			cs.execute();
			ResultSet rs = con.createStatement().executeQuery("select a, b from callt_t");
			assertTrue(rs.next());
			assertEquals(9, rs.getInt(1));
			assertEquals("nine", rs.getString(2));

			// a ref cursor (-10) read as a result set; the cursor lives until the transaction ends
			con.setAutoCommit(false);
			cs = con.prepareCall("{call callt_cur(?, ?)}");
			cs.setInt(1, 3);
			cs.registerOutParameter(2, -10);
			cs.execute();
			rs = (ResultSet) cs.getObject(2);
			for (int i = 1; i <= 3; i++)
			{
				assertTrue(rs.next());
				assertEquals(i, rs.getInt(1));
			}
			assertFalse(rs.next());
			con.commit();
		}
	}

	@Test
	public void outParametersNullsAndCallTexts() throws SQLException
	{
		try (Connection con = connect(null))
		{
			// an OUT parameter that is only registered, also after clearParameters; blanks before the brace
			CallableStatement cs = con.prepareCall(" \n{call callt_proc(?, ?, ?)}");
			cs.registerOutParameter(2, Types.INTEGER);
			cs.registerOutParameter(3, Types.VARCHAR);
			// Expects the OUT registrations made before the loop to survive clearParameters: i = 5
			// and 6 give b = 15 and 16, with c = "p5" and "p6".
			for (int i = 5; i < 7; i++)
			{
				cs.setInt(1, i);
				cs.setInt(2, 10);
				cs.execute();
				assertEquals(10 + i, cs.getInt(2));
				assertFalse(cs.wasNull());
				assertEquals("p" + i, cs.getString(3));
				cs.clearParameters();
			}

			// a function's NULL, called without parentheses
			cs = con.prepareCall("{? = call callt_null}");
			cs.registerOutParameter(1, Types.INTEGER);
			cs.execute();
			// JDBC getInt maps SQL NULL to 0, so only wasNull tells it apart from a real zero.
			assertEquals(0, cs.getInt(1));
			assertTrue(cs.wasNull());

			// a text result; a literal with ';' and braces; a Windows line break
			cs = con.prepareCall("{? = call callt_cat('a;{b}',\r\n?)}");
			cs.registerOutParameter(1, Types.VARCHAR);
			cs.setString(2, "c");
			cs.execute();
			assertEquals("a;{b}c", cs.getString(1));

			// a function with OUT parameters
			cs = con.prepareCall("{call callt_out(?, ?, ?, ?)}");
			cs.setInt(1, 7);
			cs.setInt(3, 2);
			cs.registerOutParameter(2, Types.INTEGER);
			cs.registerOutParameter(4, Types.VARCHAR);
			cs.execute();
			assertEquals(9, cs.getInt(2));
			assertEquals("d5", cs.getString(4));
		}
	}

	/**
	 * what picks the call that must fail. fail throws an AssertionError, which the catch does not
	 * take, so a call that succeeds fails the test. The message only has to start with the
	 * expected text.
	 */
	private static void refused(String message, CallableStatement cs, int what) throws SQLException
	{
		try
		{
			switch (what)
			{
			case 0: cs.getString(1); break;
			case 1: cs.getInt(1); break;
			case 2: cs.registerOutParameter(3, Types.INTEGER); break;
			case 3: cs.getInt("nosuch"); break;
			case 4: cs.setInt(1, 1); break;
			}
			fail("no error for case " + what);
		}
		catch (SQLException e)
		{
			assertTrue(e.getMessage(), e.getMessage().startsWith(message));
		}
	}

	@Test
	public void mistakesAreRefused() throws SQLException
	{
		try (Connection con = connect(null))
		{
			CallableStatement cs = con.prepareCall("{? = call callt_add(?, ?)}");
			cs.registerOutParameter(1, Types.INTEGER);
			cs.setInt(2, 1);
			cs.setInt(3, 2);
			cs.execute();
			// Parameter 1 is the INTEGER return value, so getString must be refused, and so must
			// setting it as an input.
			refused("The getter does not match the registered OUT parameter type.", cs, 0);
			refused("The return value of a function call cannot be set as an input parameter.", cs, 4);

			cs = con.prepareCall("{call callt_proc(?, ?, ?)}");
			cs.setInt(1, 5);
			cs.setInt(2, 7);
			cs.setNull(3, Types.VARCHAR);
			cs.registerOutParameter(2, Types.INTEGER);
			// Position 3 is a varchar OUT parameter, so registering it as INTEGER must be refused
			// before execution.
			refused("The parameter type does not match the registered type.", cs, 2);
			cs.execute();
			// Position 1 is IN only, so reading it as an output must be refused.
			refused("This parameter is an IN parameter and has no output value.", cs, 1);
			refused("No parameter has this name.", cs, 3);

			// an unknown routine has no parameters to set
			refused("The parameter index is out of range.", con.prepareCall("{call callt_nosuch(?)}"), 4);
			try
			{
				// The closing brace is missing, so the escape is malformed.
				con.prepareCall("{call callt_add(?, ?)");
				fail("malformed call accepted");
			}
			catch (SQLException e)
			{
				assertEquals("Malformed call statement: it must use the call escape syntax in braces.", e.getMessage());
			}
		}
	}
}
