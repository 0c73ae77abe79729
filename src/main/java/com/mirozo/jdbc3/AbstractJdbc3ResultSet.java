/*
 * Extends the JDBC 2 result set with JDBC 3 calls, a getObject that picks its return type from the
 * column's type, and cleanup of large-object tracking state. The fields largeObjectList and
 * largeObjectBit hold that state, and releaseSource empties them through closeBlobAndClob. Every
 * cursor move, insertRow, updateRow and close calls releaseSource, so the tracking state does not
 * carry over from one row to the next. URL, Ref and Array operations throw the driver's
 * not-implemented exception, and Clob updates do the same for database version numbers below
 * 40100.
 */
package com.mirozo.jdbc3;

import com.mirozo.Driver;
import com.mirozo.core.BaseStatement;
import com.mirozo.core.Field;
import com.mirozo.jdbc2.AbstractJdbc2ResultSet;
import com.mirozo.util.KBTypeInfo;

import java.net.URL;
import java.sql.Array;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Ref;
import java.sql.SQLException;
import java.sql.Types;
import java.util.BitSet;
import java.util.Vector;

/**
 * jdbc3 ResultSet class
 */
public abstract class AbstractJdbc3ResultSet extends AbstractJdbc2ResultSet {
	/**
	 * Both fields start as null; closeBlobAndClob clears them and sets them back to null.
	 */
	protected java.util.ArrayList largeObjectList=null;
	protected BitSet largeObjectBit=null;

	public AbstractJdbc3ResultSet(BaseStatement statement, Field fields[],
                                  Vector tuples, String status, int updateCount, long insertOid,
                                  boolean binaryCursor) {
		super(statement, fields, tuples, status, updateCount, insertOid,
				binaryCursor);

	}

	public URL getURL(int i) throws SQLException {
		throw Driver.notImplemented();
	}

	public URL getURL(String columnName) throws SQLException {
		throw Driver.notImplemented();
	}

	public void updateRef(int columnIndex, Ref x) throws SQLException {
		throw Driver.notImplemented();
	}

	public void updateRef(String columnName, Ref x) throws SQLException {
		throw Driver.notImplemented();
	}

	/**
	 * Stores the Blob through updateValue without a version check, unlike updateClob; the debug
	 * line reads fields[columnIndex - 1], so the index is 1-based.
	 */
	public void updateBlob(int columnIndex, Blob x) throws SQLException {
		if (Driver.isDebug)
			Driver.debug("in update String " + fields[columnIndex - 1].getName()
					+ " = " + x);

		updateValue(columnIndex, x);
	}

	public void updateBlob(String columnName, Blob x) throws SQLException {
		updateBlob(findColumn(columnName), x);
	}

	public void updateClob(int columnIndex, Clob x) throws SQLException {
		if (connection.getDatabaseVersion() < 40100) {
			throw Driver.notImplemented();
		} else {
			if (Driver.isDebug)
				Driver.debug("in update String "
						+ fields[columnIndex - 1].getName() + " = " + x);

			updateValue(columnIndex, x);
		}
	}

	public void updateClob(String columnName, Clob x) throws SQLException {
		// The version is checked before findColumn, so on an older server even an unknown column
		// name yields not-implemented rather than a lookup error.
		if (connection.getDatabaseVersion() < 40100) {
			throw Driver.notImplemented();
		} else {
			updateClob(findColumn(columnName), x);
		}
	}

	public void updateArray(int columnIndex, Array x) throws SQLException {
		throw Driver.notImplemented();
	}

	public void updateArray(String columnName, Array x) throws SQLException {
		throw Driver.notImplemented();
	}

	public Object getObject(int columnIndex) throws SQLException {

		// wasNullFlag is set on every path, so the null flag always reflects this call: true for a
		// null cell or a missing field descriptor.
		wasNullFlag = (this_row[columnIndex - 1] == null);
		if (wasNullFlag)
			return null;
	
		Field field = fields[columnIndex - 1];
		if (field==null)
		{
			wasNullFlag=true;
			return null;
		}
		// The switch keys on the field's JDBC type code; the text types and the TSVECTOR and
		// TSQUERY codes all come back as String.
		switch (field.getSQLType())
		{
		case Types.VARCHAR:
		case Types.CHAR:
		case Types.LONGVARCHAR:
		// driver-specific type codes returned as strings
		case KBTypeInfo.TSVECTOR:
		case KBTypeInfo.TSQUERY:
			return getString(columnIndex);
		case Types.INTEGER:
			return new Integer(getInt(columnIndex));
		case Types.NUMERIC:
			int mod=field.getMod();
			// A modifier of -1 passes through unchanged; otherwise the header size is subtracted
			// and the low 16 bits are kept as the scale. For example, mod 655366 with a header
			// size of 4 gives 655362 & 0xffff = 2.
			mod= (mod == -1) ? -1 : (mod - connection.getVarhdrsz()) & 0xffff;
			return getBigDecimal(columnIndex,mod);
		case Types.SMALLINT:
			return new Short(getShort(columnIndex));
		case Types.BIGINT:
			return new Long(getLong(columnIndex));
		case Types.TINYINT:
			return new Byte(getByte(columnIndex));
		case Types.REAL:
			return new Float(getFloat(columnIndex));
		case Types.DOUBLE:
			return new Double(getDouble(columnIndex));
		case Types.BOOLEAN:
			return (getBoolean(columnIndex) ? Boolean.TRUE : Boolean.FALSE);
		case Types.TIME:
			return getTime(columnIndex);
		case Types.TIMESTAMP:
			return getTimestamp(columnIndex);
		case Types.DATE:
			return getDate(columnIndex);
		case Types.BINARY:
		case Types.VARBINARY:
		case Types.LONGVARBINARY:
			return getBytes(columnIndex);
		case Types.ARRAY:
			return getArray(columnIndex);			
		case Types.BLOB:
			return getBlob(columnIndex);
		case Types.CLOB:
			return getClob(columnIndex);
		case Types.BIT:
			return getBitString(columnIndex);
		default:
			String type = field.getPGType();
			// A type name starting with INTERVAL, once surrounding spaces are trimmed, is returned
			// as a string before any custom mapping is tried.
			if( type != null && type.trim().startsWith("INTERVAL"))
				return getString(columnIndex);
			// Unknown types, types without a name and names starting with an underscore are returned
			// as strings; other types go to the connection's custom mapping, and are strings too when
			// it has no class.
			Object o = null;
			if( type != null && !type.equalsIgnoreCase("unknown") && !type.startsWith("_"))
				o = connection.getObject( field.getPGType() , getString(columnIndex) );
			return o != null ? o : getString(columnIndex);
		}
	}

	public void closeBlobAndClob()
	{
		try
		{
			// Both fields are cleared and set to null only when the list holds entries; a null or
			// empty list leaves them as they are, and any exception is ignored, so cursor moves
			// and close never fail here.
			if (largeObjectList!=null && largeObjectList.size()>0)
			{
				largeObjectList.clear();
				largeObjectBit.clear();
				largeObjectList=null;
				largeObjectBit=null;
			}
		}
		catch(Exception e)
		{
		}
	}
	public java.io.InputStream getAsciiStream(int columnIndex)
	throws SQLException
	{
		return super.getAsciiStream(columnIndex);
	}
	public java.io.InputStream getBinaryStream(int columnIndex)
	throws SQLException
	{
		return super.getBinaryStream(columnIndex);
	}
	public java.io.InputStream getUnicodeStream(int columnIndex)
	throws SQLException
	{
		return super.getUnicodeStream(columnIndex);
	}
	@Override
    public java.io.Reader getCharacterStream(int columnIndex)
	throws SQLException
	{
		return super.getCharacterStream(columnIndex);
	}
	protected void releaseSource()
	{
		closeBlobAndClob();
	}

	public boolean next() throws SQLException { 
		releaseSource();
		return super.next(); 
	}

	public void close() throws SQLException {
		// At version number 40100 or higher the result set releases large-object state and then
		// calls the superclass close; for older servers it calls closeSV3, which subclasses
		// implement.
		if( connection.getDatabaseVersion() >= 40100 ) {
			closeSV4();
		} else {
			closeSV3();
		}
	}

	private void closeSV4() throws SQLException {
		releaseSource();
		super.close();
	}

	public abstract void closeSV3() throws SQLException;

	/**
	 * The superclass update runs first, and the large-object state is released only after it
	 * returns, so if it throws, the state is kept; insertRow releases the state before inserting.
	 */
	public synchronized void updateRow() throws SQLException {
		super.updateRow(); 
		releaseSource();
	}

	public synchronized void insertRow() throws java.sql.SQLException 
	{ 
		releaseSource();
		super.insertRow();
	}

	public boolean first() throws SQLException { 
		releaseSource();
		return super.first(); 
	}

	public void beforeFirst() throws java.sql.SQLException 
	{ 
		releaseSource();
		super.beforeFirst();
	}

	public boolean previous() throws SQLException { 
		releaseSource();
		return super.previous(); 
	}
	public boolean last() throws SQLException { 
		releaseSource();
		return super.last(); 
	}
	public  void afterLast() throws java.sql.SQLException 
	{ 
		releaseSource();
		super.afterLast();
	}
	public boolean relative(int rows) throws SQLException { 
		releaseSource();
		return super.relative(rows); 
	}
	public boolean absolute(int index) throws java.sql.SQLException 
	{ 
		releaseSource();
		return super.absolute(index);
	}
}
