package com.mirozo.core;

import com.mirozo.util.KSQLException;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.sql.SQLException;

/**
 * The wire-protocol stream: buffered output and input over a channel, integers in network byte
 * order. The send side throws IOException; the receive side throws SQLException
 * (kingbase.con.ioerror, also at end of stream).
 */
public abstract class KB_Stream
{
	/**
	 * Both buffers are this size. The TCP stream sends one compressed frame per flushed buffer, so
	 * no frame carries more than 8192 bytes of data.
	 */
	private static final int BUFFER_SIZE = 8192;

	/** The channel's input, read through a buffer; set by the subclass. */
	protected InputStream input;

	/** The channel's output; gets one write per flushed buffer. Set by the subclass. */
	protected OutputStream output;

	private byte[] sendBuf = new byte[BUFFER_SIZE];
	private int sendLen = 0;

	private byte[] recvBuf = new byte[BUFFER_SIZE];
	private int recvPos = 0;
	private int recvLen = 0;

	/**
	 * Closes the channel.
	 */
	public abstract void close() throws IOException;

	public void SendChar(int c) throws IOException
	{
		// Bytes wait in the buffer until flush() is called or 8192 of them are pending.
		if (sendLen == sendBuf.length)
			flushBuffer();
		sendBuf[sendLen++] = (byte) c;
	}

	/**
	 * Sends val as a siz-byte integer, most significant byte first.
	 */
	public void SendInteger(int val, int siz) throws IOException
	{
		// Only the low siz bytes of val are sent: SendInteger(0x12345678, 2) sends 0x56 0x78.
		for (int i = siz - 1; i >= 0; i--)
			SendChar(val >> (8 * i));
	}

	/**
	 * Sends val as a siz-byte integer, most significant byte first.
	 */
	public void SendLong(long val, int siz) throws IOException
	{
		for (int i = siz - 1; i >= 0; i--)
			SendChar((int) (val >> (8 * i)));
	}

	public void Send(byte[] buf) throws IOException
	{
		Send(buf, 0, buf.length);
	}

	/**
	 * Sends the first siz bytes of buf, padded with zero bytes when buf is shorter.
	 */
	public void Send(byte[] buf, int siz) throws IOException
	{
		int n = Math.min(buf.length, siz);
		Send(buf, 0, n);
		for (int i = n; i < siz; i++)
			SendChar(0);
	}

	private void Send(byte[] buf, int off, int len) throws IOException
	{
		while (len > 0)
		{
			if (sendLen == sendBuf.length)
				flushBuffer();
			int n = Math.min(len, sendBuf.length - sendLen);
			System.arraycopy(buf, off, sendBuf, sendLen, n);
			sendLen += n;
			off += n;
			len -= n;
		}
	}

	public void flush() throws IOException
	{
		flushBuffer();
		// The buffer goes to the channel first, then the channel's own buffering is flushed.
		output.flush();
	}

	private void flushBuffer() throws IOException
	{
		// Nothing is written for an empty buffer, so an idle flush creates no empty compressed
		// frame.
		if (sendLen > 0)
		{
			output.write(sendBuf, 0, sendLen);
			sendLen = 0;
		}
	}

	/**
	 * @return the next byte, 0..255
	 */
	public int ReceiveChar() throws SQLException
	{
		try
		{
			return read();
		}
		catch (IOException e)
		{
			throw new KSQLException("kingbase.con.ioerror", e);
		}
	}

	/**
	 * Reads a siz-byte integer in network order (as ReceiveIntegerR).
	 */
	public int ReceiveInteger(int siz) throws SQLException
	{
		return ReceiveIntegerR(siz);
	}

	/**
	 * Reads a siz-byte integer, most significant byte first. Sizes below 4 give unsigned values.
	 */
	public int ReceiveIntegerR(int siz) throws SQLException
	{
		try
		{
			int n = 0;
			for (int i = 0; i < siz; i++)
				n = (n << 8) | read();
			return n;
		}
		catch (IOException e)
		{
			throw new KSQLException("kingbase.con.ioerror", e);
		}
	}

	/**
	 * Reads a siz-byte integer, most significant byte first.
	 */
	public long ReceiveLongR(int siz) throws SQLException
	{
		try
		{
			long n = 0;
			for (int i = 0; i < siz; i++)
				n = (n << 8) | read();
			return n;
		}
		catch (IOException e)
		{
			throw new KSQLException("kingbase.con.ioerror", e);
		}
	}

	/**
	 * Reads exactly siz bytes.
	 */
	public byte[] Receive(int siz) throws SQLException
	{
		byte[] b = new byte[siz];
		Receive(b, 0, siz);
		return b;
	}

	/**
	 * Reads exactly siz bytes into b at off.
	 */
	public void Receive(byte[] b, int off, int siz) throws SQLException
	{
		try
		{
			readFully(b, off, siz);
		}
		catch (IOException e)
		{
			throw new KSQLException("kingbase.con.ioerror", e);
		}
	}

	/**
	 * Reads a NUL-terminated string and decodes it.
	 */
	public String ReceiveString(Encoding encoding) throws SQLException
	{
		try
		{
			// The buffer starts at 64 bytes and doubles as needed. The terminating NUL is consumed
			// but not decoded.
			byte[] b = new byte[64];
			int len = 0;
			int c;
			while ((c = read()) != 0)
			{
				if (len == b.length)
				{
					byte[] nb = new byte[len * 2];
					System.arraycopy(b, 0, nb, 0, len);
					b = nb;
				}
				b[len++] = (byte) c;
			}
			return encoding.decode(b, 0, len);
		}
		catch (IOException e)
		{
			throw new KSQLException("kingbase.con.ioerror", e);
		}
	}

	/**
	 * Reads a V3 DataRow after its type byte: Int32 length, Int16 value count, then per value an
	 * Int32 length (-1 for NULL) and the bytes.
	 *
	 * @param nf the number of fields of the row description
	 * @param bin unused: V3 rows carry their format in the row description
	 * @return one byte[] per column, null for SQL NULL
	 */
	public byte[][] ReceiveTuplePV3(int nf, boolean bin) throws SQLException
	{
		// The message length is read and ignored. The value count drives the loop.
		ReceiveIntegerR(4);
		int count = ReceiveIntegerR(2);
		byte[][] answer = new byte[nf][];
		// Values beyond nf are still read, which keeps the stream in step, then dropped. Columns
		// beyond count stay null and read as SQL NULL.
		for (int i = 0; i < count; i++)
		{
			int len = ReceiveIntegerR(4);
			// -1 marks NULL. A length of 0 gives an empty array, which is not NULL.
			byte[] value = (len == -1) ? null : Receive(len);
			if (i < nf)
				answer[i] = value;
		}
		return answer;
	}

	/**
	 * Reads a V2 tuple after its 'D'/'B' byte: a null bitmap (most significant bit first), then per
	 * non-null value an Int32 length (which counts itself for text tuples) and the bytes.
	 *
	 * @param nf the number of fields
	 * @param bin true for a binary ('B') tuple
	 * @return one byte[] per column, null for SQL NULL
	 */
	public byte[][] ReceiveTuplePV2(int nf, boolean bin) throws SQLException
	{
		// One bit per field, rounded up: 10 fields need 2 bytes. Bit 0x80 of the first byte is
		// field 0.
		byte[] bitmap = Receive((nf + 7) / 8);
		byte[][] answer = new byte[nf][];
		for (int i = 0; i < nf; i++)
		{
			// A clear bit means NULL: no length or data follows for that field.
			if ((bitmap[i / 8] & (0x80 >> (i % 8))) == 0)
				continue;
			int len = ReceiveIntegerR(4);
			// A text length counts its own 4 bytes, so "abc" arrives as 7. Clamping at 0 keeps a
			// short length from giving a negative array size.
			if (!bin)
				len -= 4;
			answer[i] = Receive(Math.max(len, 0));
		}
		return answer;
	}

	/**
	 * Discards size bytes of input.
	 */
	public void Skip(int size) throws SQLException
	{
		try
		{
			while (size > 0)
			{
				// Skipped bytes are stepped over in the input buffer without allocating anything.
				if (recvPos == recvLen)
					fill();
				int n = Math.min(size, recvLen - recvPos);
				recvPos += n;
				size -= n;
			}
		}
		catch (IOException e)
		{
			throw new KSQLException("kingbase.con.ioerror", e);
		}
	}

	private int read() throws IOException
	{
		if (recvPos == recvLen)
			fill();
		return recvBuf[recvPos++] & 0xFF;
	}

	private void readFully(byte[] b, int off, int len) throws IOException
	{
		while (len > 0)
		{
			if (recvPos == recvLen)
				fill();
			int n = Math.min(len, recvLen - recvPos);
			System.arraycopy(recvBuf, recvPos, b, off, n);
			recvPos += n;
			off += n;
			len -= n;
		}
	}

	/**
	 * Refills the empty input buffer with what the channel has; end of stream is an error.
	 */
	private void fill() throws IOException
	{
		int n;
		do
			n = input.read(recvBuf, 0, recvBuf.length);
		while (n == 0);
		if (n < 0)
			throw new EOFException();
		recvPos = 0;
		recvLen = n;
	}
}
