package com.mirozo.core;

import com.mirozo.util.Oid;

import java.sql.SQLException;

/**
 * A column descriptor, from a RowDescription or built for a synthetic (metadata) result.
 */
public class Field
{
	private BaseConnection conn;
	private String name;
	private Oid oid;
	private int length;
	private int mod;

	/**
	 * A column with no type modifier.
	 */
	public Field(BaseConnection conn, String name, Oid oid, int length)
	{
		// -1 means no type modifier.
		this(conn, name, oid, length, -1);
	}

	/**
	 * A column with a type modifier (PV3.0 and PV2 RowDescription).
	 */
	public Field(BaseConnection conn, String name, Oid oid, int length, int mod)
	{
		this.conn = conn;
		this.name = name;
		this.oid = oid;
		this.length = length;
		this.mod = mod;
	}

	/**
	 * A PV3.1+ RowDescription entry; of the table and format details nothing is kept.
	 *
	 * @param typeid the table oid
	 * @param positioninfo the column number in the table
	 * @param conn the connection
	 * @param name the column name
	 * @param basetypeid the data type oid
	 * @param datalen the type length
	 * @param modifier the type modifier, -1 if none
	 * @param formatCode the format code: 0 text, 1 binary
	 * @param format the one-byte field the server sends before the format code
	 * @param varlenA whether the oid column came with typmod -2/-3
	 */
	public Field(Oid typeid, int positioninfo, BaseConnection conn, String name, Oid basetypeid, int datalen,
		int modifier, int formatCode, int format, boolean varlenA)
	{
		// Only the data type oid, length and modifier are kept. typeid and positioninfo are
		// dropped, so getOID gives the column's data type, not the table.
		this(conn, name, basetypeid, datalen, modifier);
	}

	/**
	 * Whether parameter values of this type are sent in binary: the types that
	 * util.DataConverter packs as binary numbers (int2, int4, int8, oid, xid, tinyint, float4,
	 * float8) and bytea, whose byte[] values (setBytes) it passes on raw. Results are always
	 * requested in text.
	 */
	public static boolean isBinary(Oid typeOid)
	{
		// Any oid not listed here gives false, so its parameter values go as text.
		switch (typeOid.getIntValue())
		{
			case 17:
			case 20:
			case 21:
			case 23:
			case 26:
			case 28:
			case 700:
			case 701:
			case 8098:
				return true;
			default:
				return false;
		}
	}

	/**
	 * @return a copy of this descriptor
	 */
	public Field Clone()
	{
		// The copy shares the connection and the Oid object. Only the descriptor itself is new.
		return new Field(conn, name, oid, length, mod);
	}

	public String getName()
	{
		return name;
	}

	public Oid getOID()
	{
		return oid;
	}

	public int getLength()
	{
		return length;
	}

	public int getMod()
	{
		return mod;
	}

	/**
	 * @return the java.sql.Types code of the column
	 */
	public int getSQLType() throws SQLException
	{
		// Type lookups go through the connection given at construction, so a Field built without
		// one cannot answer them.
		return conn.getSQLType(oid);
	}

	/**
	 * @return the server type name of the column
	 */
	public String getPGType() throws SQLException
	{
		return conn.getPGType(oid);
	}
}
