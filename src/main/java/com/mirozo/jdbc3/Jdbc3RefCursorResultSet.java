package com.mirozo.jdbc3;

import com.mirozo.KBRefCursorResultSet;
import com.mirozo.core.BaseStatement;

import java.sql.SQLException;

/**
 * The rows of a REFCURSOR value. It stays empty (no fields, isInitialized false) until the
 * statement fills it with FETCH ALL from the cursor refCursorName, which the statement names itself.
 */
public class Jdbc3RefCursorResultSet extends Jdbc3ResultSet implements KBRefCursorResultSet
{
	public Jdbc3RefCursorResultSet(BaseStatement statement, String refCursorName) throws SQLException
	{
		// It starts with no fields and no rows, update count 0, insert oid 0 and binaryCursor
		// false. The statement supplies the rows later.
		super(statement, null, null, null, 0, 0L, false);
	}
}
