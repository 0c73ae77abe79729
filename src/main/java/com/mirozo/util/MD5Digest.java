/*
 * Builds the MD5 password response "md5" + hex(MD5(hex(MD5(password + user)) + salt)), with both
 * hashes in lowercase hex. The name and password are taken as UTF-8 bytes. The result is 35 ASCII
 * bytes: the prefix and 32 hex digits. A missing MD5 algorithm surfaces as IllegalStateException.
 */
package com.mirozo.util;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * The MD5 password response: "md5" + md5hex(md5hex(password + user) + salt).
 */
public class MD5Digest
{
	private MD5Digest()
	{
	}

	public static byte[] encode(String user, String password, byte[] salt)
	{
		try
		{
			MessageDigest md = MessageDigest.getInstance("MD5");
			md.update(password.getBytes(StandardCharsets.UTF_8));
			md.update(user.getBytes(StandardCharsets.UTF_8));
			// digest() also resets md, so the outer hash below starts empty and reuses the same
			// instance.
			byte[] inner = toHex(md.digest());
			md.update(inner);
			md.update(salt);
			byte[] outer = toHex(md.digest());
			byte[] result = new byte[3 + outer.length];
			result[0] = 'm';
			result[1] = 'd';
			result[2] = '5';
			System.arraycopy(outer, 0, result, 3, outer.length);
			return result;
		}
		catch (NoSuchAlgorithmException e)
		{
			throw new IllegalStateException(e);
		}
	}

	private static byte[] toHex(byte[] digest)
	{
		final byte[] hex = "0123456789abcdef".getBytes(StandardCharsets.US_ASCII);
		byte[] out = new byte[digest.length * 2];
		for (int i = 0; i < digest.length; i++)
		{
			// The mask drops the sign bits that >> brings in for negative bytes; e.g. byte 0xA7
			// gives indexes 10 and 7, so "a7".
			out[2 * i] = hex[(digest[i] >> 4) & 0x0F];
			out[2 * i + 1] = hex[digest[i] & 0x0F];
		}
		return out;
	}
}
