package com.mirozo.util;

/**
 * Traditional Unix crypt(3) of a password with a 2-character salt, done by commons-codec.
 */
public class UnixCrypt
{
	private UnixCrypt()
	{
	}

	public static String crypt(String salt, String original)
	{
		// The arguments swap places: this method takes the salt first, commons-codec takes the
		// password first.
		return org.apache.commons.codec.digest.UnixCrypt.crypt(original, salt);
	}
}
