package com.mirozo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.mirozo.core.BaseConnection;
import com.mirozo.core.KB_Stream_Tcpip;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Comparator;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicInteger;

import javax.net.ssl.SSLSocket;

import org.junit.Test;

/**
 * Jobs 2-6: retry and fail-over, SSL, shared memory, OS login, compressed and encrypted connections.
 * Needs the kci stand-in on java.library.path and the stand-in's trust store as the JVM's (see pom.xml).
 */
public class ConnectModesTest extends TestBase
{
	/** No server listens here (the stand-in listens on 127.0.0.1 only). */
	private static final String NOWHERE = "127.0.0.2";

	/**
	 * Here the host list is joined by | and one port serves all hosts.
	 */
	private static Connection connect(String hosts, String port, String query) throws SQLException
	{
		return DriverManager.getConnection("jdbc:mirozo://" + hosts + ":" + port + "/TEST?" + query, "SYSTEM", "manager");
	}

	private static String one(Connection con, String sql) throws SQLException
	{
		ResultSet rs = con.createStatement().executeQuery(sql);
		assertTrue(rs.next());
		return rs.getString(1);
	}

	/**
	 * The message only has to appear in the error text, not be all of it.
	 */
	private static void refused(String url, Properties info, String message)
	{
		try
		{
			DriverManager.getConnection(url, info).close();
			fail("connected: " + url);
		}
		catch (SQLException e)
		{
			assertTrue(e.getMessage(), e.getMessage().contains(message));
		}
	}

	/** A server on 127.0.0.2 that reads 8 bytes, answers reply and hangs up, counting its connections. */
	private static ServerSocket hangUp(byte[] reply, AtomicInteger count) throws IOException
	{
		// Port 0 picks a free port. The address has no real server, so only this socket answers
		// there.
		ServerSocket server = new ServerSocket(0, 50, InetAddress.getByName(NOWHERE));
		Thread t = new Thread(() ->
		{
			while (true)
			{
				try (Socket s = server.accept())
				{
					count.incrementAndGet();
					// Reads 8 bytes, the size of a request such as the SSL request, before
					// answering.
					s.getInputStream().readNBytes(8);
					s.getOutputStream().write(reply);
				}
				catch (IOException e)
				{
					// Closing the server socket makes accept throw and so ends the thread.
					return;
				}
			}
		});
		// Daemon, so that a thread still blocked in accept does not keep the JVM alive.
		t.setDaemon(true);
		t.start();
		return server;
	}

	@Test
	public void retryAndFailOver() throws Exception
	{
		// UseHA=2 falls back to the second host, UseHA=1 retries the first one, UseHA=0 uses only the first
		try (Connection con = connect(NOWHERE + "|" + HOST, PORT, "UseHA=2"))
		{
			assertEquals("1", one(con, "select 1"));
		}
		try (Connection con = connect(HOST + "|" + NOWHERE, PORT, "UseHA=1&RetryN=2"))
		{
			assertEquals("1", one(con, "select 1"));
		}
		Properties info = new Properties();
		info.setProperty("user", "SYSTEM");
		// UseHA=0 tries only the unreachable first host, so the refusal comes through.
		refused("jdbc:mirozo://" + NOWHERE + "|" + HOST + ":" + PORT + "/TEST?UseHA=0", info, "Connection refused");
		AtomicInteger tries = new AtomicInteger();
		try (ServerSocket server = hangUp(new byte[0], tries))
		{
			// RetryTimeout=0 retries without waiting. The empty reply makes each try fail at once.
			refused("jdbc:mirozo://" + NOWHERE + "|" + HOST + ":" + server.getLocalPort() + "/TEST?UseHA=1&RetryN=3&RetryTimeout=0",
				info, "The connection attempt failed.");
			// RetryN=3 gives exactly three connections to this server.
			assertEquals(3, tries.get());
		}
	}

	@Test
	public void ssl() throws Exception
	{
		try (Connection con = connect("ssl=true"))
		{
			assertEquals("1", one(con, "select 1"));
			// Checks that the socket really became SSL, not only that the query works.
			assertTrue(((KB_Stream_Tcpip) ((BaseConnection) con).getKBStream()).getSocket() instanceof SSLSocket);
		}
		// a server that answers the SSL request with 'N'
		Properties info = new Properties();
		info.setProperty("user", "SYSTEM");
		try (ServerSocket server = hangUp(new byte[] { 'N' }, new AtomicInteger()))
		{
			// An 'N' answer to the SSL request must fail the connection, not carry on unencrypted.
			refused("jdbc:mirozo://" + NOWHERE + ":" + server.getLocalPort() + "/TEST?ssl=true", info,
				"The server does not support SSL.");
		}
	}

	@Test
	public void sharedMemory() throws Exception
	{
		File dataDir = Files.createTempDirectory("shm").toFile();
		String shm = "ConnMode=shared_memory&DataDir=" + dataDir + "&BinDir=" + new File("stubs/bin").getAbsolutePath();
		Properties info = new Properties();
		info.setProperty("user", "SYSTEM");
		info.setProperty("password", "manager");
		try
		{
			// nothing listens in DataDir yet; AutoStartup runs BinDir/get_connect, which starts the server
			refused(url(shm + "&Timeout=1"), info, "The connection attempt failed.");
			try (Connection con = connect(shm + "&AutoStartup=true"))
			{
				assertEquals("SYSTEM", one(con, "select current_user"));
				// cancel goes through the shared-memory channel too
				Statement st = con.createStatement();
				Thread t = new Thread(() ->
				{
					try
					{
						Thread.sleep(500);
						st.cancel();
					}
					catch (Exception e)
					{
					}
				});
				t.start();
				try
				{
					// Sleeps long enough for the cancel after half a second to reach it.
					st.executeQuery("select pg_sleep(10)");
					fail("not cancelled");
				}
				catch (SQLException e)
				{
					assertTrue(e.getMessage(), e.getMessage().contains("canceling statement due to user request"));
				}
				t.join();
			}
			// the server still runs; AutoShutdown stops it when this connection ends
			try (Connection con = connect(shm + "&AutoShutdown=true&UseCompress=true"))
			{
				assertEquals("2", one(con, "select 2"));
			}
			boolean stopped = false;
			// Stopping takes time: up to 100 tries, sleeping 100 ms after each connection that
			// still succeeds.
			for (int i = 0; i < 100 && !stopped; i++)
			{
				try (Connection con = DriverManager.getConnection(url(shm), info))
				{
					Thread.sleep(100);
				}
				catch (SQLException e)
				{
					stopped = e.getMessage().contains("The connection attempt failed.");
				}
			}
			assertTrue(stopped);
			// DataDir is required in shared-memory mode, and BinDir too when AutoStartup is set.
			refused(url("ConnMode=shared_memory"), info, "needs DataDir");
			refused(url("ConnMode=shared_memory&DataDir=" + dataDir + "&AutoStartup=true"), info, "needs BinDir");
		}
		finally
		{
			// Deepest paths first, so each directory is empty when it is deleted.
			Files.walk(dataDir.toPath()).sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
		}
	}

	@Test
	public void osLogin() throws Exception
	{
		// no user: the server asks for OS authentication and the driver answers with the OS account
		Properties info = new Properties();
		// No user property at all, so the driver must take the OS account.
		try (Connection con = DriverManager.getConnection(url("OSAuth=true"), info))
		{
			// The expected name is the OS account in upper case.
			assertEquals(System.getProperty("user.name").toUpperCase(), one(con, "select current_user"));
		}
		String account = System.getProperty("user.name");
		// The driver reads user.name when it answers, so changing it here changes the account
		// sent.
		System.setProperty("user.name", "nosuchaccount");
		try
		{
			refused(url("OSAuth=true"), info, "password authentication failed for user \"NOSUCHACCOUNT\"");
		}
		finally
		{
			// Restored so that later tests get the real account.
			System.setProperty("user.name", account);
		}
	}

	@Test
	public void compressedAndEncrypted() throws Exception
	{
		// more than one frame each way
		String big = "x".repeat(30000);
		for (String q : new String[] { "UseCompress=true", "UseCompress=true&ZipLevel=9&ZipEncrypt=true" })
		{
			try (Connection con = connect(q))
			{
				assertEquals("30000", one(con, "select length('" + big + "')"));
				assertEquals(big, one(con, "select repeat('x', 30000)"));
			}
		}
		// the server refuses the level: the driver names the property
		Properties info = new Properties();
		info.setProperty("user", "SYSTEM");
		info.setProperty("password", "manager");
		// The error names UseCompress even though ZipLevel holds the refused value.
		refused(url("UseCompress=true&ZipLevel=25"), info, "Invalid value for the connection property UseCompress.");
	}
}
