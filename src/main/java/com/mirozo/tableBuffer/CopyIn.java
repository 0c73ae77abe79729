package com.mirozo.tableBuffer;

import java.sql.SQLException;

/**
 * Table buffer that copies rows into a table with COPY ... FROM STDIN (see CopyInImpl): set the
 * buffer size, delimiter, table, schema and NULL text; then for each row moveToInsertRow,
 * setObject per column and insertRow; commit sends a batch; finish with copyComplete, or with
 * cancelCopy to abort.
 */
public interface CopyIn
{
	void setBufferSize(int iSize) throws SQLException;

	void setDelimiter(char ch);

	void setTableName(String tableName);

	void setSchemaPattern(String strSchemaPattern);

	void setNullIdentifier(String Identifier);

	void moveToInsertRow() throws SQLException;

	/**
	 * The COPY's column list is frozen once it starts; a column missing from a row is sent as the
	 * NULL text, since a missing key reads as null.
	 */
	void setObject(String strFieldName, Object targetObject, int iTypes) throws SQLException;

	void insertRow();

	void commit() throws SQLException;

	void cancelCopy(String errMsg) throws SQLException;

	void copyComplete() throws SQLException;
}
