package com.mirozo.jdbc3;

import com.mirozo.Driver;
import com.mirozo.KBRefCursorResultSet;
import com.mirozo.core.BaseResultSet;
import com.mirozo.core.Field;

import java.sql.ParameterMetaData;
import java.sql.SQLException;
import java.util.Vector;

/**
 * jdbc3 Statement class: a statement without SQL of its own, made by createStatement and for the
 * connection's internal commands.
 */
public class Jdbc3Statement extends AbstractJdbc3Statement implements java.sql.Statement
{
	public Jdbc3Statement(Jdbc3Connection connection)
	{
		super(connection);
	}

	public BaseResultSet createResultSet(Field[] fields, Vector tuples, String status, int updateCount,
		long insertOID, boolean binaryCursor) throws SQLException
	{
		// Every result of this statement is a Jdbc3ResultSet bound to this statement.
		return new Jdbc3ResultSet(this, fields, tuples, status, updateCount, insertOID, binaryCursor);
	}

	public KBRefCursorResultSet createRefCursorResultSet(String cursorName) throws SQLException
	{
		// The set starts empty; the cursor's rows are filled in later.
		return new Jdbc3RefCursorResultSet(this, cursorName);
	}

	/**
	 * A plain statement has no parameters to describe.
	 */
	public ParameterMetaData getParameterMetaDataPV2() throws SQLException
	{
		throw Driver.notImplemented();
	}

	public ParameterMetaData getParameterMetaDataPV31() throws SQLException
	{
		// As with getParameterMetaDataPV2, there are no parameters to describe.
		throw Driver.notImplemented();
	}
}
