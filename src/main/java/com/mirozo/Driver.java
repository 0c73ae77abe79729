package com.mirozo;

import com.mirozo.core.KB_Stream_Tcpip;
import com.mirozo.jdbc3.Jdbc3Connection;
import com.mirozo.util.KSQLException;

import java.io.IOException;
import java.io.PrintWriter;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.Properties;
import java.util.logging.Logger;

import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

/**
 * The JDBC driver entry point.
 *
 * URL form: jdbc:mirozo://host[:port]/database[?key=value&key=value], default port 54321. The host
 * may be "a|b" (a second host for UseHA); it is passed on as given.
 */
public class Driver implements java.sql.Driver
{
	private static final String URL_PREFIX = "jdbc:mirozo:";
	private static final int DEFAULT_PORT = 54321;

	/** Global debug switch, set when a connection is opened with the LogFile property. */
	public static boolean isDebug = false;

	/** Debug log sink, opened by the connection for the LogFile property. */
	public static PrintWriter logStream = null;

	/**
	 * Loading the class is enough to make the driver known to DriverManager. A failed registration
	 * makes the class unusable instead of half-initialised.
	 */
	static
	{
		try
		{
			DriverManager.registerDriver(new Driver());
		}
		catch (SQLException e)
		{
			throw new ExceptionInInitializerError(e);
		}
	}

	/**
	 * Opens a connection for a URL this driver accepts; returns null for any other URL.
	 */
	public Connection connect(String url, Properties info) throws SQLException
	{
		// For another driver's URL, JDBC expects connect to return null so DriverManager can try
		// the next driver.
		Properties props = parseURL(url, info);
		if (props == null)
			return null;
		try
		{
			Jdbc3Connection con = new Jdbc3Connection();
			con.openConnection(props.getProperty("host"), Integer.parseInt(props.getProperty("port")), props,
				props.getProperty("dbname"), url, this);
			return con;
		}
		catch (SQLException e)
		{
			// SQLExceptions pass through unchanged. Only other failures, such as socket or runtime
			// errors, are wrapped.
			throw e;
		}
		catch (Exception e)
		{
			throw new KSQLException("kingbase.con.failed", e);
		}
	}

	public boolean acceptsURL(String url) throws SQLException
	{
		// Uses the same parser as connect, so it accepts exactly the URLs that connect would try.
		return parseURL(url, null) != null;
	}

	public DriverPropertyInfo[] getPropertyInfo(String url, Properties info) throws SQLException
	{
		Properties props = parseURL(url, info);
		if (props == null)
			props = new Properties();
		DriverPropertyInfo user = new DriverPropertyInfo("user", props.getProperty("user"));
		user.required = true;
		DriverPropertyInfo password = new DriverPropertyInfo("password", props.getProperty("password"));
		return new DriverPropertyInfo[] { user, password };
	}

	public int getMajorVersion()
	{
		return 1;
	}

	public int getMinorVersion()
	{
		return 0;
	}

	public boolean jdbcCompliant()
	{
		return false;
	}

	public Logger getParentLogger() throws SQLFeatureNotSupportedException
	{
		throw new SQLFeatureNotSupportedException();
	}

	/**
	 * Splits the URL and merges its query with the given properties (the URL wins) into a new
	 * Properties with lower-cased keys; "charSet" is also kept under that name. The parts of the URL
	 * go in as "host", "port" and "dbname". Returns null when the URL is not ours or malformed.
	 */
	private static Properties parseURL(String url, Properties info)
	{
		// Only the "//" form is ours. "jdbc:mirozo:TEST" without slashes is rejected.
		if (url == null || !url.startsWith(URL_PREFIX + "//"))
			return null;
		String rest = url.substring(URL_PREFIX.length() + 2);
		String query = null;
		// The query is cut off before the host and database are split, so a '/' inside a query
		// value does not move the database boundary.
		int q = rest.indexOf('?');
		if (q >= 0)
		{
			query = rest.substring(q + 1);
			rest = rest.substring(0, q);
		}
		int slash = rest.indexOf('/');
		if (slash < 0)
			return null;
		String hostPort = rest.substring(0, slash);
		String database = rest.substring(slash + 1);
		String host = hostPort;
		int port = DEFAULT_PORT;
		// The last colon separates the port: in "a|b:5433" the host is "a|b" and the port is 5433.
		// A non-numeric port makes the URL malformed. No colon means port 54321.
		int colon = hostPort.lastIndexOf(':');
		if (colon >= 0)
		{
			host = hostPort.substring(0, colon);
			try
			{
				port = Integer.parseInt(hostPort.substring(colon + 1));
			}
			catch (NumberFormatException e)
			{
				return null;
			}
		}
		if (host.length() == 0 || database.length() == 0)
			return null;

		Properties props = new Properties();
		// info is copied first so that query pairs, set afterwards, overwrite the same lower-cased
		// key.
		if (info != null)
		{
			for (String key : info.stringPropertyNames())
				putProperty(props, key, info.getProperty(key));
		}
		if (query != null)
		{
			String[] pairs = query.split("&");
			for (int i = 0; i < pairs.length; i++)
			{
				int eq = pairs[i].indexOf('=');
				// A pair without '=', or one starting with '=', is stored whole as a key with an
				// empty value. Empty pairs from "&&" are dropped.
				if (eq > 0)
					putProperty(props, pairs[i].substring(0, eq), pairs[i].substring(eq + 1));
				else if (pairs[i].length() > 0)
					putProperty(props, pairs[i], "");
			}
		}
		// Set last, so the URL parts overwrite same-named entries from info or the query.
		props.setProperty("host", host);
		props.setProperty("port", String.valueOf(port));
		props.setProperty("dbname", database);
		return props;
	}

	private static void putProperty(Properties props, String key, String value)
	{
		// Keys are lower-cased so the case the user wrote does not matter. Only charSet is stored
		// under both "charset" and "charSet".
		props.setProperty(key.toLowerCase(), value);
		if (key.equalsIgnoreCase("charSet"))
			props.setProperty("charSet", value);
	}

	/**
	 * Writes one debug line to the log when debugging is on.
	 */
	public static void debug(String msg)
	{
		debug(msg, true);
	}

	/**
	 * Writes msg to the log when debugging is on, ending the line only when newLine is true.
	 */
	public static void debug(String msg, boolean newLine)
	{
		// Both the flag and an open stream are needed. With isDebug set but no stream, messages
		// are dropped.
		if (!isDebug || logStream == null)
			return;
		if (newLine)
		{
			logStream.println(msg);
			// Only whole lines are flushed. Text written with newLine false stays buffered until a
			// later line ends.
			logStream.flush();
		}
		else
			logStream.print(msg);
	}

	/**
	 * Returns (does not throw) the exception for a feature this driver does not implement.
	 */
	public static SQLException notImplemented()
	{
		return new KSQLException("kingbase.unimplemented");
	}

	/**
	 * SSL is always available: JSSE is part of the JDK.
	 */
	public static boolean sslEnabled()
	{
		return true;
	}

	/**
	 * Switches the stream to SSL after the server agreed to it. Trust comes from the JVM settings
	 * (javax.net.ssl.*).
	 */
	public static void makeSSL(KB_Stream_Tcpip stream) throws IOException
	{
		Socket socket = stream.getSocket();
		SSLSocketFactory factory = (SSLSocketFactory) SSLSocketFactory.getDefault();
		InetSocketAddress address = (InetSocketAddress) socket.getRemoteSocketAddress();
		// With autoClose true, closing the SSL socket also closes the plain socket beneath it.
		// getHostString avoids a reverse name lookup.
		SSLSocket sslSocket = (SSLSocket) factory.createSocket(socket, address.getHostString(), address.getPort(), true);
		// The handshake is started here so certificate or protocol failures surface as IOException
		// now, not at the first read.
		sslSocket.startHandshake();
		// From here on the stream reads and writes through the SSL socket.
		stream.changeSocket(sslSocket);
	}
}
