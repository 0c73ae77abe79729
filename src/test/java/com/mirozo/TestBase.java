package com.mirozo;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Properties;

/**
 * What every test shares: the stand-in's address (system properties mirozo.host and mirozo.port,
 * default 127.0.0.1:54321) and its test role "SYSTEM".
 */
public abstract class TestBase
{
	/**
	 * The host and port can be overridden with -Dmirozo.host and -Dmirozo.port.
	 */
	protected static final String HOST = System.getProperty("mirozo.host", "127.0.0.1");
	protected static final String PORT = System.getProperty("mirozo.port", "54321");

	protected static String url(String query)
	{
		return "jdbc:mirozo://" + HOST + ":" + PORT + "/TEST" + (query == null ? "" : "?" + query);
	}

	/** Connects as "SYSTEM" with the URL query given (null for none). */
	protected static Connection connect(String query) throws SQLException
	{
		Properties info = new Properties();
		info.setProperty("user", "SYSTEM");
		info.setProperty("password", "manager");
		return DriverManager.getConnection(url(query), info);
	}
}
