package com.mirozo.largeobject;

import com.mirozo.Driver;
import com.mirozo.fastpath.Fastpath;
import com.mirozo.fastpath.FastpathArg;
import com.mirozo.util.Oid;

import java.sql.SQLException;

/**
 * Handle of an open binary large object, the BLOB counterpart of CharLargeObject. It is opened by
 * LargeObjectManager.openLargeObject.
 */
public class LargeObject extends AbstractLargeObject
{
	protected LargeObject(Fastpath fp, Oid oid, int mode, boolean isDBLink) throws SQLException
	{
		super(fp, oid, mode, isDBLink);
	}

	/**
	 * Closing twice does nothing once fd is -1.
	 */
	public void close() throws SQLException
	{
		if (fd == -1)
			return;
		FastpathArg args[] = new FastpathArg[1];
		args[0] = new FastpathArg(fd);
		fp.fastpath(isDBLink?"DBLINK_LO_CLOSE":"LO_CLOSE", false, args);
		// fd is cleared only after the server call succeeds, so a failed close keeps fd and a
		// second close tries again.
		fd = -1;
	}

	/**
	 * Reads up to len bytes at the current position; an empty array means the end.
	 */
	public byte[] read(int len) throws SQLException
	{
		FastpathArg args[] = new FastpathArg[2];
		args[0] = new FastpathArg(fd);
		args[1] = new FastpathArg(len);
		// A DB-link object is read with the DBLINK_ variant of the function.
		return fp.getData(isDBLink?"DBLINK_BLOB_READ":"BLOB_READ", args);
	}

	/**
	 * Writes buf at the current position and returns the number of bytes written as an Integer.
	 */
	public Object write(byte buf[]) throws SQLException
	{
		// The table has no DB-link write function, so a linked object cannot be written.
		if (isDBLink)
			throw Driver.notImplemented();
		FastpathArg args[] = new FastpathArg[2];
		args[0] = new FastpathArg(fd);
		args[1] = new FastpathArg(buf);
		// The server returns the count as an int; it is boxed for the Object return type.
		return Integer.valueOf(fp.getInteger("BLOB_WRITE", args));
	}

	public void write(byte buf[], int off, int len) throws SQLException
	{
		// The slice is copied because write(byte[]) sends the whole array. For example, off 2 and
		// len 3 send buf[2] to buf[4].
		byte localbuf[] = new byte[len];
		System.arraycopy(buf, off, localbuf, 0, len);
		write(localbuf);
	}

	public void seek(int pos, int ref) throws SQLException
	{
		FastpathArg args[] = new FastpathArg[3];
		args[0] = new FastpathArg(fd);
		args[1] = new FastpathArg(pos);
		args[2] = new FastpathArg(ref);
		fp.fastpath(isDBLink?"DBLINK_BLOB_LSEEK":"BLOB_LSEEK", false, args);
	}

	public void seek(int pos) throws SQLException
	{
		// With SEEK_SET, pos is an absolute 0-based offset.
		seek(pos, SEEK_SET);
	}

	public int tell() throws SQLException
	{
		FastpathArg args[] = new FastpathArg[1];
		args[0] = new FastpathArg(fd);
		return fp.getInteger(isDBLink?"DBLINK_BLOB_TELL":"BLOB_TELL", args);
	}

	/**
	 * 0-based offset of pattern at or after the 0-based start.
	 */
	public long position(byte[] pattern, long start) throws SQLException
	{
		FastpathArg args[] = new FastpathArg[3];
		args[0] = new FastpathArg(fd);
		args[1] = new FastpathArg(pattern);
		// The start offset is cast to int, as in CharLargeObject.
		args[2] = new FastpathArg((int)start);
		return fp.getInteger("BLOB_POSITION", args);
	}

	public long position(LargeObject pattern, long start) throws SQLException
	{
		FastpathArg args[] = new FastpathArg[3];
		args[0] = new FastpathArg(fd);
		// The pattern is passed by its descriptor, so pattern must still be open.
		args[1] = new FastpathArg(pattern.fd);
		args[2] = new FastpathArg((int)start);
		return fp.getInteger("BLOB_POSITIONLOB", args);
	}

	public void truncate(long len) throws SQLException
	{
		FastpathArg args[] = new FastpathArg[2];
		args[0] = new FastpathArg(fd);
		// The length is sent as an int, so it must fit in int.
		args[1] = new FastpathArg((int)len);
		fp.fastpath("BLOB_TRUNCATE", false, args);
	}

	/**
	 * The current position is restored after seeking to the end, so size() does not move the read
	 * or write offset.
	 */
	public int size() throws SQLException
	{
		// The offset is saved first because seeking to the end moves it.
		int cur = tell();
		seek(0, SEEK_END);
		int end = tell();
		seek(cur, SEEK_SET);
		// Offsets start at 0, so the end offset equals the size in bytes.
		return end;
	}
}
