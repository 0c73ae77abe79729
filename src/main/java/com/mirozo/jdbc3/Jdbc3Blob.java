package com.mirozo.jdbc3;

import com.mirozo.KBConnection;
import com.mirozo.util.Oid;

import java.sql.SQLException;

/**
 * A Blob is a reference to a large binary object (BLOB type)
 */

public class Jdbc3Blob extends AbstractJdbc3Blob implements java.sql.Blob
{
	/**
	 * Thin binding of the shared Blob implementation to java.sql.Blob.
	 */
	public Jdbc3Blob(KBConnection conn, Oid oid) throws SQLException
    {
        super(conn, oid);
	}

    /**
     * The isDBLink flag is passed through to the shared implementation unchanged.
     */
    public Jdbc3Blob(KBConnection conn, Oid oid, boolean isDBLink) throws SQLException
	{
		super(conn, oid, isDBLink);
	}
}
