package com.mirozo.util;

import java.util.Arrays;

/**
 * A set of bind values used as a Hashtable key. Values are compared by their text form, the way
 * the cache stores them; null or no values make an empty key.
 */
public class Params
{
	private String[] values;

	public Params(Object[] binds)
	{
		values = new String[binds == null ? 0 : binds.length];
		for (int i = 0; i < values.length; i++)
			values[i] = (binds[i] == null) ? null : binds[i].toString();
	}

	public boolean equals(Object o)
	{
		return (o instanceof Params) && Arrays.equals(values, ((Params) o).values);
	}

	public int hashCode()
	{
		return Arrays.hashCode(values);
	}
}
