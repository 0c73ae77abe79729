package com.mirozo.jdbc2;

import com.mirozo.util.KSQLException;

import java.sql.BatchUpdateException;

/**
 * Batch failure whose message comes from a KSQLException key formatted with two arguments;
 * updateCounts holds the counts of the entries that succeeded.
 */
public class KBatchUpdateException extends BatchUpdateException
{
	public KBatchUpdateException(String key, Object arg1, Object arg2, int[] updateCounts)
	{
		// The message is built through KSQLException, so a batch error uses the same key lookup
		// and two-argument formatting as other driver errors.
		super(new KSQLException(key, arg1, arg2).getMessage(), updateCounts);
	}
}
