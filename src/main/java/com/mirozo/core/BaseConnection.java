package com.mirozo.core;

import com.mirozo.KBConnection;
import com.mirozo.KBNotification;
import com.mirozo.util.Oid;

import java.sql.Connection;
import java.sql.SQLException;

/**
 * The driver's internal view of a connection, used by the protocol code.
 */
public interface BaseConnection extends KBConnection, Connection
{
	/**
	 * Runs an internal SQL command and returns its (first) result.
	 */
	BaseResultSet execSQL(String sql) throws SQLException;

	/**
	 * @return the client encoding of the connection
	 */
	Encoding getEncoding() throws SQLException;

	/**
	 * Queues an asynchronous notification.
	 */
	void addNotification(KBNotification n);

	/**
	 * Appends a server notice to the connection's warnings.
	 */
	void addWarning(String msg);

	/**
	 * @return whether a transaction block is open
	 */
	boolean getIsBegin();

	/**
	 * Sets the flag that getIsBegin returns: true while a transaction block is open.
	 */
	void setIsBegin(boolean isBegin);

	/**
	 * @return the width of an oid on the wire, 4 or 8
	 */
	int getOidBytes();

	/**
	 * @return the protocol stream of the connection
	 */
	KB_Stream getKBStream();

	/**
	 * @return whether the client result-set cache is enabled
	 */
	boolean getIsSaveResultSet();

	/**
	 * @return the server version as major*10000+minor*100+patch
	 */
	int getDatabaseVersion();

	/**
	 * @return the server type name of a type oid
	 */
	String getPGType(Oid oid) throws SQLException;

	/**
	 * @return the java.sql.Types code of a type oid
	 */
	int getSQLType(Oid oid) throws SQLException;

	/**
	 * @return the size of the varlena header
	 */
	int getVarhdrsz();

	/**
	 * @return the protocol version as (major*100+minor)*100
	 */
	int getKBProtocolVersion();

	/**
	 * @return whether the implicit statement savepoint is active
	 */
	boolean hasSavepoint();

	/**
	 * Sets the flag that hasSavepoint returns: whether the implicit statement savepoint is active.
	 */
	void setHasSavepoint(boolean b);

	/**
	 * Builds an object of the class registered for a server type from its text.
	 */
	Object getObject(String type, String value) throws SQLException;

	/**
	 * @return a new plain statement for internal commands
	 */
	BaseStatement createBaseStatement() throws SQLException;
}
