package com.mirozo.util;

/**
 * An object identifier of 4 or 8 bytes on the wire. A 4-byte oid is unsigned, so its value is
 * kept in 0..2^32-1; getIntValue gives the same 32 bits as an int. Oids are equal when their
 * values are, whatever their width.
 */
public class Oid
{
	private long value;
	private int oidBytes;

	public Oid(long value)
	{
		this(value, 4);
	}

	public Oid(long value, int oidBytes)
	{
		this.oidBytes = oidBytes;
		// A 4-byte oid is read unsigned: -1 becomes 4294967295.
		this.value = (oidBytes == 4) ? (value & 0xFFFFFFFFL) : value;
	}

	/**
	 * Decodes the first oidBytes bytes of bytes, most significant byte first.
	 */
	public Oid(byte[] bytes, int oidBytes)
	{
		long v = 0;
		for (int i = 0; i < oidBytes; i++)
			v = (v << 8) | (bytes[i] & 0xFF);
		this.oidBytes = oidBytes;
		this.value = v;
	}

	public int getOidBytes()
	{
		return oidBytes;
	}

	public int getIntValue()
	{
		// Keeps the low 32 bits: 4294967295 gives -1.
		return (int) value;
	}

	public long getLongValue()
	{
		return value;
	}

	/**
	 * An equality test against an int, not an ordering.
	 */
	public boolean compareTo(int value)
	{
		// The int takes this oid's width, so a 4-byte oid of 4294967295 equals -1.
		return equals(new Oid(value, oidBytes));
	}

	/**
	 * The server type used to bind an oid: "oid" for 4-byte oids, "int8" for 8-byte ones.
	 */
	public String getSysType()
	{
		return (oidBytes == 8) ? "int8" : "oid";
	}

	public boolean equals(Object o)
	{
		return (o instanceof Oid) && ((Oid) o).value == value;
	}

	public int hashCode()
	{
		return Long.hashCode(value);
	}

	public String toString()
	{
		return Long.toString(value);
	}
}
