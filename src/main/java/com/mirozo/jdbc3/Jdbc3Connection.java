package com.mirozo.jdbc3;

import com.mirozo.Driver;
import com.mirozo.core.BaseResultSet;
import com.mirozo.core.BaseStatement;
import com.mirozo.jdbc2.AbstractJdbc2Statement;
import com.mirozo.util.KSQLException;

import java.sql.Array;
import java.sql.Blob;
import java.sql.CallableStatement;
import java.sql.Clob;
import java.sql.DatabaseMetaData;
import java.sql.NClob;
import java.sql.PreparedStatement;
import java.sql.SQLClientInfoException;
import java.sql.SQLException;
import java.sql.SQLXML;
import java.sql.Statement;
import java.sql.Struct;
import java.util.Properties;
import java.util.concurrent.Executor;

/**
 * The connection class the driver creates: it makes the jdbc3 statements and metadata.
 */
public class Jdbc3Connection extends AbstractJdbc3Connection implements java.sql.Connection
{
	public Jdbc3Connection()
	{
	}

	public Statement createStatement(int resultSetType, int resultSetConcurrency) throws SQLException
	{
		// The limit is checked before the statement is built, so a refused call creates nothing.
		checkStatementLimit();
		return register(new Jdbc3Statement(this), resultSetType, resultSetConcurrency);
	}

	/**
	 * Prepared statements and calls are both Jdbc3CallableStatement, which parses the SQL itself.
	 */
	public PreparedStatement prepareStatement(String sql, int resultSetType, int resultSetConcurrency)
		throws SQLException
	{
		checkStatementLimit();
		return register(new Jdbc3CallableStatement(this, sql), resultSetType, resultSetConcurrency);
	}

	public CallableStatement prepareCall(String sql, int resultSetType, int resultSetConcurrency)
		throws SQLException
	{
		checkStatementLimit();
		return register(new Jdbc3CallableStatement(this, sql), resultSetType, resultSetConcurrency);
	}

	/**
	 * MaxStatement (0: no limit) bounds the statements open at a time; close() takes a statement
	 * out of stmts through removeStatement.
	 */
	private void checkStatementLimit() throws SQLException
	{
		// With >= and MaxStatement 3, the fourth open statement is refused.
		if (maxStmts > 0 && stmts.size() >= maxStmts)
			throw new KSQLException("kingbase.con.toomanystmts");
	}

	private <T extends AbstractJdbc2Statement> T register(T statement, int resultSetType, int resultSetConcurrency)
		throws SQLException
	{
		statement.setResultSetType(resultSetType);
		statement.setResultSetConcurrency(resultSetConcurrency);
		// Every statement handed to the user goes into stmts, which is what checkStatementLimit
		// counts.
		stmts.addElement(statement);
		return statement;
	}

	/**
	 * The one statement behind execSQL. It is not kept in stmts, so it does not count against
	 * MaxStatement and is never closed with the user's statements.
	 */
	public BaseStatement createBaseStatement() throws SQLException
	{
		// It is created on first use and then reused for every execSQL call.
		if (baseStatement == null)
			baseStatement = new Jdbc3Statement(this);
		return baseStatement;
	}

	public DatabaseMetaData getMetaData() throws SQLException
	{
		// It is created once, and later calls return the same object.
		if (metadata == null)
			metadata = new Jdbc3DatabaseMetaData(this);
		return metadata;
	}

	/**
	 * Probes the server like isClosed() does with CheckConnection; a transaction begun only by
	 * the probe is ended again. The timeout is not used.
	 */
	public boolean isValid(int timeout) throws SQLException
	{
		if (getKBStream() == null)
			return false;
		try
		{
			// This is read before the probe, because afterwards getIsBegin can no longer tell
			// whether the probe began the transaction.
			boolean begunHere = !getIsBegin();
			execSQL("select 1");
			// Under autocommit on there is nothing to commit. A transaction that was open before
			// the probe is left to the caller.
			if (!getAutoCommit() && begunHere)
				execSQL("commit;");
			return true;
		}
		catch (SQLException e)
		{
			// Any failure of the probe counts as an invalid connection, not as an error.
			return false;
		}
	}

	/**
	 * The schema is set the way the DefaultSchema property sets it.
	 */
	public void setSchema(String schema) throws SQLException
	{
		// Backslashes and single quotes are doubled so the name stays one string literal. For
		// example, o'k is sent as 'o''k'.
		execSQL("set search_path = '" + schema.replace("\\", "\\\\").replace("'", "''") + "'");
	}

	public String getSchema() throws SQLException
	{
		BaseResultSet rs = execSQL("select current_schema()");
		// A result with no row gives null.
		String schema = rs.next() ? rs.getString(1) : null;
		rs.close();
		return schema;
	}

	public Clob createClob() throws SQLException
	{
		throw Driver.notImplemented();
	}

	public Blob createBlob() throws SQLException
	{
		throw Driver.notImplemented();
	}

	public NClob createNClob() throws SQLException
	{
		throw Driver.notImplemented();
	}

	public SQLXML createSQLXML() throws SQLException
	{
		throw Driver.notImplemented();
	}

	public Array createArrayOf(String typeName, Object[] elements) throws SQLException
	{
		throw Driver.notImplemented();
	}

	public Struct createStruct(String typeName, Object[] attributes) throws SQLException
	{
		throw Driver.notImplemented();
	}

	public void setClientInfo(String name, String value) throws SQLClientInfoException
	{
		SQLException e = Driver.notImplemented();
		// setClientInfo may only throw SQLClientInfoException, so the error is wrapped, keeping
		// its message and SQLState. There are no per-property failures (null map).
		throw new SQLClientInfoException(e.getMessage(), e.getSQLState(), null, e);
	}

	public void setClientInfo(Properties properties) throws SQLClientInfoException
	{
		SQLException e = Driver.notImplemented();
		throw new SQLClientInfoException(e.getMessage(), e.getSQLState(), null, e);
	}

	public String getClientInfo(String name) throws SQLException
	{
		throw Driver.notImplemented();
	}

	public Properties getClientInfo() throws SQLException
	{
		throw Driver.notImplemented();
	}

	public void abort(Executor executor) throws SQLException
	{
		throw Driver.notImplemented();
	}

	public void setNetworkTimeout(Executor executor, int milliseconds) throws SQLException
	{
		throw Driver.notImplemented();
	}

	public int getNetworkTimeout() throws SQLException
	{
		throw Driver.notImplemented();
	}

	public <T> T unwrap(Class<T> iface) throws SQLException
	{
		// Only this object itself can be unwrapped; nothing else is wrapped behind it.
		if (iface.isInstance(this))
			return iface.cast(this);
		throw new SQLException("Cannot unwrap to " + iface.getName());
	}

	public boolean isWrapperFor(Class<?> iface) throws SQLException
	{
		return iface.isInstance(this);
	}
}
