package com.mirozo.jdbc3;

import com.mirozo.core.BaseStatement;
import com.mirozo.core.Field;

import java.sql.SQLException;
import java.util.Vector;

/**
 * The result set the driver's statements create.
 */
public class Jdbc3ResultSet extends AbstractJdbc3ResultSet implements java.sql.ResultSet
{
	public Jdbc3ResultSet(BaseStatement statement, Field[] fields, Vector tuples, String status,
			int updateCount, long insertOID, boolean binaryCursor)
	{
		// The tuples Vector is passed on as it is. Fields and tuples may be null for an empty set,
		// as Jdbc3RefCursorResultSet passes them.
		super(statement, fields, tuples, status, updateCount, insertOID, binaryCursor);
	}

	/**
	 * Servers before 40100 keep no large objects per row, so closing only drops the rows.
	 */
	public void closeSV3() throws SQLException
	{
		internalClose();
	}
}
