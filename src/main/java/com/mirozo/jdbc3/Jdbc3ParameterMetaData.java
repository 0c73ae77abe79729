package com.mirozo.jdbc3;

import com.mirozo.jdbc2.Parameter;

import java.sql.SQLException;

/**
 * jdbc3 ParameterMetaData class over the parameter descriptions of a statement.
 */
public class Jdbc3ParameterMetaData extends com.mirozo.jdbc2.ParameterMetaData implements java.sql.ParameterMetaData
{
	public Jdbc3ParameterMetaData(int paramCount, Parameter[] parameters, AbstractJdbc3Statement statement)
	{
		super(paramCount, parameters, statement);
	}

	/**
	 * For metadata described by the server, with the map from placeholders to parameters.
	 */
	public Jdbc3ParameterMetaData(int paramCount, Parameter[] parameters, AbstractJdbc3Statement statement,
		int[] mapPlaceholderToParameter)
	{
		super(paramCount, parameters, statement, mapPlaceholderToParameter);
	}

	public <T> T unwrap(Class<T> iface) throws SQLException
	{
		// Only this object itself can be unwrapped.
		if (iface.isInstance(this))
			return iface.cast(this);
		throw new SQLException("Cannot unwrap to " + iface.getName());
	}

	/**
	 * This answers true only for types this class or its supertypes implement.
	 */
	public boolean isWrapperFor(Class<?> iface) throws SQLException
	{
		return iface.isInstance(this);
	}
}
