package com.mirozo.util;

import java.math.BigDecimal;
import java.sql.SQLException;

/**
 * A value of the server type money, text form e.g. "$1,234.50" or "-$0.50".
 */
public class SYSmoney extends KBobject
{
	public double val;

	public void setValue(String s) throws SQLException
	{
		// Only the dollar sign and grouping commas are removed: "-$1,234.50" gives -1234.5.
		val = Double.parseDouble(s.replace("$", "").replace(",", "").trim());
	}

	public String getValue()
	{
		return (val < 0 ? "-$" : "$") + BigDecimal.valueOf(Math.abs(val)).toPlainString();
	}
}
