package com.mirozo.geometric;

import com.mirozo.util.KBobject;

import java.sql.SQLException;

/**
 * A value of the server type box, text form "(x1,y1),(x2,y2)" (two opposite corners).
 */
public class SYSbox extends KBobject
{
	public SYSpoint[] point;

	public void setValue(String s) throws SQLException
	{
		// Only the numbers count, so any bracket form is read as points.
		point = SYSpoint.points(s);
	}

	public String getValue()
	{
		return SYSpoint.text(point);
	}
}
