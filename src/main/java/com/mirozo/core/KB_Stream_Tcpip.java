package com.mirozo.core;

import com.mirozo.util.DataCompress;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

/**
 * The protocol stream over a TCP/IP socket, with optional compressed transfer.
 *
 * Once compression is on (setUseCompress), data travels in frames in both directions: an Int32
 * (network order) byte count N, then N bytes: the data packed by DataCompress.packMessage at the
 * zip level and, with zipEncrypt, XOR-encrypted with DataCompress.genKey(backend pid). The driver
 * sends one frame per flushed output buffer (at most 8192 bytes of data).
 */
public class KB_Stream_Tcpip extends KB_Stream
{
	private Socket socket;
	private InputStream socketIn;
	private OutputStream socketOut;

	private int pid;
	private boolean useCompress = false;
	private int zipLevel = 5;
	private boolean zipEncrypt = false;
	private byte[] zipKey;

	/** Unpacked data of the last received frame. */
	private byte[] frame = new byte[0];
	private int framePos = 0;

	public KB_Stream_Tcpip(String host, int port) throws IOException
	{
		Socket s = new Socket(host, port);
		// Each flushed message goes out at once instead of waiting to merge with later writes.
		s.setTcpNoDelay(true);
		// The framing streams are created once. changeSocket swaps only the socket streams beneath
		// them.
		changeSocket(s);
		input = new FrameInput();
		output = new FrameOutput();
	}

	/**
	 * @return the socket the stream runs over
	 */
	public Socket getSocket()
	{
		return socket;
	}

	/**
	 * Continues the stream over another socket layered on the current one (SSL).
	 */
	public void changeSocket(Socket s) throws IOException
	{
		// After a switch to SSL, the compression settings and any partly read frame carry over.
		socket = s;
		socketIn = s.getInputStream();
		socketOut = s.getOutputStream();
	}

	/**
	 * Remembers the backend process id; it seeds the encryption key.
	 */
	public void setPID(int pid)
	{
		this.pid = pid;
	}

	public void setUseCompress(boolean useCompress)
	{
		this.useCompress = useCompress;
	}

	public void setZipLevel(int zipLevel)
	{
		this.zipLevel = zipLevel;
	}

	public void setZipEncrypt(boolean zipEncrypt)
	{
		this.zipEncrypt = zipEncrypt;
	}

	public void close() throws IOException
	{
		socket.close();
	}

	private byte[] key()
	{
		// The key is derived once, on first use. setPID must therefore come before the first
		// encrypted frame, and a later setPID does not change the key.
		if (zipKey == null)
			zipKey = DataCompress.genKey(pid);
		return zipKey;
	}

	/**
	 * Writes to the socket, as one frame per write when compression is on.
	 */
	private class FrameOutput extends OutputStream
	{
		public void write(int b) throws IOException
		{
			write(new byte[] { (byte) b }, 0, 1);
		}

		public void write(byte[] b, int off, int len) throws IOException
		{
			if (!useCompress)
			{
				socketOut.write(b, off, len);
				return;
			}
			// Only b[off, off+len) is packed, giving exactly one frame per write call.
			byte[] data = new byte[len];
			System.arraycopy(b, off, data, 0, len);
			byte[] packed = DataCompress.packMessage(data, zipLevel);
			if (zipEncrypt)
				DataCompress.Encrypt(packed, packed.length, key());
			byte[] msg = new byte[4 + packed.length];
			int n = packed.length;
			// The length goes most significant byte first: 300 packed bytes go as 00 00 01 2C.
			msg[0] = (byte) (n >>> 24);
			msg[1] = (byte) (n >>> 16);
			msg[2] = (byte) (n >>> 8);
			msg[3] = (byte) n;
			System.arraycopy(packed, 0, msg, 4, n);
			// Header and body are handed to the socket in a single write call.
			socketOut.write(msg);
		}

		public void flush() throws IOException
		{
			socketOut.flush();
		}
	}

	/**
	 * Reads from the socket, unpacking frames when compression is on.
	 */
	private class FrameInput extends InputStream
	{
		public int read() throws IOException
		{
			byte[] b = new byte[1];
			return (read(b, 0, 1) < 0) ? -1 : (b[0] & 0xFF);
		}

		public int read(byte[] b, int off, int len) throws IOException
		{
			// Without compression, reads go straight to the socket and frame is unused.
			if (!useCompress)
				return socketIn.read(b, off, len);
			// This is a loop, not an if, so a frame that unpacks to zero bytes is skipped and read
			// never returns 0.
			while (framePos == frame.length)
			{
				byte[] head = new byte[4];
				readFully(head);
				byte[] packed = new byte[((head[0] & 0xFF) << 24) | ((head[1] & 0xFF) << 16)
					| ((head[2] & 0xFF) << 8) | (head[3] & 0xFF)];
				readFully(packed);
				if (zipEncrypt)
					DataCompress.Encrypt(packed, packed.length, key());
				frame = DataCompress.unPackMessage(packed);
				framePos = 0;
			}
			// At most the rest of the current frame is returned. A caller wanting more reads
			// again.
			int n = Math.min(len, frame.length - framePos);
			System.arraycopy(frame, framePos, b, off, n);
			framePos += n;
			return n;
		}

		private void readFully(byte[] b) throws IOException
		{
			int off = 0;
			while (off < b.length)
			{
				int n = socketIn.read(b, off, b.length - off);
				// End of stream inside a frame header or body is an error, never a short frame.
				if (n < 0)
					throw new EOFException();
				off += n;
			}
		}
	}
}
