/*
 * Sends one SQL request over the connection's stream and turns the server's replies into a result
 * set, counts, warnings, notifications and parameter metadata. Each public entry builds a fresh
 * executor, copies the statement, connection and stream into it, and then sends and reads. At
 * protocol 30000 and above, a statement with bound values and server-side prepare goes through
 * Parse, Bind, Describe, Execute, Close and Sync; other requests go out as one query text with the
 * values inlined. Every entry path holds the stream's monitor from its first send to the final 'Z'
 * reply. Server errors are thrown only after 'Z' has been read, so the stream is positioned at the
 * start of the next reply.
 */
package com.mirozo.core;

import com.mirozo.Driver;
import com.mirozo.jdbc2.AbstractJdbc2Connection;
import com.mirozo.jdbc2.AbstractJdbc2Statement;
import com.mirozo.jdbc2.Parameter;
import com.mirozo.jdbc3.AbstractJdbc3Statement;
import com.mirozo.util.CachedResultSet;
import com.mirozo.util.DataConverter;
import com.mirozo.util.KBTypeInfo;
import com.mirozo.util.KSQLException;
import com.mirozo.util.Oid;

import java.io.IOException;
import java.sql.DatabaseMetaData;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.StringTokenizer;
import java.util.Vector;

public class QueryExecutor
{
	/**
	 * The SQL text split at its placeholders. The code indexes it up to m_binds.length, so it
	 * holds one more fragment than there are values, for example two fragments around a single
	 * value.
	 */
	private String m_sqlFrags[];

	/**
	 * Values for the placeholders, in order. For a batch they are replaced row by row from the
	 * batch entries while sending.
	 */
	private Object m_binds[];
	/**
	 * Parallel to m_binds. A false entry marks a placeholder the caller never set; it is rejected
	 * with its 1-based position.
	 */
	private boolean m_binds_isSet[];
	private BaseStatement statement;
	/**
	 * A result set supplied by the caller is refilled with reInit. When this is null, a new one is
	 * created from the statement.
	 */
	private BaseResultSet rs;
	private BaseConnection connection;
	private KB_Stream KB_Stream;
	/**
	 * Column descriptions of the current result. They stay null until a row description arrives,
	 * and any row message that comes before that is rejected.
	 */
	private Field fields[] = null;
	/**
	 * Rows collected so far. Each receiveFields method clears this list when a new row description
	 * begins another result.
	 */
	private Vector tuples = new Vector();
	/**
	 * Set once any binary-format row has been read, and passed on to the result set.
	 */
	private boolean binaryCursor = false;
	/**
	 * The last command completion tag, with the update count and insert OID parsed from it.
	 */
	private String status = null;
	private int update_count = 0;
	private long insert_oid = 0;
	/**
	 * Row limit taken from the statement, where 0 means no limit. It caps the rows kept in tuples
	 * and, on the extended path, is also sent as the row count of Execute.
	 */
	private int maxRows;
	/**
	 * Cursor position taken from a three-word FETCH or MOVE tag. It is handed to the result set
	 * unless the SQL declares a cursor with fetch.
	 */
	private int fetchPosition = 0;

	/**
	 * Batch rows. Each row is an Object[] whose slots 0 to 3 hold the SQL fragments, the values,
	 * their is-set flags and their type names; only the first row's fragments are ever read.
	 */
	private Vector batch;

	/**
	 * Runs a statement's SQL with its values and returns the result set built from the replies.
	 * The connection and the stream both come from the statement.
	 */
	public static BaseResultSet execute(String[] m_sqlFrags, Object[] m_binds,
			boolean[] m_binds_isSet, BaseStatement statement) throws SQLException {
		QueryExecutor qe = new QueryExecutor();
		qe.m_sqlFrags = m_sqlFrags;
		qe.m_binds = m_binds;
		qe.m_binds_isSet = m_binds_isSet;
		qe.statement = statement;
		if (qe.statement != null)
			qe.maxRows = qe.statement.getMaxRows();
		else
			qe.maxRows = 0;
		qe.connection = qe.statement.getKBConnection();
		qe.KB_Stream = qe.connection.getKBStream();
		return qe.execute();
	}

	/**
	 * Re-runs SQL into an existing result set, refilling it through reInit instead of creating a
	 * new one. The statement comes from that result set, and the empty is-set array means the
	 * unset-placeholder check has nothing to reject.
	 */
	public static void execute(String[] m_sqlFrags, Object[] m_binds, BaseResultSet rs) throws SQLException {
		QueryExecutor qe = new QueryExecutor();
		qe.m_sqlFrags = m_sqlFrags;
		qe.m_binds = m_binds;
		qe.m_binds_isSet = new boolean[0];
		qe.rs = rs;
		qe.statement = qe.rs.getKBStatement();
		if (qe.statement != null)
			qe.maxRows = qe.statement.getMaxRows();
		else
			qe.maxRows = 0;
		qe.connection = qe.statement.getKBConnection();
		qe.KB_Stream = qe.connection.getKBStream();
		qe.execute();
	}

	/**
	 * Runs a whole batch through one executor. m_binds and m_sqlFrags stay unset here and are
	 * loaded from the batch entries by sendQueryPV3 and sendBind.
	 */
	public static BaseResultSet executeBatch(Vector batch, BaseStatement statement) throws SQLException {
		QueryExecutor qe = new QueryExecutor();
		qe.batch = batch;
		qe.statement = statement;
		if (qe.statement != null)
			qe.maxRows = qe.statement.getMaxRows();
		else
			qe.maxRows = 0;
		qe.connection = qe.statement.getKBConnection();
		qe.KB_Stream = qe.connection.getKBStream();
		return qe.execute();
	}

	/**
	 * Logs the SQL when debugging, then dispatches. The actual send and receive run in executePV3
	 * or executePV2 under the stream lock.
	 */
	private BaseResultSet execute() throws SQLException
	{
		if (Driver.isDebug) {
			// The batch log shows the first row's fragments with $1, $2 in place of the values,
			// followed by one PARAMETER line per row. Text, BIT VARYING and SQLXML values are
			// wrapped in single quotes; unset or null values print as null.
			if( batch != null && batch.size() > 0 ){	//executeBatch
				String frags[] = (String[]) ((Object[]) batch.elementAt(0))[0];
				int cnt = 1;
				Driver.debug("SQL : ", false);
				Driver.debug(frags[0], false);
				for (int k = 1; k < frags.length; k++){
					Driver.debug("$"+(cnt++), false);
					Driver.debug(frags[k], false);
				}
				Driver.debug("");
				Driver.debug("EXECUTE BATCH : ");
				for(Iterator iter = batch.iterator(); iter.hasNext(); ) {
					Object bindsInfo[] = (Object[]) iter.next();
					Object binds[] = (Object[]) bindsInfo[1];
					boolean binds_isSet[] = (boolean[]) bindsInfo[2];
					String bindTypes[] = (String[]) bindsInfo[3];
					Driver.debug("PARAMETER : (", false);
					for (int j = 0; j < binds.length; j++){
						if (binds_isSet[j] && binds[j] != null){
							if(bindTypes[j].equals("text") || bindTypes[j].equals("BIT VARYING") || bindTypes[j].equals("SQLXML"))
								Driver.debug("'".concat(binds[j].toString()).concat("'"), false);
							else
								Driver.debug(binds[j].toString(), false);
						}
						else{
							Driver.debug("null", false);
						}
						if( j != binds.length -1 )
							Driver.debug(",", false);
					}
					Driver.debug(")", false);
					Driver.debug("");
				}
			}
			else if ( m_binds != null && m_binds.length > 0
					&& ((AbstractJdbc2Connection)connection).getIsUseServerPrepare()
					&& ((AbstractJdbc2Connection)connection).getExecutePreparedStatement()) { // executePreparedStatement
				// The prepared-statement log writes each fragment followed by its value, so
				// fragments ["SELECT ", ""] with the value 5 print as SELECT 5. Quotes are added
				// only on the extended protocol, and only for the three text-like types.
				int i = 0;
				Driver.debug("SQL : ", false);
				for (; i < m_binds.length; i++) { // sql
					Driver.debug(m_sqlFrags[i], false);
					String bindTypes[] = ((AbstractJdbc2Statement)statement).getM_bindTypes();
					if( m_binds_isSet[i] && m_binds[i] != null) {
						if(((AbstractJdbc2Connection)connection).isExtendedProtocol() && 
								(bindTypes[i].equals("text") || bindTypes[i].equals("BIT VARYING") || bindTypes[i].equals("SQLXML")))
							Driver.debug("'".concat(m_binds[i].toString()).concat("'"), false);
						else
							Driver.debug(m_binds[i].toString(), false);
					} else {
							Driver.debug("null", false);
					}
				}
				Driver.debug(m_sqlFrags[i], false);// sql				
				Driver.debug("");
			}
			else {
				Driver.debug(("SQL : ").concat(m_sqlFrags[0]));// sql     
			}
		}
		// Protocol 30000 or above uses length-prefixed messages (executePV3); any lower version
		// uses the unprefixed format (executePV2).
		if (connection.getKBProtocolVersion() >= 30000) {
			if (Driver.isDebug)
				Driver.debug("Using Protocol Version " + 
						((AbstractJdbc2Connection)connection).getKBProtocolVersionMajor()+
						"." + ((AbstractJdbc2Connection)connection).getKBProtocolVersionMinor()+
						" to send query");
			if(Driver.isDebug)
				Driver.logStream.flush();
			return executePV3();
		}
		else {
			if (Driver.isDebug)
				Driver.debug("Using Protocol Version " +
						((AbstractJdbc2Connection)connection).getKBProtocolVersionMajor() +
						"." + ((AbstractJdbc2Connection)connection).getKBProtocolVersionMinor() + " to send query");
			if(Driver.isDebug)
				Driver.logStream.flush();
			return executePV2();
		}
	}

	private BaseResultSet executePV3() throws SQLException {
		// A null stream means the connection is closed. This is reported before the lock is taken.
		if (KB_Stream == null)
			throw new KSQLException("kingbase.con.closed");
		// The stream's monitor serializes whole request and reply exchanges, so another thread on
		// the same connection cannot interleave its messages between this send and its replies.
		synchronized (KB_Stream) {
			sendQueryPV3();
			processResultSet();
			return this.rs;
		}
	}

	/**
	 * Sends the query in the unprefixed format and reads replies until 'Z'. Every 'E' text is
	 * appended to one buffer and raised after 'Z', with the first five characters used as the
	 * SQLState.
	 */
	private BaseResultSet executePV2() throws SQLException {

		StringBuffer errorMessage = null;
		if (KB_Stream == null)
			throw new KSQLException("kingbase.con.closed");
		synchronized (KB_Stream) {
			sendQueryPV2();
			boolean l_endQuery = false;
			while (!l_endQuery) {
				// Each reply starts with a type byte. Messages in this format carry no length, so
				// each case must consume exactly its own fields.
				int c = KB_Stream.ReceiveChar();
				switch (c) {
				case 69: // 'E'
					if (errorMessage == null)
						errorMessage = new StringBuffer();
					errorMessage.append(KB_Stream.ReceiveString(connection.getEncoding()));
					break;

				case 68: // 'D'
					receiveTuplePV2(false);
					break;

				case 66: // 'B'
					receiveTuplePV2(true);
					break;

				case 67: // 'C'
					receiveCommandStatusPV2();
					break;

				case 84: // 'T'
					receiveFieldsPV2();
					break;

				// 'I' is followed by a single byte, which is read and discarded.
				case 73: // 'I'
					KB_Stream.ReceiveChar();
					break;

				case 78: // 'N'
					// Notices become statement warnings without an SQLState in this format.
					statement.addWarning(KB_Stream.ReceiveString(connection.getEncoding()), null);
					break;

				case 90: // 'Z'
					l_endQuery = true;
					break;

				case 80: // 'P'
					KB_Stream.ReceiveString(connection.getEncoding());
					break;

				// Asynchronous notification: the sender's process id and then a name, queued on
				// the connection.
				case 65: // 'A'
					int pid = KB_Stream.ReceiveInteger(4);
					String nval = KB_Stream.ReceiveString(connection.getEncoding());
					connection.addNotification(new Notification(nval, pid));
					break;

				default:
					throw new KSQLException("kingbase.con.type", new Character((char) c));
				}
			}
			if (errorMessage != null) {
				String errorMess = errorMessage.toString();
				String state = errorMess.substring(0,5);
				int errorCode = 0;
				// Inside an open transaction, an explicit rollback is issued before the error is
				// thrown when the database version is below 40000 or savepoints are disabled.
				if (connection.getIsBegin() &&
						(connection.getDatabaseVersion() < 40000 || !((AbstractJdbc2Connection)connection).getEnableSavepoint()))
						connection.execSQL("rollback");
				throw new SQLException((new StringBuffer())
						.append("[KingbaseES Server]").append(errorMess).toString(),
						state, errorCode);
			}
			// A caller-supplied result set is refilled in place. Otherwise the statement creates
			// one from the collected columns, rows and counts.
			if (this.rs != null)
				this.rs.reInit(fields, tuples, status, update_count, insert_oid, binaryCursor);
			else
				this.rs = statement.createResultSet(fields, tuples, status, update_count, insert_oid, binaryCursor);
			return this.rs;
		}
	}

	private void sendQueryPV3() throws SQLException {
		// With the extended protocol, a batch is sent as one prepared statement. The SQL, and the
		// first row's values that set the placeholder count, come from batch entry 0.
		if (batch != null && ((AbstractJdbc2Connection)connection).isExtendedProtocol()) {
			m_binds = (Object[]) ((Object[])batch.elementAt(0))[1];
			m_sqlFrags = (String[]) ((Object[]) batch.elementAt(0))[0];
		}
		// This check runs before anything is written, so an unset placeholder leaves the stream
		// untouched. Batches have no is-set array at this point; sendBind checks them row by row.
		if(m_binds_isSet != null) {
			for (int i = 0; i < m_binds_isSet.length; i++)
				if (!m_binds_isSet[i])
					throw new KSQLException("kingbase.prep.param", new Integer(i + 1));
		}
		// The Parse/Bind path needs all four conditions: server-side prepare, the extended
		// protocol, at least one value, and prepared execution switched on. Otherwise
		// sendSimpleQuery inlines the values into the text.
		if (((AbstractJdbc2Connection) connection).getIsUseServerPrepare() &&((AbstractJdbc2Connection)connection).isExtendedProtocol() && m_binds.length > 0 && ((AbstractJdbc2Connection)connection).getExecutePreparedStatement()) {
			try {
				// With autocommit off and no open transaction, a begin is issued first, unless the
				// statement itself is begin or begin;.
				if (!connection.getAutoCommit() && !connection.getIsBegin()
						&& !m_sqlFrags[0].equalsIgnoreCase("begin") && !m_sqlFrags[0].equalsIgnoreCase("begin;")){
					connection.execSQL("begin;");
				}
				// Parse is sent at most once per statement through this flag, which
				// parseForMetaData sets. sendParse itself also returns early for an already named
				// statement that is not a cursor declaration.
				if(!((AbstractJdbc3Statement)statement).isParseSended)
					sendParse();
				Portal portal;
				// Each execution gets a new portal name from incPortalID: PORTAL_n for an unnamed
				// statement, otherwise the statement name followed by _PORTAL_n.
				if (statement.getStatementName() == null)
					portal = new Portal(new StringBuffer().append("PORTAL_").append(statement.incPortalID()).toString());
				else
					portal = new Portal(new StringBuffer().append(statement.getStatementName()).append("_PORTAL_").append(statement.incPortalID()).toString());

				// Describe of the portal makes the server send the row description ahead of the
				// rows, which receiveTuplePV3 requires. Close releases the portal after Execute.
				// processResultSetExtended reads the replies in this same order.
				sendBind(portal);
				sendDescribe(portal.getEncodedPortalName(), (byte) 80);
				sendExecute(portal);
				sendClose(portal.getEncodedPortalName(), (byte) 80);
				sendSync();
			}
			catch (IOException e) {
				throw new KSQLException("kingbase.con.ioerror", e);
			}
		}
		else {
			sendSimpleQuery();
		}
	}

	/**
	 * Writes a Close message: 'C', a length that counts itself, the target type, the name and its
	 * terminator. The target type is 'P' (80) for a portal or 'S' (83) for a statement.
	 */
	private void sendClose(byte encodedPortalName[], byte type) throws KSQLException {
		try {
			KB_Stream.SendChar(67);
			// A 3-byte name gives 5 + 3 + 1 = 9: four length bytes, the type byte, the name and
			// the zero terminator. A null name is sent as an empty name, with length 6.
			KB_Stream.SendInteger(5 + (encodedPortalName == null ? 0 : encodedPortalName.length) + 1, 4);
			KB_Stream.SendChar(type);
			if(encodedPortalName != null)
				KB_Stream.Send(encodedPortalName);
			KB_Stream.SendChar(0);
		}
		catch (IOException e) {
			throw new KSQLException("kingbase.con.ioerror", e);
		}
	}

	/**
	 * Chooses the reply loop from the connection's protocol mode and turns any I/O failure into
	 * the connection I/O error.
	 */
	private void processResultSet() throws SQLException {
		try {
			if (((AbstractJdbc2Connection)connection).isExtendedProtocol()) {
				processResultSetExtended();
			}
			else {
				processResultSetSimple();
			}
		}
		catch (IOException e) {
			throw new KSQLException("kingbase.con.ioerror", e);
		}
	}

	/**
	 * Reads replies until 'Z', collecting rows, counts and columns into the fields. Each 'E'
	 * replaces the buffers, so only the most recent error and its SQLState are thrown, and only
	 * after 'Z'.
	 */
	private void processResultSetSimple() throws SQLException {
		StringBuffer errorMessage = null;
		StringBuffer buff = null;
		boolean l_endQuery = false;
		while (!l_endQuery) {
			int c = KB_Stream.ReceiveChar();
			switch (c) {
			case 69: // 'E'
				errorMessage = new StringBuffer();
				buff = new StringBuffer();
				receiveErrorAndWarning(errorMessage, null, buff, 'E');
				break;

			case 68: // 'D'
				receiveTuplePV3(false);
				break;

			case 66: // 'B'
				receiveTuplePV3(true);
				break;

			case 67: // 'C'
				receiveCommandStatusPV3();
				break;

			case 78: // 'N'
				StringBuffer noticeMessage = new StringBuffer();
				buff = new StringBuffer();
				receiveErrorAndWarning(null, noticeMessage, buff, 'N');
				statement.addWarning(noticeMessage.toString(), buff.toString());
				break;

			case 90: // 'Z'
				// ReadyForQuery must have length 5 (the length word plus one status byte). Any
				// other length means the stream is out of step.
				if (KB_Stream.ReceiveIntegerR(4) != 5)
					throw new KSQLException("kingbase.con.setup");
				char status = (char) KB_Stream.ReceiveChar();
				l_endQuery = true;
				break;

			case 73: // 'I'
				// Skips the body after reading its 4-byte length, which counts itself.
				int l_msgSize = KB_Stream.ReceiveIntegerR(4);
				KB_Stream.Receive(l_msgSize - 4);
				break;

			case 80: // 'P'
				KB_Stream.ReceiveString(connection.getEncoding());
				break;

			case 83: // 'S'
				// ParameterStatus: the body is decoded only for the debug log.
				int l_size = KB_Stream.ReceiveIntegerR(4);
				String param = connection.getEncoding().decode(KB_Stream
						.Receive(l_size - 4));
				if (Driver.isDebug)
				{
					Driver.debug((new StringBuffer())
							.append("ParameterStatus=").append(param)
							.toString());
					Driver.logStream.flush();
				}
				break;

			case 65: // 'A'
				int pid = KB_Stream.ReceiveInteger(4);
				String msg = KB_Stream.ReceiveString(connection.getEncoding());
				connection.addNotification(new Notification(msg, pid));
				break;

			case 84: // 'T'
				// Protocol 30100 and above add a per-column format byte, which receiveFieldsPV31
				// reads.
				if(connection.getKBProtocolVersion() >= 30100)
					receiveFieldsPV31();
				else
					receiveFieldsPV3();
				break;

			default:
				throw new KSQLException("kingbase.con.type", new Character((char) c));
			}
		}
		if (errorMessage != null) {
			String errorMess = errorMessage.toString();
			throw new SQLException((new StringBuffer())
					.append("[KingbaseES Server]")
					.append(errorMess)
					.toString(), buff.toString(), 0);
		}
		if (rs != null) {
			rs.reInit(fields, tuples, status, update_count,
					insert_oid, binaryCursor);
		} else {
			rs = statement.createResultSet(fields, tuples, status, update_count, insert_oid, binaryCursor);
			// When result caching is on, a newly created result set that is a real result is
			// stored under the prepared SQL and its values. A reused rs is not cached.
			if (connection.getIsSaveResultSet() && (statement instanceof AbstractJdbc3Statement) && rs.reallyResultSetExceptVoid())
				CachedResultSet.addResultSetCached(statement, ((AbstractJdbc3Statement)statement).getPreparedSQL(), m_binds, fields, tuples, binaryCursor);
		}
		statement.setResultSetMetaData(rs.getMetaData());
		boolean isSetFetchPosition = false;
		// A fragment that starts with lowercase declare and contains fetch marks cursor execution.
		// In that case the fetch position is the number of rows received; otherwise it is the
		// value parsed from a FETCH or MOVE tag, or 0 if there was none.
		for(int i = 0; i < m_sqlFrags.length; i++){
			if(m_sqlFrags[i].trim().startsWith("declare") && m_sqlFrags[i].indexOf("fetch") >= 0)
				isSetFetchPosition = true;
		}
		if(isSetFetchPosition)	//execute cursor
			rs.setFetchPosition(tuples.size());
		else
			rs.setFetchPosition(fetchPosition);
	}

	/**
	 * Reads the replies to the extended sequence until 'Z'. If a parameter description arrived,
	 * the parameter entries are converted after the loop and no result set is built.
	 */
	private void processResultSetExtended() throws SQLException, IOException {
		StringBuffer errorMessage = null;
		StringBuffer buff = null;
		boolean l_endQuery = false;
		int paraCount = 0;
		Parameter parameter[] = null;
		while (!l_endQuery) {
			int c = KB_Stream.ReceiveChar();
			switch (c) {
			// ParseComplete, BindComplete and CloseComplete carry only their length.
			case 49: // '1'
				KB_Stream.ReceiveInteger(4);
				break;

			case 50: // '2'
				KB_Stream.ReceiveInteger(4);
				break;

			case 51: // '3'
				KB_Stream.ReceiveInteger(4);
				break;

			case 84: // 'T'
				if (connection.getKBProtocolVersion() >= 30100)
					receiveFieldsPV31();
				else
					receiveFieldsPV3();
				break;

			case 69: // 'E'
				errorMessage = new StringBuffer();
				buff = new StringBuffer();
				receiveErrorAndWarning(errorMessage, null, buff, 'E');
				break;

			case 68: // 'D'
				receiveTuplePV3(false);
				break;

			case 67: // 'C'
				receiveCommandStatusPV3();
				break;

			case 78: // 'N'
				StringBuffer noticeMessage = new StringBuffer();
				buff = new StringBuffer();
				receiveErrorAndWarning(null, noticeMessage, buff, 'N');
				statement.addWarning(noticeMessage.toString(), buff.toString());
				break;

			case 90: // 'Z'
				if (KB_Stream.ReceiveIntegerR(4) != 5)
					throw new KSQLException("kingbase.con.setup");
				char status = (char) KB_Stream.ReceiveChar();
				l_endQuery = true;
				break;

			// Parameter description: a 2-byte count, then for each parameter an OID of
			// getOidBytes() bytes and, from database version 40100 on, a 4-byte size and a 1-byte
			// nullability. The raw values are parked in the parameter entries and converted after
			// 'Z'.
			case 116:	//'t'
				parameter = ((AbstractJdbc2Statement) statement).getParameter();
				int len = KB_Stream.ReceiveIntegerR(4);
				int OidCount = KB_Stream.ReceiveIntegerR(2);
				paraCount = OidCount;
				for (int n = 0; n < OidCount; ++n) {
					// describedParameter maps the nth described value to its entry, skipping a
					// call's non-placeholder and return-value entries.
					int i = describedParameter(parameter, n);
					int oidSize = connection.getOidBytes();
					Oid oid = new Oid(KB_Stream.Receive(oidSize), oidSize);
					int varcharSize = 0;
					int nullable = 0;
					if (connection.getDatabaseVersion() >= 40100){
						varcharSize = KB_Stream.ReceiveIntegerR(4);
						nullable = KB_Stream.ReceiveIntegerR(1);
					}
					parameter[i].parSQLType = oid.getIntValue();
					parameter[i].parKDBType = oid.getIntValue();
					parameter[i].parPrecision = varcharSize;
					parameter[i].nullable = nullable;
				}
				break;

			// A 'G' message is refused by sending 'f' with a fixed text (length 4 + text +
			// terminator) and a Sync. skipMessage then consumes the body of the 'G' message
			// itself.
			case 71: { // 'G'
				byte op[] = "The JDBC driver currently does not support COPY operations."
						.getBytes();
				KB_Stream.SendChar(102);
				KB_Stream.SendInteger(4 + op.length + 1, 4);
				KB_Stream.Send(op);
				KB_Stream.SendChar(0);
				sendSync();
				skipMessage();
			}
			break;

			// 'I' here carries a 4-byte length, unlike the one-byte form read in the unprefixed
			// loop.
			case 73: // 'I'
				KB_Stream.ReceiveInteger(4);
				break;

			case 83: // 'S'
				int l_size = KB_Stream.ReceiveIntegerR(4);
				String param = connection.getEncoding().decode(KB_Stream
						.Receive(l_size - 4));
				if (Driver.isDebug)
				{
					Driver.debug((new StringBuffer())
							.append("ParameterStatus=").append(param)
							.toString());
					Driver.logStream.flush();
				}
				break;

			// 'c' and 'd' messages are skipped whole, using their length.
			case 99: // 'c'
				skipMessage();
				break;

			case 100: // 'd'
				skipMessage();
				break;

			case 65: // 'A'
				int pid = KB_Stream.ReceiveInteger(4);
				String msg = KB_Stream.ReceiveString(connection.getEncoding());
				connection.addNotification(new Notification(msg, pid));
				break;

			// Reply 'n' drops any collected columns and rows, so null lists reach the result set.
			case 110:
				// nothing to do but read past it
				KB_Stream.ReceiveInteger(4);
				if (fields != null || tuples != null) { // There was a resultset.
					fields = null;
					tuples = null;
				}
				break;

			// Reply 's' carries only its length.
			case 115:
				// nothing to do but read past it
				KB_Stream.ReceiveInteger(4);
				break;

			default:
				throw new IOException((new StringBuffer())
						.append("Unexpected packet type: ").append(c)
						.toString());
			}
		}
		if (errorMessage != null) {
			String errorMess = errorMessage.toString();
			throw new SQLException((new StringBuffer())
					.append("[KingbaseES Server]")
					.append(errorMess).toString(), buff.toString(), 0);
		}
		// Metadata mode: the raw OID becomes a java.sql.Types code through getSQLType and a type
		// name through KBTypeInfo, with TEXT reported as LONGVARCHAR and BYTEA as VARBINARY.
		if (paraCount > 0) {
			for (int n = 0; n < paraCount; ++n) {
				int i = describedParameter(parameter, n);
				Oid oid = new Oid(parameter[i].parSQLType, connection.getOidBytes());
				int precision = parameter[i].parPrecision;
				int nullable = parameter[i].nullable;
				String strType = connection.getPGType(oid);
				int type = connection.getSQLType(oid);
				String typeDBName = KBTypeInfo.getDatabaseTypeName(oid, precision, connection, strType);
				if (typeDBName.equalsIgnoreCase("TEXT"))
					typeDBName = "LONGVARCHAR";
				else if (typeDBName.equalsIgnoreCase("BYTEA"))
					typeDBName = "VARBINARY";
				// Only calls keep their catalog modes and names. Every placeholder of a plain
				// statement becomes an IN parameter without a column name.
				if (!((AbstractJdbc2Statement) statement).isFunction && !((AbstractJdbc2Statement) statement).isProcedure) {
					parameter[i].parIOType = DatabaseMetaData.procedureColumnIn;
					parameter[i].colName = null;
				}
				parameter[i].parSQLType = type;
				parameter[i].parSYSTypeName = typeDBName;
				// Wire nullability 2 is kept, 0 or below becomes 1, and any other positive value
				// becomes 0, giving the java.sql values for unknown, nullable and no nulls. For
				// example, wire 1 yields 0 and wire 0 yields 1.
				if (nullable == 2)
					parameter[i].nullable = 2;
				else
					parameter[i].nullable = (nullable <= 0) ? 1 : 0;
				// Precision and scale are recomputed by getTypeMetaData from the SQL type, the
				// described size and the connection's varhdrsz.
				HashMap map = KBTypeInfo.getTypeMetaData(type, precision, connection.getVarhdrsz());
				parameter[i].parPrecision = (Integer)map.get("precision");
				parameter[i].parScale = (Integer)map.get("scale");
			}
			return;
		}
		if (rs != null)
			rs.reInit(fields, tuples, status, update_count, insert_oid, binaryCursor);
		else {
			rs = statement.createResultSet(fields, tuples, status, update_count, insert_oid, binaryCursor);
			if(connection.getIsSaveResultSet() &&  (statement instanceof AbstractJdbc3Statement) && rs.reallyResultSetExceptVoid())
				CachedResultSet.addResultSetCached(statement, ((AbstractJdbc3Statement)statement).getPreparedSQL(), m_binds, fields, tuples, binaryCursor);
		}
		boolean isSetFetchPosition = false;
		for(int i = 0; i < m_sqlFrags.length; i++){
			if(m_sqlFrags[i].trim().startsWith("declare") && m_sqlFrags[i].indexOf("fetch") >= 0)
				isSetFetchPosition = true;
		}
		if(isSetFetchPosition)
			rs.setFetchPosition(tuples.size());
		else
			rs.setFetchPosition(fetchPosition);
	}

	/**
	 * Consumes the body of a message whose type byte has already been read: a 4-byte length that
	 * counts itself, then length - 4 bytes. For example, length 10 skips 6 bytes.
	 */
	private void skipMessage() throws SQLException {
		try{
			int len = KB_Stream.ReceiveInteger(4);
			KB_Stream.Skip(len - 4);
		}
		catch (SQLException e) {
			throw new KSQLException("kingbase.con.ioerror", e);
		}
	}

	/**
	 * Writes Sync ('S', length 4, no body) and flushes. No earlier extended message is flushed on
	 * its own, so this flush pushes the whole sequence out; the server answers with 'Z'.
	 */
	private void sendSync() throws SQLException {
		try {
			KB_Stream.SendChar(83);
			KB_Stream.SendInteger(4, 4);
			KB_Stream.flush();
		}
		catch (IOException e) {
			throw new KSQLException("kingbase.con.ioerror", e);
		}
	}

	/**
	 * Writes Execute: 'E', a length of 5 + name + 4 (length word, name, terminator, row limit),
	 * the portal name, and maxRows as the row limit. An 8-byte name gives a length of 17.
	 */
	private void sendExecute(Portal portal)
			throws SQLException {
		try {
			byte encodedPortalName[] = portal.getEncodedPortalName();
			int encodedSize = encodedPortalName == null ? 0 : encodedPortalName.length;
			KB_Stream.SendChar(69);
			KB_Stream.SendInteger(5 + encodedSize + 4, 4);
			if(encodedPortalName != null)
				KB_Stream.Send(encodedPortalName);
			KB_Stream.SendChar(0);
			KB_Stream.SendInteger(maxRows, 4);
		}
		catch (IOException e) {
			throw new KSQLException("kingbase.con.ioerror", e);
		}
	}

	/**
	 * Writes one Bind message for the portal. Every value is converted twice, once to total the
	 * length and once to send it, so the length word is fixed before any value bytes go out. From
	 * protocol 30300, a batch travels as a single Bind holding every row's values after a 4-byte
	 * row count.
	 */
	private void sendBind(Portal portal) throws SQLException, IOException {
		String statementName = statement.getStatementName();
		byte stmtNameBytes[] = null;
		if (statementName != null)
			stmtNameBytes = statementName.getBytes();
		byte encodedPortalName[] = portal.getEncodedPortalName();
		long size = 0L;
		Parameter parameters[] = ((AbstractJdbc2Statement)statement).parameters;
		int batchSize = 1;
		if (batch != null && connection.getKBProtocolVersion() >= 30300) {
			batchSize = batch.size();
			m_binds = (Object[]) ((Object[])batch.elementAt(0))[1];
		}
		// oids holds the server type of each placeholder. It drives both the value conversion and
		// the format codes.
		int oids[] = new int[m_binds.length];
		int oldIndex = 0;
		for (int i = 0; i < m_binds.length; ++i) {
			// For a call, values map to placeholder entries other than the return value, and
			// oldIndex carries over between values. For example, entries [return, ?, literal, ?]
			// give value 0 the type of entry 1 and value 1 the type of entry 3.
			if (((AbstractJdbc2Statement)statement).isFunction || ((AbstractJdbc2Statement)statement).isProcedure) {
				for (; oldIndex < parameters.length;) {
					if (parameters[oldIndex].isQuestionMark && parameters[oldIndex].parIOType != DatabaseMetaData.procedureColumnReturn) {
						oids[i] = parameters[oldIndex].parKDBType;
						++oldIndex;
						break;
					} else {
						++oldIndex;
					}
				}
			} else {
				oids[i] = parameters[i].parKDBType;
			}
		}
		// Adds 4 length bytes per value plus its converted bytes, over every row sent. A null
		// conversion counts only the 4 bytes, matching the -1 length sent later.
		for (int b = 0; b < batchSize; ++b) {
			if (batch != null) {
				m_binds = (Object[]) ((Object[])batch.elementAt(b))[1];
			}
			for (int i = 0; i < m_binds.length; i++) {
				byte val[] = DataConverter.convertObjectToBytes(m_binds[i],oids[i], connection.getEncoding());
				if (val == null)
					size += 4L;
				else
					size += 4L + val.length;
			}
		}
		// The length word counts itself (4), the portal name and terminator, the statement name
		// and terminator, the format count (2) with one 2-byte code per value, the value count
		// (2), the values, and the result-format count (2). For an 8-byte portal, no statement
		// name, and two values where one is null and one has 3 bytes: 4+8+1+0+1+2+4+2+11+2 = 35.
		long sumSize = 4 + (encodedPortalName == null ? 0 : encodedPortalName.length)
				+ 1 + (stmtNameBytes == null ? 0 : stmtNameBytes.length)
				+ 1 + 2	//m_binds.length
				+ m_binds.length * 2
				+ 2
				+ size
				+ 2;
		// From protocol 30300, the 4-byte row count is part of the message, even for a single row.
		if (connection.getKBProtocolVersion() >= 30300)
			sumSize = sumSize + 4;	//batchSize
		// The limit is 2^30 - 1 bytes, and the check runs before any part of the Bind is written.
		if (sumSize > 1073741823L)
			throw new KSQLException("Bind message length {0} too long.  This can be caused by very large or incorrect length specifications on InputStream parameters.", new Long(sumSize));
		KB_Stream.SendChar(66);
		KB_Stream.SendInteger((int) sumSize, 4);
		if(encodedPortalName != null)
			KB_Stream.Send(encodedPortalName);
		KB_Stream.SendChar(0);
		if(stmtNameBytes != null)
			KB_Stream.Send(stmtNameBytes);
		KB_Stream.SendChar(0);
		KB_Stream.SendInteger(m_binds.length, 2);
		// One format code per value, 1 for binary and 0 for text. Types 90 and 91 are sent as
		// binary, type 142 only when the value is a byte[], and any other type as Field.isBinary
		// reports.
		for (int i = 0; i < m_binds.length; i++) {
			// check if it can be binary
			if(oids[i] == 90 || oids[i] == 91)
				KB_Stream.SendInteger(1, 2);		//binary
			else if(oids[i] == 142 && (m_binds[i] instanceof byte[]))
				KB_Stream.SendInteger(1, 2);
			else
				KB_Stream.SendInteger( Field.isBinary(new Oid(oids[i])) ? 1 : 0, 2);
		}
		if(connection.getKBProtocolVersion() >= 30300)
				KB_Stream.SendInteger(batchSize, 4);
		// The value count is written once, then each row's values follow back to back.
		KB_Stream.SendInteger(m_binds.length, 2);
		KSQLException error = null;
		for (int b = 0; b < batchSize; ++b) {
				if (batch != null) {
					m_binds = (Object[]) ((Object[])batch.elementAt(b))[1];
					m_binds_isSet = (boolean[]) ((Object[])batch.elementAt(b))[2];
				}
				// An unset value or a failed conversion is only recorded, and writing moves on to
				// the next row. The error is thrown after the closing result-format count has been
				// written, and a later error replaces an earlier one.
				for (int i = 0; i < m_binds_isSet.length; i++) {
					if (!m_binds_isSet[i]) {
						error = new KSQLException("kingbase.prep.param",
								new Integer(i + 1));
						break;
					}
				}
				try {
					for (int i = 0; i < m_binds.length; i++) {
						// A length of -1 marks a null value, with no bytes following.
						if (m_binds[i] == null)
							KB_Stream.SendInteger(-1, 4);
						else {
							byte valstr[] = DataConverter.convertObjectToBytes(m_binds[i],oids[i], connection.getEncoding());
							if (valstr == null)
								KB_Stream.SendInteger(-1, 4);
							else {
								KB_Stream.SendInteger(valstr.length, 4);
								KB_Stream.Send(valstr, valstr.length);
							}
						}
					}
				} catch (IOException ioe) {
					error = new KSQLException("kingbase.con.ioerror", ioe);
				} catch (SQLException sqle) {
					error = (KSQLException) sqle;
				}
		}

		KB_Stream.SendInteger(0, 2);
		if (error != null) {
			throw error;
		}
	}

	/**
	 * Writes Describe: 'D', a length of 5 + name + 1, the target type ('P' 80 for a portal or 'S'
	 * 83 for a statement), the name and its terminator. A null name is sent as empty.
	 */
	private void sendDescribe(byte obj_name[], byte obj_type)
			throws IOException {
		int encodedSize = 5 + (obj_name == null ? 0 : obj_name.length) + 1;
		KB_Stream.SendChar(68);
		KB_Stream.SendInteger(encodedSize, 4);
		KB_Stream.SendChar(obj_type);
		if(obj_name != null)
			KB_Stream.Send(obj_name);
		KB_Stream.SendChar(0);
	}

	/**
	 * Writes a Parse that names the statement and carries its SQL with $1, $2 in place of the
	 * values and a parameter type count of zero. A named statement that is not a cursor
	 * declaration is left as it is, and nothing is sent.
	 */
	private void sendParse() throws SQLException {
		try {
			if (statement.getStatementName() == null) {
				statement.makeStatementName();
			} else if (m_sqlFrags[0].startsWith("DECLARE JDBC_CURS_")) {
				// each cursor read declares a new cursor (transformToCursorFetch): parse it anew
				sendClose(statement.getStatementName().getBytes(), (byte) 83);
				// The Close is not followed by a Sync here; it travels ahead of the Parse in the
				// same sequence. A fresh name keeps the new Parse from reusing the closed one.
				statement.makeStatementName();
			} else {
				return;
			}

			byte stmtNameBytes[] = statement.getStatementName().getBytes();
			// Fragments and $n markers interleave. For example, fragments ["SELECT * FROM t WHERE
			// a = ", " AND b = ", ""] become SELECT * FROM t WHERE a = $1 AND b = $2.
			byte strBytes[][] = new byte[m_binds.length * 2 + 1][];
			int bindCount = 0;
			int totalSize = 0;
			Encoding encoding = connection.getEncoding();
			KB_Stream.SendChar(80);
			for (int i = 0; i < m_binds.length; i++) {
				strBytes[bindCount] = encoding.encode(m_sqlFrags[i]);
				totalSize += strBytes[bindCount].length;
				bindCount++;
				strBytes[bindCount] = encoding.encode((new StringBuffer()).append("$").append(i + 1).toString());
				totalSize += strBytes[bindCount].length;
				bindCount++;
			}

			strBytes[bindCount] = encoding.encode(m_sqlFrags[m_binds.length]);
			totalSize += strBytes[bindCount].length;
			// The length word counts itself (4), the name, its terminator, the query text, the
			// text's terminator and the 2-byte type count. A 3-byte name and a 9-byte text give
			// 4+3+1+9+1+2 = 20.
			int size = 4 + (stmtNameBytes == null ? 0 : stmtNameBytes.length) + 1 + totalSize + 1 + 2;
			KB_Stream.SendInteger(size, 4);
			if(stmtNameBytes != null)
				KB_Stream.Send(stmtNameBytes);
			KB_Stream.SendChar(0);
			for (int i = 0; i < strBytes.length; i++)
				KB_Stream.Send(strBytes[i]);

			KB_Stream.SendChar(0);
			KB_Stream.SendInteger(0, 2);
		}
		catch (IOException e) {
			throw new KSQLException("kingbase.con.ioerror", e);
		}
	}

	/**
	 * Writes a Query ('Q') with each value inserted as its toString text and a null value as the
	 * word null. No quoting is added here.
	 */
	private void sendSimpleQuery() throws SQLException {
		try {
			byte strBytes[][] = new byte[m_binds.length * 2 + 1][];
			int bindCount = 0;
			// totalSize starts at 4 for the length word itself, and the terminator is added when
			// sending. Fragments ["SELECT ", ""] with the value 42 in a single-byte encoding give
			// 4+7+2+0 = 13, sent as 14.
			int totalSize = 4;
			Encoding encoding = connection.getEncoding();
			KB_Stream.SendChar(81);
			for (int i = 0; i < m_binds.length; i++) {
				strBytes[bindCount] = encoding.encode(m_sqlFrags[i]);
				totalSize += strBytes[bindCount].length;
				bindCount++;
				if(m_binds[i] == null)
					strBytes[bindCount] = encoding.encode("null");
				else
					strBytes[bindCount] = encoding.encode(m_binds[i].toString());
				totalSize += strBytes[bindCount].length;
				bindCount++;
			}
			strBytes[bindCount] = encoding.encode(m_sqlFrags[m_binds.length]);
			totalSize += strBytes[bindCount].length;
			// The 'Q' byte is already written at this point. sendBeginMessage completes it as a
			// begin; query and reads its replies, then a second 'Q' starts the actual statement.
			if (!connection.getAutoCommit() && !connection.getIsBegin() && strBytes.length >= 1 &&
					!m_sqlFrags[0].equalsIgnoreCase("begin") && !m_sqlFrags[0].equalsIgnoreCase("begin;")) {
				sendBeginMessage();
				KB_Stream.SendChar(81);
			}
			KB_Stream.SendInteger(totalSize + 1, 4);
            for (int i = 0; i < strBytes.length; i++)
                KB_Stream.Send(strBytes[i]);

			KB_Stream.SendChar(0);
			KB_Stream.flush();
		}
		catch (IOException e) {
			throw new KSQLException("kingbase.con.ioerror", e);
		}
	}

	/**
	 * Unprefixed query: 'Q', the text with its values inlined through toString, and a zero byte,
	 * with no length word. Unset placeholders are rejected before anything is written.
	 */
	private void sendQueryPV2() throws SQLException {
		for (int i = 0; i < m_binds_isSet.length; i++)
			if (!m_binds_isSet[i])
				throw new KSQLException("kingbase.prep.param",
						new Integer(i + 1));
		try {
			KB_Stream.SendChar(81);
			// As in sendSimpleQuery, begin; is written right after the first 'Q', and a new 'Q'
			// opens the real query.
			if (!connection.getAutoCommit() && !connection.getIsBegin() &&
					!m_sqlFrags[0].equalsIgnoreCase("begin") && !m_sqlFrags[0].equalsIgnoreCase("begin;")) {
				sendBeginMessagePV2();
				KB_Stream.SendChar(81);
			}
			for (int i = 0; i < m_binds.length; i++) {
				KB_Stream.Send(connection.getEncoding().encode(m_sqlFrags[i]));
				KB_Stream.Send(connection.getEncoding().encode(m_binds[i].toString()));
			}
			KB_Stream.Send(connection.getEncoding().encode(m_sqlFrags[m_binds.length]));
			KB_Stream.SendChar(0);
			KB_Stream.flush();
		}
		catch (IOException e) {
			throw new KSQLException("kingbase.con.ioerror", e);
		}
	}

	/**
	 * Rows past maxRows are still read from the stream but not kept. With maxRows 2, the third row
	 * is read and dropped.
	 */
	private void receiveTuplePV3(boolean isBinary) throws SQLException {
		if (fields == null)
			throw new KSQLException("kingbase.con.tuple");
		Object tuple[] = null;
		tuple = KB_Stream.ReceiveTuplePV3(fields.length, isBinary);
		if (isBinary)
			binaryCursor = true;
		if (maxRows == 0 || tuples.size() < maxRows)
			tuples.addElement(tuple);
	}

	/**
	 * Same as receiveTuplePV3, for the unprefixed row format.
	 */
	private void receiveTuplePV2(boolean isBinary) throws SQLException {
		if (fields == null)
			throw new KSQLException("kingbase.con.tuple");
		Object tuple[] = null;
		tuple = KB_Stream.ReceiveTuplePV2(fields.length, isBinary);
		if (isBinary)
			binaryCursor = true;
		if (maxRows == 0 || tuples.size() < maxRows)
			tuples.addElement(tuple);
	}

	/**
	 * Parses the completion tag. The length counts its own 4 bytes and the terminator, so length -
	 * 5 bytes of text are read and the zero byte after them is discarded. A malformed number
	 * raises the tag-parsing error with the tag.
	 */
	private void receiveCommandStatusPV3() throws SQLException {
		int l_msgSize = KB_Stream.ReceiveIntegerR(4);
		status = connection.getEncoding().decode(KB_Stream.Receive(l_msgSize - 5));
		KB_Stream.Receive(1);
		try {
			// The last word is the row count: UPDATE 5 and MOVE 5 both give 5.
			if (status.startsWith("INSERT") || status.startsWith("UPDATE")
					|| status.startsWith("DELETE") || status.startsWith("MOVE") ||
					status.startsWith("MERGE")) {
				update_count = Integer.parseInt(status.substring(1 + status.lastIndexOf(' ')));
			}
			// For EXECUTE INSERT, the text from index 15 up to the last space becomes the OID, so
			// EXECUTE INSERT 0 2 gives count 2 and OID 0.
			if (status.startsWith("EXECUTE INSERT") || status.startsWith("EXECUTE UPDATE") || status.startsWith("EXECUTE DELETE") ) {
				update_count = Integer.parseInt(status.substring(1 + status.lastIndexOf(' ')));
				if (status.startsWith("EXECUTE INSERT")) {
					int begin = "EXECUTE INSERT".length()+1;
					int end = status.lastIndexOf(' ');
					insert_oid = Long.parseLong(status.substring(begin, end));
				}
			}
			// Plain INSERT tags carry the OID between the first and last space: INSERT 0 3 sets
			// insert_oid to 0 and update_count to 3.
			if (status.startsWith("INSERT"))
				insert_oid = Long.parseLong(status.substring(1 + status.indexOf(' '), status.lastIndexOf(' ')));
			// The begin flag follows the tags: BEGIN sets it, and COMMIT or ROLLBACK clears it,
			// except ROLLBACK TO SAVEPOINT, which keeps it.
			if (status.startsWith("BEGIN"))
				connection.setIsBegin(true);
			if (status.startsWith("COMMIT") || status.startsWith("ROLLBACK")) {
				if (!status.startsWith("ROLLBACK TO SAVEPOINT"))
					connection.setIsBegin(false);
			}
			// A pending savepoint flag on the connection is cleared by a SAVEPOINT, ROLLBACK TO
			// SAVEPOINT or RELEASE tag.
			if (connection.hasSavepoint() ) {
				if (status.startsWith("SAVEPOINT") || status.startsWith("ROLLBACK TO SAVEPOINT") || status.startsWith("RELEASE") )
					connection.setHasSavepoint(false);
			}
			// Only a tag of exactly three words sets fetchPosition, to the third word; a two-word
			// tag leaves it unchanged.
			if(status.startsWith("FETCH") || status.startsWith("MOVE")) {
				StringTokenizer tokenizer = new StringTokenizer(status);
				String s[] = new String[tokenizer.countTokens()];
				int c = 0;
				while (tokenizer.hasMoreTokens()) {
					s[c] = tokenizer.nextToken();
					c++;
				}
				if(s.length == 3)
					fetchPosition = Integer.parseInt(s[2]);
			}
		} catch (NumberFormatException nfe) {
			throw new KSQLException("kingbase.con.fathom", status);
		}
	}

	/**
	 * Unprefixed variant: the tag is a zero-terminated string. It sets the counts, the OID of a
	 * plain INSERT and the begin flag, but not the savepoint state or fetchPosition.
	 */
	private void receiveCommandStatusPV2() throws SQLException {
		status = KB_Stream.ReceiveString(connection.getEncoding());
		try {
			if (status.startsWith("INSERT") || status.startsWith("UPDATE")
					|| status.startsWith("DELETE") || status.startsWith("MOVE") ||
					status.startsWith("MERGE")) {
				update_count = Integer.parseInt(status.substring(1 + status
						.lastIndexOf(' ')));
			}
			if (status.startsWith("EXECUTE INSERT") || status.startsWith("EXECUTE UPDATE") || status.startsWith("EXECUTE DELETE") ) {
				update_count = Integer.parseInt(status.substring(1 + status.lastIndexOf(' ')));
			}
			if (status.startsWith("INSERT"))
				insert_oid = Long.parseLong(status.substring(1 + status.indexOf(' '), status
						.lastIndexOf(' ')));
			if (status.startsWith("BEGIN"))
				connection.setIsBegin(true);
			if (status.startsWith("COMMIT") || status.startsWith("ROLLBACK")) {
				if (!status.startsWith("ROLLBACK TO SAVEPOINT"))
					connection.setIsBegin(false);
			}
		} catch (NumberFormatException nfe) {
			throw new KSQLException("kingbase.con.fathom", status);
		}
	}

	/**
	 * Reads a row description. Each column has a name, type OID, 2-byte position, base type OID,
	 * 2-byte length, 4-byte modifier, 1-byte format and 2-byte format code, with OIDs
	 * getOidBytes() wide. The message length is read but not used, so every field must be consumed
	 * exactly.
	 */
	private void receiveFieldsPV31() throws SQLException {
		tuples.clear();
		int len = KB_Stream.ReceiveIntegerR(4);
		int size = KB_Stream.ReceiveIntegerR(2);
		fields = new Field[size];
		for (int i = 0; i < fields.length; i++) {
			String columnName = KB_Stream.ReceiveString(connection.getEncoding());
			int typeidSize = connection.getOidBytes();
			Oid typeid = new Oid(KB_Stream.Receive(typeidSize), typeidSize);
			int positioninfo = KB_Stream.ReceiveIntegerR(2);
			Oid basetypeid = new Oid(KB_Stream.Receive(typeidSize), typeidSize);
			int datalen = KB_Stream.ReceiveIntegerR(2);
			int modifier = KB_Stream.ReceiveIntegerR(4);
			int format = KB_Stream.ReceiveIntegerR(1);
			int formatCode = KB_Stream.ReceiveIntegerR(2);
			boolean varlenA = false;
			// For base type 26, a modifier of -2 or -3 sets varlenA and is normalised to -1.
			if(basetypeid.getIntValue() == 26 && (modifier == -2 || modifier == -3) ){
				varlenA = true;
				modifier = -1;
			}
			// Any other modifier below -1 is made positive, so -5 becomes 5.
			if (modifier < -1)
				modifier = Math.abs(modifier);
			// On protocol 30200 exactly, format code 2 is resolved by the base type to binary (1)
			// or text (0).
			if (connection.getKBProtocolVersion() == 30200 && formatCode == 2)
				if (Field.isBinary(basetypeid))
					formatCode = 1;
				else
					formatCode = 0;
			fields[i] = new Field(typeid, positioninfo, connection, columnName,
					basetypeid, datalen, modifier, formatCode, format, varlenA);
		}

	}

	/**
	 * Same layout without the 1-byte format field; the Field is built from the base type alone.
	 */
	private void receiveFieldsPV3() throws SQLException
	{
		tuples.clear();
		int len = KB_Stream.ReceiveIntegerR(4);
		int size = KB_Stream.ReceiveIntegerR(2);
		fields = new Field[size];
		for (int i = 0; i < fields.length; i++)
		{
			String columnName = KB_Stream.ReceiveString(connection.getEncoding());
			int typeidSize = connection.getOidBytes();
			Oid typeid = new Oid(KB_Stream.Receive(typeidSize), typeidSize);
			int positioninfo = KB_Stream.ReceiveIntegerR(2);
			Oid basetypeid = new Oid(KB_Stream.Receive(typeidSize), typeidSize);
			int datalen = KB_Stream.ReceiveIntegerR(2);
			int modifier = KB_Stream.ReceiveIntegerR(4);
			int formatCode = KB_Stream.ReceiveIntegerR(2);
			if (modifier < -1)
				modifier = Math.abs(modifier);
			fields[i] = new Field(connection, columnName, basetypeid, datalen, modifier);
		}

	}

	/**
	 * Unprefixed row description: a 2-byte count, then for each column its name, type OID, 2-byte
	 * length and 4-byte modifier. A second description within one reply raises the
	 * multiple-results error.
	 */
	private void receiveFieldsPV2() throws SQLException{
		tuples.clear();
		if (fields != null)
			throw new KSQLException("kingbase.con.multres");
		fields = new Field[KB_Stream.ReceiveIntegerR(2)];
		for (int i = 0; i < fields.length; i++){
			String columnName = KB_Stream.ReceiveString(connection.getEncoding());
			int typeidSize = connection.getOidBytes();
			Oid typeid = new Oid(KB_Stream.Receive(typeidSize), typeidSize);
			int typelen = KB_Stream.ReceiveIntegerR(2);
			int typmod = KB_Stream.ReceiveIntegerR(4);
			if (typmod < -1)
				typmod = Math.abs(typmod);
			fields[i] = new Field(connection, columnName, typeid, typelen, typmod);
		}
	}

	/**
	 * The server describes the bound values in order. For a call these are its placeholders other
	 * than the return value, as sendBind binds them; the modes stay those of the catalog.
	 */
	private int describedParameter(Parameter parameters[], int n) {
		if (!((AbstractJdbc2Statement) statement).isFunction && !((AbstractJdbc2Statement) statement).isProcedure)
			return n;
		// For example, with entries [return, ?, ?] and n = 1: the return entry is skipped, n
		// counts down at entry 1, and entry 2 is returned.
		int p = 0;
		for (; p < parameters.length; p++)
			if (parameters[p].isQuestionMark && parameters[p].parIOType != DatabaseMetaData.procedureColumnReturn && n-- == 0)
				break;
		return p;
	}

	/**
	 * Describes the statement already prepared under the statement's name. It fills the parameter
	 * entries, and the result metadata when columns come back.
	 */
	public static void getParameterMetaData(BaseStatement statement)
			throws SQLException {
		QueryExecutor qe = new QueryExecutor();
		qe.statement = statement;
		qe.connection = qe.statement.getKBConnection();
		qe.KB_Stream = qe.connection.getKBStream();
		qe.receiveMetaData();
	}

	/**
	 * Sends Describe of the named statement ('S') plus a Sync, then reads the parameter and row
	 * descriptions until 'Z'. The columns are read with the receiveFieldsPV31 layout whatever the
	 * protocol version, and a data row ends in the unknown-type error.
	 */
	private void receiveMetaData() throws SQLException {
		synchronized (KB_Stream) {
			try {
				StringBuffer errorMessage = null;
				StringBuffer buff = null;
				boolean l_endQuery = false;
				byte stmtNameBytes[] = connection.getEncoding().encode(statement.getStatementName());
				int paraCount = 0;
				Parameter parameter[] = ((AbstractJdbc2Statement) statement).getParameter();
				sendDescribe(stmtNameBytes, (byte) 83);
				sendSync();
				while (!l_endQuery) {
					int c = KB_Stream.ReceiveChar();
					switch (c) {
					case 49: // '1'
						KB_Stream.ReceiveInteger(4);
						break;

					case 50: // '2'
						KB_Stream.ReceiveInteger(4);
						break;

					case 51: // '3'
						KB_Stream.ReceiveInteger(4);
						break;

					case 69: // 'E'
						errorMessage = new StringBuffer();
						buff = new StringBuffer();
						receiveErrorAndWarning(errorMessage, null, buff, 'E');
						break;

					case 78: // 'N'
						StringBuffer noticeMessage = new StringBuffer();
						buff = new StringBuffer();
						receiveErrorAndWarning(null, noticeMessage, buff, 'N');
						statement.addWarning(noticeMessage.toString(), buff.toString());
						break;

					// The break sits inside the else, so control does not fall through into 'T'.
					case 90: // 'Z'
						if (KB_Stream.ReceiveIntegerR(4) != 5) {
							throw new KSQLException("kingbase.con.setup");
						} else {
							char status = (char) KB_Stream.ReceiveChar();
							l_endQuery = true;
							break;
						}
					case 84: // 'T'
						receiveFieldsPV31();
						break;

					case 116:
						int len = KB_Stream.ReceiveIntegerR(4);
						int OidCount = KB_Stream.ReceiveIntegerR(2);
						Oid oid = null;
						paraCount = OidCount;
						for (int n = 0; n < OidCount; ++n) {
							int i = describedParameter(parameter, n);
							int oidSize = connection.getOidBytes();
							oid = new Oid(KB_Stream.Receive(oidSize), oidSize);

							int varcharSize = 0;
							int nullable = 0;
							if (connection.getDatabaseVersion() >= 40100) {
								varcharSize = KB_Stream.ReceiveIntegerR(4);
								nullable = KB_Stream.ReceiveIntegerR(1);
							}
							parameter[i].parSQLType = oid.getIntValue();
							parameter[i].parKDBType = oid.getIntValue();
							parameter[i].parPrecision = varcharSize;
							parameter[i].nullable = nullable;
						}

						break;

					// Reply 'n' carries only its length. fields stays null, so no result metadata
					// is set.
					case 110:
						int length = KB_Stream.ReceiveIntegerR(4);
						break;

					default:
						throw new KSQLException("kingbase.con.type", new Character((char) c));

					}
				}
				if (errorMessage != null) {
					String errorMess = errorMessage.toString();
					throw new SQLException((new StringBuffer()).append("[KingbaseES Server]").append(errorMess).toString(), buff.toString(), 0);
				}
				// Converted exactly as in processResultSetExtended.
				if (paraCount > 0) {
					for (int n = 0; n < paraCount; ++n) {
						int i = describedParameter(parameter, n);
						Oid oid = new Oid(parameter[i].parSQLType, connection.getOidBytes());
						int precision = parameter[i].parPrecision;
						int nullable = parameter[i].nullable;
						String strType = connection.getPGType(oid);
						int type = connection.getSQLType(oid);
						String typeDBName = KBTypeInfo.getDatabaseTypeName(oid, precision, connection, strType);
						if (typeDBName.equalsIgnoreCase("TEXT"))
							typeDBName = "LONGVARCHAR";
						else if (typeDBName.equalsIgnoreCase("BYTEA"))
							typeDBName = "VARBINARY";
						if (!((AbstractJdbc2Statement) statement).isFunction && !((AbstractJdbc2Statement) statement).isProcedure) {
							parameter[i].parIOType = DatabaseMetaData.procedureColumnIn;
							parameter[i].colName = null;
						}
						parameter[i].parSQLType = type;
						parameter[i].parSYSTypeName = typeDBName;
						if (nullable == 2)
							parameter[i].nullable = 2;
						else
							parameter[i].nullable = (nullable <= 0) ? 1 : 0;

						HashMap map = KBTypeInfo.getTypeMetaData(type, precision, connection.getVarhdrsz());
						parameter[i].parPrecision = (Integer)map.get("precision");
						parameter[i].parScale = (Integer)map.get("scale");
					}

				}
				// Only a statement that returned a row description gets result metadata.
				if (fields != null) {
					if (rs != null) {
						rs.reInit(fields, tuples, status, update_count, insert_oid, binaryCursor);
					} else {
						rs = statement.createResultSet(fields, tuples, status, update_count, insert_oid, binaryCursor);
					}
					statement.setResultSetMetaData(rs.getMetaData());
				}
			} catch (IOException e) {
				throw new KSQLException("kingbase.con.ioerror", e);
			}
		}
	}

	/**
	 * Reads an error or notice body: a 4-byte length, then fields that each have a type byte and a
	 * zero-terminated string, until a zero type byte. Severity, message and hint form the text,
	 * and the SQLState field goes to sqlState. The text ends up in errorBuffer for 'E' or in
	 * warningBuffer for 'N'.
	 */
	private void receiveErrorAndWarning(StringBuffer errorBuffer, StringBuffer warningBuffer, StringBuffer sqlState, char type) throws SQLException
	{
		int FieldType = 0;
		StringBuffer tmpBuff = new StringBuffer();
		int len = KB_Stream.ReceiveIntegerR(4) - 4;
		while ((FieldType = KB_Stream.ReceiveChar()) != 0 && len > 0) {
			String v;
			v = KB_Stream.ReceiveString(connection.getEncoding());
			if (v != null && v.length() > 0) {
				len -= 1 + v.length();
			} else {
				len -= 1;
			}
			// Severity ERROR, message boom and hint retry give ERROR: boom followed by a line
			// HINT: retry.
			if (FieldType == 83) // Severity
				tmpBuff.append(v + ":" + " ");
			if (FieldType == 77) // Message
				tmpBuff.append(v);
			else if (FieldType == 67) // SqlState
				sqlState.append(v);
			if (FieldType == 72) // Hint
				tmpBuff.append("\n" + "HINT: " + v);
		}
		if (errorBuffer != null && type == 'E') {
			errorBuffer.append(tmpBuff);
		} else if (warningBuffer != null && type == 'N') {
			warningBuffer.append(tmpBuff);
		}
	}

	/**
	 * Completes a Query whose 'Q' byte the caller already wrote: length 4 + 6 + 1 = 11, the text
	 * begin; and its terminator. It then flushes and reads replies until 'Z'. The BEGIN tag sets
	 * the begin flag through receiveCommandStatusPV3, and any failure, including a server error,
	 * is wrapped as the connection I/O error.
	 */
	private void sendBeginMessage() throws SQLException
	{
		StringBuffer errorMessage = null;
		StringBuffer buff = null;
		try
		{
			Encoding encoding = connection.getEncoding();
			KB_Stream.SendInteger(4 + "begin;".length() + 1, 4);
			KB_Stream.Send(encoding.encode("begin;"));
			KB_Stream.SendChar(0);
			KB_Stream.flush();
			boolean l_endQuery = false;
			while (!l_endQuery){
				int c = KB_Stream.ReceiveChar();
				switch (c){
				case 69: // 'E'
					errorMessage = new StringBuffer();
					buff = new StringBuffer();
					receiveErrorAndWarning(errorMessage, null, buff, 'E');
					break;

				case 68: // 'D'
					receiveTuplePV3(false);
					break;

				case 66: // 'B'
					receiveTuplePV3(true);
					break;

				case 67: // 'C'
					receiveCommandStatusPV3();
					break;

				case 78: // 'N'
					StringBuffer noticeMessage = new StringBuffer();
					buff = new StringBuffer();
					receiveErrorAndWarning(null, noticeMessage, buff, 'N');
					statement.addWarning(noticeMessage.toString(), buff.toString());
					break;

				case 90: // 'Z'
					if (KB_Stream.ReceiveIntegerR(4) != 5)
						throw new KSQLException("kingbase.con.setup");
					char status = (char) KB_Stream.ReceiveChar();
					l_endQuery = true;
					break;

				case 73: {// 'I'
					KB_Stream.ReceiveChar();
					break;
				}

				case 83: {// 'S'
					int l_size = KB_Stream.ReceiveIntegerR(4);
					String param = connection.getEncoding().decode(KB_Stream.Receive(l_size - 4));
					if (Driver.isDebug) {
						Driver.debug(("ParameterStatus=").concat(param));
						Driver.logStream.flush();
					}
					break;
				}

				case 80: // 'P'
					KB_Stream.ReceiveString(connection.getEncoding());
					break;

				case 65: //'A'
					int pid = KB_Stream.ReceiveInteger(4);
					String msg = KB_Stream.ReceiveString(connection.getEncoding());
					connection.addNotification(new Notification(msg, pid));
					break;

				case 84: // 'T'
					if(connection.getKBProtocolVersion() >= 30100)
						receiveFieldsPV31();
					else
						receiveFieldsPV3();
					break;
				default:
					throw new KSQLException("kingbase.con.type", new Character((char) c));
				}
			}
			if (errorMessage != null) {
				String errorMess = errorMessage.toString();
				throw new SQLException(new StringBuffer().append("[Kingbase Server]").append(errorMess).toString(), buff.toString(), 0);
			}
		}
		catch (Exception e) {
			throw new KSQLException("kingbase.con.ioerror", e);
		}
	}


	/**
	 * Unprefixed counterpart: begin; and a zero byte after the caller's 'Q', with replies read
	 * until 'Z'. Server errors are appended and rethrown wrapped as the connection I/O error.
	 */
	private void sendBeginMessagePV2() throws SQLException
	{

		StringBuffer errorMessage = null;
		String buff = null;
		try
		{
			Encoding encoding = connection.getEncoding();
			KB_Stream.Send(encoding.encode("begin;"));
			KB_Stream.SendChar(0);
			KB_Stream.flush();
			if (Driver.isDebug) {
				Driver.debug("SQL: BEGIN;");
				Driver.logStream.flush();
			}
			boolean l_endQuery = false;
			while (!l_endQuery)
			{
				int c = KB_Stream.ReceiveChar();
				switch (c)
				{
				case 69: // 'E'
					if (errorMessage == null)
						errorMessage = new StringBuffer();
					errorMessage.append(KB_Stream.ReceiveString(connection.getEncoding()));
					break;

				case 68: // 'D'
					receiveTuplePV2(false);
					break;

				case 66: // 'B'
					receiveTuplePV2(true);
					break;

				case 67: // 'C'
					receiveCommandStatusPV2();
					break;

				case 84: // 'T'
					receiveFieldsPV2();
					break;

				case 73:
					KB_Stream.ReceiveChar();
					break;

				case 78: // 'N'
					statement.addWarning(KB_Stream.ReceiveString(connection.getEncoding()), null);
					break;

				case 90: // 'Z'
					l_endQuery = true;
					break;

				case 80: // 'P'
					KB_Stream.ReceiveString(connection.getEncoding());
					break;

				case 65: // 'A'
					int pid = KB_Stream.ReceiveInteger(4);
					String msg = KB_Stream.ReceiveString(connection.getEncoding());
					connection.addNotification(new Notification(msg, pid));
					break;

				default:
					throw new KSQLException("kingbase.con.type", new Character((char) c));
				}
			}
			if(errorMessage != null){
				String errorMess = errorMessage.toString();
				throw new SQLException(new StringBuffer().append("[Kingbase Server]").append(errorMess).toString(), buff, 0);
			}
		}
		catch (Exception e) {
			throw new KSQLException("kingbase.con.ioerror", e);
		}
	}


	/**
	 * Closes the prepared statement on the server with a Close of type 'S' and a Sync, then waits
	 * for '3' and 'Z'. It first rebinds this executor to the given statement and its connection's
	 * stream; any other reply type raises the unknown-type error.
	 */
	public void closeStatementExtended(AbstractJdbc2Statement statement) throws SQLException
	{
		String statementName = statement.getStatementName();
		StringBuffer errorMessage = null;
		StringBuffer buff = null;
		boolean l_endQuery = false;
		this.statement = statement;
		this.connection = statement.getKBConnection();
		this.KB_Stream = connection.getKBStream();
		synchronized (KB_Stream){
			sendClose(statementName == null?null: statementName.getBytes(), (byte)83);
			sendSync();
			while (!l_endQuery){
				int c = KB_Stream.ReceiveChar();
				switch (c){
				case 69: // 'E'
					errorMessage = new StringBuffer();
					buff = new StringBuffer();
					receiveErrorAndWarning(errorMessage, null, buff, 'E');
					break;

				case 51: // '3'
					KB_Stream.ReceiveInteger(4);
					break;

				case 90: // 'Z'
					if (KB_Stream.ReceiveIntegerR(4) != 5)
						throw new KSQLException("kingbase.con.setup");
					char status = (char) KB_Stream.ReceiveChar();
					l_endQuery = true;
					break;

				case 78: // 'N'
					StringBuffer noticeMessage = new StringBuffer();
					buff = new StringBuffer();
					receiveErrorAndWarning(null, noticeMessage, buff, 'N');
					this.statement.addWarning(noticeMessage.toString(), buff.toString());
					break;

				default:
					throw new KSQLException("kingbase.con.type", new Character((char) c));
				}
			}
			if (errorMessage != null) {
				String errorMess = errorMessage.toString();
				throw new SQLException((new StringBuffer()).append("[KingbaseES Server]").append(errorMess).toString(), buff.toString(), 0);
			}
		}
	}
	
	/**
	 * Parses the SQL under the statement's name and describes it within one locked exchange. The
	 * Parse is not flushed on its own but goes out with the Describe at receiveMetaData's Sync.
	 * isParseSended keeps the next execution from parsing again.
	 */
	public static void parseForMetaData(String sqlFrags[], Object binds[], boolean binds_isSet[], BaseStatement statement)
			throws SQLException {

		QueryExecutor qe = new QueryExecutor();
		qe.statement = statement;
		qe.connection = qe.statement.getKBConnection();
		qe.KB_Stream = qe.connection.getKBStream();
		qe.m_binds = binds;
		qe.m_binds_isSet = binds_isSet;
		qe.m_sqlFrags = sqlFrags;
		synchronized (qe.KB_Stream)
		{
			qe.sendParse();
			((AbstractJdbc3Statement) qe.statement).isParseSended = true;
			qe.receiveMetaData();
		}
	}
}
