/*
 * Opens connections through DriverManager, checks that each session answers a query, and checks
 * the two refusals: the server's message for a bad password and the driver's own message when no
 * user is given. Logins are made both with user and password arguments and with a Properties
 * object.
 */
package com.mirozo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Properties;

import org.junit.Test;

/** Job 1: connect with user and password (md5 and cleartext) and connection properties. */
public class ConnectTest extends TestBase
{
	/**
	 * Runs "select 1" and returns its single value, so a caller can assert that the session works;
	 * it fails the test if no row comes back.
	 */
	private static int selectOne(Connection con) throws SQLException
	{
		ResultSet rs = con.createStatement().executeQuery("select 1");
		assertTrue(rs.next());
		return rs.getInt(1);
	}

	@Test
	public void md5AndCleartextLogins() throws Exception
	{
		// An unquoted user name is upper-cased; AppName reaches the server as application_name.
		try (Connection con = DriverManager.getConnection(url("AppName=jobone"), "system", "manager"))
		{
			assertEquals(1, selectOne(con));
			ResultSet rs = con.createStatement().executeQuery("show application_name");
			assertTrue(rs.next());
			assertEquals("jobone", rs.getString(1));
		}
		// The property keys are written as "USER" and "Password" rather than in the usual lower
		// case, and the test expects the login to succeed with them.
		Properties info = new Properties();
		info.setProperty("USER", "PLAINUSER");
		info.setProperty("Password", "plain");
		try (Connection con = DriverManager.getConnection(url(null), info))
		{
			assertEquals(1, selectOne(con));
		}
	}

	@Test
	public void wrongPasswordGivesTheServersError()
	{
		try
		{
			DriverManager.getConnection(url(null), "SYSTEM", "wrong");
			fail("connected with a wrong password");
		}
		catch (SQLException e)
		{
			assertTrue(e.getMessage(), e.getMessage().contains("password authentication failed"));
		}
	}

	@Test
	public void missingUserIsRefusedByTheDriver()
	{
		try
		{
			// Only a password is given, through the URL; the driver's exact message is asserted,
			// so changing that text breaks this test.
			DriverManager.getConnection(url("password=manager"));
			fail("connected without a user");
		}
		catch (SQLException e)
		{
			assertEquals("The user property is missing. It is required.", e.getMessage());
		}
	}
}
