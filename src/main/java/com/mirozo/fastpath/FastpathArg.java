package com.mirozo.fastpath;

import com.mirozo.core.KB_Stream;

import java.io.IOException;

/**
 * An argument of a fastpath function call: a 4-byte or 8-byte integer (network order) or raw
 * bytes. On the wire it is an Int32 length followed by the value.
 */
public class FastpathArg
{
	private byte[] bytes;

	/**
	 * A 4-byte integer argument (fd, length, mode, whence, 4-byte oid).
	 */
	public FastpathArg(int value)
	{
		bytes = new byte[4];
		// Network (big-endian) order: 0x01020304 becomes 01 02 03 04. The cast keeps the low byte
		// of each shift.
		for (int i = 0; i < 4; i++)
			bytes[i] = (byte) (value >> (8 * (3 - i)));
	}

	/**
	 * An 8-byte integer argument (8-byte oid).
	 */
	public FastpathArg(long value)
	{
		bytes = new byte[8];
		for (int i = 0; i < 8; i++)
			bytes[i] = (byte) (value >> (8 * (7 - i)));
	}

	/**
	 * A binary argument.
	 */
	public FastpathArg(byte[] bytes)
	{
		// The array is kept, not copied.
		this.bytes = bytes;
	}

	/**
	 * @return the bytes this argument adds to the message: the length word and the value
	 */
	public int sendSize()
	{
		// E.g. 8 for an int argument, 12 for a long one.
		return 4 + bytes.length;
	}

	/**
	 * Writes the Int32 length and the value.
	 */
	public void send(KB_Stream s) throws IOException
	{
		s.SendInteger(bytes.length, 4);
		s.Send(bytes);
	}
}
