package com.mirozo.tableBuffer;

import java.util.LinkedHashMap;

/**
 * One buffered row of CopyInImpl: column name to value, in the order the columns were first set.
 */
public class RowData
{
	/**
	 * Insertion order is kept, so getKeys gives the first row's columns in the order they were
	 * set.
	 */
	private LinkedHashMap values = new LinkedHashMap();

	/**
	 * Empties the row so that it can be reused for the next batch.
	 */
	public void reset()
	{
		values.clear();
	}

	/**
	 * Releases the row's contents; used before the buffer is resized.
	 */
	public void clear()
	{
		values.clear();
	}

	/**
	 * Sets or replaces a column's value; a replaced column keeps its place.
	 */
	public void setColumnValue(String columnName, Object value)
	{
		values.put(columnName, value);
	}

	public Object getColumnValue(String columnName)
	{
		return values.get(columnName);
	}

	/**
	 * The column names in the order they were first set.
	 */
	public String[] getKeys()
	{
		// A new array on each call; changing it leaves the row unchanged.
		return (String[]) values.keySet().toArray(new String[values.size()]);
	}
}
