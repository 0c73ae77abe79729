package com.mirozo.geometric;

import com.mirozo.util.KBobject;

import java.sql.SQLException;

/**
 * A value of the server type polygon, text form "((x1,y1),...)".
 */
public class SYSpolygon extends KBobject
{
	public SYSpoint[] points;

	public void setValue(String s) throws SQLException
	{
		points = SYSpoint.points(s);
	}

	public String getValue()
	{
		// Always written closed, with round brackets.
		return "(" + SYSpoint.text(points) + ")";
	}
}
