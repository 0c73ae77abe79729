/*
 * Holds one query result as a Vector of byte[][] rows and serves JDBC cursor movement, typed
 * getters and row updates over it. Every move goes through moveTo, which clamps the position, sets
 * this_row and drops pending updates; next, last, afterLast, absolute, relative and isLast may
 * first call fetchMore, which runs FETCH FORWARD on the server cursor and then keeps only the new
 * block or appends it to the earlier rows. The getters start from value or getString, which read
 * the current row's bytes, set wasNullFlag and turn binary-cursor numbers into text, and the
 * numeric, date and stream getters then parse that text. Values from updateXxx wait in
 * updateValues until updateRow, insertRow, deleteRow or refreshRow build SQL against the table
 * named after FROM, find the row by primary key or by all columns, and run it through a
 * PreparedStatement. The nested MetaData class answers ResultSetMetaData from the same Field
 * array.
 */
package com.mirozo.jdbc2;

import com.mirozo.Driver;
import com.mirozo.core.BaseConnection;
import com.mirozo.core.BaseResultSet;
import com.mirozo.core.BaseStatement;
import com.mirozo.core.Field;
import com.mirozo.core.QueryExecutor;
import com.mirozo.jdbc3.Jdbc3Blob;
import com.mirozo.jdbc3.Jdbc3Clob;
import com.mirozo.util.KBTypeInfo;
import com.mirozo.util.KBbytea;
import com.mirozo.util.KSQLException;
import com.mirozo.util.Oid;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.io.StringReader;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.nio.charset.StandardCharsets;
import java.sql.Array;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Date;
import java.sql.NClob;
import java.sql.PreparedStatement;
import java.sql.Ref;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.RowId;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.SQLXML;
import java.sql.Statement;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.TimeZone;
import java.util.Vector;

/**
 * The rows of one query result, held as a Vector of byte[][] (a null element is SQL NULL), with
 * the cursor movement, the getters, and the updatable-row logic. A result read through a server
 * cursor (statement fetch size with autocommit off) fetches the next block of rows when next()
 * runs past the buffered ones.
 */
public abstract class AbstractJdbc2ResultSet implements BaseResultSet
{
	protected BaseConnection connection;
	protected BaseStatement statement;
	protected Field[] fields;
	/**
	 * Each element is a byte[][] with one entry per field. A forward-only cursor result holds only
	 * its current block here.
	 */
	protected Vector rows;
	/**
	 * The row the getters read: the row at current_row, the first row right after reInit, or an
	 * all-null array while on the insert row. It is the same array object that rows holds, so
	 * writes into it change the buffered row.
	 */
	protected byte[][] this_row;
	/**
	 * 0-based index into rows: -1 before the first row and rows.size() after the last, because
	 * moveTo clamps every move to that range.
	 */
	protected int current_row = -1;
	/**
	 * Set by value() on every raw read, so wasNull reports the last column any getter read,
	 * including reads made inside other getters.
	 */
	protected boolean wasNullFlag = false;
	protected String status;
	protected int updateCount;
	protected long insertOID;
	/**
	 * When true, columns of a binary type hold raw big-endian values that getString converts;
	 * otherwise every value is text in the connection encoding.
	 */
	protected boolean binaryCursor;
	/**
	 * For REFCURSOR result sets: whether the rows have been fetched from the cursor.
	 */
	public boolean isInitialized;
	/**
	 * Copied from the statement when the result is built; later changes on the statement do not
	 * reach this result.
	 */
	protected int resultsetType;
	protected int concurrency;
	protected int fetchSize;
	/**
	 * The server cursor this result reads its rows from, or null when all rows came at once.
	 */
	protected String cursorName;
	/**
	 * Rows of a forward-only cursor result that earlier blocks held; getRow() counts them.
	 */
	protected int rowOffset = 0;
	/**
	 * Set when a FETCH returns no rows; fetchMore then stops asking the server.
	 */
	protected boolean cursorDone = false;
	/**
	 * The position the server reported for the last DECLARE/FETCH/MOVE.
	 */
	protected int fetchPosition = 0;
	private Statement temporaryStatement;
	/**
	 * True from moveToInsertRow until the next move; while it holds, getRow answers 0 and
	 * checkOnRow refuses update, delete and refresh.
	 */
	private boolean onInsertRow = false;
	/**
	 * Pending column values of updateXxx, keyed by the 1-based column index.
	 */
	private HashMap updateValues = new HashMap();
	/**
	 * Found once by getTableName and kept for every later update, insert, delete and refresh.
	 */
	private String tableName;
	/**
	 * 1-based column indexes found once by getKeyColumns.
	 */
	private int[] keyColumns;

	public AbstractJdbc2ResultSet(BaseStatement statement, Field[] fields, Vector tuples, String status,
			int updateCount, long insertOID, boolean binaryCursor)
	{
		this.statement = statement;
		this.connection = statement.getKBConnection();
		// The cast requires an AbstractJdbc2Statement; any other BaseStatement fails here with
		// ClassCastException.
		AbstractJdbc2Statement stmt = (AbstractJdbc2Statement) statement;
		resultsetType = stmt.resultsettype;
		concurrency = stmt.concurrency;
		fetchSize = stmt.fetchSize;
		// A statement run as "DECLARE c CURSOR FOR ...; FETCH FORWARD n FROM c" ends with the
		// FETCH; the rest of its rows stay in the cursor.
		if (status != null && status.startsWith("FETCH"))
			cursorName = statement.getCursorName();
		// Runs after the cursor fields are set so the rows load into a fully set up result.
		reInit(fields, tuples, status, updateCount, insertOID, binaryCursor);
	}

	// ---------------------------------------------------------------- BaseResultSet

	public void reInit(Field[] fields, Vector tuples, String status, int updateCount, long insertOID,
			boolean binaryCursor)
	{
		// A null field array marks a command result without rows; reallyResultSet and
		// getColumnCount test for it.
		this.fields = fields;
		// A null tuple vector becomes empty so the moves and getTupleCount never meet null.
		this.rows = tuples == null ? new Vector() : tuples;
		this.status = status;
		this.updateCount = updateCount;
		this.insertOID = insertOID;
		this.binaryCursor = binaryCursor;
		// Also clears onInsertRow and pending updates left from a result this object held before.
		moveTo(-1);
		// Values of a one-row result, such as a procedure's OUT values, are read before next()
		// (AbstractJdbc2Statement.execute), so the first row is current until the cursor moves.
		this_row = rows.size() > 0 ? (byte[][]) rows.elementAt(0) : null;
	}

	public void setStatement(BaseStatement statement)
	{
		this.statement = statement;
	}

	public BaseStatement getKBStatement()
	{
		return statement;
	}

	public boolean reallyResultSet()
	{
		// False for commands such as an update, whose result carries only a count and status.
		return fields != null;
	}

	/**
	 * A function result whose only column is of type void counts as no result set.
	 */
	public boolean reallyResultSetExceptVoid()
	{
		return reallyResultSet() && !(fields.length == 1 && fields[0].getOID().compareTo(KBTypeInfo.KDB_VOID));
	}

	/**
	 * QueryExecutor keeps only the last result of a multi-statement query, so no result follows.
	 */
	public BaseResultSet getNext()
	{
		return null;
	}

	public int getResultCount()
	{
		// The count given to reInit.
		return updateCount;
	}

	public String getStatusString()
	{
		return status;
	}

	public int getColumnCount()
	{
		return fields == null ? 0 : fields.length;
	}

	public int getTupleCount()
	{
		return rows.size();
	}

	/**
	 * The column value as an oid in the connection's oid width.
	 */
	public Oid getOid(int columnIndex) throws SQLException
	{
		String s = getString(columnIndex);
		// The text is trimmed and parsed as a long: " 16384 " gives oid 16384 in the connection's
		// width.
		return s == null ? null : new Oid(Long.parseLong(s.trim()), connection.getOidBytes());
	}

	/**
	 * The statement was created only for this result and is closed with it.
	 */
	public void setTemporaryStatement(Statement stmt)
	{
		// internalClose closes it once the result itself is closed.
		temporaryStatement = stmt;
	}

	public void setFetchPosition(int pos)
	{
		fetchPosition = pos;
	}

	// ---------------------------------------------------------------- cursor movement

	/**
	 * Puts the cursor on the 0-based row (-1 before the first, rows.size() after the last) and
	 * drops pending updates; true when it is on a row.
	 */
	private boolean moveTo(int index)
	{
		// Every move ends the insert row and drops values set by updateXxx that updateRow has not
		// yet sent.
		onInsertRow = false;
		updateValues.clear();
		// With 3 rows, moveTo(5) gives 3 (after last) and moveTo(-4) gives -1 (before first).
		current_row = Math.max(-1, Math.min(index, rows.size()));
		this_row = current_row >= 0 && current_row < rows.size() ? (byte[][]) rows.elementAt(current_row) : null;
		return this_row != null;
	}

	/**
	 * Reads the next block of a cursor result; false when the cursor has no more rows. A
	 * forward-only result replaces its rows with the block, a scrollable one appends it.
	 */
	private boolean fetchMore() throws SQLException
	{
		// A result read all at once has no cursorName, and a cursor whose last FETCH was empty has
		// no more rows.
		if (cursorName == null || cursorDone)
			return false;
		// Both are kept because after the FETCH rows holds only the new block and current_row can
		// no longer be relied on.
		Vector old = rows;
		int row = current_row;
		// fetchSize 0 reads everything left in one FETCH, e.g. "FETCH FORWARD ALL FROM c" instead
		// of "FETCH FORWARD 50 FROM c".
		QueryExecutor.execute(new String[] { "FETCH FORWARD " + (fetchSize > 0 ? String.valueOf(fetchSize) : "ALL")
				+ " FROM " + cursorName }, new Object[0], this);
		// An empty block is the only sign of the end; the FETCH that finds it is the last one
		// sent.
		cursorDone = rows.size() == 0;
		// Forward-only: the earlier block is dropped, rowOffset grows by its size so getRow keeps
		// counting, and current_row -1 makes next() land on index 0 of the new block. With blocks
		// of 50, the first row of the third block reports getRow 101.
		if (resultsetType == ResultSet.TYPE_FORWARD_ONLY)
		{
			rowOffset += old.size();
			current_row = -1;
		}
		else
		{
			// Scrollable: the new block is appended to the old rows so earlier rows stay
			// reachable, and the saved position is put back.
			old.addAll(rows);
			rows = old;
			current_row = row;
		}
		return !cursorDone;
	}

	public boolean next() throws SQLException
	{
		// On the last buffered row a fetch is tried; for forward-only it resets current_row to -1,
		// so current_row + 1 becomes 0 of the new block. With no more rows the cursor parks after
		// the last row and next() returns false.
		if (current_row + 1 >= rows.size() && !fetchMore())
			return moveTo(rows.size());
		return moveTo(current_row + 1);
	}

	public boolean previous() throws SQLException
	{
		// Never fetches; from index 0 it moves to -1, before the first row.
		return moveTo(current_row - 1);
	}

	public boolean first() throws SQLException
	{
		// Index 0 of rows as they are currently held.
		return moveTo(0);
	}

	public boolean last() throws SQLException
	{
		while (fetchMore());
		return moveTo(rows.size() - 1);
	}

	public void beforeFirst() throws SQLException
	{
		moveTo(-1);
	}

	public void afterLast() throws SQLException
	{
		while (fetchMore());
		moveTo(rows.size());
	}

	/**
	 * Negative rows count from the end: -1 is the last row.
	 */
	public boolean absolute(int row) throws SQLException
	{
		// Examples with 10 buffered rows: absolute(-1) goes to index 9, absolute(-11) clamps to -1
		// (before first), absolute(0) goes to -1, absolute(3) to index 2, absolute(12) clamps to
		// 10 (after last).
		if (row < 0)
		{
			while (fetchMore());
			return moveTo(rows.size() + row);
		}
		while (row > rows.size() && fetchMore());
		return moveTo(row - 1);
	}

	public boolean relative(int rows) throws SQLException
	{
		// A negative target clamps to -1 in moveTo; only forward targets past the buffer trigger
		// fetches.
		int target = current_row + rows;
		while (target >= this.rows.size() && fetchMore());
		return moveTo(target);
	}

	public boolean isBeforeFirst() throws SQLException
	{
		// An empty result is never before its first row.
		return current_row < 0 && rows.size() > 0;
	}

	public boolean isAfterLast() throws SQLException
	{
		// rowOffset covers a forward-only cursor whose final empty block leaves rows empty after
		// earlier rows were read; an empty result is never after its last row.
		return current_row >= rows.size() && (rows.size() > 0 || rowOffset > 0);
	}

	public boolean isFirst() throws SQLException
	{
		// rowOffset must be 0 so the first row of a later block does not count as the first row.
		return current_row == 0 && rowOffset == 0 && rows.size() > 0;
	}

	/**
	 * A scrollable cursor result reads ahead to know; a forward-only one answers for its block.
	 */
	public boolean isLast() throws SQLException
	{
		// Off a row, or not on the last buffered row, the answer is false without fetching.
		if (current_row < 0 || current_row != rows.size() - 1)
			return false;
		if (resultsetType != ResultSet.TYPE_FORWARD_ONLY)
			fetchMore();
		return current_row == rows.size() - 1;
	}

	public int getRow() throws SQLException
	{
		// 1-based and counting rows of earlier blocks: rowOffset 100 with current_row 4 gives 105.
		return !onInsertRow && current_row >= 0 && current_row < rows.size() ? rowOffset + current_row + 1 : 0;
	}

	public void close() throws SQLException
	{
		internalClose();
	}

	/**
	 * Drops the rows and closes a temporary statement; the close shared by every server version.
	 */
	protected void internalClose() throws SQLException
	{
		// With rows empty, every later getter finds this_row null and throws nextrequired.
		rows = new Vector();
		moveTo(-1);
		// Cleared first: closing the statement closes its result again.
		Statement stmt = temporaryStatement;
		temporaryStatement = null;
		if (stmt != null)
			stmt.close();
	}

	public boolean wasNull() throws SQLException
	{
		return wasNullFlag;
	}

	public SQLWarning getWarnings() throws SQLException
	{
		return null;
	}

	public void clearWarnings() throws SQLException
	{
	}

	public String getCursorName() throws SQLException
	{
		return cursorName;
	}

	public ResultSetMetaData getMetaData() throws SQLException
	{
		return new MetaData(fields, connection);
	}

	public Statement getStatement() throws SQLException
	{
		return statement;
	}

	public int getType() throws SQLException
	{
		return resultsetType;
	}

	public int getConcurrency() throws SQLException
	{
		return concurrency;
	}

	public void setFetchDirection(int direction) throws SQLException
	{
		// Any value other than the three direction constants throws; the valid ones are not
		// stored, and getFetchDirection answers FETCH_FORWARD.
		if (direction != ResultSet.FETCH_FORWARD && direction != ResultSet.FETCH_REVERSE
				&& direction != ResultSet.FETCH_UNKNOWN)
			throw new KSQLException("kingbase.stat.Illegalconstant");
	}

	public int getFetchDirection() throws SQLException
	{
		return ResultSet.FETCH_FORWARD;
	}

	/**
	 * Used for the next blocks of a cursor result; 0 fetches all remaining rows at once.
	 */
	public void setFetchSize(int rows) throws SQLException
	{
		// 0 is allowed and makes fetchMore read all remaining rows.
		if (rows < 0)
			throw new KSQLException("kingbase.stat.illegalpara");
		fetchSize = rows;
	}

	public int getFetchSize() throws SQLException
	{
		return fetchSize;
	}

	public int findColumn(String columnName) throws SQLException
	{
		// Names match ignoring case and the first match wins, so with duplicate names the leftmost
		// column is found.
		for (int i = 0; i < getColumnCount(); i++)
			if (fields[i].getName().equalsIgnoreCase(columnName))
				return i + 1;
		throw new KSQLException("kingbase.res.colname", columnName);
	}

	// ---------------------------------------------------------------- getters

	private void checkColumnIndex(int columnIndex) throws SQLException
	{
		// Valid range is 1 to getColumnCount(); a result without fields rejects every index.
		if (columnIndex < 1 || columnIndex > getColumnCount())
			throw new KSQLException("kingbase.res.colrange", Integer.valueOf(columnIndex), Integer.valueOf(getColumnCount()));
	}

	/**
	 * The raw bytes of a column of the current row; sets wasNullFlag.
	 */
	private byte[] value(int columnIndex) throws SQLException
	{
		// The index is checked before the row, so a bad index reports colrange even when no row is
		// current.
		checkColumnIndex(columnIndex);
		if (this_row == null)
			throw new KSQLException("kingbase.res.nextrequired");
		// The element is null exactly for SQL NULL.
		byte[] v = this_row[columnIndex - 1];
		wasNullFlag = v == null;
		return v;
	}

	private int sqlType(int columnIndex) throws SQLException
	{
		checkColumnIndex(columnIndex);
		// The JDBC type from java.sql.Types that the Field reports.
		return fields[columnIndex - 1].getSQLType();
	}

	private boolean isBinaryType(int columnIndex) throws SQLException
	{
		int type = sqlType(columnIndex);
		return type == Types.BINARY || type == Types.VARBINARY || type == Types.LONGVARBINARY;
	}

	public String getString(int columnIndex) throws SQLException
	{
		// Goes through value(), so NULL sets wasNullFlag and returns null before any decoding.
		byte[] v = value(columnIndex);
		if (v == null)
			return null;
		Oid type = fields[columnIndex - 1].getOID();
		// Only columns of a binary type read through a binary cursor are decoded here; all other
		// values, and binary types missing from the switch, fall through to text decoding.
		if (binaryCursor && Field.isBinary(type))
		{
			// Big-endian integers and IEEE floats, as DataConverter sends them.
			long n = 0;
			// The bytes fold into n most significant first: {0x01, 0x00} gives 256.
			for (int i = 0; i < v.length; i++)
				n = (n << 8) | (v[i] & 0xff);
			switch (type.getIntValue())
			{
			case KBTypeInfo.KDB_REAL:
				// A 4-byte real uses the low 32 bits of n as float bits.
				return Float.toString(Float.intBitsToFloat((int) n));
			case KBTypeInfo.KDB_DOUBLE:
				return Double.toString(Double.longBitsToDouble(n));
			case KBTypeInfo.KDB_OID:
			case KBTypeInfo.KDB_XID:
				return Long.toString(n);
			case KBTypeInfo.KDB_TINYINT:
			case KBTypeInfo.KDB_SMALLINT:
			case KBTypeInfo.KDB_INTEGER:
			case KBTypeInfo.KDB_BIGINT:
				// Sign-extends from the value's width: for 2 bytes the shift is 48, so {0xFF,
				// 0xFE}, n = 65534, becomes -2; an 8-byte value is shifted by 0.
				return Long.toString(n << (64 - 8 * v.length) >> (64 - 8 * v.length));
			}
		}
		return connection.getEncoding().decode(v);
	}

	/**
	 * 't', 'true', '1', 'y', 'yes' and 'on' are true; NULL and anything else false.
	 */
	public boolean getBoolean(int columnIndex) throws SQLException
	{
		String s = getString(columnIndex);
		// NULL gives false, and wasNull tells that apart from a stored false.
		return s != null && toBoolean(s);
	}

	/**
	 * The text of a boolean as getBoolean reads it: 't', 'true', '1', 'y', 'yes' and 'on', blanks
	 * around it ignored, are true.
	 */
	static boolean toBoolean(String s)
	{
		// Case is ignored except for "1"; "f", "0", "false" and any unknown text all give false.
		s = s.trim();
		return s.equalsIgnoreCase("t") || s.equalsIgnoreCase("true") || s.equals("1") || s.equalsIgnoreCase("y")
				|| s.equalsIgnoreCase("yes") || s.equalsIgnoreCase("on");
	}

	/**
	 * An integral value in [min, max]; a decimal text is truncated toward zero. NULL gives 0.
	 */
	private long toLong(int columnIndex, String key, long min, long max) throws SQLException
	{
		String s = getString(columnIndex);
		if (s == null)
			return 0;
		try
		{
			// BigDecimal accepts integers, decimals and exponents, so "1e3" gives 1000.
			BigDecimal v = new BigDecimal(s.trim());
			// The range test runs before truncation: for a byte "12.7" gives 12 and "-1.5" gives
			// -1, while "128" and "127.5" are rejected.
			if (v.compareTo(BigDecimal.valueOf(min)) < 0 || v.compareTo(BigDecimal.valueOf(max)) > 0)
				throw new NumberFormatException(s);
			return v.longValue();
		}
		catch (NumberFormatException e)
		{
			// Out-of-range and unparsable text both throw with the caller's key and the text.
			throw new KSQLException(key, s);
		}
	}

	public byte getByte(int columnIndex) throws SQLException
	{
		// toLong has checked the range, so the narrowing cast cannot wrap.
		return (byte) toLong(columnIndex, "kingbase.res.badbyte", Byte.MIN_VALUE, Byte.MAX_VALUE);
	}

	public short getShort(int columnIndex) throws SQLException
	{
		return (short) toLong(columnIndex, "kingbase.res.badshort", Short.MIN_VALUE, Short.MAX_VALUE);
	}

	public int getInt(int columnIndex) throws SQLException
	{
		return (int) toLong(columnIndex, "kingbase.res.badint", Integer.MIN_VALUE, Integer.MAX_VALUE);
	}

	public long getLong(int columnIndex) throws SQLException
	{
		return toLong(columnIndex, "kingbase.res.badlong", Long.MIN_VALUE, Long.MAX_VALUE);
	}

	public float getFloat(int columnIndex) throws SQLException
	{
		String s = getString(columnIndex);
		try
		{
			// NULL gives 0; Float.parseFloat also accepts "NaN" and "Infinity".
			return s == null ? 0 : Float.parseFloat(s.trim());
		}
		catch (NumberFormatException e)
		{
			throw new KSQLException("kingbase.res.badfloat", s);
		}
	}

	public double getDouble(int columnIndex) throws SQLException
	{
		String s = getString(columnIndex);
		// money (Types.DOUBLE) comes as e.g. "-$1,234.50"
		if (s != null && "MONEY".equalsIgnoreCase(fields[columnIndex - 1].getPGType()))
			s = s.replace("$", "").replace(",", "");
		try
		{
			// NULL gives 0; wasNull tells it apart from a stored zero.
			return s == null ? 0 : Double.parseDouble(s.trim());
		}
		catch (NumberFormatException e)
		{
			throw new KSQLException("kingbase.res.baddouble", s);
		}
	}

	public BigDecimal getBigDecimal(int columnIndex) throws SQLException
	{
		String s = getString(columnIndex);
		try
		{
			// NULL gives null, unlike the primitive getters, which give 0.
			return s == null ? null : new BigDecimal(s.trim());
		}
		catch (NumberFormatException e)
		{
			throw new KSQLException("kingbase.res.badbigdec", s);
		}
	}

	/**
	 * A scale of -1 keeps the value as the server sent it.
	 */
	public BigDecimal getBigDecimal(int columnIndex, int scale) throws SQLException
	{
		BigDecimal v = getBigDecimal(columnIndex);
		// HALF_UP rounding: "2.345" at scale 2 becomes 2.35, and a larger scale pads with zeros.
		return v == null || scale == -1 ? v : v.setScale(scale, RoundingMode.HALF_UP);
	}

	/**
	 * Binary columns arrive as hex text unless the cursor is binary; other columns give their
	 * raw bytes.
	 */
	public byte[] getBytes(int columnIndex) throws SQLException
	{
		byte[] v = value(columnIndex);
		// Text-type columns, and every column of a binary cursor, return the row bytes as they
		// are, not a copy.
		if (v == null || binaryCursor || !isBinaryType(columnIndex))
			return v;
		// KBbytea.toBytes turns the binary column's text form back into its bytes using the
		// connection.
		return KBbytea.toBytes(v, connection);
	}

	/**
	 * A BIT column as its bit string.
	 */
	public Object getBitString(int columnIndex) throws SQLException
	{
		byte[] v = value(columnIndex);
		// Through a text cursor, the text already is the bit string; NULL also returns null from
		// getString.
		if (v == null || !binaryCursor)
			return getString(columnIndex);
		// Through a binary cursor, the raw bytes, Types.BIT and the column's type modifier go to
		// KBbytea for formatting.
		return KBbytea.toSYSBinaryString(v, Types.BIT, fields[columnIndex - 1].getMod(), false);
	}

	/**
	 * Reads a run of decimal digits from p[0] and advances it; p is a one-element array so the
	 * position carries over between calls. An empty run throws NumberFormatException, which
	 * toTimestamp turns into its SQLException.
	 */
	private static int digits(String s, int[] p)
	{
		int start = p[0];
		int n = 0;
		while (p[0] < s.length() && Character.isDigit(s.charAt(p[0])))
			n = n * 10 + (s.charAt(p[0]++) - '0');
		if (p[0] == start)
			throw new NumberFormatException(s);
		return n;
	}

	/**
	 * Consumes c at p[0] only when it is there; the result lets callers treat a separator as
	 * required or optional.
	 */
	private static boolean skip(String s, int[] p, char c)
	{
		if (p[0] >= s.length() || s.charAt(p[0]) != c)
			return false;
		p[0]++;
		return true;
	}

	/**
	 * Parses the server's ISO text "[yyyy-MM-dd][ HH:mm[:ss[.f]]][+hh[:mm[:ss]]][ BC]". Without a
	 * zone in the text the value is read in the zone of cal, or the default zone.
	 */
	private static Timestamp toTimestamp(String s, Calendar cal, String key, String format) throws SQLException
	{
		try
		{
			int[] p = { 0 };
			int year = 1970, month = 1, day = 1, hour = 0, minute = 0, second = 0, nanos = 0;
			long zone = 0;
			boolean hasZone = false;
			int colon = s.indexOf(':');
			int dash = s.indexOf('-');
			// A dash before any colon marks a date part: "2001-02-03" is a date only, while in
			// "10:30:00-05" the dash comes after the colon and starts a zone.
			if (dash > 0 && (colon < 0 || dash < colon))
			{
				year = digits(s, p);
				if (!skip(s, p, '-'))
					throw new NumberFormatException(s);
				month = digits(s, p);
				if (!skip(s, p, '-'))
					throw new NumberFormatException(s);
				day = digits(s, p);
				// Date and time must be joined by one space or a "T".
				if (colon > 0 && !skip(s, p, ' ') && !skip(s, p, 'T'))
					throw new NumberFormatException(s);
			}
			if (colon > 0)
			{
				hour = digits(s, p);
				if (!skip(s, p, ':'))
					throw new NumberFormatException(s);
				minute = digits(s, p);
				if (skip(s, p, ':'))
				{
					second = digits(s, p);
					if (skip(s, p, '.'))
					{
						int start = p[0];
						nanos = digits(s, p);
						// Pads the fraction to nanoseconds: ".5" gives 500000000 and ".123456"
						// gives 123456000.
						for (int i = p[0] - start; i < 9; i++)
							nanos *= 10;
					}
				}
			}
			if (p[0] < s.length() && (s.charAt(p[0]) == '+' || s.charAt(p[0]) == '-'))
			{
				int sign = s.charAt(p[0]++) == '-' ? -1 : 1;
				// "+05:30" gives (5 * 3600 + 30 * 60) * 1000 = 19800000 ms and "-08" gives
				// -28800000 ms.
				zone = digits(s, p) * 3600;
				if (skip(s, p, ':'))
				{
					zone += digits(s, p) * 60;
					if (skip(s, p, ':'))
						zone += digits(s, p);
				}
				zone *= sign * 1000L;
				hasZone = true;
			}
			// A trailing " BC" is allowed; any other leftover text fails, so "2001-02-03x" is
			// rejected.
			boolean bc = s.startsWith(" BC", p[0]);
			if (p[0] + (bc ? 3 : 0) != s.length())
				throw new NumberFormatException(s);
			// A value with its own zone is built in GMT and the offset subtracted, giving the
			// instant: "10:00+02" is 08:00 GMT.
			Calendar c = Calendar.getInstance(hasZone ? TimeZone.getTimeZone("GMT")
					: cal != null ? cal.getTimeZone() : TimeZone.getDefault());
			// clear() makes unset fields, such as milliseconds, start at zero instead of the
			// current time.
			c.clear();
			c.set(Calendar.ERA, bc ? GregorianCalendar.BC : GregorianCalendar.AD);
			// Calendar months are 0-based; a time-only text keeps the default date 1970-01-01.
			c.set(year, month - 1, day, hour, minute, second);
			Timestamp ts = new Timestamp(c.getTimeInMillis() - zone);
			ts.setNanos(nanos);
			return ts;
		}
		catch (RuntimeException e)
		{
			throw new KSQLException(key, s, format);
		}
	}

	private static Calendar calendarAt(long millis, Calendar cal)
	{
		// A calendar in cal's zone, or the default zone, set to the instant so that later field
		// changes act in that zone.
		Calendar c = Calendar.getInstance(cal != null ? cal.getTimeZone() : TimeZone.getDefault());
		c.setTimeInMillis(millis);
		return c;
	}

	public Date getDate(int columnIndex, Calendar cal) throws SQLException
	{
		String s = getString(columnIndex);
		if (s == null)
			return null;
		// The parsed instant is moved into cal's zone and its time of day zeroed, giving midnight
		// of that day there. "2001-02-03 23:30+00" read in a UTC+2 zone is 01:30 on Feb 4, so the
		// Date is Feb 4 at midnight.
		Calendar c = calendarAt(toTimestamp(s.trim(), cal, "kingbase.format.baddate", "yyyy-MM-dd[-tz]").getTime(), cal);
		c.set(Calendar.HOUR_OF_DAY, 0);
		c.set(Calendar.MINUTE, 0);
		c.set(Calendar.SECOND, 0);
		c.set(Calendar.MILLISECOND, 0);
		return new Date(c.getTimeInMillis());
	}

	public Time getTime(int columnIndex, Calendar cal) throws SQLException
	{
		String s = getString(columnIndex);
		if (s == null)
			return null;
		Calendar c = calendarAt(toTimestamp(s.trim(), cal, "kingbase.format.badtime", "HH:mm:ss[-tz]").getTime(), cal);
		// The date becomes 1970-01-01 AD while hour, minute, second and milliseconds stay, so only
		// the time of day remains.
		c.set(Calendar.ERA, GregorianCalendar.AD);
		c.set(1970, Calendar.JANUARY, 1);
		return new Time(c.getTimeInMillis());
	}

	public Timestamp getTimestamp(int columnIndex, Calendar cal) throws SQLException
	{
		String s = getString(columnIndex);
		// The nanoseconds keep the full fraction of the text.
		return s == null ? null
				: toTimestamp(s.trim(), cal, "kingbase.format.badtimestamp", "yyyy-MM-dd HH:mm:ss[.xxxxxx][-tz]");
	}

	public Date getDate(int columnIndex) throws SQLException
	{
		return getDate(columnIndex, null);
	}

	public Time getTime(int columnIndex) throws SQLException
	{
		return getTime(columnIndex, null);
	}

	public Timestamp getTimestamp(int columnIndex) throws SQLException
	{
		return getTimestamp(columnIndex, null);
	}

	/**
	 * A CLOB column is read from its large object; other columns from their text.
	 */
	public InputStream getAsciiStream(int columnIndex) throws SQLException
	{
		if (sqlType(columnIndex) == Types.CLOB)
		{
			Clob c = getClob(columnIndex);
			return c == null ? null : c.getAsciiStream();
		}
		String s = getString(columnIndex);
		// Characters outside ASCII become "?" under US_ASCII encoding.
		return s == null ? null : new ByteArrayInputStream(s.getBytes(StandardCharsets.US_ASCII));
	}

	public InputStream getUnicodeStream(int columnIndex) throws SQLException
	{
		String s = getString(columnIndex);
		// The UTF-8 bytes of the column's text, whatever its type.
		return s == null ? null : new ByteArrayInputStream(s.getBytes(StandardCharsets.UTF_8));
	}

	/**
	 * A BLOB column is read from its large object; other columns give getBytes().
	 */
	public InputStream getBinaryStream(int columnIndex) throws SQLException
	{
		// BLOB is tested before getBytes because its column holds an oid, not the bytes.
		if (sqlType(columnIndex) == Types.BLOB)
		{
			Blob b = getBlob(columnIndex);
			return b == null ? null : b.getBinaryStream();
		}
		byte[] v = getBytes(columnIndex);
		return v == null ? null : new ByteArrayInputStream(v);
	}

	public Reader getCharacterStream(int columnIndex) throws SQLException
	{
		if (sqlType(columnIndex) == Types.CLOB)
		{
			Clob c = getClob(columnIndex);
			return c == null ? null : c.getCharacterStream();
		}
		String s = getString(columnIndex);
		return s == null ? null : new StringReader(s);
	}

	/**
	 * BLOB and CLOB columns hold the oid of their large object.
	 */
	public Blob getBlob(int columnIndex) throws SQLException
	{
		// The column text must be an oid number; getOid parses it in the connection's oid width.
		Oid oid = getOid(columnIndex);
		return oid == null ? null : new Jdbc3Blob(connection, oid);
	}

	public Clob getClob(int columnIndex) throws SQLException
	{
		Oid oid = getOid(columnIndex);
		return oid == null ? null : new Jdbc3Clob(connection, oid);
	}

	/**
	 * The type map is not used.
	 */
	public Object getObject(int columnIndex, Map<String, Class<?>> map) throws SQLException
	{
		return getObject(columnIndex);
	}

	public Ref getRef(int columnIndex) throws SQLException
	{
		throw Driver.notImplemented();
	}

	public Array getArray(int columnIndex) throws SQLException
	{
		throw Driver.notImplemented();
	}

	public String getString(String columnName) throws SQLException
	{
		// Every by-name getter resolves the name with findColumn first, so an unknown name throws
		// colname before any row check.
		return getString(findColumn(columnName));
	}

	public boolean getBoolean(String columnName) throws SQLException
	{
		return getBoolean(findColumn(columnName));
	}

	public byte getByte(String columnName) throws SQLException
	{
		return getByte(findColumn(columnName));
	}

	public short getShort(String columnName) throws SQLException
	{
		return getShort(findColumn(columnName));
	}

	public int getInt(String columnName) throws SQLException
	{
		return getInt(findColumn(columnName));
	}

	public long getLong(String columnName) throws SQLException
	{
		return getLong(findColumn(columnName));
	}

	public float getFloat(String columnName) throws SQLException
	{
		return getFloat(findColumn(columnName));
	}

	public double getDouble(String columnName) throws SQLException
	{
		return getDouble(findColumn(columnName));
	}

	public BigDecimal getBigDecimal(String columnName, int scale) throws SQLException
	{
		return getBigDecimal(findColumn(columnName), scale);
	}

	public BigDecimal getBigDecimal(String columnName) throws SQLException
	{
		return getBigDecimal(findColumn(columnName));
	}

	public byte[] getBytes(String columnName) throws SQLException
	{
		return getBytes(findColumn(columnName));
	}

	public Date getDate(String columnName) throws SQLException
	{
		return getDate(findColumn(columnName));
	}

	public Time getTime(String columnName) throws SQLException
	{
		return getTime(findColumn(columnName));
	}

	public Timestamp getTimestamp(String columnName) throws SQLException
	{
		return getTimestamp(findColumn(columnName));
	}

	public Date getDate(String columnName, Calendar cal) throws SQLException
	{
		return getDate(findColumn(columnName), cal);
	}

	public Time getTime(String columnName, Calendar cal) throws SQLException
	{
		return getTime(findColumn(columnName), cal);
	}

	public Timestamp getTimestamp(String columnName, Calendar cal) throws SQLException
	{
		return getTimestamp(findColumn(columnName), cal);
	}

	public InputStream getAsciiStream(String columnName) throws SQLException
	{
		return getAsciiStream(findColumn(columnName));
	}

	public InputStream getUnicodeStream(String columnName) throws SQLException
	{
		return getUnicodeStream(findColumn(columnName));
	}

	public InputStream getBinaryStream(String columnName) throws SQLException
	{
		return getBinaryStream(findColumn(columnName));
	}

	public Reader getCharacterStream(String columnName) throws SQLException
	{
		return getCharacterStream(findColumn(columnName));
	}

	public Object getObject(String columnName) throws SQLException
	{
		return getObject(findColumn(columnName));
	}

	public Object getObject(String columnName, Map<String, Class<?>> map) throws SQLException
	{
		return getObject(findColumn(columnName), map);
	}

	public Ref getRef(String columnName) throws SQLException
	{
		return getRef(findColumn(columnName));
	}

	public Blob getBlob(String columnName) throws SQLException
	{
		return getBlob(findColumn(columnName));
	}

	public Clob getClob(String columnName) throws SQLException
	{
		return getClob(findColumn(columnName));
	}

	public Array getArray(String columnName) throws SQLException
	{
		return getArray(findColumn(columnName));
	}

	// ---------------------------------------------------------------- updatable rows

	private void checkUpdateable() throws SQLException
	{
		// Only a CONCUR_UPDATABLE result accepts changes; every writing method checks this first.
		if (concurrency != ResultSet.CONCUR_UPDATABLE)
			throw new KSQLException("kingbase.res.notupdatable");
	}

	private void checkOnRow() throws SQLException
	{
		// Update, delete and refresh need a real row; on the insert row or off either end they
		// throw nextrequired.
		if (onInsertRow || current_row < 0 || current_row >= rows.size())
			throw new KSQLException("kingbase.res.nextrequired");
	}

	/**
	 * Stores a new value for a column of the current row or the insert row.
	 */
	public void updateValue(int columnIndex, Object value) throws SQLException
	{
		checkUpdateable();
		checkColumnIndex(columnIndex);
		// A later update of the same column replaces the earlier value; null is stored as a value
		// and becomes SQL NULL in the statement.
		updateValues.put(Integer.valueOf(columnIndex), value);
	}

	/**
	 * The table of a simple single-table SELECT: the word after FROM in the statement's text.
	 */
	private String getTableName() throws SQLException
	{
		if (tableName == null)
		{
			// Joins the fragments with "?" where parameters stood; with no fragments the text is
			// empty and the lookup fails.
			String[] fragments = ((AbstractJdbc2Statement) statement).getSqlFragments();
			StringBuffer sql = new StringBuffer();
			for (int i = 0; fragments != null && i < fragments.length; i++)
				sql.append(i > 0 ? "?" : "").append(fragments[i]);
			// The first token after the first "from" in any case is the table: "SELECT a, b FROM
			// s.t WHERE a = ?" gives "s.t".
			StringTokenizer st = new StringTokenizer(sql.toString(), " \t\r\n,;()");
			while (tableName == null && st.hasMoreTokens())
				if (st.nextToken().equalsIgnoreCase("from") && st.hasMoreTokens())
					tableName = st.nextToken();
			if (tableName == null)
				throw new KSQLException("kingbase.res.notupdatable");
		}
		return tableName;
	}

	/**
	 * A name as the catalog stores it: quotes removed, otherwise upper case.
	 */
	private static String catalogName(String name)
	{
		// "\"MyTab\"" gives MyTab and "mytab" gives MYTAB.
		return name.startsWith("\"") ? name.substring(1, name.length() - 1) : name.toUpperCase();
	}

	private String columnName(int columnIndex)
	{
		// Quotes the field name and doubles inner quotes: a"b becomes "a""b".
		return "\"" + fields[columnIndex - 1].getName().replace("\"", "\"\"") + "\"";
	}

	/**
	 * The columns that identify a row: the table's primary key when the result holds all of its
	 * columns, otherwise every column.
	 */
	private int[] getKeyColumns() throws SQLException
	{
		if (keyColumns != null)
			return keyColumns;
		String table = getTableName();
		String schema = null;
		// "s.t" splits into schema S and table T; without a dot the schema stays null, which
		// getPrimaryKeys takes as not narrowing by schema.
		int dot = table.indexOf('.');
		if (dot > 0)
		{
			schema = catalogName(table.substring(0, dot));
			table = table.substring(dot + 1);
		}
		// Column 4 of the getPrimaryKeys result is COLUMN_NAME.
		ResultSet pk = connection.getMetaData().getPrimaryKeys(null, schema, catalogName(table));
		Vector keys = new Vector();
		int count = 0;
		while (pk.next())
		{
			count++;
			String name = pk.getString(4);
			// Key columns are matched to fields by name ignoring case; the first matching field is
			// taken.
			for (int i = 1; i <= fields.length; i++)
				if (fields[i - 1].getName().equalsIgnoreCase(name))
				{
					keys.addElement(Integer.valueOf(i));
					break;
				}
		}
		pk.close();
		// Falls back to all columns when the table has no primary key or the result lacks one of
		// its key columns: key (id, ver) with only id selected uses every column.
		boolean byKey = count > 0 && keys.size() == count;
		keyColumns = new int[byKey ? count : fields.length];
		for (int k = 0; k < keyColumns.length; k++)
			keyColumns[k] = byKey ? ((Integer) keys.elementAt(k)).intValue() : k + 1;
		return keyColumns;
	}

	/**
	 * Appends the condition that finds the current row, binding its values as the server sent
	 * them.
	 */
	private void appendKey(StringBuffer sql, Vector values) throws SQLException
	{
		// Reads this_row, the values as last read, not the pending updates, so the row is found as
		// it was before the change.
		int[] keys = getKeyColumns();
		for (int k = 0; k < keys.length; k++)
		{
			int i = keys[k];
			sql.append(k == 0 ? " WHERE " : " AND ").append(columnName(i));
			byte[] v = this_row[i - 1];
			// A NULL value is tested with IS NULL because "= NULL" matches no row.
			if (v == null)
				sql.append(" IS NULL");
			else
			{
				sql.append(" = ?");
				// Other values are bound as decoded text, or as bytes for a binary type, in key
				// order after any values already in the vector.
				values.addElement(isBinaryType(i) ? KBbytea.toBytes(v, connection) : connection.getEncoding().decode(v));
			}
		}
	}

	/**
	 * Runs sql through a PreparedStatement of the connection with the values bound in order. A
	 * Blob or Clob value goes into a new large object, whose oid then replaces it in values. With
	 * refresh, the row read replaces the current row.
	 */
	private void execute(String sql, Vector values, boolean refresh) throws SQLException
	{
		PreparedStatement ps = connection.prepareStatement(sql);
		try
		{
			// Parameters bind 1-based in vector order, so for UPDATE the SET values come before
			// the key values.
			for (int i = 0; i < values.size(); i++)
			{
				Object v = values.elementAt(i);
				ps.setObject(i + 1, v);
				// After a Blob or Clob is bound, the statement reports the oid of the large object
				// it wrote, and that oid replaces the value so updateRow stores its text in the
				// row buffer.
				if (v instanceof Blob || v instanceof Clob)
					values.setElementAt(((AbstractJdbc2Statement) ps).getUpdatedOrInsertedLargeObjOID(), i);
			}
			if (!refresh)
				ps.executeUpdate();
			else
			{
				// Fetch size 0: the one row comes without a server cursor.
				ps.setFetchSize(0);
				AbstractJdbc2ResultSet fresh = (AbstractJdbc2ResultSet) ps.executeQuery();
				// The fresh row is copied into this_row in place, which is the array held in rows,
				// so the buffered row changes too; if no row matches, the current row stays as it
				// was.
				if (fresh.next())
					System.arraycopy(fresh.this_row, 0, this_row, 0, fields.length);
			}
		}
		finally
		{
			ps.close();
		}
	}

	/**
	 * An updated value in the text form the server sends, for the row buffer.
	 */
	private byte[] toRowBytes(Object value) throws SQLException
	{
		if (value == null)
			return null;
		// Bytes go through KBbytea.toSYSString so the buffer holds a binary column's text form, as
		// the text cursor sends it.
		if (value instanceof byte[])
			return connection.getEncoding().encode(KBbytea.toSYSString((byte[]) value, connection, 0, false));
		// Other values use toString: Boolean.TRUE gives "true" and an oid set by execute gives its
		// number.
		return connection.getEncoding().encode(value.toString());
	}

	public void updateRow() throws SQLException
	{
		checkUpdateable();
		checkOnRow();
		// With no pending values there is nothing to send and no statement runs.
		if (updateValues.isEmpty())
			return;
		StringBuffer sql = new StringBuffer("UPDATE ").append(getTableName()).append(" SET ");
		Vector values = new Vector();
		int[] columns = new int[updateValues.size()];
		// Columns go in index order, not the order of the updateXxx calls; columns[] records which
		// field each SET value belongs to.
		for (int i = 1; i <= fields.length; i++)
			if (updateValues.containsKey(Integer.valueOf(i)))
			{
				sql.append(values.size() > 0 ? ", " : "").append(columnName(i)).append(" = ?");
				columns[values.size()] = i;
				values.addElement(updateValues.get(Integer.valueOf(i)));
			}
		// The key condition comes after SET, so its bound values follow the new values.
		appendKey(sql, values);
		execute(sql.toString(), values, false);
		// The row buffer changes only after the statement succeeded; by now values holds the oid
		// for any Blob or Clob.
		for (int k = 0; k < columns.length; k++)
			this_row[columns[k] - 1] = toRowBytes(values.elementAt(k));
		updateValues.clear();
	}

	/**
	 * Inserts the insert row's values; columns without a value take their defaults. The new row
	 * is not added to this result.
	 */
	public void insertRow() throws SQLException
	{
		checkUpdateable();
		if (!onInsertRow)
			throw new KSQLException("kingbase.res.notoninsertrow");
		StringBuffer sql = new StringBuffer("INSERT INTO ").append(getTableName());
		StringBuffer marks = new StringBuffer();
		Vector values = new Vector();
		// Values for columns 1 and 3 give INSERT INTO t ("a", "c") VALUES (?, ?).
		for (int i = 1; i <= fields.length; i++)
			if (updateValues.containsKey(Integer.valueOf(i)))
			{
				sql.append(values.size() > 0 ? ", " : " (").append(columnName(i));
				marks.append(values.size() > 0 ? ", ?" : ") VALUES (?");
				values.addElement(updateValues.get(Integer.valueOf(i)));
			}
		// With no pending value the statement is INSERT INTO t DEFAULT VALUES, and marks is never
		// closed or used.
		sql.append(values.size() > 0 ? marks.append(")").toString() : " DEFAULT VALUES");
		execute(sql.toString(), values, false);
		updateValues.clear();
		// A fresh all-null insert row for the next insert; onInsertRow stays true.
		this_row = new byte[fields.length][];
	}

	/**
	 * Deletes the current row from the table and from this result; the cursor goes to the row
	 * before it, so next() reaches the row after it.
	 */
	public void deleteRow() throws SQLException
	{
		checkUpdateable();
		checkOnRow();
		StringBuffer sql = new StringBuffer("DELETE FROM ").append(getTableName());
		Vector values = new Vector();
		appendKey(sql, values);
		execute(sql.toString(), values, false);
		// Removing the row shifts later rows down by one, so current_row - 1 leaves next() on the
		// row that followed; deleting row 0 leaves the cursor before the first row.
		rows.removeElementAt(current_row);
		moveTo(current_row - 1);
	}

	/**
	 * Reads the current row again from the table.
	 */
	public void refreshRow() throws SQLException
	{
		// Has no concurrency check, so it also runs on a read-only result as long as the table can
		// be found.
		checkOnRow();
		StringBuffer sql = new StringBuffer("SELECT ");
		// Selects every field by its quoted name from the table, with the same key condition as
		// update and delete.
		for (int i = 1; i <= fields.length; i++)
			sql.append(i > 1 ? ", " : "").append(columnName(i));
		sql.append(" FROM ").append(getTableName());
		Vector values = new Vector();
		appendKey(sql, values);
		execute(sql.toString(), values, true);
		updateValues.clear();
	}

	public void cancelRowUpdates() throws SQLException
	{
		// The row buffer was never touched by pending values, so clearing them is enough.
		updateValues.clear();
	}

	public void moveToInsertRow() throws SQLException
	{
		checkUpdateable();
		updateValues.clear();
		// Getters read this buffer, not the pending values, so on the insert row every column
		// reads as NULL.
		this_row = new byte[fields.length][];
		onInsertRow = true;
	}

	public void moveToCurrentRow() throws SQLException
	{
		// current_row is unchanged while on the insert row, so moveTo returns to that row and
		// clears the insert state and pending values.
		if (onInsertRow)
			moveTo(current_row);
	}

	public boolean rowUpdated() throws SQLException
	{
		return false;
	}

	public boolean rowInserted() throws SQLException
	{
		return false;
	}

	public boolean rowDeleted() throws SQLException
	{
		return false;
	}

	private static byte[] readBytes(InputStream x, int length) throws SQLException
	{
		try
		{
			// readNBytes reads until length bytes or the end of the stream, so a short stream
			// gives fewer bytes.
			return x == null ? null : x.readNBytes(length);
		}
		catch (IOException e)
		{
			throw new KSQLException("kingbase.unusual", e);
		}
	}

	public void updateNull(int columnIndex) throws SQLException
	{
		updateValue(columnIndex, null);
	}

	public void updateBoolean(int columnIndex, boolean x) throws SQLException
	{
		updateValue(columnIndex, Boolean.valueOf(x));
	}

	public void updateByte(int columnIndex, byte x) throws SQLException
	{
		updateValue(columnIndex, Byte.valueOf(x));
	}

	public void updateShort(int columnIndex, short x) throws SQLException
	{
		updateValue(columnIndex, Short.valueOf(x));
	}

	public void updateInt(int columnIndex, int x) throws SQLException
	{
		updateValue(columnIndex, Integer.valueOf(x));
	}

	public void updateLong(int columnIndex, long x) throws SQLException
	{
		updateValue(columnIndex, Long.valueOf(x));
	}

	public void updateFloat(int columnIndex, float x) throws SQLException
	{
		updateValue(columnIndex, Float.valueOf(x));
	}

	public void updateDouble(int columnIndex, double x) throws SQLException
	{
		updateValue(columnIndex, Double.valueOf(x));
	}

	public void updateBigDecimal(int columnIndex, BigDecimal x) throws SQLException
	{
		updateValue(columnIndex, x);
	}

	public void updateString(int columnIndex, String x) throws SQLException
	{
		updateValue(columnIndex, x);
	}

	public void updateBytes(int columnIndex, byte[] x) throws SQLException
	{
		updateValue(columnIndex, x);
	}

	public void updateDate(int columnIndex, Date x) throws SQLException
	{
		updateValue(columnIndex, x);
	}

	public void updateTime(int columnIndex, Time x) throws SQLException
	{
		updateValue(columnIndex, x);
	}

	public void updateTimestamp(int columnIndex, Timestamp x) throws SQLException
	{
		updateValue(columnIndex, x);
	}

	public void updateAsciiStream(int columnIndex, InputStream x, int length) throws SQLException
	{
		byte[] b = readBytes(x, length);
		// Bytes above 127 decode to the replacement character under US_ASCII.
		updateValue(columnIndex, b == null ? null : new String(b, StandardCharsets.US_ASCII));
	}

	public void updateBinaryStream(int columnIndex, InputStream x, int length) throws SQLException
	{
		updateValue(columnIndex, readBytes(x, length));
	}

	public void updateCharacterStream(int columnIndex, Reader x, int length) throws SQLException
	{
		if (x == null)
		{
			updateValue(columnIndex, null);
			return;
		}
		char[] c = new char[length];
		int n = 0;
		int r;
		try
		{
			// Stops at length characters or when read returns 0 or -1; a shorter reader gives only
			// the characters read.
			while (n < length && (r = x.read(c, n, length - n)) > 0)
				n += r;
		}
		catch (IOException e)
		{
			throw new KSQLException("kingbase.unusual", e);
		}
		updateValue(columnIndex, new String(c, 0, n));
	}

	/**
	 * The scale applies to BigDecimal values.
	 */
	public void updateObject(int columnIndex, Object x, int scale) throws SQLException
	{
		// HALF_UP: 1.005 at scale 2 gives 1.01; values of other types ignore the scale.
		updateValue(columnIndex, x instanceof BigDecimal ? ((BigDecimal) x).setScale(scale, RoundingMode.HALF_UP) : x);
	}

	public void updateObject(int columnIndex, Object x) throws SQLException
	{
		updateValue(columnIndex, x);
	}

	public void updateNull(String columnName) throws SQLException
	{
		// Each by-name updater resolves the name with findColumn and forwards to the index form.
		updateNull(findColumn(columnName));
	}

	public void updateBoolean(String columnName, boolean x) throws SQLException
	{
		updateBoolean(findColumn(columnName), x);
	}

	public void updateByte(String columnName, byte x) throws SQLException
	{
		updateByte(findColumn(columnName), x);
	}

	public void updateShort(String columnName, short x) throws SQLException
	{
		updateShort(findColumn(columnName), x);
	}

	public void updateInt(String columnName, int x) throws SQLException
	{
		updateInt(findColumn(columnName), x);
	}

	public void updateLong(String columnName, long x) throws SQLException
	{
		updateLong(findColumn(columnName), x);
	}

	public void updateFloat(String columnName, float x) throws SQLException
	{
		updateFloat(findColumn(columnName), x);
	}

	public void updateDouble(String columnName, double x) throws SQLException
	{
		updateDouble(findColumn(columnName), x);
	}

	public void updateBigDecimal(String columnName, BigDecimal x) throws SQLException
	{
		updateBigDecimal(findColumn(columnName), x);
	}

	public void updateString(String columnName, String x) throws SQLException
	{
		updateString(findColumn(columnName), x);
	}

	public void updateBytes(String columnName, byte[] x) throws SQLException
	{
		updateBytes(findColumn(columnName), x);
	}

	public void updateDate(String columnName, Date x) throws SQLException
	{
		updateDate(findColumn(columnName), x);
	}

	public void updateTime(String columnName, Time x) throws SQLException
	{
		updateTime(findColumn(columnName), x);
	}

	public void updateTimestamp(String columnName, Timestamp x) throws SQLException
	{
		updateTimestamp(findColumn(columnName), x);
	}

	public void updateAsciiStream(String columnName, InputStream x, int length) throws SQLException
	{
		updateAsciiStream(findColumn(columnName), x, length);
	}

	public void updateBinaryStream(String columnName, InputStream x, int length) throws SQLException
	{
		updateBinaryStream(findColumn(columnName), x, length);
	}

	public void updateCharacterStream(String columnName, Reader x, int length) throws SQLException
	{
		updateCharacterStream(findColumn(columnName), x, length);
	}

	public void updateObject(String columnName, Object x, int scale) throws SQLException
	{
		updateObject(findColumn(columnName), x, scale);
	}

	public void updateObject(String columnName, Object x) throws SQLException
	{
		updateObject(findColumn(columnName), x);
	}

	// ---------------------------------------------------------------- JDBC 4 methods

	public <T> T getObject(int columnIndex, Class<T> type) throws SQLException
	{
		// This block and the JDBC 4 methods after it throw Driver.notImplemented() on every call.
		throw Driver.notImplemented();
	}

	public <T> T getObject(String columnName, Class<T> type) throws SQLException
	{
		throw Driver.notImplemented();
	}

	public RowId getRowId(int columnIndex) throws SQLException
	{
		throw Driver.notImplemented();
	}

	public RowId getRowId(String columnName) throws SQLException
	{
		throw Driver.notImplemented();
	}

	public void updateRowId(int columnIndex, RowId x) throws SQLException
	{
		throw Driver.notImplemented();
	}

	public void updateRowId(String columnName, RowId x) throws SQLException
	{
		throw Driver.notImplemented();
	}

	public int getHoldability() throws SQLException
	{
		throw Driver.notImplemented();
	}

	public boolean isClosed() throws SQLException
	{
		throw Driver.notImplemented();
	}

	public void updateNString(int columnIndex, String x) throws SQLException
	{
		throw Driver.notImplemented();
	}

	public void updateNString(String columnName, String x) throws SQLException
	{
		throw Driver.notImplemented();
	}

	public void updateNClob(int columnIndex, NClob x) throws SQLException
	{
		throw Driver.notImplemented();
	}

	public void updateNClob(String columnName, NClob x) throws SQLException
	{
		throw Driver.notImplemented();
	}

	public NClob getNClob(int columnIndex) throws SQLException
	{
		throw Driver.notImplemented();
	}

	public NClob getNClob(String columnName) throws SQLException
	{
		throw Driver.notImplemented();
	}

	public SQLXML getSQLXML(int columnIndex) throws SQLException
	{
		throw Driver.notImplemented();
	}

	public SQLXML getSQLXML(String columnName) throws SQLException
	{
		throw Driver.notImplemented();
	}

	public void updateSQLXML(int columnIndex, SQLXML x) throws SQLException
	{
		throw Driver.notImplemented();
	}

	public void updateSQLXML(String columnName, SQLXML x) throws SQLException
	{
		throw Driver.notImplemented();
	}

	public String getNString(int columnIndex) throws SQLException
	{
		throw Driver.notImplemented();
	}

	public String getNString(String columnName) throws SQLException
	{
		throw Driver.notImplemented();
	}

	public Reader getNCharacterStream(int columnIndex) throws SQLException
	{
		throw Driver.notImplemented();
	}

	public Reader getNCharacterStream(String columnName) throws SQLException
	{
		throw Driver.notImplemented();
	}

	public void updateNCharacterStream(int columnIndex, Reader x, long length) throws SQLException
	{
		throw Driver.notImplemented();
	}

	public void updateNCharacterStream(String columnName, Reader x, long length) throws SQLException
	{
		throw Driver.notImplemented();
	}

	public void updateAsciiStream(int columnIndex, InputStream x, long length) throws SQLException
	{
		throw Driver.notImplemented();
	}

	public void updateAsciiStream(String columnName, InputStream x, long length) throws SQLException
	{
		throw Driver.notImplemented();
	}

	public void updateBinaryStream(int columnIndex, InputStream x, long length) throws SQLException
	{
		throw Driver.notImplemented();
	}

	public void updateBinaryStream(String columnName, InputStream x, long length) throws SQLException
	{
		throw Driver.notImplemented();
	}

	public void updateCharacterStream(int columnIndex, Reader x, long length) throws SQLException
	{
		throw Driver.notImplemented();
	}

	public void updateCharacterStream(String columnName, Reader x, long length) throws SQLException
	{
		throw Driver.notImplemented();
	}

	public void updateBlob(int columnIndex, InputStream x, long length) throws SQLException
	{
		throw Driver.notImplemented();
	}

	public void updateBlob(String columnName, InputStream x, long length) throws SQLException
	{
		throw Driver.notImplemented();
	}

	public void updateClob(int columnIndex, Reader x, long length) throws SQLException
	{
		throw Driver.notImplemented();
	}

	public void updateClob(String columnName, Reader x, long length) throws SQLException
	{
		throw Driver.notImplemented();
	}

	public void updateNClob(int columnIndex, Reader x, long length) throws SQLException
	{
		throw Driver.notImplemented();
	}

	public void updateNClob(String columnName, Reader x, long length) throws SQLException
	{
		throw Driver.notImplemented();
	}

	public void updateNCharacterStream(int columnIndex, Reader x) throws SQLException
	{
		throw Driver.notImplemented();
	}

	public void updateNCharacterStream(String columnName, Reader x) throws SQLException
	{
		throw Driver.notImplemented();
	}

	public void updateAsciiStream(int columnIndex, InputStream x) throws SQLException
	{
		throw Driver.notImplemented();
	}

	public void updateAsciiStream(String columnName, InputStream x) throws SQLException
	{
		throw Driver.notImplemented();
	}

	public void updateBinaryStream(int columnIndex, InputStream x) throws SQLException
	{
		throw Driver.notImplemented();
	}

	public void updateBinaryStream(String columnName, InputStream x) throws SQLException
	{
		throw Driver.notImplemented();
	}

	public void updateCharacterStream(int columnIndex, Reader x) throws SQLException
	{
		throw Driver.notImplemented();
	}

	public void updateCharacterStream(String columnName, Reader x) throws SQLException
	{
		throw Driver.notImplemented();
	}

	public void updateBlob(int columnIndex, InputStream x) throws SQLException
	{
		throw Driver.notImplemented();
	}

	public void updateBlob(String columnName, InputStream x) throws SQLException
	{
		throw Driver.notImplemented();
	}

	public void updateClob(int columnIndex, Reader x) throws SQLException
	{
		throw Driver.notImplemented();
	}

	public void updateClob(String columnName, Reader x) throws SQLException
	{
		throw Driver.notImplemented();
	}

	public void updateNClob(int columnIndex, Reader x) throws SQLException
	{
		throw Driver.notImplemented();
	}

	public void updateNClob(String columnName, Reader x) throws SQLException
	{
		throw Driver.notImplemented();
	}

	public <T> T unwrap(Class<T> iface) throws SQLException
	{
		throw Driver.notImplemented();
	}

	public boolean isWrapperFor(Class<?> iface) throws SQLException
	{
		throw Driver.notImplemented();
	}

	// ---------------------------------------------------------------- metadata

	/**
	 * Column descriptions read from the fields of a result. Nullability, auto-increment and the
	 * owning table are not in the row description and are reported as unknown or empty.
	 */
	private static class MetaData implements ResultSetMetaData
	{
		/**
		 * Shares the result's Field array, so the answers follow the columns of the result it was
		 * made from.
		 */
		private Field[] fields;
		private BaseConnection connection;

		MetaData(Field[] fields, BaseConnection connection)
		{
			this.fields = fields;
			this.connection = connection;
		}

		private Field field(int column) throws SQLException
		{
			// Same 1-based range check and message as the result's own column check.
			if (column < 1 || column > getColumnCount())
				throw new KSQLException("kingbase.res.colrange", Integer.valueOf(column), Integer.valueOf(getColumnCount()));
			return fields[column - 1];
		}

		private int typeData(int column, String key) throws SQLException
		{
			Field f = field(column);
			// Looks up precision or scale in KBTypeInfo's table for the SQL type and modifier,
			// with the connection's varhdrsz; the map value is cast to Integer.
			return ((Integer) KBTypeInfo.getTypeMetaData(f.getSQLType(), f.getMod(), connection.getVarhdrsz()).get(key)).intValue();
		}

		public int getColumnCount() throws SQLException
		{
			return fields == null ? 0 : fields.length;
		}

		public boolean isAutoIncrement(int column) throws SQLException
		{
			return false;
		}

		public boolean isCaseSensitive(int column) throws SQLException
		{
			// Only character types and CLOB count as case-sensitive.
			int type = getColumnType(column);
			return type == Types.CHAR || type == Types.VARCHAR || type == Types.LONGVARCHAR || type == Types.CLOB;
		}

		public boolean isSearchable(int column) throws SQLException
		{
			return true;
		}

		public boolean isCurrency(int column) throws SQLException
		{
			// Decided by the type name "money" in any case.
			return "money".equalsIgnoreCase(getColumnTypeName(column));
		}

		public int isNullable(int column) throws SQLException
		{
			return ResultSetMetaData.columnNullableUnknown;
		}

		public boolean isSigned(int column) throws SQLException
		{
			switch (getColumnType(column))
			{
			case Types.TINYINT:
			case Types.SMALLINT:
			case Types.INTEGER:
			case Types.BIGINT:
			case Types.REAL:
			case Types.FLOAT:
			case Types.DOUBLE:
			case Types.NUMERIC:
			case Types.DECIMAL:
				return true;
			}
			return false;
		}

		public int getColumnDisplaySize(int column) throws SQLException
		{
			// Precision first; a column whose precision is 0 or less uses the field's length.
			int precision = getPrecision(column);
			return precision > 0 ? precision : field(column).getLength();
		}

		public String getColumnLabel(int column) throws SQLException
		{
			// The label is the same as the name.
			return field(column).getName();
		}

		public String getColumnName(int column) throws SQLException
		{
			return field(column).getName();
		}

		public String getSchemaName(int column) throws SQLException
		{
			return "";
		}

		public int getPrecision(int column) throws SQLException
		{
			return typeData(column, "precision");
		}

		public int getScale(int column) throws SQLException
		{
			return typeData(column, "scale");
		}

		public String getTableName(int column) throws SQLException
		{
			return "";
		}

		public String getCatalogName(int column) throws SQLException
		{
			return "";
		}

		public int getColumnType(int column) throws SQLException
		{
			return field(column).getSQLType();
		}

		public String getColumnTypeName(int column) throws SQLException
		{
			return field(column).getPGType();
		}

		public boolean isReadOnly(int column) throws SQLException
		{
			return false;
		}

		public boolean isWritable(int column) throws SQLException
		{
			return true;
		}

		public boolean isDefinitelyWritable(int column) throws SQLException
		{
			return false;
		}

		/**
		 * The class getObject returns for the column (AbstractJdbc3ResultSet.getObject).
		 */
		public String getColumnClassName(int column) throws SQLException
		{
			// Types not listed, for example DECIMAL or FLOAT, report java.lang.Object.
			switch (getColumnType(column))
			{
			case Types.CHAR:
			case Types.VARCHAR:
			case Types.LONGVARCHAR:
			case Types.BIT:
				return "java.lang.String";
			case Types.INTEGER:
				return "java.lang.Integer";
			case Types.NUMERIC:
				return "java.math.BigDecimal";
			case Types.SMALLINT:
				return "java.lang.Short";
			case Types.BIGINT:
				return "java.lang.Long";
			case Types.TINYINT:
				return "java.lang.Byte";
			case Types.REAL:
				return "java.lang.Float";
			case Types.DOUBLE:
				return "java.lang.Double";
			case Types.BOOLEAN:
				return "java.lang.Boolean";
			case Types.TIME:
				return "java.sql.Time";
			case Types.TIMESTAMP:
				return "java.sql.Timestamp";
			case Types.DATE:
				return "java.sql.Date";
			case Types.BINARY:
			case Types.VARBINARY:
			case Types.LONGVARBINARY:
				return "[B";
			case Types.BLOB:
				return "java.sql.Blob";
			case Types.CLOB:
				return "java.sql.Clob";
			}
			return "java.lang.Object";
		}

		public <T> T unwrap(Class<T> iface) throws SQLException
		{
			throw Driver.notImplemented();
		}

		public boolean isWrapperFor(Class<?> iface) throws SQLException
		{
			throw Driver.notImplemented();
		}
	}
}
