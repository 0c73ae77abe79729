package com.mirozo.geometric;

import com.mirozo.util.KBobject;

import java.sql.SQLException;

/**
 * A value of the server type circle, text form "<(x,y),r>".
 */
public class SYScircle extends KBobject
{
	public SYSpoint center;
	public double radius;

	public void setValue(String s) throws SQLException
	{
		// Expects x and y of the center, then the radius. Fewer numbers throw
		// ArrayIndexOutOfBoundsException.
		double[] d = SYSpoint.numbers(s);
		center = new SYSpoint();
		center.x = d[0];
		center.y = d[1];
		radius = d[2];
	}

	public String getValue()
	{
		return "<" + center.getValue() + "," + radius + ">";
	}
}
