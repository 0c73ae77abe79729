package com.mirozo.core;

import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Vector;

/**
 * The driver's internal view of a statement, used by the protocol code.
 */
public interface BaseStatement extends Statement
{
	/**
	 * Creates the result set for a row description, rows and command status.
	 */
	BaseResultSet createResultSet(Field[] fields, Vector tuples, String status, int updateCount, long insertOID,
		boolean binaryCursor) throws SQLException;

	/**
	 * @return the connection that owns this statement
	 */
	BaseConnection getKBConnection();

	/**
	 * Chains a server notice onto the statement's warnings.
	 */
	void addWarning(String msg, String sqlState);

	/**
	 * @return the name of the server-side prepared statement, or null
	 */
	String getStatementName();

	/**
	 * @return the next portal number
	 */
	int incPortalID();

	/**
	 * Generates the name of the server-side prepared statement.
	 */
	void makeStatementName();

	/**
	 * Stores the result-set metadata of this statement.
	 */
	void setResultSetMetaData(ResultSetMetaData md);

	/**
	 * @return the cursor name of this statement
	 */
	String getCursorName();
}
