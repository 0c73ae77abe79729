package com.mirozo.core;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * The protocol stream over a shared-memory channel to a local server, through the native library
 * "kci".
 */
public class KB_Stream_Shm extends KB_Stream
{
	/**
	 * Attaches to the server with a libpq-style option string.
	 *
	 * @return a handle (>= 0), or a negative value on failure
	 */
	private static native long ShmOpen(String option);

	/**
	 * Reads up to len bytes into buf at off, waiting until some are there.
	 *
	 * @return the number of bytes read (> 0), or -1 at end of stream or on failure
	 */
	private static native int ShmRead(long handle, byte[] buf, int off, int len);

	/**
	 * Writes len bytes of buf from off.
	 *
	 * @return the number of bytes written, or -1 on failure
	 */
	private static native int ShmWrite(long handle, byte[] buf, int off, int len);

	/**
	 * Detaches from the channel.
	 *
	 * @return 0, or -1 on failure
	 */
	private static native int ShmClose(long handle);

	static
	{
		// The native library loads when the class is initialised. If "kci" cannot be loaded,
		// UnsatisfiedLinkError is thrown there, before any attach.
		System.loadLibrary("kci");
	}

	private long handle;

	public KB_Stream_Shm(String shmOption) throws IOException
	{
		handle = ShmOpen(shmOption);
		// The negative handle goes into the message to identify the failure.
		if (handle < 0)
			throw new IOException("cannot attach to the shared memory channel (" + handle + ")");
		input = new InputStream()
		{
			public int read() throws IOException
			{
				byte[] b = new byte[1];
				// The mask turns byte 0xFF into 255, so it is not taken for end of stream (-1).
				return (read(b, 0, 1) < 0) ? -1 : (b[0] & 0xFF);
			}

			public int read(byte[] b, int off, int len) throws IOException
			{
				return ShmRead(handle, b, off, len);
			}
		};
		output = new OutputStream()
		{
			public void write(int b) throws IOException
			{
				write(new byte[] { (byte) b }, 0, 1);
			}

			public void write(byte[] b, int off, int len) throws IOException
			{
				// ShmWrite may write fewer bytes than asked, so the loop continues until all len
				// bytes are written.
				while (len > 0)
				{
					int n = ShmWrite(handle, b, off, len);
					if (n < 0)
						throw new IOException("write to the shared memory channel failed");
					off += n;
					len -= n;
				}
			}
		};
	}

	public void close() throws IOException
	{
		if (ShmClose(handle) < 0)
			throw new IOException("closing the shared memory channel failed");
	}
}
