package com.mirozo.core;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

/**
 * A client character set: maps between server encoding names and Java charsets, and encodes and
 * decodes strings.
 */
public class Encoding
{
	/**
	 * Server encoding names and their Java charsets. A Java charset maps back to the first server
	 * name listed for it.
	 */
	private static final String[][] ENCODINGS = {
		{ "UTF8", "UTF-8" },
		{ "UNICODE", "UTF-8" },
		{ "GBK", "GBK" },
		{ "GB18030", "GB18030" },
		{ "EUC_CN", "GB2312" },
		{ "BIG5", "Big5" },
		{ "EUC_JP", "EUC-JP" },
		{ "SJIS", "Shift_JIS" },
		{ "EUC_KR", "EUC-KR" },
		{ "LATIN1", "ISO-8859-1" },
		{ "SQL_ASCII", "ISO-8859-1" },
		{ "SQL_ASCII", "US-ASCII" },
		{ "LATIN2", "ISO-8859-2" },
		{ "LATIN9", "ISO-8859-15" },
		{ "ISO_8859_5", "ISO-8859-5" },
		{ "KOI8R", "KOI8-R" },
		{ "WIN1251", "windows-1251" },
		{ "WIN1252", "windows-1252" },
	};

	/**
	 * Shared by every caller. Encoding is immutable because its only field is final.
	 */
	private static final Encoding DEFAULT_ENCODING = new Encoding(StandardCharsets.UTF_8);

	private final Charset charset;

	private Encoding(Charset charset)
	{
		this.charset = charset;
	}

	/**
	 * @return the encoding used before the server's is known (UTF-8)
	 */
	public static Encoding defaultEncoding()
	{
		return DEFAULT_ENCODING;
	}

	/**
	 * Maps a Java charset name to the server's name for it, for "set client_encoding". Charsets the
	 * table doesn't know map to UTF8.
	 */
	public static String getDatabaseEncoding(String javaEncoding)
	{
		// A null, unknown or unsupported Java name gives null here and ends at UTF8.
		Charset cs = lookup(javaEncoding);
		if (cs != null)
		{
			// The first matching row wins. UTF-8 maps to UTF8, not UNICODE, and ISO-8859-1 maps to
			// LATIN1, not SQL_ASCII. Comparing against the canonical cs.name() lets aliases such
			// as "utf8" match.
			for (int i = 0; i < ENCODINGS.length; i++)
			{
				if (cs.name().equalsIgnoreCase(ENCODINGS[i][1]))
					return ENCODINGS[i][0];
			}
		}
		return "UTF8";
	}

	/**
	 * Chooses the encoding: the Java charset if it is given and supported, else the Java charset of
	 * the server encoding name, else the default encoding.
	 */
	public static Encoding getEncoding(String databaseEncoding, String javaEncoding)
	{
		// A supported Java charset from the client wins over the server's name.
		Charset cs = lookup(javaEncoding);
		if (cs != null)
			return new Encoding(cs);
		if (databaseEncoding != null)
		{
			// Both sides are normalized, so "utf-8" matches UTF8 and "Latin1" matches LATIN1.
			String name = normalize(databaseEncoding);
			for (int i = 0; i < ENCODINGS.length; i++)
			{
				if (name.equals(normalize(ENCODINGS[i][0])))
				{
					cs = lookup(ENCODINGS[i][1]);
					// If the JVM lacks a row's charset, the loop goes on. A later row with the
					// same server name, such as SQL_ASCII with US-ASCII, can still match.
					if (cs != null)
						return new Encoding(cs);
				}
			}
		}
		return DEFAULT_ENCODING;
	}

	/**
	 * @return the Java charset name
	 */
	public String name()
	{
		return charset.name();
	}

	public byte[] encode(String s)
	{
		return s.getBytes(charset);
	}

	public String decode(byte[] b)
	{
		return new String(b, charset);
	}

	public String decode(byte[] b, int offset, int length)
	{
		return new String(b, offset, length, charset);
	}

	public String toString()
	{
		return charset.name();
	}

	/**
	 * Server encoding names compare without case and punctuation ("UTF-8" is "UTF8").
	 */
	private static String normalize(String name)
	{
		return name.replaceAll("[^A-Za-z0-9]", "").toUpperCase();
	}

	private static Charset lookup(String javaEncoding)
	{
		try
		{
			// Charset.forName throws IllegalCharsetNameException or UnsupportedCharsetException.
			// Both are IllegalArgumentExceptions, and either becomes null.
			return (javaEncoding == null) ? null : Charset.forName(javaEncoding);
		}
		catch (IllegalArgumentException e)
		{
			return null;
		}
	}
}
