package com.mirozo.geometric;

import com.mirozo.util.KBobject;

import java.sql.SQLException;

/**
 * A value of the server type path: "[(x1,y1),...]" when open, "((x1,y1),...)" when closed.
 */
public class SYSpath extends KBobject
{
	public boolean open;
	public SYSpoint[] points;

	public void setValue(String s) throws SQLException
	{
		// Only the first bracket tells open from closed, because points() ignores brackets.
		open = s.trim().startsWith("[");
		points = SYSpoint.points(s);
	}

	public String getValue()
	{
		return (open ? "[" : "(") + SYSpoint.text(points) + (open ? "]" : ")");
	}
}
