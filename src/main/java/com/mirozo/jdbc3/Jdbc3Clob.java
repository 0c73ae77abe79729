package com.mirozo.jdbc3;

import com.mirozo.KBConnection;
import com.mirozo.util.Oid;

import java.sql.SQLException;

/**
 * A Clob is a reference to a large string object (CLOB type)
 * 
 *@see java.sql.ResultSet#getClob
 *@see java.sql.PreparedStatement#setClob
 */

public class Jdbc3Clob extends AbstractJdbc3Clob implements java.sql.Clob
{
    /**
     * Thin binding of the shared Clob implementation to java.sql.Clob.
     */
    public Jdbc3Clob(KBConnection conn, Oid oid) throws SQLException
    {
        super(conn, oid);
	}
	/**
	 * The isDBLink flag is passed through to the shared implementation unchanged.
	 */
	public Jdbc3Clob(KBConnection conn, Oid oid, boolean isDBLink) throws SQLException
	{
		super(conn, oid, isDBLink);
	}
}
