package com.mirozo.jdbc3;

import com.mirozo.KBConnection;
import com.mirozo.jdbc2.AbstractJdbc2Blob;
import com.mirozo.largeobject.BlobOutputStream;
import com.mirozo.util.KSQLException;
import com.mirozo.util.Oid;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.sql.SQLException;

/**
 * The JDBC 3 and 4 Blob methods, with the same open, then close-or-commit, pattern as
 * AbstractJdbc2Blob.
 */
public abstract class AbstractJdbc3Blob extends AbstractJdbc2Blob
{
	public AbstractJdbc3Blob(KBConnection conn, Oid oid) throws SQLException
	{
		super(conn, oid);
	}

	public AbstractJdbc3Blob(KBConnection conn, Oid oid, boolean isDBLink) throws SQLException
	{
		super(conn, oid, isDBLink);
	}

	/**
	 * Writes all of bytes at the 1-based position pos and returns the number of bytes written.
	 */
	public int setBytes(long pos, byte[] bytes) throws SQLException
	{
		return setBytes(pos, bytes, 0, bytes.length);
	}

	public int setBytes(long pos, byte[] bytes, int offset, int len) throws SQLException
	{
		if (pos < 1)
			throw new KSQLException("kingbase.stat.illegalpara");
		checkState();
		// pos is 1-based and the object offset is 0-based, so pos 1 seeks to offset 0.
		lo.seek((int) pos - 1);
		lo.write(bytes, offset, len);
		// The handle opened by checkState is closed again after every write, so each call stands
		// on its own.
		this.close();
		return len;
	}

	/**
	 * A stream that writes from the 1-based position pos; its close commits a transaction that it
	 * began itself.
	 */
	public OutputStream setBinaryStream(long pos) throws SQLException
	{
		BlobOutputStream out = new BlobOutputStream(null, connection, oid, isDBLink);
		// The position is passed on unchanged, still 1-based.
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
	 * The length bytes from the 1-based position pos.
	 */
	public InputStream getBinaryStream(long pos, long length) throws SQLException
	{
		// All length bytes are read into memory at once, so later writes to the object do not show
		// in this stream.
		return new ByteArrayInputStream(getBytes(pos, (int) length));
	}
}
