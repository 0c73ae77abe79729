package com.mirozo.largeobject;

import com.mirozo.jdbc2.AbstractJdbc2Connection;
import com.mirozo.util.Oid;

import java.io.IOException;
import java.io.Writer;
import java.sql.SQLException;

/**
 * Character writer into a character large object, the counterpart of ClobReader. Characters are
 * buffered up to the connection's LOB buffer size, encoded with the given charset and written
 * with CLOB_WRITE. Like ClobOutputStream, a closed handle is reopened inside a transaction that
 * this writer begins and commits on close.
 */
public class ClobWriter extends Writer
{
	private CharLargeObject lo;
	private char[] buffer;
	private int bsize;
	private int bpos;
	private String encoding;
	private AbstractJdbc2Connection conn;
	private Oid oid;
	private LargeObjectManager largeObjectManager;

	/**
	 * One-based start position; a reopen seeks to writePos - 1.
	 */
	private int writePos = 1;
	private boolean beginBySelf = false;
	private boolean isDBLink = false;

	public ClobWriter(CharLargeObject lo, String encoding, AbstractJdbc2Connection conn, Oid oid) throws SQLException
	{
		this.lo = lo;
		// The buffer counts chars, not bytes. For example, a LOB buffer of 8192 holds 8192 chars,
		// which may encode to more bytes.
		this.bsize = conn.getLoBuffer();
		buffer = new char[bsize];
		bpos = 0;
		this.encoding = encoding;
		this.conn = conn;
		this.oid = oid;
		// The manager is fetched under the connection's lock, the same lock checkState reopens
		// under.
		synchronized (conn)
		{
			largeObjectManager = conn.getLargeObjectAPI();
		}
	}

	public void write(char[] cbuf, int off, int len) throws IOException
	{
		if (cbuf == null)
			throw new NullPointerException();
		else if ((off < 0) || (off + len > cbuf.length) || (len < 0))
			throw new IndexOutOfBoundsException();
		int end = off + len;
		while (off < end)
		{
			// At most the free part of the buffer is copied. For example, with bsize 8, bpos 6 and
			// len 5, it copies 2, flushes, then copies 3.
			int count = Math.min(bsize - bpos, end - off);
			System.arraycopy(cbuf, off, buffer, bpos, count);
			off += count;
			bpos += count;
			// A full buffer is flushed at once. If flush keeps a trailing high surrogate, bpos is
			// 1 afterwards.
			if (bpos >= bsize)
				flush();
		}
	}

	public void flush() throws IOException
	{
		writeBuffer(false);
	}

	public void close() throws IOException
	{
		try
		{
			// Flushes first, so the buffered characters reach the object before the handle is closed.
			writeBuffer(true);
			// A writer that never wrote has no handle and no transaction to end.
			if (lo == null)
				return;
			lo.close();
			lo = null;
			buffer = null;

			// Ends only the transaction that this writer began.
			if ((conn.getIsBegin()) && (beginBySelf))
			{
				conn.execSQL("commit;");
				beginBySelf = false;
			}
		}
		catch (SQLException s)
		{
			// fd -1 makes a later checkState reopen the object instead of reusing the failed
			// handle.
			if (lo != null)
				lo.setFd(-1);

			throw new IOException(s.toString());
		}
	}

	/**
	 * Encodes and writes the buffered characters. Unless all is set, a trailing high surrogate
	 * stays in the buffer so that a character pair is never encoded in two halves.
	 */
	private void writeBuffer(boolean all) throws IOException
	{
		if (buffer == null)
			return;
		int n = bpos;
		// For example, with "ab" followed by a high surrogate in the buffer, "ab" is written and
		// the surrogate waits for its low half.
		if (!all && n > 0 && Character.isHighSurrogate(buffer[n - 1]))
			n--;
		try
		{
			if (n > 0)
			{
				// This reopens the object at writePos if the handle is closed or was never opened.
				checkState(getWritePos());
				lo.write(new String(buffer, 0, n).getBytes(encoding));
			}
		}
		catch (SQLException s)
		{
			throw new IOException(s.toString());
		}
		// The kept surrogate, if any, moves to the front, so bpos becomes 0 or 1.
		System.arraycopy(buffer, n, buffer, 0, bpos - n);
		bpos -= n;
	}

	protected void checkState(int writePos) throws SQLException
	{
		synchronized (conn)
		{
			if (lo == null || lo.getFd() == -1)
			{
				// Only when no transaction is open is one begun here. beginBySelf marks it so that
				// close commits only that one.
				if (!conn.getIsBegin())
				{
					conn.execSQL("begin;");
					beginBySelf = true;
				}
				lo = largeObjectManager.openCharLargeObject(oid, isDBLink);
				// writePos is 1-based and the offset is 0-based.
				lo.seek(writePos - 1);
			}
		}
	}

	public int getWritePos()
	{
		return writePos;
	}

	public void setWritePos(int writePos)
	{
		this.writePos = writePos;
	}
}
