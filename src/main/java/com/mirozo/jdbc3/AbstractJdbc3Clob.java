package com.mirozo.jdbc3;

import com.mirozo.KBConnection;
import com.mirozo.jdbc2.AbstractJdbc2Clob;
import com.mirozo.largeobject.ClobOutputStream;
import com.mirozo.largeobject.ClobWriter;
import com.mirozo.util.KSQLException;
import com.mirozo.util.Oid;

import java.io.OutputStream;
import java.io.Reader;
import java.io.StringReader;
import java.io.Writer;
import java.sql.SQLException;

/**
 * The JDBC 3 and 4 Clob methods, with the same open, then close-or-commit, pattern as
 * AbstractJdbc2Clob.
 */
public abstract class AbstractJdbc3Clob extends AbstractJdbc2Clob
{
	public AbstractJdbc3Clob(KBConnection conn, Oid oid) throws SQLException
	{
		super(conn, oid);
	}

	public AbstractJdbc3Clob(KBConnection conn, Oid oid, boolean isDBLink) throws SQLException
	{
		super(conn, oid, isDBLink);
	}

	/**
	 * Writes str at the 1-based position pos, encoded in the connection's encoding, and returns
	 * the number of characters written.
	 */
	public int setString(long pos, String str) throws SQLException
	{
		return setString(pos, str, 0, str.length());
	}

	public int setString(long pos, String str, int offset, int len) throws SQLException
	{
		if (pos < 1)
			throw new KSQLException("kingbase.stat.illegalpara");
		checkState();
		// pos 1 seeks to offset 0.
		lo.seek((int) pos - 1);
		// Only characters offset to offset + len - 1 are encoded. For example, offset 2 and len 3
		// write characters 2, 3 and 4. The return value counts characters, not encoded bytes.
		lo.write(conn.getEncoding().encode(str.substring(offset, offset + len)));
		this.close();
		return len;
	}

	/**
	 * A byte stream that writes from the 1-based position pos; its close commits a transaction
	 * that it began itself.
	 */
	public OutputStream setAsciiStream(long pos) throws SQLException
	{
		ClobOutputStream out = new ClobOutputStream(null, conn, oid, isDBLink);
		out.setWritePos((int) pos);
		return out;
	}

	/**
	 * A character writer that writes from the 1-based position pos in the connection's encoding.
	 */
	public Writer setCharacterStream(long pos) throws SQLException
	{
		// The writer encodes with the same encoding name that setString uses, so both write the
		// same bytes for the same text.
		ClobWriter out = new ClobWriter(null, conn.getEncoding().name(), conn, oid);
		out.setWritePos((int) pos);
		return out;
	}

	public void truncate(long len) throws SQLException
	{
		checkState();
		lo.truncate(len);
		this.close();
	}

	public void free() throws SQLException
	{
		this.close();
	}

	/**
	 * The length characters from the 1-based position pos.
	 */
	public Reader getCharacterStream(long pos, long length) throws SQLException
	{
		// The whole substring is read at once, so later writes to the object do not show in this
		// reader.
		return new StringReader(getSubString(pos, (int) length));
	}
}
