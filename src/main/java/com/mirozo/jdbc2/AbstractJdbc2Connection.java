/*
 * Opens and manages one JDBC connection to the server. openConnection reads the lower-cased
 * connection properties into fields and opens a TCP/IP or shared-memory stream. It then calls
 * openConnectionPV3, which authenticates, reads the server parameters and runs setup SQL; on some
 * startup errors parseErrorMessage reopens the stream and retries with an older protocol through
 * openConnectionPV3 or openConnectionPV2. After login, transaction control, isolation queries and
 * type lookups all send SQL through execSQL, and the oid-to-type caches are static and shared by
 * every connection. openConnection must succeed before anything that uses the stream or the
 * database version numbers.
 */
package com.mirozo.jdbc2;

import com.mirozo.Driver;
import com.mirozo.KBNotification;
import com.mirozo.core.BaseConnection;
import com.mirozo.core.BaseResultSet;
import com.mirozo.core.BaseStatement;
import com.mirozo.core.Encoding;
import com.mirozo.core.KB_Stream;
import com.mirozo.core.KB_Stream_Shm;
import com.mirozo.core.KB_Stream_Tcpip;
import com.mirozo.core.QueryExecutor;
import com.mirozo.core.StartupPacket;
import com.mirozo.fastpath.Fastpath;
import com.mirozo.largeobject.LargeObjectManager;
import com.mirozo.util.CachedResultSet;
import com.mirozo.util.KBTypeInfo;
import com.mirozo.util.KBobject;
import com.mirozo.util.KSQLException;
import com.mirozo.util.MD5Digest;
import com.mirozo.util.Oid;
import com.mirozo.util.UnixCrypt;
import com.mirozo.util.WindowsAuth;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.net.ConnectException;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLData;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.Statement;
import java.sql.Types;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Map;
import java.util.Properties;
import java.util.Random;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * Abstract base for connections: subclasses supply the statement factories with explicit
 * result-set type and concurrency and getMetaData, while the login, transaction, type-mapping and
 * shutdown logic lives here.
 */
public abstract
class AbstractJdbc2Connection implements BaseConnection
{
	/**
	 * Uses forward-only, read-only defaults and delegates to the subclass's two-argument form.
	 */
	public Statement createStatement() throws SQLException
    {
        return createStatement(ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY);
    }

    public abstract Statement createStatement(int resultSetType, int resultSetConcurrency) throws SQLException;


    /**
     * Same defaults as createStatement, passed to the subclass's three-argument form.
     */
    public PreparedStatement prepareStatement(String sql) throws SQLException
    {
        return prepareStatement(sql, ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY);
    }
    public abstract PreparedStatement prepareStatement(String sql, int resultSetType, int resultSetConcurrency) throws SQLException;

    /**
     * Same defaults, passed to the subclass's three-argument prepareCall.
     */
    public CallableStatement prepareCall(String sql) throws SQLException
    {
        return prepareCall(sql, ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY);
    }

    public abstract CallableStatement prepareCall(String sql, int resultSetType, int resultSetConcurrency) throws SQLException;

    /**
     * Returns whatever map setTypeMap stored, or null if none was set.
     */
    public Map getTypeMap() throws SQLException
    {
        return typemap;
    }

    /**
     * The map is stored as given; getObject throws not-implemented for any type name that has an
     * entry here.
     */
    public void setTypeMap(Map map) throws SQLException
    {
        typemap = map;
    }



	/**
	 * The live stream; it is null before a stream is opened and is set back to null by close or by
	 * a failed startup.
	 */
	public KB_Stream getKBStream()
	{
		return KB_Stream;
	}
	
	/**
	 * Filled from currentVersion at the start of each protocol startup routine; 2 until then.
	 */
	public int getKBProtocolVersionMajor()
	{
		return KBProtocolVersionMajor;
	}
	
	public int getKBProtocolVersionMinor()
	{
		return KBProtocolVersionMinor;
	}
	
    /**
     * Packs the protocol version into one number, e.g. major 3 and minor 1 give (300 + 1) * 100 =
     * 30100.
     */
    public int getKBProtocolVersion()
	{
		return (KBProtocolVersionMajor*100 + KBProtocolVersionMinor) * 100;
	}

    public abstract DatabaseMetaData getMetaData() throws SQLException;

    /**
     * 建立到服务器的连接
     * @param host 服务器地址
     * @param port 服务器端口
     * @param info 连接属性：用户名、密码等
     * @param database 数据库名字
     * @param url 数据库地址URL
     * @param this_driver 驱动实例
     */
    public synchronized void openConnection(String host, int port, Properties info,
            String database, String url, Driver this_driver) throws Exception {
    	// Clears warnings left from an earlier attempt, because notices received during startup
    	// are appended to this chain.
    	firstWarning = null;
		String password = null;
		String dataDir = null;
		String binDir = null;
		String connModeName = "TCPIP";
		String savePrepared = null;
		// Every property is read under its lower-cased key, so keys in info must already be lower
		// case. With OSAuth set to true the user name becomes a single backslash and no user
		// property is required.
		String OSAuth_tmp = info.getProperty("OSAuth".toLowerCase());
		if (OSAuth_tmp != null && OSAuth_tmp.equalsIgnoreCase("true")) {
			username = "\\";
		} else {
			// Without OSAuth a missing user property fails before any network work is done.
			if (info.getProperty("user".toLowerCase()) == null)
				throw new KSQLException("kingbase.con.user");
			SYS_USER = info.getProperty("user".toLowerCase());
			// deEscapeString removes surrounding double quotes, and only an unquoted name is
			// upper-cased: user abc becomes ABC, while "abc" stays abc. SYS_USER keeps the raw
			// text.
			username = deEscapeString(SYS_USER, '"', "username");
			if(!(SYS_USER.startsWith("\"") && SYS_USER.endsWith("\""))){
				username = username.toUpperCase();
			}
		}
		this.this_driver = this_driver;
		this_url = url; 
		// The database name follows the same quoting rule; SYS_DATABASE keeps the raw form, which
		// getCatalog returns.
		SYS_DATABASE = database;
		databaseName = deEscapeString(SYS_DATABASE, '"', "databasename");
		if(!(SYS_DATABASE.startsWith("\"") && SYS_DATABASE.endsWith("\""))){
			databaseName = databaseName.toUpperCase();
		}

		// Read various connection properties. These are all private to
		// the jdbc driver and not intended for public consumption.
		// 设置sharedmem的共享存储文件所在路径

		dataDir = info.getProperty("DataDir".toLowerCase());
		// 设置get_connect命令所在路径；

		binDir = info.getProperty("BinDir".toLowerCase());

		// "Current user password"
		password = info.getProperty("password".toLowerCase(), "");
		// Both lookups default to the empty string, so password is never null; pwd is only
		// consulted when password is missing or empty.
		if(password == null || password.equals(""))
		password = info.getProperty("pwd".toLowerCase(), "");

		// Check for EscapeProcessing in the properties. Default is true.
		String escape_tmp = info.getProperty("EscapeProcessing".toLowerCase());
		// Only the literal false, in any case, turns escape processing off; absence or any other
		// value leaves it on.
		if (escape_tmp != null
				&& escape_tmp.equalsIgnoreCase("false"))
			escapeProcessing = false;
		else
			escapeProcessing = true;

        //UseServerPrepare
		String UseServerPrepare_tmp = info.getProperty("UseServerPrepare".toLowerCase());
		// Server-side prepare stays on unless the property is exactly false, ignoring case.
		if (UseServerPrepare_tmp != null
				&& UseServerPrepare_tmp.equalsIgnoreCase("false"))
			useServerPrepare = false;
		else
			useServerPrepare = true;
		
		//SavePreparedStatement
		savePrepared = info.getProperty("SavePreparedStatement".toLowerCase());
		// Only a positive integer is applied; a non-numeric value is ignored and savePreparedNum
		// keeps its previous value.
		if (savePrepared != null) {
			try {
				int tmp = Integer.parseInt(savePrepared);
				if (tmp > 0)
					setSavePreparedNum(tmp);
			} catch (NumberFormatException e) {
			}
		} 
		
		//UseResultSetCache
		String resultSetCache_tmp = info.getProperty("UseResultSetCache".toLowerCase());
		// A non-negative integer sets the cache lifetime on CachedResultSet, a static setting, and
		// turns result-set caching on; for example "0" enables caching with 0 seconds. A negative
		// number leaves isSaveResultSet unchanged, and a non-numeric value or absence turns it
		// off. The server check after login can still switch it off.
		if (resultSetCache_tmp != null) {
        	try {
        		int tmp = Integer.parseInt(resultSetCache_tmp);
        		if(tmp >= 0) {
        			CachedResultSet.setCacheSecond(tmp);
        			isSaveResultSet = true;
        		}
        	} catch (NumberFormatException e){
        		isSaveResultSet = false;
	        }
        } else {
        	isSaveResultSet = false;
        }

		//ClientCursor
		String ClientCursor_tmp = info.getProperty("ClientCursor".toLowerCase());
		// Client-side cursors are on unless the property is false.
		if (ClientCursor_tmp != null
				&& ClientCursor_tmp.equalsIgnoreCase("false"))
			isClientCursor = false;
		else
			isClientCursor = true;

		//CaseSensitive
		String caseSensitive_tmp = info.getProperty("CaseSensitive".toLowerCase());
		// This can only switch case sensitivity off; the field defaults to true.
		if (caseSensitive_tmp != null
				&& caseSensitive_tmp.equalsIgnoreCase("false"))
			caseSensitive = false;
		
        //ClientEncoding
		String clientEncoding_tmp = info.getProperty("ClientEncoding".toLowerCase());
		// Stored as given; when absent, openConnectionPV3 derives it from the JVM file.encoding.
		if(clientEncoding_tmp != null)
			clientEncoding = clientEncoding_tmp;
		
		//ExecutePreparedStatement
		String ExecutePreparedStatement_tmp = info.getProperty("ExecutePreparedStatement".toLowerCase());
		// Preparing on execution is on unless the property is false.
		if (ExecutePreparedStatement_tmp != null
				&& ExecutePreparedStatement_tmp.equalsIgnoreCase("false"))
			ExecutePreparedStatement = false;
		
		// A value like "3.1" is packed by getProtocol; anything newer than Protocols[0] is
		// rejected, while older values are accepted as the starting version.
		String protocolVersion = info.getProperty("Protocol".toLowerCase());
		if (protocolVersion != null && !protocolVersion.equals("")) {
			int version = getProtocol(protocolVersion);
			if (version > Protocols[0])
				throw new KSQLException(
						"kingbase.con.unsupportedprotocolversion",
						new String[] { protocolVersion });
			currentVersion = version;
		}

		String UseExtendedProtocol = info.getProperty("UseExtendedProtocol".toLowerCase());
		// Extended protocol use stays on unless the property is false.
		if (UseExtendedProtocol != null
				&& UseExtendedProtocol.equalsIgnoreCase("false"))
			extendedProtocol = false;

		// parseInt is not guarded here, so a non-numeric LoBuffer throws NumberFormatException out
		// of openConnection; only positive values replace the 8192 default.
		String LoBuffer_tmp = info.getProperty("LoBuffer".toLowerCase());
		if (LoBuffer_tmp != null && !LoBuffer_tmp.equals("")){
			int LoBuffer = Integer.parseInt(LoBuffer_tmp);
			if (LoBuffer > 0)
				loBuffer = LoBuffer;
		}

		// "The Hostname we're connecting to."
		SYS_PORT = port;
		// Host and port are kept for cancelQuery, which opens a separate stream to them.
		SYS_HOST = host;

		// "Current connection status."
		SYS_STATUS = CONNECTION_BAD;

		// SSL is requested when the ssl property is present with any value and the driver reports
		// SSL as enabled.
		if (info.getProperty("ssl".toLowerCase()) == null
				|| !Driver.sslEnabled())
			useSSL = false;
		else
			useSSL = true;

        //GeneratedKeyOptimize
		String generateKeyOptimize = info.getProperty("GeneratedKeyOptimize".toLowerCase());
		// generateDeal accepts "true" or a parenthesised column list; other non-empty values
		// throw.
		if(generateKeyOptimize != null && !generateKeyOptimize.equals(""))
			generateDeal(generateKeyOptimize);

		//FetchSize
		String fetchSize_tmp = info.getProperty("FetchSize".toLowerCase());
        // A non-negative integer replaces the default of 50; negative or non-numeric values are
        // ignored.
        if (fetchSize_tmp != null) {
        	try {
        		int tmp = Integer.parseInt(fetchSize_tmp);
        		if(tmp >= 0)
        			fetchSize = tmp;	
	        } catch (NumberFormatException e){
	        }
        }

		// RollbackLevel
		if (info.getProperty("RollbackLevel".toLowerCase()) != null) {
			// "statement", ignoring case, selects level 1; any other value selects 0.
			if (info.getProperty("RollbackLevel".toLowerCase()).equalsIgnoreCase(
					"statement"))
				rollbackLevel = 1;
			else
				rollbackLevel = 0;
		}

		// Accepts tcpip or shared_memory ignoring case; any other value throws, and absence keeps
		// the TCP_IP default.
		String mode = info.getProperty("ConnMode".toLowerCase());
		if (mode != null && mode.equalsIgnoreCase("tcpip"))
			this.connectionType = TCP_IP;
		else if (mode != null && mode.equalsIgnoreCase("shared_memory"))
			this.connectionType = SHARED_MEMORY;
		else if (mode != null)
			throw new Exception("illegal value for parameter ConnMode");
		// Shared memory needs DataDir because it is written into the option string passed to the
		// shared-memory stream.
		if (this.connectionType == SHARED_MEMORY) {
			if (dataDir == null)
				throw new Exception(
						"connection with sahred memory needs DataDir.");
		}

		// A missing AutoStartup counts as "false". "true" requires shared-memory mode and BinDir,
		// and any value other than true or false is rejected.
		String auto_startup = "false";
		if ((auto_startup = info.getProperty("AutoStartup".toLowerCase())) != null)
			;
		else
			auto_startup = "false";
		if (auto_startup != null && auto_startup.equalsIgnoreCase("true")) {
			if (this.connectionType == TCP_IP)
				throw new KSQLException("connection mode should be shared_memory.");
			if (binDir == null)
				throw new KSQLException(
						"connection with shared memory needs BinDir");
		} else if (!auto_startup.equalsIgnoreCase("false")) {
			throw new KSQLException("Invalid value is assigned to AutoStartup.");
		}

		// AutoShutdown follows the same rules as AutoStartup.
		String auto_shutdown = "false";
		if ((auto_shutdown = info.getProperty("AutoShutdown".toLowerCase())) != null)
			;
		else
			auto_shutdown = "false";
		if (auto_shutdown.equalsIgnoreCase("true")) {
			if (this.connectionType == TCP_IP)
				throw new KSQLException("connection mode should be shared_memory.");
			if (binDir == null)
				throw new KSQLException(
						"connection with shared memory needs BinDir");
		} else if (auto_shutdown != null
				&& !auto_shutdown.equalsIgnoreCase("false")) {
			throw new KSQLException(
					"Invalid value is assigned to AutoShutdown.");
		}

		// Boolean parsing makes every value other than "true", in any case, mean false; absence
		// leaves the field false.
		String useCompress = "false";
		if (info.getProperty("UseCompress".toLowerCase()) != null) {
			useCompress = info.getProperty("UseCompress".toLowerCase());
			this.useCompress = (new Boolean(useCompress)).booleanValue();
		}

		// compression level and encryption only apply when compression is on
		if (useCompress.equalsIgnoreCase("true")) {
		// ZipLevel and ZipEncrypt are only read when UseCompress is the string "true"; a
		// non-numeric ZipLevel throws NumberFormatException.
		String zipLevel = "5";
		if (info.getProperty("ZipLevel".toLowerCase()) != null) {
			zipLevel = info.getProperty("ZipLevel".toLowerCase());
			this.zipLevel = (new Integer(zipLevel)).intValue();
		}

		String zipEncrypt = "false";
		if (info.getProperty("ZipEncrypt".toLowerCase()) != null){
			zipEncrypt = info.getProperty("ZipEncrypt".toLowerCase());
			this.zipEncrypt = (new Boolean(zipEncrypt)).booleanValue();
		}
		}

		// For example compression on, level 5 and encryption on give 15; with compression off the
		// value is 0 whatever the other two are.
		comm_Compress_Encrypt = genComm_Compress_Encrypt(this.useCompress, this.zipLevel, this.zipEncrypt);
		
		//AutoTransaction
		String AutoTransaction_tmp = info.getProperty("AutoTransaction".toLowerCase());
		// Any non-zero integer is kept; executeDML uses it as a random ratio, and non-numeric
		// values are ignored.
		if (AutoTransaction_tmp != null) {
			try {
				int tmp = Integer.parseInt(AutoTransaction_tmp);
				if(tmp != 0)
					autoTransactionNum = tmp; 
			} catch (NumberFormatException e) {
			}
		}
		
		// DefaultSchema
		String tmp = info.getProperty("DefaultSchema".toLowerCase());
		// Applied after login with set search_path.
		if(tmp != null)
			defaultSchema = tmp;

		// Set the CheckConnection
		tmp = info.getProperty("CheckConnection".toLowerCase());
		// With CheckConnection set, isClosed runs a query instead of only testing the stream.
		if (tmp != null && tmp.equalsIgnoreCase("true"))
			checkConnection = true;
		else
			checkConnection = false;

		// UseHA
		if (info.getProperty("UseHA".toLowerCase()) != null) {
			// UseHA, RetryN and RetryTimeout are parsed without a catch, so bad numbers abort the
			// connect. They only matter when the host holds two addresses separated by '|'.
			useHA = Integer.parseInt(info.getProperty("UseHA".toLowerCase()));
		}
		// Retry N times
		if (info.getProperty("RetryN".toLowerCase()) != null) {
			retryN = Integer.parseInt(info.getProperty("RetryN".toLowerCase()));
		}
		// RetryTimeout
		if (info.getProperty("RetryTimeout".toLowerCase()) != null) {
			retryTimeout = Integer.parseInt(info.getProperty(
					"RetryTimeout".toLowerCase()).toString());
		}
		//MaxStatement
		String MaxStatement_tmp = info.getProperty("MaxStatement".toLowerCase());
		// maxStmts bounds allocId; with the default 0, allocId always fails.
		if (MaxStatement_tmp != null) {
			try {
				maxStmts = Integer.parseInt(MaxStatement_tmp);
			} catch (NumberFormatException e) {
			}
		}
		//AppName
		String appName_tmp = info.getProperty("AppName".toLowerCase());
		if (appName_tmp != null)
			appName = appName_tmp;

		// The login timeout is only written into the shared-memory option string as
		// connect_timeout; a non-numeric value throws.
		int loginTimeout = 0;
		String timeoutTmp = info.getProperty("Timeout".toLowerCase());
		if (timeoutTmp != null)
			loginTimeout = Integer.parseInt(info.getProperty("Timeout".toLowerCase()));

		String logFileName = info.getProperty("LogFile".toLowerCase(), null) ;
		// Opens the log file in append mode and turns on the driver's debug output; any failure to
		// open is reported as an SQLException.
		if(logFileName != null)
		{
			try{
				this_driver.logStream = new PrintWriter(new FileOutputStream(logFileName, true));
				this_driver.isDebug = true;
			}catch(Exception e){
				throw new SQLException("Log file : " + logFileName + " is not existed");
			}
		}

		// For TCP/IP a host like "a|b" is split at the first '|'. indexOf must be greater than 0,
		// so a host that starts with '|' is used whole.
		String subAddr = null, subAddr2 = null;

		if (this.connectionType == TCP_IP) {
			if (host.indexOf('|') > 0) {
				subAddr = host.substring(0, host.indexOf('|'));
				subAddr2 = host.substring(host.indexOf('|') + 1);
				switch (this.useHA) {
				case 0:
					// only the first address is used
					host = subAddr;
					// useHA 0 connects to the first address only and ignores the second.
					try {
						KB_Stream = new KB_Stream_Tcpip(host, port);
					} catch (ConnectException cex) {
						throw new KSQLException("kingbase.con.refused");
					} catch (IOException e) {
						throw new KSQLException("kingbase.con.failed");
					}
					break;
				case 1:
					// retry the first address up to retryN times
					host = subAddr;
					// useHA 1 retries the first address up to retryN times, closing the stream and
					// sleeping retryTimeout seconds after each failed login or socket error. A
					// success returns at once, since openConnectionPV3 has already finished the
					// login and the call after the branches must not run again. With the defaults
					// 10 and 1 that is at most 10 tries and about 10 seconds of sleep.
					int count = 0;
					for (; count < this.retryN; count++) {
						try {
							KB_Stream = new KB_Stream_Tcpip(host, port);
							try {
								openConnectionPV3(host, port, info, databaseName,
										this_url, this_driver, password);
							} catch (SQLException e) {
								if (KB_Stream != null)
									KB_Stream.close();
								Thread.sleep(retryTimeout * 1000);
								continue;
							}
							return;
						} catch (IOException e) {
							Thread.sleep(retryTimeout * 1000);
							continue;
						}
					}
					// count equals retryN only when every attempt failed.
					if (count == this.retryN) {
						throw new KSQLException("kingbase.con.failed");
					}
					break;
				case 2:
					// try the first address, then fall back to the second one
					try {
						// useHA 2 falls back to the second address only when opening the socket
						// fails, not when the later login fails.
						KB_Stream = new KB_Stream_Tcpip(subAddr, port);
						host = subAddr;
					} catch (IOException e) {
						try {
							KB_Stream = new KB_Stream_Tcpip(subAddr2, port);
							host = subAddr2;
						} catch (IOException e1) {
							throw new KSQLException("kingbase.con.failed");
						}
					}
					break;
				}
			} else {

				// connect to the server
				try {
					// A single address: a refused connection and other I/O failures are reported
					// under different message keys.
					KB_Stream = new KB_Stream_Tcpip(host, port);
				} catch (ConnectException cex) {
					throw new KSQLException("kingbase.con.refused");
				} catch (IOException e) {
					throw new KSQLException("kingbase.con.failed");
				}
			}
		} else if (this.connectionType == SHARED_MEMORY) {
			try {
				// Builds the shared-memory option string from the raw database and user text and
				// the password, as space-separated key=value pairs. It is kept in shmOption so
				// that parseErrorMessage and cancelQuery can open matching streams.
				shmOption = "dbname=" + database + " user=" + SYS_USER
						+ " password=" + password + " connect_timeout="
						+ String.valueOf(loginTimeout);
				// Only the shared-memory branch reaches this test, so connmode is written as
				// SHARED_MEMORY here.
				if (this.connectionType == TCP_IP)
					connModeName = "TCPIP";
				else if (this.connectionType == SHARED_MEMORY)
					connModeName = "SHARED_MEMORY";
				shmOption += " connmode=" + connModeName;
				if (dataDir != null) {
					shmOption += " datadir='" + dataDir + "'";
				}
				if (binDir != null) {
					shmOption += " bindir='" + binDir + "'";
				}

				if (auto_startup.equalsIgnoreCase("true")) {
					shmOption += " auto-startup=1";
				}

				// autoShutdown also goes into the protocol 3 startup packet.
				if (auto_shutdown.equalsIgnoreCase("true")) {
					shmOption += " auto-shutdown=1";
					autoShutdown = true;
				}

				KB_Stream = new KB_Stream_Shm(shmOption);
			} catch (ConnectException cex) {
				throw new KSQLException("kingbase.con.refused");
			} catch (IOException e) {
				throw new KSQLException("kingbase.con.failed");
			}
		}

		try{
        	// Runs the login; on SQLException close releases the stream before the error is
        	// rethrown, while other exceptions propagate without that cleanup.
        	openConnectionPV3(host,port,info,databaseName,this_url,this_driver,password); 
        } catch(SQLException sqle) {
            this.close();
			throw sqle;
        }
    }

    /**
     * Splits at the first '.', so "3.1" becomes getProtocol(3, 1). A string without a dot or with
     * non-numeric parts makes substring or parseInt throw, which is reported as an unsupported
     * protocol version.
     */
    private static int getProtocol(String protocol) throws KSQLException {
		int comma = protocol.indexOf('.');
		try {
			int major = Integer.parseInt(protocol.substring(0, comma));
			int minor = Integer.parseInt(protocol.substring(comma + 1,
					protocol.length()));
			return getProtocol(major, minor);
		} catch (Exception ex) {
			throw new KSQLException(
					"kingbase.con.unsupportedprotocolversion",
					new String[] { protocol });
		}
	}
    
	/**
	 * Puts the major number in bits 16 to 23 and the minor in the low byte, keeping 8 bits of
	 * each: (3, 1) gives 0x30001, which is 196609.
	 */
	private static final int getProtocol(int major, int minor) {
		int protocol = (major & 0xFF) << 16;
		protocol |= (minor & 0xFF);
		return protocol;
	}
	
    /**
     * Handles an 'E' message received during protocol 3 authentication: it either retries with
     * another protocol version on a new stream or throws the server's error.
     */
    private void parseErrorMessage(String host,int port,Properties info,String database,String url, Driver this_driver,String password) 
    	throws SQLException, IOException
    {
		final int C_SYSTEMERROR = 0x43; 	/* System error indicator */
		final int C_MESSAGE = 0x4D; 	/* Error/notice message */

		final int MAX_ERRORMESSAGE_SIZE = 30000;
		StringBuffer backendError = new StringBuffer();
		String supported = null;

		// A length above 30000 is taken as a reply that is not a protocol 3 error message. The
		// stream is reopened over TCP/IP and the login is retried through openConnectionPV2 with
		// Protocols[4], the 2.0 entry.
		int msgLength = KB_Stream.ReceiveIntegerR(4);
		if (msgLength > MAX_ERRORMESSAGE_SIZE) {
			// not a protocol 3 error message: reconnect with protocol 2
			try {
				try {
					KB_Stream.close();
				} catch (Exception e) {
				}
				KB_Stream = new KB_Stream_Tcpip(host, port);
				currentVersion = Protocols[4];
			} catch (ConnectException cex) {
				throw new KSQLException("kingbase.con.refused");
			} catch (IOException e) {
				throw new KSQLException("kingbase.con.failed", e);
			}
			openConnectionPV2(host, port, info, database, url,
					this_driver, password);
			return;
		}

		int error_sequence;
		// count2 is what remains of the message after the 4-byte length; each field subtracts one
		// type byte plus the string's character count. The loop stops at the zero terminator or
		// when count2 reaches zero.
		int count2 = msgLength - 4;

		while ((error_sequence = KB_Stream.ReceiveChar()) != 0
				&& count2 > 0) {
			String str = KB_Stream.ReceiveString(encoding);
			if (str != null && str.length() > 0) {
				count2 -= 1 + str.length();
			} else {
				count2 -= 1;
			}
			// Message fields ('M') are joined into the error text, and the code field ('C') is
			// kept for the version check.
			if (error_sequence == C_MESSAGE) {
				backendError.append(str);
			} else if (error_sequence == C_SYSTEMERROR) {
				supported = str;
			}
		}

		String errorString = backendError.toString();

		// Code 08K99 with a non-empty message, while the current protocol is newer than 2.0, is
		// read as the server naming the protocol version to use. The text is cut at ':', '.' and
		// "to", and the major and minor after "to " are read from between the next '.' and ','.
		if (supported != null && errorString != null && 
                    supported.equals("08K99") && errorString.length() > 0
                    && Protocols[protocolIndex] > getProtocol(2, 0))
        	{
        		String tmp = errorString;
        		int i, j, k;
        		String serverVer, protocolVer, currentVer;
        		i = tmp.indexOf(":");
        		j = tmp.indexOf(".");
        		k = tmp.indexOf("to");
        		serverVer = tmp.substring(i + 2, j);
        		protocolVer = tmp.substring(j + 1, k);
        		currentVer = tmp.substring(k + 3);
        		j = currentVer.indexOf(".");
        		k = currentVer.indexOf(",");
        		String major_str = currentVer.substring(0, j);
        		String min_str = currentVer.substring(j + 1, k);
        		int major = Integer.parseInt(major_str);
        		int min = Integer.parseInt(min_str);
        		int newVersion = getProtocol(major, min);

        		try {
                	// The old stream is dropped and a new one of the same connection type is
                	// opened, reusing shmOption for shared memory.
                	try {
                    	KB_Stream.close();
						KB_Stream = null;
                	} catch (Exception e) {
                	}
					if(connectionType == TCP_IP)
                 		KB_Stream = new KB_Stream_Tcpip(host, port);
					else
						KB_Stream = new KB_Stream_Shm(shmOption);
						
            	} catch (ConnectException cex) {
                	throw new KSQLException("kingbase.con.refused");
            	} catch (IOException e) {
                	throw new KSQLException("kingbase.con.failed", e);
            	}
            	// When the named version is outside the range of Protocols, protocolIndex steps to
            	// the next older entry: indexes 1 and 2 retry with the protocol 3 routine, and
            	// index 3 uses the protocol 2 routine.
            	if (newVersion > Protocols[0] || newVersion < Protocols[Protocols.length - 1]) {
                	if (protocolIndex < Protocols.length) {
                    	currentVersion = Protocols[++protocolIndex];
                    	if(protocolIndex <= 2)
                        	openConnectionPV3(host, port, info, database, url,
                            		this_driver, password);
                    	else if(protocolIndex == 3)
                        	openConnectionPV2(host, port, info, database, url,
                            		this_driver, password);
                	} else {
                    	return;
                	}
            	} else {
                	// Otherwise the matching entry is the one just below the named version. For
                	// 3.1: at i = 0, 3.1 < 3.3 but not >= 3.2; at i = 1, 3.1 < 3.2 and >= 3.1, so
                	// 3.1 is used. The range check above keeps i + 1 inside the array.
                	for (i = 0; i < Protocols.length; i++) {
                    	if (newVersion < Protocols[i]
                        	&& newVersion >= Protocols[i + 1]) {
                        	currentVersion = Protocols[i + 1];
                        	openConnectionPV3(host, port, info, database, url,
                            		this_driver, password);
                    	}
                	}
            	}
        	} else {
			// Any other error ends the login: an empty message counts as an authentication
			// failure, otherwise the server text is reported.
			if (errorString.length() == 0) {
				throw new KSQLException("kingbase.con.authfail");
			} else {
				throw new KSQLException("kingbase.con.backend", errorString);
			}
		}
	}
    
    private void openConnectionPV3(String host,int port,Properties info,String database,String url, Driver this_driver,String password) 
    	throws SQLException
    {
		// Protocol Version 3.0 specific

		// 创建版本号
		KBProtocolVersionMinor = (currentVersion << 16) >> 16 & 0xFF;
		// Unpacks currentVersion: bits 16 to 23 give the major and the low byte the minor, so
		// 0x30001 gives 3 and 1 for the startup packet.
		KBProtocolVersionMajor = currentVersion >> 16 & 0xFF;

		// Type bytes of the server messages handled below; the trailing comments give their
		// characters.
		final int C_ERROR = 0x45; // E
		final int C_AUTH = 0x52; // R
		final int C_OK = 0x5a; // Z
		final int C_NOTICE = 0x4e; // N
		final int C_PARAM = 0x53; // S
		final int C_BACKENDKEY = 0x4B; // K
		final int C_SYSTEMERROR = 0x43; // C
		final int C_MESSAGE = 0x4D; // M
											   
		try
		{
        	// 读取SSL信息
			if (useSSL && connectionType == TCP_IP) //SSL支持目前只有基于TcpIp的连接
			{
				// SSL is only negotiated on TCP/IP connections, before the startup packet is sent.
				if (Driver.isDebug)
					this_driver.debug("Asking server if it supports ssl");
				// The SSL request is 8 bytes: the length 8, then the same code that the protocol 2
				// routine labels as the SSL magic number.
				KB_Stream.SendInteger(8, 4);
				KB_Stream.SendInteger(80877103, 4); 
				KB_Stream.flush();

				// One reply byte decides: 'S' upgrades the TCP stream, 'N' and anything unexpected
				// fail, and 'E' is followed by an error string.
				int server_support_ssl = KB_Stream.ReceiveChar();
				if (Driver.isDebug)
				{
					this_driver.debug(
						"Server response was (S=Yes,N=No): "
							+ (char) server_support_ssl);
					this_driver.logStream.flush();
				}
				switch (server_support_ssl)
				{
					case 'S' : //Server will accept ssl connection
						if (Driver.isDebug)
						{
							this_driver.debug("server does support ssl");
							this_driver.logStream.flush();
						}
						this_driver.makeSSL((KB_Stream_Tcpip) KB_Stream);
						break;
					case 'N' :
						throw new KSQLException(
							"kingbase.con.sslnotsupported");
					case 'E' :
						throw new KSQLException(
							"kingbase.con.misc",
							KB_Stream.ReceiveString(encoding));
					default :
						throw new KSQLException("kingbase.con.sslfail");
				}
			}
		}
		catch (IOException e)
		{
			throw new KSQLException(
				"kingbase.con.failed",
				e);
		}

		try
		{
			// Send the Startup Packet
			if (appName == null) {
				// The startup packet carries the unpacked version, the processed user and database
				// names and the auto-shutdown flag, plus the application name when AppName was
				// set.
				new StartupPacket(this.KBProtocolVersionMajor,
						this.KBProtocolVersionMinor, username, database, autoShutdown).writeTo(KB_Stream);
			} else {
				new StartupPacket(this.KBProtocolVersionMajor,
						this.KBProtocolVersionMinor, username, database, autoShutdown, appName).writeTo(KB_Stream);
			}
			KB_Stream.flush();
			// Now get the response from the backend, either an error message
			// or an authentication request
			boolean authenticated = false;
			// Loops until the server sends AUTH_REQ_OK; each request may need one password reply
			// before the next message is read.
			while (!authenticated)
			{
				switch (KB_Stream.ReceiveChar())
				{
					case C_AUTH :
						int type;
						// Two 4-byte integers follow 'R': the first is read and discarded, the
						// second is the request type.
						type = KB_Stream.ReceiveIntegerR(4);
						type = KB_Stream.ReceiveIntegerR(4);
                        String salt = null;
                        byte[] md5Salt = new byte[4];
                        // The salt must be read before the dispatch below: crypt sends 2 salt
                        // bytes and MD5 sends 4.
                        if(type == AUTH_REQ_CRYPT)
                        {
                            byte[] rst = new byte[2];
                            rst[0] = (byte) KB_Stream.ReceiveChar();
                            rst[1] = (byte) KB_Stream.ReceiveChar();
                            salt = new String(rst, 0, rst.length);

                            if (Driver.isDebug)
                            {
                                this_driver.debug("Crypt salt=" + salt);
                                this_driver.logStream.flush();
                            }
                        }

               			if(type == AUTH_REQ_MD5)
                        {
                            md5Salt[0] = (byte) KB_Stream.ReceiveChar();
                            md5Salt[1] = (byte) KB_Stream.ReceiveChar();
                            md5Salt[2] = (byte) KB_Stream.ReceiveChar();
                            md5Salt[3] = (byte) KB_Stream.ReceiveChar();
                            salt = new String(md5Salt, 0, md5Salt.length);

                			if (Driver.isDebug)
                			{
                    			this_driver.debug("MD5 salt=" + salt);
                    			this_driver.logStream.flush();
                			}
                        }

						switch (type)
						{
							case AUTH_REQ_OK :
								authenticated = true;
								break;
							case AUTH_REQ_KRB4 :
								if (Driver.isDebug)
								{
									this_driver.debug("Kingbase: KRB4");
									this_driver.logStream.flush();
								}
								throw new KSQLException("kingbase.con.kerb4");

							case AUTH_REQ_KRB5 :
								if (Driver.isDebug)
								{
									this_driver.debug("Kingbase: KRB5");
									this_driver.logStream.flush();
								}
								throw new KSQLException("kingbase.con.kerb5");

							// The password message is 'p', then a length counting itself, the
							// bytes and a terminating zero, so 5 + n: a 6-byte password gives 11.
							// The bytes use the platform default charset.
							case AUTH_REQ_PASSWORD :
								if (Driver.isDebug)
								{
									this_driver.debug("Kingbase: PASSWORD");
									this_driver.logStream.flush();
								}

								byte[] passwordBytes = password.getBytes();
								KB_Stream.SendChar('p');
								KB_Stream.SendInteger(5 + passwordBytes.length, 4);
								KB_Stream.Send(passwordBytes);
								KB_Stream.SendChar(0);
								KB_Stream.flush();
								break;

							case AUTH_REQ_CRYPT :
								if (Driver.isDebug)
								{
									this_driver.debug("Kingbase: CRYPT");
									this_driver.logStream.flush();
								}
								// Crypt answers with UnixCrypt of the password under the
								// 2-character salt, framed like the plain password.
								String crypted = UnixCrypt.crypt(salt, password);
								KB_Stream.SendChar('p');
								KB_Stream.SendInteger(5 + crypted.length(), 4);
								KB_Stream.Send(crypted.getBytes());
								KB_Stream.SendChar(0);
								KB_Stream.flush();
								break;

							case AUTH_REQ_MD5 :
								if (Driver.isDebug)
								{
									this_driver.debug("Kingbase: MD5");
									this_driver.logStream.flush();
								}

								// MD5Digest combines the user name sent in the startup packet, the
								// password and the 4-byte salt, framed the same way.
								byte[] digest = MD5Digest.encode(username, password, md5Salt);

								KB_Stream.SendChar('p');
								KB_Stream.SendInteger(5 + digest.length, 4);
								KB_Stream.Send(digest);
								KB_Stream.SendChar(0);
								KB_Stream.flush();
								break;

							case AUTH_REQ_SCM :
								if (Driver.isDebug)
								{
									this_driver.debug("Kingbase: SCM");
									this_driver.logStream.flush();
								}
								throw new KSQLException(
									"kingbase.con.scm");

							case AUTH_REQ_WINDOWS :
								if (Driver.isDebug)
								{
									this_driver.debug("Kingbase: MD5");
									this_driver.logStream.flush();
								}
								// Windows authentication is handed to WindowsAuth, which receives
								// this connection.
								WindowsAuth.windowsSendAuth(this);
								break;

							// Any request type not listed fails, and the type number is put into
							// the message.
							default :
								throw new KSQLException(
									"kingbase.con.auth",
									new Integer(type));

						}
						break;

					// parseErrorMessage may reconnect and finish the login through another open
					// routine, so returning here ends this attempt either way.
					case C_ERROR :
						parseErrorMessage(host,port,info,database,url,this_driver,password);
						return;

					default :
						// Any message other than 'R' or 'E' during authentication fails the login.
						throw new KSQLException("kingbase.con.authfail");
				}
			}

			// After authentication, messages are read until 'Z'; v collects server_version and id
			// collects client_encoding.
			String id = null;
			String v = null;
			while (true)
			{
				int beresp = KB_Stream.ReceiveChar();
				switch (beresp)
				{
					case C_ERROR :
						// The error fields are read with the same length accounting as in
						// parseErrorMessage; the stream is closed and nulled before throwing, so
						// the connection counts as closed.
						StringBuffer errorMsg = new StringBuffer();
						int l_elen = KB_Stream.ReceiveIntegerR(4);
						int l_elen2 = l_elen - 4;
						String l_errorStatus = "";
						
						while ((beresp = KB_Stream.ReceiveChar()) != 0 && l_elen2 > 0)
						{
							String tmpKey = KB_Stream.ReceiveString(encoding);
							if (tmpKey != null && tmpKey.length()>0){
								l_elen2 -= (1 + tmpKey.length());
							}else{
								l_elen2 -= 1;
							}

							if (beresp == C_MESSAGE)
								errorMsg.append(tmpKey);
							else if (beresp == C_SYSTEMERROR)
								l_errorStatus = tmpKey;
						}
						try{
							KB_Stream.close();
							KB_Stream = null;
						}catch(Exception e){
						}
						throw new KSQLException(
								"kingbase.con.backend", (errorMsg == null) ? ""
										: errorMsg.toString());

					case C_NOTICE :
						// The notice body is its length minus the 4 length bytes, decoded with the
						// current encoding and chained as a warning.
						beresp = KB_Stream.ReceiveIntegerR(4);
						addWarning(encoding.decode(KB_Stream.Receive(beresp - 4)));
						break;
					case C_PARAM :
						// Parameter names and values are read with the default encoding because
						// the client encoding is not settled yet. The four size parameters must be
						// present as numbers: a null value throws, and a non-numeric one throws
						// NumberFormatException.
						beresp = KB_Stream.ReceiveIntegerR(4);
						String name = KB_Stream.ReceiveString(Encoding.defaultEncoding());
						String value = KB_Stream.ReceiveString(Encoding.defaultEncoding());
						if ( name.equals("server_version"))
							v = value;
						else if (name.equals("client_encoding"))
							id = value;
						else if (name.equals("server_encoding"))
							serverEncoding = value;
						else if (name.equals("size_bits")) {
							if (value != null) {
								size_bits = Integer.parseInt(value);
							} else {
								throw new KSQLException("kingbase.con.incompatible");
							}
						}else if (name.equals("oid_bits")) {
							if (value != null) {
								oid_bits = Integer.parseInt(value);
							} else {
								throw new KSQLException("kingbase.con.incompatible");
							}
						}else if (name.equals("xid_bits")) {
							if (value != null) {
								xid_bits = Integer.parseInt(value);
							} else {
								throw new KSQLException("kingbase.con.incompatible");
							}
						}else if (name.equals("varhdrsz")) {
							if (value != null) {
								varhdrsz = Integer.parseInt(value);
							} else {
								throw new KSQLException("kingbase.con.incompatible");
							}
						} 
						break;
					case C_BACKENDKEY :
						// The backend key message must have length 12, which is 4 length bytes,
						// the process id and the key. Both are kept for cancelQuery, and a TCP
						// stream is also given the pid.
						if (KB_Stream.ReceiveIntegerR(4) != 12)
							throw new KSQLException("kingbase.con.setup");
						pid = KB_Stream.ReceiveIntegerR(4);
						if(KB_Stream instanceof KB_Stream_Tcpip)
							((KB_Stream_Tcpip) KB_Stream).setPID(pid);
						ckey = KB_Stream.ReceiveIntegerR(4);
						break;
					case C_OK :
						// Ready-for-query must have length 5, the 4 length bytes plus one
						// transaction-status byte; the status is read so the stream stays in step.
						char k = 'Z';
						// read in the ready for query/transaction state
						if (KB_Stream.ReceiveIntegerR(4) != 5)
							throw new KSQLException("kingbase.con.setup");
						k = (char) KB_Stream.ReceiveChar(); // transaction status
					
						// Falls back to asking for version() when the server sent no
						// server_version parameter.
						if (v == null)
						{
							BaseResultSet rs = execSQL("select version(), case when sys_encoding_to_char(1) = 'SQL_ASCII' then 'UNKNOWN' else getdatabaseencoding() end;");
							if (!rs.next())
							{
								throw new KSQLException("kingbase.con.failed", "failed getting backend encoding");
							}
						
							v = rs.getString(1);
							rs.close();
						}
						// The version string is split on '.' into major, minor and patch, so it
						// needs at least three parts. "7.1.2" gives getDatabaseVersion 70102, the
						// highest value accepted.
						dbVersionNumber = extractVersionNumber(v);			
						StringTokenizer st = new StringTokenizer(dbVersionNumber, ".");
						String[] tokens = new String[st.countTokens()];
						int count2 = 0;
						while (st.hasMoreTokens())
						{
							tokens[count2] = st.nextToken();
							count2++;
						}
						databaseMajorVersion = Integer.parseInt(tokens[0]);
						databaseMinorVersion = Integer.parseInt(tokens[1]);
						patch = Integer.parseInt(tokens[2]);	
						if (getDatabaseVersion() > 70102)
						{
							throw new KSQLException("kingbase.con.unsupportedversion",databaseMajorVersion+"."+databaseMinorVersion+"."+patch);	
						}

						// For 4.1.0 and any 5.0.x, entries 1 and 6 of the type info array get a
						// single quote as their literal prefix.
						if ((databaseMajorVersion == 4 && databaseMinorVersion == 1 && patch == 0)
                        				|| (databaseMajorVersion == 5 && databaseMinorVersion == 0))
						{
							KBTypeInfo.getAllTypeInfo()[1].setLiteralPrefix("'");
							KBTypeInfo.getAllTypeInfo()[6].setLiteralPrefix("'");
						}
						// Dates are switched to ISO style for every connection before any other
						// session setup.
						execSQL("set datestyle to 'ISO';");	
						
						//UseCompress
						if(useCompress){
							// The compression setting goes to the server first, then the TCP
							// stream is switched to compression with the same level and encryption
							// flag. An SQLException naming COMM_COMPRESS_ENCRYPT is reported as a
							// bad UseCompress argument; other SQL errors are ignored here.
							try{
								execSQL("set comm_compress_encrypt="+comm_Compress_Encrypt+";");
								if(KB_Stream instanceof KB_Stream_Tcpip ){
									((KB_Stream_Tcpip)KB_Stream).setUseCompress(useCompress);
									((KB_Stream_Tcpip)KB_Stream).setZipLevel(zipLevel);
									((KB_Stream_Tcpip)KB_Stream).setZipEncrypt(zipEncrypt); 
								}
							}catch (SQLException se){
								if(se.getMessage().indexOf("COMM_COMPRESS_ENCRYPT") != -1)
									throw new KSQLException("kingbase.con.arg", "UseCompress");
							}
							
						}
						

						// Without a ClientEncoding property the JVM file.encoding decides both the
						// name sent to the server and the local Encoding object.
						if(this.clientEncoding ==null){
							String file_encoding = System.getProperty("file.encoding");
				            this.clientEncoding = Encoding.getDatabaseEncoding(file_encoding);
				            this.encoding = Encoding.getEncoding(null, file_encoding); 
						}else{
				            this.encoding = Encoding.getEncoding(clientEncoding, null); 
						}
						
						// set client_encoding is only sent when the wanted name differs from what
						// the server reported; if the server sent none, id is null and the command
						// is always sent. Backslashes and quotes are doubled inside the literal.
						if (!clientEncoding.equals(id)) {
				            execSQL("set client_encoding = '"
				            		+ this.clientEncoding.replace("\\", "\\\\").replace("'", "''") + "'");
				        }

						// The server encoding is queried only when the startup parameters did not
						// include it.
						if (this.serverEncoding == null) {
							BaseResultSet rset = execSQL("show server_encoding"); 
							rset.next(); 
							serverEncoding = rset.getString(1);
							rset.close();
						}

						// From version 60103 on, the server's component table can veto client
						// result caching: a false value turns isSaveResultSet off even when
						// UseResultSetCache asked for it.
						if (getDatabaseVersion() >= 60103) {
							BaseResultSet rs = execSQL("select IS_SUPPORT from sys_component where COMPONENT_NAME='CLIENT_QUERY_CACHE'");
							rs.next();
							if(rs.getBoolean(1) == false)
								isSaveResultSet = false;
							rs.close();
						}

						// Versions from 50100 read implicit_savepoint, older ones
						// enable_savepoint. No row or any SQLException means savepoints are off,
						// while a value other than on or off leaves the current setting unchanged.
						try{
							String sql = null;
							if(getDatabaseVersion()>=50100) 
								sql = "show implicit_savepoint";
							else 
								sql = "show enable_savepoint;";	
							BaseResultSet rset = execSQL(sql);
							if(!rset.next()){
								this.setEnableSavepoint(false);
							}
							else{
								String m_savepoint = rset.getString(1);
								if (m_savepoint.equalsIgnoreCase("on")) {
									this.setEnableSavepoint(true);
								} else if (m_savepoint.equalsIgnoreCase("off")) {
									this.setEnableSavepoint(false);
								}
							}
							rset.close();
						}catch(SQLException e){
							this.setEnableSavepoint(false);
						}

						// The schema is quoted the same way as the client encoding above.
						if(defaultSchema != null){
							execSQL("set search_path = '"
									+ defaultSchema.replace("\\", "\\\\").replace("'", "''") + "'");
						}

						// The object-type registry is filled and the status set to OK only after
						// every setup query has succeeded.
						this.initObjectTypes();
						SYS_STATUS = CONNECTION_OK;	
						if (Driver.isDebug)
						{
							this_driver.debug("Using Protocol Version " + KBProtocolVersionMajor+"."+KBProtocolVersionMinor);
							this_driver.logStream.flush();
						}
						return;
					// Any other message type before ready-for-query is a setup error.
					default :
						if (Driver.isDebug)
						{
							this_driver.debug(
								"invalid state="
									+ (char) beresp);
							this_driver.logStream.flush();
						}
						throw new KSQLException("kingbase.con.setup");
				}
			}
		}
		catch (IOException ioe)
		{
			// I/O failures anywhere in the startup are wrapped as a failed connection.
			throw new KSQLException(
				"kingbase.con.failed",
				ioe);
		}
	}
    
    /**
     * Compares the 32-bit width built into the driver with the size_bits the server reported.
     */
    private void checkCompatibility() throws KSQLException {
		if (jdbc_size_bits != size_bits)
			throw new KSQLException("kingbase.con.incompatible");
    }
    
    private void openConnectionPV2(String host,int port,Properties info,String database,String url, Driver this_driver,String password) 
    	throws SQLException
    {
		// Protocol Version 2.0 specific
		KBProtocolVersionMinor = (currentVersion << 16) >> 16 & 0xFF;
		// Same unpacking of currentVersion as in the protocol 3 routine.
		KBProtocolVersionMajor = currentVersion >> 16 & 0xFF;

		try
		{
			// Unlike the protocol 3 routine, the SSL request is sent whatever the connection type;
			// only the upgrade itself requires a TCP stream, and on 'S' over shared memory the
			// login continues without SSL.
			if (useSSL)
			{
				if (Driver.isDebug)
				{
					this_driver.debug("Asking server if it supports ssl");
					this_driver.logStream.flush();
				}
				KB_Stream.SendInteger(8, 4);
				KB_Stream.SendInteger(80877103, 4); // SSL Magic number
				KB_Stream.flush();

				int server_support_ssl = KB_Stream.ReceiveChar();
				if (Driver.isDebug)
				{
					this_driver.debug(
						"Server response was (S=Yes,N=No): "
							+ (char) server_support_ssl);
					this_driver.logStream.flush();
				}
				switch (server_support_ssl)
				{
					case 'S': //Server will accept ssl conntion
						if (Driver.isDebug){
							this_driver.debug("server does support ssl");
							this_driver.logStream.flush();
						}
						if (connectionType == TCP_IP && KB_Stream instanceof KB_Stream_Tcpip)
							this_driver.makeSSL((KB_Stream_Tcpip) KB_Stream);
						break;
					case 'N':
							throw new KSQLException("kingbase.con.sslnotsupported");
					case 'E':
							throw new KSQLException(
								"kingbase.con.misc",
								KB_Stream.ReceiveString(encoding));
					default:
							throw new KSQLException("kingbase.con.sslfail");
				}
			}
		}
		catch (IOException e)
		{
			throw new KSQLException(
				"kingbase.con.failed",
				e);
		}

		try
		{
			// Send the Startup Packet
			new StartupPacket(this.KBProtocolVersionMajor,
					this.KBProtocolVersionMinor, username, database).writeTo(KB_Stream);
			// This startup packet carries neither the auto-shutdown flag nor the application name.
			KB_Stream.flush();
			// Wait for authentication req response
			boolean authenticated = false;
			// In this protocol an 'R' message holds just one 4-byte request type, and only the
			// plain, crypt and MD5 password methods are answered.
			while (!authenticated)
			{
				int response = KB_Stream.ReceiveChar();
				switch (response)
				{
					case 'R' :
						int areq = KB_Stream.ReceiveIntegerR(4);
                        String salt = null;
                        byte[] md5Salt = new byte[4];
                        if(areq == AUTH_REQ_CRYPT)
                        {
                            byte[] rst = new byte[2];
                            rst[0] = (byte) KB_Stream.ReceiveChar();
                            rst[1] = (byte) KB_Stream.ReceiveChar();
                            salt = new String(rst, 0, rst.length);

                            if (Driver.isDebug)
                            {
                                this_driver.debug("Crypt salt=" + salt);
                                this_driver.logStream.flush();
                            }
                        }

                        if(areq == AUTH_REQ_MD5)
                        {
                            md5Salt[0] = (byte) KB_Stream.ReceiveChar();
                            md5Salt[1] = (byte) KB_Stream.ReceiveChar();
                            md5Salt[2] = (byte) KB_Stream.ReceiveChar();
                            md5Salt[3] = (byte) KB_Stream.ReceiveChar();
                            salt = new String(md5Salt, 0, md5Salt.length);

                            if (Driver.isDebug)
                            {
                                this_driver.debug("MD5 salt=" + salt);
                                this_driver.logStream.flush();
                            }
                        }

						switch (areq)
						{
							case AUTH_REQ_OK :
								authenticated = true;
								break;
							case AUTH_REQ_KRB4 :
								if (Driver.isDebug)
								{
									this_driver.debug("Kingbase: KRB4");
									this_driver.logStream.flush();
								}
								throw new KSQLException(
									"kingbase.con.kerb4");

							case AUTH_REQ_KRB5 :
								if (Driver.isDebug)
								{
									this_driver.debug("Kingbase: KRB5");
								}
								throw new KSQLException(
									"kingbase.con.kerb5");

							case AUTH_REQ_PASSWORD :
								if (Driver.isDebug)
								{
									this_driver.debug("Kingbase: PASSWORD");
								}

								byte[] passwordBytes = password.getBytes();
								// Protocol 2 password replies have no 'p' type byte: only the
								// length 5 + n, the bytes and a single zero byte.
								KB_Stream.SendInteger(5 + passwordBytes.length, 4);
								KB_Stream.Send(passwordBytes);
								KB_Stream.SendInteger(0, 1);
								KB_Stream.flush();
								break;

							case AUTH_REQ_CRYPT :
								{
									if (Driver.isDebug)
									{
										this_driver.debug("Kingbase: CRYPT");
									}
									String crypted =
										UnixCrypt.crypt(salt, password);
									KB_Stream.SendInteger(5 + crypted.length(), 4);
									KB_Stream.Send(crypted.getBytes());
									KB_Stream.SendInteger(0, 1);
									KB_Stream.flush();
									break;
								}
								case AUTH_REQ_MD5 :
								if (Driver.isDebug)
								{
									this_driver.debug("Kingbase: MD5");
								}

								byte[] digest = MD5Digest.encode(username, password, md5Salt);

								KB_Stream.SendInteger(5 + digest.length, 4);
								KB_Stream.Send(digest);
								KB_Stream.SendInteger(0, 1);
								KB_Stream.flush();
								break;

							default :
								throw new KSQLException(
									"kingbase.con.auth",
									new Integer(areq));

						}
						break;

					case 'E' :
						// In this protocol an 'E' during authentication is a plain string.
						String errorMsg = KB_Stream.ReceiveString(encoding);
						throw new KSQLException(
							"kingbase.con.misc",
							errorMsg);

					default :
						throw new KSQLException("kingbase.con.authfail");
				}
			}

			// handle authentication OK, changing to ready state

			int c = 0;
			// Notices are chained until the first other message, which must be the backend key
			// ('K'); an error throws and anything else is a setup error.
			do {
				c = KB_Stream.ReceiveChar();
				switch (c)
				{
					case 'E' :
						StringBuffer errorMsg = new StringBuffer();
						int l_elen2 = KB_Stream.ReceiveIntegerR(4) - 4;
						int field;
						while ((field = KB_Stream.ReceiveChar()) != 0 && l_elen2 > 0)
						{
							String tmpKey = KB_Stream.ReceiveString(encoding);
							if (tmpKey != null && tmpKey.length() > 0)
								l_elen2 -= (1 + tmpKey.length());
							else
								l_elen2 -= 1;

							if (field == 'M')
								errorMsg.append(tmpKey);
						}
						try{
							KB_Stream.close();
							KB_Stream = null;
						}catch(Exception e){
						}
						throw new KSQLException(
								"kingbase.con.backend", (errorMsg == null) ? ""
										: errorMsg.toString());
					case 'K' :
						pid = KB_Stream.ReceiveIntegerR(4);
						ckey = KB_Stream.ReceiveIntegerR(4);
						break;
					case 'N' :
						addWarning(KB_Stream.ReceiveString(encoding));
						break;
					default :
						throw new KSQLException("kingbase.con.setup");
				}
			} while (c == 'N');

			// Then errors and notices are handled until 'Z'; nothing is read after the 'Z' byte
			// itself.
			while ((c = KB_Stream.ReceiveChar()) != 'Z')
			{
				switch (c)
				{
					case 'E' :
						StringBuffer errorMsg = new StringBuffer();
						int l_elen2 = KB_Stream.ReceiveIntegerR(4) - 4;
						int field;
						while ((field = KB_Stream.ReceiveChar()) != 0 && l_elen2 > 0)
						{
							String tmpKey = KB_Stream.ReceiveString(encoding);
							if (tmpKey != null && tmpKey.length() > 0)
								l_elen2 -= (1 + tmpKey.length());
							else
								l_elen2 -= 1;

							if (field == 'M')
								errorMsg.append(tmpKey);
						}
						try{
							KB_Stream.close();
							KB_Stream = null;
						}catch(Exception e){
						}
						throw new KSQLException(
								"kingbase.con.backend", (errorMsg == null) ? ""
										: errorMsg.toString());
					case 'N' :
						addWarning(KB_Stream.ReceiveString(encoding));
						break;
					default :
						throw new KSQLException("kingbase.con.setup");
				}
			}

			String beresp = null;
			// One round trip sets ISO dates and returns the version and the database encoding,
			// with an SQL_ASCII database reported as GBK.
			BaseResultSet res = execSQL("set datestyle to 'ISO'; select version(), case when sys_encoding_to_char(1) = 'SQL_ASCII' then 'GBK' else getdatabaseencoding() end;");
			if (!res.next())
				throw new KSQLException("kingbase.con.failed","failed getting backend encoding");
			// Column 1 holds the version; column 2 and the charSet property, read under that exact
			// key, choose the Encoding right after.
			beresp = res.getString(1);

			//set Version
			dbVersionNumber = extractVersionNumber(beresp);
			// Major and minor are taken from fixed positions 0 and 2, so "4.1.0" gives 4 and 1;
			// only single-digit parts are read correctly, and patch is not set.
			databaseMajorVersion = Integer.parseInt(dbVersionNumber.substring(0,1));
			databaseMinorVersion = Integer.parseInt(dbVersionNumber.substring(2,3));

			// choose the client-side encoding from the server encoding
			encoding = Encoding.getEncoding(res.getString(2), info.getProperty("charSet"));
	
			// If the server session has autocommit off, it is switched on and committed, so it
			// agrees with the driver's autoCommit default of true.
			BaseResultSet rs = execSQL(" show autocommit"); 
			if (!rs.next())
				throw new KSQLException("kingbase.con.failed2");
			String tmp =  rs.getString(1);
			if(tmp.equals("off")) {
				execSQL("set autocommit = on; commit;");
			}

			this.initObjectTypes();
			SYS_STATUS = CONNECTION_OK;
			
			if (Driver.isDebug)
			{
				this_driver.debug("Using Protocol Version " + KBProtocolVersionMajor+"."+KBProtocolVersionMinor);
			}
			return;
		}
		catch (IOException ioe)
		{
			throw new KSQLException(
				"kingbase.con.failed",
				ioe);
		}
	}
	
	public Driver getDriver()
	{
		return this_driver;
	}

    /**
     * Appends a server warning to the warning chain of this connection.
     */
    public void addWarning(String msg)
    {
        // Each server warning gets SQLState 01000 and a server prefix; SQLWarning.setNextWarning
        // appends to the end of the chain that starts at firstWarning.
        if (firstWarning != null)
        {
            firstWarning.setNextWarning(new SQLWarning("[KingbaseES Server]"+msg, "01000"));
        }
        else
        {
            firstWarning = new SQLWarning("[KingbaseES Server]"+msg, "01000");
        }
    }

    /**
     * Executes an internal SQL command on this connection.
     */
    public BaseResultSet execSQL(String sql) throws SQLException {
		// Each call creates a new base statement and runs one SQL string with no bind parameters;
		// the string may hold several commands separated by semicolons.
		Object[] bindParameterList = new Object[0];
		BaseStatement stmt = createBaseStatement();

		return QueryExecutor.execute(new String[]{sql},
                                bindParameterList,
                                new boolean[0],
                                stmt);
	}

    /**
     * The cursor name we are using
     */
    private String cursor = null;

    public void setCursorName(String cursor) throws SQLException
    {
        // Only stored; nothing is sent to the server.
        this.cursor = cursor;
    }

    /**
     * @return the cursor name we are using
     */
    public String getCursorName() throws SQLException
    {
        return cursor;
    }

    /**
     * @return the URL this connection was opened with
     */
    public String getURL() throws SQLException
    {
        return this_url;
    }

    /**
     * get the current User Name.
     */
    public String getUserName() throws SQLException
    {
        return SYS_USER;
    }

    /**
     * This method returns the Encoding instance for this connection
     */
    public Encoding getEncoding() throws SQLException
    {
        return encoding;
    }


    /**
     * 提供Fastpath调用
     */
    private Fastpath fastpath = null;
    public Fastpath getFastpathAPI() throws SQLException
    {
        // Created on first use with the stream present at that moment, then reused.
        if (fastpath == null)
            fastpath = new Fastpath(this, KB_Stream);
        return fastpath;
    }


    /**
     * 提供Largeobject调用
     */
    private LargeObjectManager largeobject = null;
    public LargeObjectManager getLargeObjectAPI() throws SQLException
    {
        // Created on first use and reused for the life of the connection.
        if (largeobject == null)
            largeobject = new LargeObjectManager(this);
        return largeobject;
    }


    /**
     * Creates an object of the class registered for the given type name
     * and initializes it with the given value.
     */
    private Hashtable objectTypes = new Hashtable();
    public Object getObject(String type, String value) throws SQLException
    {
        // Any type-map entry for this name makes the call fail as not implemented, before the
        // registry is consulted.
        if (typemap != null)
        {
            SQLData d = (SQLData) typemap.get(type);
            if (d != null)
            {
                throw Driver.notImplemented();
            }
        }

        try
        {
	        // the server's type names are upper case, the keys of defaultObjectTypes lower case
	        Object o = objectTypes.get(type.toLowerCase());
	        // A registered class name is instantiated by reflection and given the type and raw
	        // value. An unregistered type returns null, and reflection failures are wrapped with
	        // the type name.
	        if (o != null && o instanceof String)
	        {
	            KBobject obj = (KBobject) Class.forName((String) o).newInstance();
	            obj.setType(type);
	            obj.setValue(value);
	            return obj;
	        }
	    }
	    catch (SQLException sqlEx) {
            sqlEx.fillInStackTrace();
            throw sqlEx;
        }
        catch (Exception e)
        {
				throw new KSQLException("kingbase.con.creobj",type,e);
        }
        return null;
    }

    public void addDataType(String type, String name)
    {
        // Keys are lower-cased so lookups in getObject match; registering an existing type
        // replaces its class name.
        objectTypes.put(type.toLowerCase(), name);
    }

    /**
     * Default pairs of type name and class name that initObjectTypes loads at the end of each
     * successful login.
     */
    private static final String[][] defaultObjectTypes =
    { {
        "box",
            "com.mirozo.geometric.SYSbox"}
    , {
            "circle",
            "com.mirozo.geometric.SYScircle"}
    , {
            "line",
            "com.mirozo.geometric.SYSline"}
    , {
            "lseg",
            "com.mirozo.geometric.SYSlseg"}
    , {
            "path",
            "com.mirozo.geometric.SYSpath"}
    , {
            "point",
            "com.mirozo.geometric.SYSpoint"}
    , {
            "polygon",
            "com.mirozo.geometric.SYSpolygon"}
     , {
             "money",
             "com.mirozo.util.SYSmoney"}

	};


    private void initObjectTypes()
    {
        for (int i = 0; i < defaultObjectTypes.length; i++)
            objectTypes.put(defaultObjectTypes[i][0], defaultObjectTypes[i][1]);
    }

    /**
    * Ends an open transaction and closes the connection to the server.
    */
    public synchronized void close() throws SQLException
    {
		// An open transaction is ended first: committed under autocommit, rolled back otherwise.
		if (getIsBegin()){
			if(getAutoCommit())
				execSQL( "commit;");
			else
				execSQL( "rollback;");
		}

		// Clearing the registry means getObject and addDataType cannot be used on a closed
		// connection.
		if (objectTypes!=null)
        	{
           		objectTypes.clear();
           		objectTypes = null;
        	}
         
        	// The choice follows the database major version, not the protocol version: 4 and above
        	// send the protocol 3 terminate message.
        	if(getDatabaseMajorVersion()>=4)
           		closePV3();
        	else
            		closePV2();
		
		if(Driver.isDebug)
			this_driver.logStream.flush();
	}
	
   private void closePV3() throws SQLException{
   	// The protocol 3 terminate message is 'X' plus a length of 4. The stream is closed even if
   	// sending fails and the field is always nulled, so isClosed without CheckConnection then
   	// reports true; I/O errors are swallowed.
   	if (KB_Stream != null){
            try{
                // send the termination message
                try{
                    KB_Stream.SendChar('X');   
                    KB_Stream.SendInteger(4, 4);
                    KB_Stream.flush();
                }
                finally{
                    KB_Stream.close();
                }
            }
            catch (IOException e){
            	return;
            }
            finally{
            	KB_Stream = null;
            }
        }
	}
		
	private void closePV2() throws SQLException{
		// Protocol 2 terminates with a bare 'X'; closing and nulling work as in closePV3.
		if (KB_Stream != null){
            try{
                // send the termination message
                try{
                    KB_Stream.SendChar('X');
                    KB_Stream.flush();
                }
                finally{
                    KB_Stream.close();
                }
            }
            catch (IOException e){
            	return;
            }
            finally{
            	KB_Stream = null;
            }
        }
	}
		
    /**
     * Returns the SQL with its escapes processed, as a statement of this connection would run it.
     */
    public String nativeSQL(String sql) throws SQLException
    {
        // Runs the escape processing of a fresh base statement over the text without executing it.
        return ((AbstractJdbc2Statement) createBaseStatement()).replaceProcessing(sql);
    }


    public SQLWarning getWarnings() throws SQLException
    {
        return firstWarning;
    }

    public void clearWarnings() throws SQLException
    {
        firstWarning = null;
    }

    public void setReadOnly(boolean readOnly) throws SQLException
    {
        // Only recorded locally; no command is sent to the server.
        this.readOnly = readOnly;
    }

    public boolean isReadOnly() throws SQLException
    {
        return readOnly;
    }


    /**
     * Both the autocommit switch and commit choose between two implementations by the database
     * major version.
     */
    public void setAutoCommit(boolean autoCommit) throws SQLException {
		if(getDatabaseMajorVersion()>=4)
			setAutoCommitV4(autoCommit);
		else
			setAutoCommitV3(autoCommit);
	}
	
    public void setAutoCommitV4(boolean autoCommit) throws SQLException
    {
		// For version 4 and above autocommit is tracked on the client: an open transaction is
		// committed before the mode changes, and nothing else is sent.
		if (this.autoCommit == autoCommit)
			return;
		
		if(getIsBegin())
			this.execSQL( "commit;");
	
		this.autoCommit = autoCommit;
    }
	
	public void setAutoCommitV3(boolean autoCommit) throws SQLException
    {
		// Older servers hold autocommit in the session: every tracked statement's result is closed
		// first, then enabling commits and turns the setting on, while disabling turns it off and
		// reapplies the isolation level.
		if (this.autoCommit == autoCommit)
			return;
		for (int i = 0; i < stmts.size(); i++)
		{
		  	if (((AbstractJdbc2Statement) stmts.elementAt(i)).result != null)
		  		((AbstractJdbc2Statement) stmts.elementAt(i)).result.close();
		}
		if (autoCommit)
		   	execSQL( "select 1; commit; set autocommit = on;");
		else{
			execSQL( "set autocommit = off; " 
					+ getIsolationLevelSQL());
		}
		this.autoCommit = autoCommit;
    }
	
    public boolean getAutoCommit() throws SQLException
    {
        return autoCommit;
    }


    /**
     * commit is a no-op under autocommit only for version 4 and above.
     */
    public void commit() throws SQLException {
		if(getDatabaseMajorVersion()>=4)
			commitSV4();
		else
			commitSV3();
	}
	/**
	 * Closes every statement's result, commits, and reapplies the isolation level for the next
	 * transaction.
	 */
	private void commitSV3() throws SQLException{
		for (int i = 0; i < stmts.size(); i++)
		{
			if (((AbstractJdbc2Statement) stmts.elementAt(i)).result != null)
				((AbstractJdbc2Statement) stmts.elementAt(i)).result.close();
		}

		this.execSQL( "commit; " 
					+ getIsolationLevelSQL());
	}
	private void commitSV4() throws SQLException{
		if (autoCommit)
			return;
		// Commits and immediately begins a new transaction with the chosen isolation level, so a
		// transaction stays open between commits.
		this.execSQL( "commit;"+"begin;" 
					+ getIsolationLevelSQL());
	}

    public void rollback() throws SQLException
    {
        // Nothing is rolled back under autocommit or when no transaction has begun.
        if (autoCommit)
            return;

		if(getIsBegin())
			this.execSQL( "rollback;");
		
	}

    /**
     * 连接的隔离等级
     */
    public int getTransactionIsolation() throws SQLException
    {
		// Asks the server for the level and matches substrings of the upper-cased answer; no row
		// or an unknown text gives READ COMMITTED.
		String sql;
		
		sql = "show transaction isolation level";

		BaseResultSet rs = this.execSQL( sql);
		String level = null;

		if (rs.next())
			level = rs.getString(1);
		rs.close();

		if (level != null) {
			level = level.toUpperCase();
			if (level.indexOf("READ COMMITTED") != -1)
				return Connection.TRANSACTION_READ_COMMITTED;
			if (level.indexOf("READ UNCOMMITTED") != -1)
				return Connection.TRANSACTION_READ_UNCOMMITTED;
			if (level.indexOf("REPEATABLE READ") != -1)
				return Connection.TRANSACTION_REPEATABLE_READ;
			if (level.indexOf("SERIALIZABLE") != -1)
				return Connection.TRANSACTION_SERIALIZABLE;
		}
		return Connection.TRANSACTION_READ_COMMITTED;

    }


    /**
     * The driver's record of the level, used by getIsolationLevelSQL when commits start a new
     * transaction.
     */
    private int isolationLevel = Connection.TRANSACTION_READ_COMMITTED;

    public void setTransactionIsolation(int level) throws SQLException
    {
		// The new level is stored first and restored only when it is rejected. READ UNCOMMITTED
		// and REPEATABLE READ need database version 40103 or later: 4.1.2 gives 40102 and is
		// refused.
		int previousLevel = isolationLevel;
		isolationLevel = level;
		String levelStr = "SET SESSION CHARACTERISTICS AS TRANSACTION ISOLATION LEVEL ";
		String isolationLevelSQL;
		switch (level)
		{
			case Connection.TRANSACTION_READ_COMMITTED:
				isolationLevelSQL = levelStr+"READ COMMITTED";
				this.execSQL( isolationLevelSQL);
				return;

			case Connection.TRANSACTION_SERIALIZABLE:
				isolationLevelSQL = levelStr+"SERIALIZABLE";
				this.execSQL( isolationLevelSQL);
				return;

			case Connection.TRANSACTION_READ_UNCOMMITTED:
				if(getDatabaseVersion()<40103) break;
				isolationLevelSQL = levelStr+"READ UNCOMMITTED";
				this.execSQL( isolationLevelSQL);
				return;

			case Connection.TRANSACTION_REPEATABLE_READ:
				if(getDatabaseVersion()<40103) break;
				isolationLevelSQL = levelStr+"REPEATABLE READ";
				this.execSQL( isolationLevelSQL);
				return;

			default:
				break;
		}
		isolationLevel = previousLevel;
		throw new KSQLException("kingbase.con.isolevel");
    }


    protected String getIsolationLevelSQL() throws SQLException
    {
        // Builds the per-transaction form of the command; a level outside the four JDBC constants
        // throws.
        StringBuffer isolationLevelStr = new StringBuffer("SET TRANSACTION ISOLATION LEVEL");

        switch (isolationLevel)
        {
            case Connection.TRANSACTION_READ_COMMITTED:
                isolationLevelStr.append(" READ COMMITTED");
                break;

            case Connection.TRANSACTION_SERIALIZABLE:
                isolationLevelStr.append(" SERIALIZABLE");
                break;

            case Connection.TRANSACTION_READ_UNCOMMITTED:
                isolationLevelStr.append(" READ UNCOMMITTED");
                break;

            case Connection.TRANSACTION_REPEATABLE_READ:
                isolationLevelStr.append(" REPEATABLE READ");
                break;

            default:
                throw new KSQLException("kingbase.con.isolevel",new Integer(isolationLevel));
        }

			return isolationLevelStr.toString();
    }

    /**
     * Catalogs cannot be changed, so the call is ignored.
     */
    public void setCatalog(String catalog) throws SQLException
    {
        //no-op
    }

    public String getCatalog() throws SQLException
    {
        // Returns the database name as given to openConnection, quotes included.
        return SYS_DATABASE;
    }

    /**
    * Overides finalize(). If called, it closes the connection.
    * This cleans up any resources that may have been missed.
    */
    public void finalize() throws Throwable
    {
	// With CheckConnection set, isClosed runs a query here before deciding whether to close.
	if (!isClosed())
	{
	    close();
	}
	super.finalize();
    }

    private static String extractVersionNumber(String version)
    {
        // Returns the first whitespace token, or the second when the first equals the literal
        // checked here ignoring case; "7.1.2 build" gives "7.1.2".
        StringTokenizer vTokens = new StringTokenizer(version);
        String firstToken = vTokens.nextToken();
        if (!firstToken.equalsIgnoreCase("kingbase"))
            return firstToken;
        else
            return vTokens.nextToken();
    }

    private static int integerPart(String dirtyString)
    {
        // Returns the first run of digits: "v12beta" gives 12, and text without digits gives 0.
        int start = 0, end = 0;
        for (; start < dirtyString.length() && !Character.isDigit(dirtyString.charAt(start)); ++start)
            ;

        for (end = start; end < dirtyString.length() && Character.isDigit(dirtyString.charAt(end)); ++end)
            ;

        if (start == end)
            return 0;

        return Integer.parseInt(dirtyString.substring(start, end));
    }


	/**
	 * Cache of type oid to java.sql.Types code.
	 */
	private static Hashtable sqlTypeCache = new Hashtable();
	
	/**
	 * Cache of type oid to type name.
	 */
	private static Hashtable sysTypeCache = new Hashtable();
	
	/**
	 * Static map from exact type name to oid, filled by getPGType(String); the lookup is
	 * case-sensitive.
	 */
	private static Hashtable typeOidCache = new Hashtable();


    public int getSQLType(Oid oid) throws SQLException
    {
        // Both caches are static and shared by every connection. A cached name without a cached
        // code has its code derived from the name.
        Integer i = (Integer) sqlTypeCache.get(oid);
		String tN = (String) sysTypeCache.get(oid);
		
		if ((i==null) && (tN != null)) {
			i = new Integer(getSQLType(tN));
        	sqlTypeCache.put(oid, i);
			sysTypeCache.put(oid, tN);
		}
         
        // Otherwise the name is opaque when oid.compareTo(0) holds, else it is read from sys_type
        // and must come back as exactly one row. "unknown" is mapped to TEXT, and name and code
        // are cached together.
        if (i == null)
        {
			if(oid.compareTo(0)){
				tN = "opaque";
			}
			else{
	            BaseResultSet rs = execSQL("SELECT typname FROM sys_catalog.sys_type WHERE oid = " + oid);
	            if (rs.getColumnCount() != 1 || rs.getTupleCount() != 1)
	                throw new KSQLException("kingbase.unexpected");
	            rs.next();
	            tN = rs.getString(1);
	            if (tN.equalsIgnoreCase("unknown"))
	                tN = "TEXT";
				rs.close();
			}	
             
            i = new Integer(getSQLType(tN));
            sqlTypeCache.put(oid, i);
            sysTypeCache.put(oid, tN);
        }
        return i.intValue();
    }
	
    public Oid getPGType(String typeName) throws SQLException
    {
       	// A null name returns null. Otherwise the oid is looked up once with the name quoted, must
       	// be a single row, and is cached.
       	Oid o = null;
       	if (typeName!=null) {
			o = (Oid)typeOidCache.get(typeName);
		   	if (o == null) {
				BaseResultSet rs = execSQL("SELECT oid FROM sys_catalog.sys_type WHERE typname='"
						+ typeName.replace("\\", "\\\\").replace("'", "''") + "'");
	            if (rs.getColumnCount() != 1 || rs.getTupleCount() != 1)
	                throw new KSQLException("kingbase.unexpected");
	            rs.next();
	            o = rs.getOid(1);
				typeOidCache.put(typeName,o);
				rs.close();
			}
       	}
        return o;
    }

    public String getPGType(Oid oid) throws SQLException
    {
        String s = (String) sysTypeCache.get(oid);
		if (s == null) {
			// Unknown oids go through getSQLType to fill the name cache. A trailing " IDENTITY" is
			// cut off, so "INT4 IDENTITY" gives "INT4"; the position must be above 0.
			getSQLType(oid); // populate the cache
	        s = (String) sysTypeCache.get(oid);
		}

		// check if its IDENTITY type + strip out the IDENTITY keyword
		int identityPos = s.indexOf(" IDENTITY");
		if (identityPos > 0)
			s = s.substring(0, identityPos);

        return s;
    }
	
	/**
	 * Sends DriverManager logging to standard output if no log writer is set.
	 */
    protected void enableDriverManagerLogging()
    {
		// Only installs a standard-output writer when none is set, so an existing log writer is
		// kept.
		if (DriverManager.getLogWriter() == null)
			DriverManager.setLogWriter(new PrintWriter(System.out));
    }

    /**
    * 连接是否已经关闭
    *
    * With CheckConnection set, the connection is probed with a query;
    * otherwise it counts as closed once the stream is gone.
    */
    public boolean isClosed() throws SQLException
    {
		// With the check on, "select 1" probes the link. If no transaction had begun and
		// autocommit is off, the transaction the probe may open is committed, and any exception
		// means closed. Without the check only a null stream counts as closed.
		if (checkConnection) {
			try {
				boolean begunHere = false;
				if (!getIsBegin()) {
					begunHere = true;
				}

				execSQL("select 1");
				if (!getAutoCommit() && begunHere)
					execSQL("commit;");

			} catch (Exception e) {
				return true;
			}
			return false;
		} else
			return (KB_Stream ==null);
    }
        /**
     * 各个字符数据类型的ob映射码
     */
    private static final String[] jdbc2Types =
    {
        "INT2",
        "INT4",
        "OID",
        "INT8",
        "MONEY",
        "NUMERIC",
        "FLOAT4",
        "FLOAT8",
        "BPCHAR",
        "CHAR",
        "CHAR2",
        "CHAR4",
        "CHAR8",
        "CHAR16", 
        "VARCHAR",
        "TEXT",  
        "NAME",
        "FILENAME",  
        "BYTEA",    
        "BOOL",   
        "DATE",   
        "TIME",
        "ABSTIME",    
        "TIMESTAMP",
        "TIMESTAMPTZ",
        "BIT", 
        "BIT VARYING",
        "VARBIT",
        "TINYINT",
        "BOOL",
        "BLOB",
        "BLOB",
        "CLOB",
        "CLOB",
        "BYTEA",
        "FLOAT4",
        "FLOAT4",
        "TID"
    };

    /**
     * Parallel to jdbc2Types: the name at index i maps to the code at index i, so "INT4" at index
     * 1 gives INTEGER. Both arrays must keep the same length and order. Duplicate names resolve to
     * their first entry, and each code maps back to its first name, so Types.DOUBLE gives "MONEY".
     */
    private static final int[] jdbc2Typei =
    {
        Types.SMALLINT,
        Types.INTEGER,
        Types.INTEGER,
        Types.BIGINT,
        Types.DOUBLE,
        Types.NUMERIC,
        Types.REAL,
        Types.DOUBLE,
        Types.CHAR,
        Types.CHAR,
        Types.CHAR,
        Types.CHAR,
        Types.CHAR,
        Types.CHAR,
        Types.VARCHAR,
        Types.VARCHAR,
        Types.VARCHAR,
        Types.VARCHAR,
        Types.BINARY,
        Types.BOOLEAN,
        Types.DATE,
        Types.TIME,
        Types.TIMESTAMP,
        Types.TIMESTAMP,
        Types.TIMESTAMP,
        Types.BIT,
        Types.BIT,
        Types.BIT,
        Types.TINYINT,
        Types.BOOLEAN,
        Types.BLOB,
        Types.LONGVARBINARY,
        Types.CLOB,
        Types.LONGVARCHAR,
        Types.VARBINARY,
        Types.DECIMAL,
        Types.FLOAT,
        Types.VARCHAR
    };

    
    public int getSQLType(String jdbcType)
    {
    	// oid and xid follow the widths the server reported: 4 bytes give INTEGER and 8 give
    	// BIGINT. Any other oid width falls through to the table, giving INTEGER, and xid, which
    	// is not in the table, gives OTHER.
    	int sqlType = Types.OTHER;
        
        //oid or xid type 
        if(jdbcType.equalsIgnoreCase("oid")){	
        	if(getOidBytes() == 4)
        		return Types.INTEGER;
        	if(getOidBytes() == 8)
        		return Types.BIGINT;
       	}
        
       	if(jdbcType.equalsIgnoreCase("xid")){	
        	if(getXidBytes() == 4)
        		return Types.INTEGER;
        	if(getXidBytes() == 8)
        		return Types.BIGINT;
        }
        
        // The name is matched ignoring case and the first hit wins; an unmatched name gives
        // Types.OTHER.
        for (int i = 0; i < jdbc2Types.length; i++)
        {
            if (jdbcType.equalsIgnoreCase(jdbc2Types[i]))
            {
                sqlType = jdbc2Typei[i];
                break;
            }
        }

        return sqlType;
    }
    public void cancelQuery() throws SQLException
	{
		// Cancelling uses a separate stream of the same kind as the main one, opened to the saved
		// host and port or option string.
		KB_Stream cancelStream = null;
	
		try
		{
			if (connectionType == TCP_IP)
				cancelStream = new KB_Stream_Tcpip(SYS_HOST, SYS_PORT);
			else if (connectionType == SHARED_MEMORY)
				cancelStream = new KB_Stream_Shm(shmOption);
		}
		catch (ConnectException cex)
		{
			throw new KSQLException(
				"kingbase.con.refused");
		}
		catch (IOException e)
		{
			throw new KSQLException(
				"kingbase.con.failed",
				e);
		}
	
		try
		{
			// The 16-byte message holds the length, a fixed request code, and the pid and key from
			// the backend key message. The stream is closed in all cases and close errors are
			// ignored.
			cancelStream.SendInteger(16, 4);
			cancelStream.SendInteger(80877102, 4);
			cancelStream.SendInteger(pid, 4);
			cancelStream.SendInteger(ckey, 4);
			cancelStream.flush();
		}
		catch (IOException e)
		{
			throw new KSQLException(
				"kingbase.con.failed",
				e);
		}
		finally
		{
			try
			{
				if (cancelStream != null)
					cancelStream.close();
			}
			catch (IOException e)
			{
			} // ignore
		}
	}

    /* Pending notifications, handed out by getNotifications(). */
        private Vector m_notifications;

        /*
         * Add a KBNotification entry.
         */
        public void addNotification(KBNotification notification) {
            // The vector is created on first use and dropped by getNotifications.
            if (m_notifications == null) {
                m_notifications = new Vector();
            }
            m_notifications.addElement(notification);
        }

        /* 
         * Get notification.
         */
        public KBNotification[] getNotifications() {
            // Returns null when nothing is pending; otherwise it copies the pending entries out
            // and discards them, so each notification is handed out once.
            KBNotification[] array = null;

            // Every time we return the notifications we clear them.
            if (m_notifications != null) {
                array = new KBNotification[m_notifications.size()];
                m_notifications.copyInto(array);
            }
            m_notifications = null;

            return array;
        }

        //
        // Statement IDs
        //
        public Vector stmts = new Vector (0, 1);
        /**
         * Statement ids handed out by allocId; nothing in this class removes them.
         */
        public Vector allocIds = new Vector (0, 1);
        protected int maxStmts = 0;

        //
        // Called to allocate a statement ID
        //

        protected int allocId () throws SQLException {
            // Returns the lowest id in 0 to maxStmts - 1 not yet taken: with maxStmts 3 and ids 0
            // and 1 taken it returns 2, and when all are taken it throws.
            for (int x=0; x<maxStmts; x++) {
                Integer id = new Integer (x);
                if (!allocIds.contains (id)) {
                    allocIds.add (id);
                    return x;
                }
            }

            throw new KSQLException ("kingbase.con.toomanystmts");
        }
    protected boolean escapeProcessing;
    public boolean autoCommit = true; //default is set to true as the spec
    public boolean readOnly = false; //default is set to false as the spec
    /**
     * Set through setIsBegin; close, rollback, setAutoCommitV4 and isClosed read it to tell
     * whether a transaction is open.
     */
    private boolean isTransactionBegin = false;
    public boolean isClientCursor = false;
    
    private void checkAutoCommit() throws SQLException {
        // Throws whenever autocommit is on.
        if (autoCommit)
            throw new KSQLException("kingbase.con.autoCommit");
    }

    protected void releaseResource() throws SQLException {
        for (int i=0;i<stmts.size();i++) {
            // Each statement's result is cleared before close is called on it.
            AbstractJdbc2Statement s = (AbstractJdbc2Statement)stmts.elementAt(i);
            s.result = null;
            s.close();
        }
    }
	public void setEscape(boolean isEscape) {
        this.escapeProcessing = isEscape;
    }
	public boolean getEscape() {
		return escapeProcessing;
	}
	public boolean getIsUseServerPrepare() {
		return useServerPrepare;	
	}
	/**
	 * Transaction-open flag; no method in this class sets it, only setIsBegin.
	 */
	public void setIsBegin(boolean isBegin) {
		isTransactionBegin = isBegin;	
	}
	
	public boolean getIsBegin() {
		return isTransactionBegin;	
	}
	public boolean getIsClientCursor() {

		return isClientCursor;

	}
	
	public void setClientCursor(boolean isClientCursor) {
		this.isClientCursor = isClientCursor;
	}
    public void removeStatement(BaseStatement kst) {
        if (stmts != null) {
            // Statements are tracked in stmts; one missing from it is treated as closed by
            // isStatementClosed.
            stmts.remove(kst);
        }
    }

    public boolean isStatementClosed(BaseStatement kst) {
        return !stmts.contains(kst);
    }

    /**
     * 连接模式
     */
    private final int TCP_IP = 0;
    /**
     * Values of connectionType; TCP_IP, 0, is the default.
     */
    private final int SHARED_MEMORY = 1;

    /**
     * Default fetch size, replaced by a non-negative FetchSize property.
     */
    protected int fetchSize = 50;
    private String defaultSchema;
    private boolean checkConnection = false; 
    /**
     * useHA selects among the two-address strategies in openConnection; retryN and retryTimeout
     * only apply to strategy 1.
     */
    private int useHA = 0;
    private int retryN = 10;
    private int retryTimeout = 1;
    /**
     * Seeded with the clock at creation; only executeDML draws from it.
     */
    private Random random = new Random(System.currentTimeMillis());
    
    protected int 	connectionType = TCP_IP;   //设定连接模式
    /**
     * Boolean values assigned to SYS_STATUS: BAD while connecting, OK after setup succeeds.
     */
    public boolean 	CONNECTION_OK  = true;
	public boolean 	CONNECTION_BAD =false;
    protected String  SYS_USER;
    protected String  SYS_HOST;
    protected String  SYS_DATABASE ;
    protected int     SYS_PORT;
    protected boolean SYS_STATUS;
	protected String username;
	protected String databaseName; 

   /**
    * Process id and key from the backend key message, sent by cancelQuery.
    */
   protected int pid ; 
   protected int ckey; 

   /**
    * Replaced on reconnects in parseErrorMessage and nulled on close or failed startup.
    */
   private KB_Stream KB_Stream; 
   private Encoding encoding = Encoding.defaultEncoding();
   /**
    * Head of the warning chain that addWarning extends and clearWarnings resets.
    */
   public SQLWarning firstWarning = null;

   public Driver this_driver;

	protected boolean useSSL; 
    protected boolean enableSavepoint = false; 
    protected boolean useServerPrepare = true; 
	protected String clientEncoding = null;  
	private String serverEncoding = null; 
	protected boolean caseSensitive = true;
	protected boolean ExecutePreparedStatement = true;
	protected int savePreparedNum =0;
	protected boolean isSaveResultSet = false;

    private String this_url;  
	
	protected BaseStatement baseStatement = null;

	/**
	 * Ordered newest first; the fallback in parseErrorMessage walks this order by index.
	 */
	private static final int[] Protocols = {
		getProtocol(3, 3), getProtocol(3, 2), getProtocol(3, 1), getProtocol(3, 0),
		getProtocol(2, 0), getProtocol(1, 0)
	};
	/**
	 * Both start at the newest version, 3.3, until a Protocol property or a fallback changes them.
	 */
	private int protocolIndex = 0,currentVersion = Protocols[protocolIndex];
	private String dbVersionNumber;
	/**
	 * Defaults until a startup routine unpacks currentVersion.
	 */
	private int KBProtocolVersionMajor=2;
	private int KBProtocolVersionMinor=0;
	private int databaseMajorVersion=0;
	private int databaseMinorVersion=0;
	private int patch=0;
	private String shmOption;

	protected Map typemap;
	protected DatabaseMetaData metadata;
	/**
	 * Width built into the driver, compared with size_bits by checkCompatibility.
	 */
	private int jdbc_size_bits = 32;
	/**
	 * Server-reported widths and header size; 32 bits and 4 bytes until the startup parameters
	 * arrive.
	 */
	private int size_bits = 32;  // actual size_bits
	private int xid_bits = 32;
	private int oid_bits = 32;
	private int varhdrsz = 4;
	private String appName = null;
    private boolean autoShutdown = false;
    
	private int rollbackLevel = 0;
	private boolean extendedProtocol = true;
	private int loBuffer = 8192;
	private boolean generatedKeyOptimize = false;
	private Set generateSet = null;
	private boolean useCompress = false;
	private int zipLevel = 5;
	private boolean zipEncrypt = false;
	/**
	 * Packed compression setting sent as comm_compress_encrypt, built by genComm_Compress_Encrypt.
	 */
	private int comm_Compress_Encrypt = 0;
	protected int autoTransactionNum = 0;


    /**
     * Request codes in authentication messages, matched in both startup routines.
     */
    private static final int
    AUTH_REQ_OK         = 0, /* specifies that authentication succeeded */
    AUTH_REQ_KRB4       = 1, /* Kerberos V4, rejected by the driver */
    AUTH_REQ_KRB5       = 2, /* Kerberos V5, rejected by the driver */
    AUTH_REQ_PASSWORD   = 3, /* a clear-text password is required to continue */
    AUTH_REQ_CRYPT      = 4, /* crypt password */
    AUTH_REQ_MD5        = 5, /* crypt password with the given salt */
    AUTH_REQ_SCM        = 6, /* requires a SCM message */
    AUTH_REQ_WINDOWS    = 7; /* windows authentication request */


    static
    {
        // Seeds both static caches from the built-in type info, then adds three fixed oid entries
        // with their names and codes.
        KBTypeInfo[] allKBTypeInfo = KBTypeInfo.getAllTypeInfo();
		for (int f=0; f<allKBTypeInfo.length; f++) {
			sysTypeCache.put(new Oid(allKBTypeInfo[f].getTypeOid()), allKBTypeInfo[f].getTypeName());
			sqlTypeCache.put(new Oid(allKBTypeInfo[f].getTypeOid()), new Integer(allKBTypeInfo[f].getDataType()));
		}
		sysTypeCache.put(new Oid(19), "NAME");
		sqlTypeCache.put(new Oid(19), new Integer(Types.VARCHAR));
		sysTypeCache.put(new Oid(701), "DOUBLE");
		sqlTypeCache.put(new Oid(701), new Integer(Types.DOUBLE));
		sysTypeCache.put(new Oid(1700), "NUMERIC");
		sqlTypeCache.put(new Oid(1700), new Integer(Types.NUMERIC));
    }

    public boolean executeDML(){
		// With n > 0 this returns false when nextInt(n) is 0, so n = 4 gives false about 25% of
		// the time. With n < 0 it returns true only when nextInt(-n) is 0, so n = -4 gives true
		// about 25% of the time. With 0 it always returns true.
		if(autoTransactionNum > 0){
			if(random.nextInt(autoTransactionNum) == 0)
				return false;
		}
		else if(autoTransactionNum < 0){
			if(random.nextInt(-autoTransactionNum) != 0)
				return false;
		}
		return true;
	}

	public int 	getFetchSize(){
		return fetchSize;
	}

	public int getPreparedCounter(){
		// Returns the current value and then increments it; on reaching Integer.MAX_VALUE it
		// resets to 0 first, so MAX_VALUE itself is never returned.
		if(m_preparedCount == Integer.MAX_VALUE){
			m_preparedCount =0;
		}
		return m_preparedCount++;
	}
	public int getCursorCounter(){
		// Same wrap rule as getPreparedCounter, for cursor numbers.
		if(m_cursorCount == Integer.MAX_VALUE){
			m_cursorCount=0;
		}
		return m_cursorCount++;
	}
	protected int m_preparedCount =0;
	protected int m_cursorCount=0;

	public int getDatabaseMajorVersion(){
		return databaseMajorVersion;
	}

	public int getDatabaseMinorVersion(){
		return databaseMinorVersion;
	}

	public int getDatabaseVersion(){
		// 7.1.2 gives (700 + 1) * 100 + 2 = 70102; this packing assumes minor and patch stay below
		// 100.
		return (databaseMajorVersion * 100 + databaseMinorVersion) * 100 + patch;
	}

	public void setCaseSensitive(boolean caseSensitive){
		this.caseSensitive = caseSensitive;
	}
    
    public boolean getCaseSensitive(){
    	return caseSensitive;
    }

	public void setEnableSavepoint(boolean enableSavepoint){
		this.enableSavepoint = enableSavepoint;
	}

	public boolean getEnableSavepoint(){
		return enableSavepoint;
	}

	public boolean getIsSaveResultSet(){
		return isSaveResultSet;
	}
	
	
	protected String getPGTypeFromSQLType(int sqlType){
		// Scans jdbc2Typei for the first matching code and returns its name, or an empty string
		// when none matches.
		int i = 0;
        boolean found = false;

		for ( ; i < jdbc2Typei.length ; ++i)
			if (sqlType == jdbc2Typei[i])
			{
				found = true;
				break;
			}
		String result = "";
		if (found)
			result =  jdbc2Types[i];
		return result;
	}

	public boolean getExecutePreparedStatement(){
		return ExecutePreparedStatement;
	}

	public boolean isExtendedProtocol(){
		return this.extendedProtocol;
	}
	
	public int getSavePreparedNum(){
		return savePreparedNum;	
	}
	protected boolean beginByLob = false;
	public void setSavePreparedNum(int savePreparedNum){
		this.savePreparedNum = savePreparedNum;
	}
	public boolean getBeginByLob(){
		return beginByLob;
	
	}

	public void setBeginByLob(boolean legal){
		beginByLob = legal;
	}
	public int getOidBytes(){
		// Bits to bytes: a reported oid_bits of 64 gives 8, which getSQLType then maps to BIGINT.
		return oid_bits/8;
	}
	
	
	public int getXidBytes(){
		// Same conversion for xid_bits.
		return xid_bits/8;
	}

	public int getVarhdrsz(){
		return varhdrsz;
	}
    
    // Strips surrounding quotes and undoubles embedded quotes; rejects stray quotes.
    protected String deEscapeString(String str, char escapeChar, String item) throws SQLException
	{
		// A quoted string loses its outer quotes and each doubled inner quote becomes one: "a""b"
		// gives a"b. A lone inner quote, or any quote in unquoted text, throws for the username or
		// databasename items; for other items the quote is kept.
		int str_length = str.length();
		char char2[] = new char[str_length];
		char chars[] = str.toCharArray();
		int j = 0;

		if(str_length > 1 && chars[0] == escapeChar && chars[str_length-1] == escapeChar) {
			for (int i = 1; i < str_length - 1; i++) {
				if(chars[i] ==escapeChar){
					if(chars[i+1] == escapeChar){
						i++;
					}
					else{
						if(item.equals("username"))
							throw new KSQLException("kingbase.con.invaliduser");
						else if(item.equals("databasename"))
							throw new KSQLException("kingbase.con.invaliddatabase");
					}
				}
				char2[j++] = chars[i];
			}
		}
		else{
			for (int i = 0; i < str_length; i++) {
				if(chars[i] == escapeChar){
					if(item.equals("username"))
						throw new KSQLException("kingbase.con.invaliduser");
					else if(item.equals("databasename"))
						throw new KSQLException("kingbase.con.invaliddatabase");
				 }
					char2[j++] = chars[i];
			}
		}
		return String.valueOf(char2).substring(0,j);

	}

	/**
	 * Savepoint flag, only set and read through the methods below.
	 */
	private boolean hasSavepoint = false;


	public void setHasSavepoint(boolean hasSavepoint){
		this.hasSavepoint = hasSavepoint;
	}

	public boolean hasSavepoint(){
		return this.hasSavepoint;
	}
	
	/**
	 * get rollbackLevel
	 */
	public int getRollbackLevel() {
		// 1 when RollbackLevel was "statement", otherwise 0.
		return this.rollbackLevel;
	}

	public String getServerEncoding(){
		return serverEncoding;
	}
	
	public int getLoBuffer(){
		return loBuffer;
	}
	
	public boolean isGeneratedKeyOptimize(){
		return generatedKeyOptimize;
	}
	public void setGeneratedKeyOptimize(boolean legal){
		generatedKeyOptimize = legal;
	}

	public Set getGenerateSet(){
		return generateSet;
	}

	public void setGenerateSet(Set set){
		generateSet = set;
	}

	private void generateDeal(String str) throws KSQLException{
		
		// "true" turns the optimisation on with no column set. "(a, b)" turns it on with the set
		// {A, B}, trimmed and upper-cased. An empty list, an empty item or any other form throws.
		// The caller only passes non-empty strings.
		if (str.equalsIgnoreCase("true"))
			generatedKeyOptimize = true;
		else if (str.charAt(0) == '(' && str.charAt(str.length()-1) == ')'){
			String key = str.substring(1,str.length()-1);
			if (key.trim().equals(""))
				throw new KSQLException("kingbase.con.arg", new String("GeneratedKeyOptimize"));
			String[] keys;
			generatedKeyOptimize = true;
			generateSet = new HashSet();
			keys = key.split(",");
			for(int i=0; i<keys.length; i++){
				keys[i] = keys[i].trim();
				if (keys[i].equals(""))
					throw new KSQLException("kingbase.con.arg", new String("GeneratedKeyOptimize"));
				generateSet.add(keys[i].toUpperCase());
 			}
		}
		else
			throw new KSQLException("kingbase.con.arg", new String("GeneratedKeyOptimize"));
	}
	private int genComm_Compress_Encrypt(boolean useCompress, int zipLevel, boolean zipEncrypt){
		// Adds the zip level, plus 10 for encryption, only when compression is on: level 5 with
		// encryption gives 15, and compression off gives 0.
		int Compress_Encrypt = 0;
		if (useCompress){
			Compress_Encrypt += zipLevel;
			if(zipEncrypt){
				Compress_Encrypt += 10;
			}
		}
		return Compress_Encrypt;
	}
	
}
