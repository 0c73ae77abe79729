package com.mirozo.tableBuffer;

import com.mirozo.Driver;
import com.mirozo.core.KB_Stream;
import com.mirozo.core.Notification;
import com.mirozo.jdbc2.AbstractJdbc2Connection;
import com.mirozo.util.KSQLException;

import java.io.IOException;
import java.sql.SQLException;

/**
 * The COPY engine behind CopyInImpl. The first batch starts
 * COPY "schema"."table" ("col", ...) FROM STDIN WITH DELIMITER AS 'd' NULL AS 'n', with the names
 * exactly as given and the columns of the first buffered row (frozen while the COPY runs). Each
 * batch is sent as CopyData messages, one text row each, and the COPY stays open until CopyDone
 * (CopyInImpl.copyComplete) or CopyFail (cancelCopy). Large objects are made through the
 * connection while rows are set, outside COPY: CopyInImpl ends a running COPY first (CopyEnd),
 * and a batch with large objects ends the COPY at once.
 */
public class CopyInstruction
{
	private CopyInImpl copyIn;
	/**
	 * True from CopyInResponse until the CopyDone or CopyFail that ends it; only receive sets it.
	 */
	private boolean isBeginCopy = false;

	public CopyInstruction(CopyInImpl copyIn)
	{
		this.copyIn = copyIn;
	}

	public boolean getIsBeginCopy()
	{
		return isBeginCopy;
	}

	/**
	 * Sends the buffered rows, starting the COPY first if needed; isEnd also ends the COPY.
	 */
	public void CopyData(boolean isEnd) throws SQLException
	{
		AbstractJdbc2Connection conn = (AbstractJdbc2Connection) copyIn.getConnection();
		RowData[] rows = copyIn.getRowDatas();
		// Nothing buffered and no COPY open: an empty batch starts no COPY.
		if (rows == null && !isBeginCopy)
			return;
		// Checked only before a new COPY starts, since a connection with an open COPY runs no
		// other command.
		if (!isBeginCopy)
			copyIn.checkTransaction();
		KB_Stream stream = conn.getKBStream();
		// Held for the whole exchange so that other code locking the stream cannot interleave its
		// messages with the COPY's.
		synchronized (stream)
		{
			try
			{
				if (!isBeginCopy)
					beginCopy(conn, stream);
				if (rows != null)
				{
					String[] columns = copyIn.getColumnNameArray();
					String nullText = copyIn.getNullIdentifier();
					// the index is one past the buffer when a full buffer is committed by moveToInsertRow
					int last = Math.min(copyIn.getCurrentRowIndex(), rows.length - 1);
					// The bound is inclusive. With a 10-row buffer, index 3 sends rows 0 to 3, and
					// index 10 is cut to 9 so all ten go.
					for (int i = 0; i <= last; i++)
					{
						StringBuilder line = new StringBuilder();
						for (int j = 0; j < columns.length; j++)
						{
							if (j > 0)
								line.append(copyIn.getDelimiter());
							Object value = rows[i].getColumnValue(columns[j]);
							// strings come escaped from CopyInImpl, large objects as their Oid
							line.append(value == null ? nullText : value.toString());
						}
						// Each CopyData message carries exactly one text row ending in a newline.
						line.append('\n');
						byte[] data = conn.getEncoding().encode(line.toString());
						stream.SendChar('d');
						// The length counts itself but not the type byte: 12 data bytes give 16.
						stream.SendInteger(4 + data.length, 4);
						stream.Send(data);
					}
				}
				// Large objects for the next rows are made by commands outside COPY, so a batch
				// holding them must end the COPY now.
				if (isEnd || copyIn.isHaveLargeObject())
					CopyEnd();
				else
					stream.flush();
			}
			catch (IOException e)
			{
				throw new KSQLException("kingbase.con.ioerror", e);
			}
		}
	}

	/**
	 * Sends the remaining rows and ends the COPY, waiting for the server's completion.
	 */
	public void CopyDone() throws SQLException
	{
		CopyData(true);
	}

	/**
	 * Ends a running COPY (CopyDone) without sending the buffered rows and waits for the server's
	 * completion, so that the connection can run other commands.
	 */
	public void CopyEnd() throws SQLException
	{
		if (!isBeginCopy)
			return;
		AbstractJdbc2Connection conn = (AbstractJdbc2Connection) copyIn.getConnection();
		KB_Stream stream = conn.getKBStream();
		synchronized (stream)
		{
			try
			{
				// CopyDone is the type byte and a length of 4, with no body.
				stream.SendChar('c');
				stream.SendInteger(4, 4);
				stream.flush();
			}
			catch (IOException e)
			{
				throw new KSQLException("kingbase.con.ioerror", e);
			}
			// Cleared before the reply is read, so an error thrown by receive still leaves no COPY
			// marked open.
			isBeginCopy = false;
			receive(conn, stream, false);
		}
	}

	/**
	 * Aborts a running COPY with errMsg as the reason; the server's error that confirms the abort
	 * is not raised.
	 */
	public void CopyFail(String errMsg) throws SQLException
	{
		if (!isBeginCopy)
			return;
		AbstractJdbc2Connection conn = (AbstractJdbc2Connection) copyIn.getConnection();
		KB_Stream stream = conn.getKBStream();
		synchronized (stream)
		{
			try
			{
				// String.valueOf turns a null errMsg into the text null, so the body is never
				// missing.
				byte[] msg = conn.getEncoding().encode(String.valueOf(errMsg));
				stream.SendChar('f');
				// The length counts itself, the message and its terminating zero byte.
				stream.SendInteger(4 + msg.length + 1, 4);
				stream.Send(msg);
				stream.SendChar(0);
				stream.flush();
			}
			catch (IOException e)
			{
				throw new KSQLException("kingbase.con.ioerror", e);
			}
			isBeginCopy = false;
			// The server confirms the abort with an error, which is expected here and so not
			// raised.
			receive(conn, stream, true);
		}
	}

	private void beginCopy(AbstractJdbc2Connection conn, KB_Stream stream) throws SQLException, IOException
	{
		String[] columns = copyIn.getColumnNameArray();
		StringBuilder sql = new StringBuilder("COPY ");
		// Names are quoted exactly as given, so they match with their case and are never folded.
		sql.append(quoteIdent(copyIn.getSchemaPattern())).append('.').append(quoteIdent(copyIn.getTableName())).append(" (");
		for (int j = 0; j < columns.length; j++)
			sql.append(j > 0 ? ", " : "").append(quoteIdent(columns[j]));
		sql.append(") FROM STDIN WITH DELIMITER AS ").append(quoteLiteral(conn, String.valueOf(copyIn.getDelimiter())));
		sql.append(" NULL AS ").append(quoteLiteral(conn, copyIn.getNullIdentifier()));
		if (Driver.isDebug)
			Driver.debug("SQL : ".concat(sql.toString()));
		byte[] query = conn.getEncoding().encode(sql.toString());
		stream.SendChar('Q');
		// Query message: the length counts itself, the text and its terminating zero.
		stream.SendInteger(4 + query.length + 1, 4);
		stream.Send(query);
		stream.SendChar(0);
		stream.flush();
		// returns once CopyInResponse arrives (isBeginCopy is then set), or throws the server's error
		receive(conn, stream, false);
	}

	private static String quoteIdent(String name)
	{
		// Embedded double quotes are doubled: a"b becomes "a""b".
		return "\"" + name.replace("\"", "\"\"") + "\"";
	}

	/**
	 * A string literal quoted as the statements quote values: from server version 40100 quotes
	 * are doubled, before it quotes and backslashes get a backslash.
	 */
	private static String quoteLiteral(AbstractJdbc2Connection conn, String s)
	{
		// For example, it's becomes 'it''s' here and 'it\'s' before that version.
		if (conn.getDatabaseVersion() >= 40100)
			return "'" + s.replace("'", "''") + "'";
		return "'" + s.replace("\\", "\\\\").replace("'", "\\'") + "'";
	}

	/**
	 * Reads the server's messages until CopyInResponse, which starts the COPY, or ReadyForQuery.
	 * An ErrorResponse is thrown after ReadyForQuery unless ignoreError is set.
	 */
	private void receive(AbstractJdbc2Connection conn, KB_Stream stream, boolean ignoreError) throws SQLException
	{
		StringBuffer errorMessage = null;
		StringBuffer sqlState = null;
		while (true)
		{
			int c = stream.ReceiveChar();
			switch (c)
			{
			case 'G': // CopyInResponse
				// The length counts itself, so 4 less is skipped; the column formats are not
				// needed for text rows.
				stream.Skip(stream.ReceiveIntegerR(4) - 4);
				isBeginCopy = true;
				// Returns without waiting for ReadyForQuery, which the server sends only after the
				// COPY ends.
				return;

			case 'C': // CommandComplete
			case 'S': // ParameterStatus
				stream.Skip(stream.ReceiveIntegerR(4) - 4);
				break;

			// Only the last error is kept. It is raised at ReadyForQuery so that the stream stops
			// at a message boundary.
			case 'E':
				errorMessage = new StringBuffer();
				sqlState = new StringBuffer();
				receiveErrorOrNotice(conn, stream, errorMessage, sqlState);
				break;

			case 'N':
				StringBuffer notice = new StringBuffer();
				receiveErrorOrNotice(conn, stream, notice, new StringBuffer());
				// Notices become connection warnings and do not stop the loop.
				conn.addWarning(notice.toString());
				break;

			case 'A':
				int pid = stream.ReceiveInteger(4);
				conn.addNotification(new Notification(stream.ReceiveString(conn.getEncoding()), pid));
				break;

			case 'Z':
				// ReadyForQuery always has length 5 and one status byte; anything else means the
				// stream is out of step.
				if (stream.ReceiveIntegerR(4) != 5)
					throw new KSQLException("kingbase.con.setup");
				stream.ReceiveChar();
				if (errorMessage != null && !ignoreError)
					throw new SQLException(errorMessage.toString(), sqlState.toString(), 0);
				return;

			default:
				throw new KSQLException("kingbase.con.type", Character.valueOf((char) c));
			}
		}
	}

	/**
	 * Reads the fields of an ErrorResponse or NoticeResponse as QueryExecutor does: severity,
	 * message and hint go to text, the SQLSTATE to sqlState.
	 */
	private static void receiveErrorOrNotice(AbstractJdbc2Connection conn, KB_Stream stream, StringBuffer text,
			StringBuffer sqlState) throws SQLException
	{
		// The length is read and dropped; fields follow until a zero type byte.
		stream.ReceiveIntegerR(4);
		int type;
		while ((type = stream.ReceiveChar()) != 0)
		{
			String v = stream.ReceiveString(conn.getEncoding());
			if (type == 'S')
				text.append(v).append(": ");
			else if (type == 'M')
				text.append(v);
			else if (type == 'C')
				sqlState.append(v);
			else if (type == 'H')
				text.append("\nHINT: ").append(v);
		}
	}
}
