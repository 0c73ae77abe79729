package com.mirozo.core;

import com.mirozo.util.Oid;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Vector;

/**
 * The driver's internal view of a result set, used by the statement and protocol code.
 */
public interface BaseResultSet extends ResultSet
{
	/**
	 * Attaches the result chain to the executing statement.
	 */
	void setStatement(BaseStatement statement) throws SQLException;

	/**
	 * @return the statement that owns this result
	 */
	BaseStatement getKBStatement() throws SQLException;

	/**
	 * @return true if this result carries a row description
	 */
	boolean reallyResultSet() throws SQLException;

	/**
	 * Like reallyResultSet(), but a single column of type void counts as no result set.
	 */
	boolean reallyResultSetExceptVoid() throws SQLException;

	/**
	 * @return the next result of a multi-statement execution, or null
	 */
	ResultSet getNext() throws SQLException;

	/**
	 * @return the update count of the command
	 */
	int getResultCount() throws SQLException;

	/**
	 * @return the command status tag, e.g. "INSERT 0 1"
	 */
	String getStatusString();

	/**
	 * The number of columns in this result's row description.
	 */
	int getColumnCount() throws SQLException;

	/**
	 * The number of rows in this result.
	 */
	int getTupleCount() throws SQLException;

	/**
	 * @return the value of a column (1-based) as an Oid in the connection's oid width
	 */
	Oid getOid(int columnIndex) throws SQLException;

	/**
	 * Remembers a statement created only for this result; it is closed with the result.
	 */
	void setTemporaryStatement(Statement stmt) throws SQLException;

	/**
	 * Re-initialises this result set with a new row description and rows.
	 */
	void reInit(Field[] fields, Vector tuples, String status, int updateCount, long insertOID, boolean binaryCursor)
		throws SQLException;

	/**
	 * Records the cursor position reached by DECLARE/FETCH.
	 */
	void setFetchPosition(int pos) throws SQLException;
}
