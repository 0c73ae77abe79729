/*
 * Holds the state that large-object handles share: the fastpath channel, the object's oid, a
 * DB-link flag and the server descriptor. The constructor gets the descriptor by opening the
 * object through LO_OPEN or DBLINK_LO_OPEN, and subclasses use fd and the flag to address the
 * server functions they call.
 */
package com.mirozo.largeobject;

import com.mirozo.fastpath.Fastpath;
import com.mirozo.fastpath.FastpathArg;
import com.mirozo.util.Oid;

import java.sql.SQLException;

public abstract class AbstractLargeObject 
{
	public static final int SEEK_SET = 0;
	public static final int SEEK_CUR = 1;
	public static final int SEEK_END = 2;
	/**
	 * Minus one means no open descriptor; the stream classes test for this to decide whether to
	 * reopen.
	 */
	protected int fd = -1;
	protected Fastpath fp;
	protected Oid oid;
	protected boolean isDBLink = false;
	
	protected AbstractLargeObject(Fastpath fp, Oid oid, int mode, boolean isDBLink) throws SQLException
	{
		this.fp = fp;
		this.oid = oid;
		this.isDBLink = isDBLink;
		FastpathArg args[] = new FastpathArg[2];
		// the oid is sent as a 4-byte or an 8-byte value
		if(oid.getOidBytes()==4)
			args[0] = new FastpathArg(oid.getIntValue());
		else if(oid.getOidBytes()==8)
			args[0] = new FastpathArg(oid.getLongValue());
		args[1] = new FastpathArg(mode);
		fd = fp.getInteger(isDBLink?"DBLINK_LO_OPEN":"LO_OPEN", args);
	}
	
	public Oid getOID()
	{
		return oid;
	}
	
	public int getFd()
	{
		return fd ;
	}
	
	public void setFd(int fd)
	{
		this.fd = fd;
	}
	
	public boolean getIsDBLink()
	{
		return this.isDBLink;
	}
}
