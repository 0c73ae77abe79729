package com.mirozo.core;

import java.io.IOException;

/**
 * The startup message. The four-argument constructor builds the protocol 2 form (fixed length
 * 296: Int32 length, Int32 protocol, database 64 bytes, user 32, options 64, unused 64, tty 64);
 * the others build the protocol 3 form (Int32 length, Int16 major, Int16 minor, name/value pairs,
 * a terminating zero byte).
 */
public class StartupPacket
{
	private static final int V2_LENGTH = 296;

	private int major;
	private int minor;
	private String user;
	private String database;
	private boolean autoShutdown;
	private String appName;
	private boolean v2;

	/**
	 * A protocol 2 startup packet.
	 */
	public StartupPacket(int major, int minor, String user, String database)
	{
		this(major, minor, user, database, false, null);
		// Set after delegating, because the six-argument constructor leaves v2 false. writeTo
		// picks the layout from this flag.
		this.v2 = true;
	}

	/**
	 * A protocol 3 startup packet; autoShutdown asks the (shared-memory) server to stop when the
	 * session ends.
	 */
	public StartupPacket(int major, int minor, String user, String database, boolean autoShutdown)
	{
		this(major, minor, user, database, autoShutdown, null);
	}

	/**
	 * A protocol 3 startup packet with an application name.
	 */
	public StartupPacket(int major, int minor, String user, String database, boolean autoShutdown, String appName)
	{
		this.major = major;
		this.minor = minor;
		this.user = user;
		this.database = database;
		this.autoShutdown = autoShutdown;
		this.appName = appName;
	}

	/**
	 * Writes the packet; the caller flushes.
	 */
	public void writeTo(KB_Stream stream) throws IOException
	{
		Encoding enc = Encoding.defaultEncoding();
		if (v2)
		{
			// The fixed length is the sum of the fields below: 4 + 2 + 2 + 64 + 32 + 192 = 296.
			stream.SendInteger(V2_LENGTH, 4);
			// Major and minor, as two Int16, make up the Int32 protocol field.
			stream.SendInteger(major, 2);
			stream.SendInteger(minor, 2);
			stream.Send(enc.encode(database), 64);
			stream.Send(enc.encode(user), 32);
			// Options, unused and tty together take 64 + 64 + 64 = 192 bytes.
			stream.Send(new byte[0], 64 + 64 + 64);
			return;
		}
		// Names and values alternate. A null value drops the whole pair, so auto_shutdown is sent
		// only when set, and application_name only when given.
		String[] params = { "user", user, "database", database, "application_name", appName, "auto_shutdown",
			autoShutdown ? "1" : null };
		byte[][] bytes = new byte[params.length][];
		// The length counts itself (4), major and minor (2 + 2) and the final zero byte (1). With
		// only user "ab" and database "db": 9 + (4+1+2+1) + (8+1+2+1) = 29.
		int length = 4 + 2 + 2 + 1;
		for (int i = 0; i < params.length; i += 2)
		{
			if (params[i + 1] == null)
				continue;
			bytes[i] = enc.encode(params[i]);
			bytes[i + 1] = enc.encode(params[i + 1]);
			length += bytes[i].length + 1 + bytes[i + 1].length + 1;
		}
		// The length goes first, so every pair has to be encoded before anything is written.
		stream.SendInteger(length, 4);
		stream.SendInteger(major, 2);
		stream.SendInteger(minor, 2);
		for (int i = 0; i < bytes.length; i++)
		{
			// Skips the slots of dropped pairs. Each remaining name or value is ended by a zero
			// byte.
			if (bytes[i] == null)
				continue;
			stream.Send(bytes[i]);
			stream.SendChar(0);
		}
		// The empty name that ends the list.
		stream.SendChar(0);
	}
}
