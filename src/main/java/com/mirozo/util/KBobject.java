package com.mirozo.util;

import java.sql.SQLException;

/**
 * Base class of the value objects created for user-defined server types (see
 * AbstractJdbc2Connection.getObject). It keeps the type name and the text form of the value;
 * subclasses override setValue to parse it.
 */
public class KBobject
{
	protected String type;
	protected String value;

	public KBobject()
	{
	}

	public void setType(String type)
	{
		this.type = type;
	}

	public void setValue(String value) throws SQLException
	{
		this.value = value;
	}

	public String getType()
	{
		return type;
	}

	public String getValue()
	{
		return value;
	}

	/**
	 * Goes through getValue, so a subclass that overrides getValue, as SYSmoney does, prints its
	 * own text form.
	 */
	public String toString()
	{
		return getValue();
	}
}
