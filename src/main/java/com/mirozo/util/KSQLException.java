package com.mirozo.util;

import java.sql.SQLException;
import java.text.MessageFormat;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * The driver's exception with a localisable message. The first argument is a key of the bundle
 * com.mirozo.errors; an id that is not a key there is used as the message text itself. Arguments
 * are formatted into the text with MessageFormat, and a Throwable argument becomes the cause.
 */
public class KSQLException extends SQLException
{
	/**
	 * Stays null when the bundle is missing; translate then uses each key as the text.
	 */
	private static ResourceBundle bundle = null;

	static
	{
		try
		{
			bundle = ResourceBundle.getBundle("com.mirozo.errors");
		}
		catch (MissingResourceException e)
		{
			// without the bundle every key is shown as it is
		}
	}

	public KSQLException(String key)
	{
		this(key, (Object[]) null);
	}

	public KSQLException(String key, Object arg)
	{
		this(key, new Object[] { arg });
	}

	public KSQLException(String key, Throwable cause)
	{
		// Passed as an argument so that the constructor below makes it the cause; a {0} in the
		// pattern prints its toString.
		this(key, new Object[] { cause });
	}

	public KSQLException(String key, Object arg1, Object arg2)
	{
		this(key, new Object[] { arg1, arg2 });
	}

	public KSQLException(String key, Object[] args)
	{
		super(translate(key, args));
		if (args != null)
		{
			for (int i = 0; i < args.length; i++)
			{
				if (args[i] instanceof Throwable)
				{
					initCause((Throwable) args[i]);
					break;
				}
			}
		}
	}

	/**
	 * Looks the key up and formats it. A text that is not a key and has no arguments comes back
	 * unchanged; in a bundle pattern, placeholders the caller gave no argument for print
	 * empty.
	 */
	private static String translate(String key, Object[] args)
	{
		String pattern = null;
		if (bundle != null && key != null)
		{
			try
			{
				pattern = bundle.getString(key);
			}
			catch (MissingResourceException e)
			{
			}
		}
		if (pattern == null)
		{
			if (args == null || args.length == 0)
				return key;
			pattern = key;
		}
		MessageFormat mf;
		try
		{
			mf = new MessageFormat(pattern);
		}
		catch (IllegalArgumentException e)
		{
			// not a valid pattern (e.g. a stray brace): the text as it is
			return pattern;
		}
		int given = (args == null) ? 0 : args.length;
		// Sized to the larger of placeholders and arguments: a pattern "{0} {1}" with one argument
		// gets that argument and "".
		Object[] all = new Object[Math.max(mf.getFormatsByArgumentIndex().length, given)];
		for (int i = 0; i < all.length; i++)
			all[i] = (i < given) ? args[i] : "";
		// a pattern such as "Text. {0}" used without its argument ends in a blank
		return (all.length > given) ? mf.format(all).trim() : mf.format(all);
	}
}
