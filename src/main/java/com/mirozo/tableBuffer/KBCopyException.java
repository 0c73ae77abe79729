package com.mirozo.tableBuffer;

import java.sql.SQLException;

/**
 * Misuse of the table buffer; the message is plain text.
 */
public class KBCopyException extends SQLException
{
	/**
	 * Not a KSQLException: the message is never looked up in a bundle.
	 */
	public KBCopyException(String message)
	{
		super(message);
	}
}
