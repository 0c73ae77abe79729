/*
 * Statement that creates JDBC 3 result sets, ref-cursor result sets and parameter metadata for the
 * connection it is built on. Parameter metadata comes from the pmd structure held by the
 * superclass. getParameterMetaDataPV31 fills pmd from the server once when server-side prepare is
 * enabled; otherwise it falls back to getParameterMetaDataPV2.
 */
package com.mirozo.jdbc3;

import com.mirozo.KBRefCursorResultSet;
import com.mirozo.core.BaseResultSet;
import com.mirozo.core.Field;

import java.sql.ParameterMetaData;
import java.sql.SQLException;
import java.util.Vector;

/**
 * jdbc3 CallableStatement class
 */

public class Jdbc3CallableStatement extends AbstractJdbc3Statement implements java.sql.CallableStatement
{
	public Jdbc3CallableStatement(Jdbc3Connection connection, String sql) throws SQLException
	{
		super(connection, sql);
	}

	public BaseResultSet createResultSet(Field[] fields, Vector tuples, String status, int updateCount,
            long insertOID, boolean binaryCursor) throws SQLException
	{
		return new Jdbc3ResultSet(this, fields, tuples, status, updateCount, insertOID, binaryCursor);
	}

	public KBRefCursorResultSet createRefCursorResultSet(String cursorName)
	throws SQLException
	{
		return new Jdbc3RefCursorResultSet(this, cursorName);
	}
	public ParameterMetaData getParameterMetaDataPV2() throws SQLException
	{
		// Each call wraps pmd's current parameter count, parameters and placeholder map in a new
		// Jdbc3ParameterMetaData.
		return new Jdbc3ParameterMetaData(pmd.parcount, pmd.parameters, this, pmd.mapPlaceholderToParameter);
	}
	
	/**
	 * Metadata taken from the server is cached after the first successful call; without
	 * server-side prepare it is the metadata built when the statement was parsed.
	 */
	public ParameterMetaData getParameterMetaDataPV31() throws SQLException
	{
		if (isParameterMetaDataGot)
		{
			return new Jdbc3ParameterMetaData( pmd.parcount,  
					pmd.parameters,  this, pmd.mapPlaceholderToParameter);
		}
		else if (connection.getIsUseServerPrepare())
		{
			getParameterMetaDataFromServerPV31();			
			// The flag is set only after the server call returns, so if that call throws, the next
			// call asks the server again.
			isParameterMetaDataGot = true;
			return new Jdbc3ParameterMetaData( pmd.parcount,  
					pmd.parameters,  this, pmd.mapPlaceholderToParameter);
		}
		else
		{
			return getParameterMetaDataPV2();
		}
	}
}
