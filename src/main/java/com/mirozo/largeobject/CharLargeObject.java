/*
 * Handle for a character large object. Each operation is a single fastpath call that carries the
 * descriptor, and read, seek, tell and close pick the DB-link variant when the flag is set. Reads
 * return raw bytes from CLOB_READ, tell and seek use the server's offsets, and size is computed
 * from seeks and tells.
 */
package com.mirozo.largeobject;

import com.mirozo.Driver;
import com.mirozo.fastpath.Fastpath;
import com.mirozo.fastpath.FastpathArg;
import com.mirozo.util.Oid;

import java.sql.SQLException;

public class CharLargeObject extends AbstractLargeObject
{
	protected CharLargeObject(Fastpath fp, Oid oid, int mode, boolean isDBLink) throws SQLException
	{
		super(fp,oid, mode, isDBLink);
	}
	
	public void close() throws SQLException
	{
		// Closing twice does nothing more, because the descriptor is set to -1 after the close
		// call and -1 returns at once.
		if (fd == -1)
			return;
		FastpathArg args[] = new FastpathArg[1];
		args[0] = new FastpathArg(fd);
		fp.fastpath(isDBLink?"DBLINK_LO_CLOSE":"LO_CLOSE", false, args);
		fd = -1;
	}
	public byte[] read(int len) throws SQLException
	{
		FastpathArg args[] = new FastpathArg[2];
		args[0] = new FastpathArg(fd);
		args[1] = new FastpathArg(len);
		return fp.getData(isDBLink?"DBLINK_CLOB_READ":"CLOB_READ", args);
	}
	
	public int read(byte buf[], int off, int len) throws SQLException
	{
		// Reads into a new array and copies at most len bytes; a short read returns the smaller
		// count, e.g. len 100 with 40 bytes returned copies 40 and returns 40.
		byte localbuf[] = read(len);
		if (localbuf.length < len)
			len = localbuf.length;
		for (int i = 0; i < len; i++)
			buf[off + i] = localbuf[i];

		return len;
	}
	public void write(byte buf[]) throws SQLException
	{
		// There is no DB-link write function, unlike read, seek and tell.
		if (isDBLink)
			throw Driver.notImplemented();
		FastpathArg args[] = new FastpathArg[2];
		args[0] = new FastpathArg(fd);
		args[1] = new FastpathArg(buf);
		fp.fastpath("CLOB_WRITE", false, args);
	}
	
	public void write(byte buf[], int off, int len) throws SQLException
	{
		// Copies the slice so that the single-argument write sends exactly len bytes.
		byte localbuf[] = new byte[len];
		for (int i = 0; i < len; i++)
			localbuf[i] = buf[off + i];

		write(localbuf);
	}
	
	public void seek(int pos, int ref) throws SQLException
	{
		FastpathArg args[] = new FastpathArg[3];
		args[0] = new FastpathArg(fd);
		args[1] = new FastpathArg(pos);
		args[2] = new FastpathArg(ref);
		fp.fastpath(isDBLink?"DBLINK_CLOB_LSEEK":"CLOB_LSEEK", false, args);
	}
	
	/**
	 * Positions relative to the start of the object.
	 */
	public void seek(int pos) throws SQLException
	{
		seek(pos, SEEK_SET);
	}
	
	public int tell() throws SQLException
	{
		FastpathArg args[] = new FastpathArg[1];
		args[0] = new FastpathArg(fd);
		return fp.getInteger(isDBLink?"DBLINK_CLOB_TELL":"CLOB_TELL", args);
	}
	
	public long position(byte[] pattern, long start) throws SQLException
	{
		FastpathArg args[] = new FastpathArg[3];
		args[0] = new FastpathArg(fd);
		args[1] = new FastpathArg(pattern);
		args[2] = new FastpathArg((int)start);
		return fp.getInteger("CLOB_POSITION", args);
	}
	public long position(CharLargeObject pattern, long start) throws SQLException
	{
		FastpathArg args[] = new FastpathArg[3];
		args[0] = new FastpathArg(fd);
		args[1] = new FastpathArg(pattern.fd);
		args[2] = new FastpathArg((int)start);
		return fp.getInteger("CLOB_POSITIONLOB", args);
	}
	
	public void truncate(long len) throws SQLException
	{
		FastpathArg args[] = new FastpathArg[2];
		args[0] = new FastpathArg(fd);
		args[1] = new FastpathArg((int)len);
		fp.fastpath("CLOB_TRUNCATE", false, args);
	}

	public int size() throws SQLException
	{
		// Saves the current offset, seeks to the end to read it, then seeks back, so the caller's
		// position is unchanged; e.g. at offset 10 of an object whose end is 50 it returns 50 and
		// leaves the offset at 10.
		int cur = tell();
		seek(0, SEEK_END);
		int end = tell();
		seek(cur, SEEK_SET);
		return end;
	}
}
