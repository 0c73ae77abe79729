package com.mirozo.largeobject;

import com.mirozo.fastpath.Fastpath;
import com.mirozo.fastpath.FastpathArg;
import com.mirozo.jdbc2.AbstractJdbc2Connection;
import com.mirozo.util.Oid;

import java.sql.SQLException;

/**
 * Creates, opens and deletes large objects through the connection's fastpath interface. Binary
 * and character large objects are the same kind of object on the server (both are opened with
 * LO_OPEN); they differ only in the functions used on the open handle.
 */
public class LargeObjectManager
{
	/** Open mode: read and write (the server's INV_READ | INV_WRITE). */
	private static final int READWRITE = 0x00040000 | 0x00020000;

	private AbstractJdbc2Connection conn;
	private Fastpath fp;

	public LargeObjectManager(AbstractJdbc2Connection conn) throws SQLException
	{
		this.conn = conn;
		// The fastpath interface is fetched once and shared by every handle this manager opens.
		this.fp = conn.getFastpathAPI();
	}

	public Fastpath getFp()
	{
		return fp;
	}

	/**
	 * Creates a binary large object and returns its oid in the connection's oid width.
	 */
	public Oid create() throws SQLException
	{
		// Under autocommit off, a transaction is begun before the object is created.
		begin();
		FastpathArg args[] = new FastpathArg[1];
		args[0] = new FastpathArg(READWRITE);
		// the result is an Integer for a 4-byte oid and a Long for an 8-byte one
		Object id = fp.getObject("LO_CREATE", args);
		// Number covers both Integer and Long. For example, Integer 1000 becomes 1000L before it
		// is wrapped with the connection's oid width.
		return new Oid(((Number) id).longValue(), conn.getOidBytes());
	}

	/**
	 * Creates a character large object. The function table has no CLOB-specific create, and a
	 * character large object is created like a binary one.
	 */
	public Oid create_clob() throws SQLException
	{
		return create();
	}

	public LargeObject openLargeObject(Oid oid, boolean isDBLink) throws SQLException
	{
		// The transaction is begun before opening, because the descriptor lives in it.
		begin();
		return new LargeObject(fp, oid, READWRITE, isDBLink);
	}

	public CharLargeObject openCharLargeObject(Oid oid, boolean isDBLink) throws SQLException
	{
		begin();
		return new CharLargeObject(fp, oid, READWRITE, isDBLink);
	}

	/**
	 * Under autocommit off, begins the transaction that descriptors of open objects live in.
	 */
	private void begin() throws SQLException
	{
		// Nothing is begun under autocommit on or when a transaction is already open, so begin is
		// never sent twice.
		if (!conn.getAutoCommit() && !conn.getIsBegin())
			conn.execSQL("begin;");
	}

	/**
	 * Deletes (unlinks) a large object.
	 */
	public void delete(Oid oid) throws SQLException
	{
		FastpathArg args[] = new FastpathArg[1];
		// the oid is sent as a 4-byte or an 8-byte value
		if (oid.getOidBytes() == 4)
			args[0] = new FastpathArg(oid.getIntValue());
		else
			args[0] = new FastpathArg(oid.getLongValue());
		// Unlike create and the open methods, delete does not call begin() first.
		fp.fastpath("LO_UNLINK", true, args);
	}
}
