package com.mirozo.util;

import java.util.Hashtable;

/**
 * One slot of the client result-set cache: a SQL text and its cached results, keyed by the bind
 * values (Params).
 */
public class ResultSetCache
{
	/** The cached SQL text, without its cache hint; null while the slot is free. */
	String sql = null;
	/** Params to CachedResultSet.bufferItem. */
	Hashtable cachedRSs;

	/**
	 * capacity is the expected number of bind sets for the SQL text.
	 */
	public ResultSetCache(int capacity)
	{
		// The capacity only sizes the table at first. Hashtable grows past it and takes no null
		// key or value.
		cachedRSs = new Hashtable(capacity);
	}
}
