package com.mirozo.geometric;

import com.mirozo.util.KBobject;

import java.sql.SQLException;

/**
 * A value of the server type point, text form "(x,y)".
 */
public class SYSpoint extends KBobject
{
	public double x;
	public double y;

	public void setValue(String s) throws SQLException
	{
		double[] d = numbers(s);
		x = d[0];
		y = d[1];
	}

	public String getValue()
	{
		// Uses Double.toString, so 1 prints as 1.0.
		return "(" + x + "," + y + ")";
	}

	/**
	 * The numbers of a geometric text form in order, e.g. 1, 2, 3 for "<(1,2),3>". Text that is
	 * not a number throws NumberFormatException.
	 */
	static double[] numbers(String s)
	{
		// Every bracket kind is removed before splitting, so the nesting is not checked. An empty
		// string yields one empty token and so a NumberFormatException.
		String[] t = s.replaceAll("[()\\[\\]<>{}]", "").split(",");
		double[] d = new double[t.length];
		for (int i = 0; i < t.length; i++)
			d[i] = Double.parseDouble(t[i].trim());
		return d;
	}

	/**
	 * The points of a geometric text form: its numbers taken in pairs.
	 */
	static SYSpoint[] points(String s)
	{
		double[] d = numbers(s);
		// An odd count drops the last number: "1,2,3" gives one point.
		SYSpoint[] p = new SYSpoint[d.length / 2];
		for (int i = 0; i < p.length; i++)
		{
			p[i] = new SYSpoint();
			p[i].x = d[2 * i];
			p[i].y = d[2 * i + 1];
		}
		return p;
	}

	/**
	 * The text form of points, "(x1,y1),(x2,y2),...".
	 */
	static String text(SYSpoint[] p)
	{
		StringBuilder b = new StringBuilder();
		// An empty array gives an empty string.
		for (int i = 0; i < p.length; i++)
			b.append(i == 0 ? "" : ",").append(p[i].getValue());
		return b.toString();
	}
}
