package com.mirozo.geometric;

import com.mirozo.util.KBobject;

import java.sql.SQLException;

/**
 * A value of the server type line, the line a*x + b*y + c = 0, text form "{a,b,c}".
 */
public class SYSline extends KBobject
{
	public double a;
	public double b;
	public double c;

	public void setValue(String s) throws SQLException
	{
		// Expects at least three numbers, a, b and c. The brackets are not checked.
		double[] d = SYSpoint.numbers(s);
		a = d[0];
		b = d[1];
		c = d[2];
	}

	public String getValue()
	{
		return "{" + a + "," + b + "," + c + "}";
	}
}
