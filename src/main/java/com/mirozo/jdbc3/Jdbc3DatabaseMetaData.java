package com.mirozo.jdbc3;

/**
 * The database metadata handed out by Jdbc3Connection.getMetaData(); everything is inherited.
 */
public class Jdbc3DatabaseMetaData extends AbstractJdbc3DatabaseMetaData implements java.sql.DatabaseMetaData
{
	public Jdbc3DatabaseMetaData(AbstractJdbc3Connection conn)
	{
		// Built once per connection by getMetaData and then reused.
		super(conn);
	}
}
