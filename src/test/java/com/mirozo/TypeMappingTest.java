/*
 * Checks that values read from a result set come back as the driver's geometry and money objects,
 * and that an enum uses plain text until an application class is registered for it with
 * addDataType. It also checks that type names and oids can be looked up in both directions, and
 * what errors bad input gives. Each test opens its own connection and recreates its table or type
 * first, so it can be run again against the same database.
 */
package com.mirozo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;

import org.junit.Test;

import com.mirozo.core.BaseConnection;
import com.mirozo.geometric.SYSbox;
import com.mirozo.geometric.SYScircle;
import com.mirozo.geometric.SYSline;
import com.mirozo.geometric.SYSlseg;
import com.mirozo.geometric.SYSpath;
import com.mirozo.geometric.SYSpoint;
import com.mirozo.geometric.SYSpolygon;
import com.mirozo.jdbc2.AbstractJdbc2Connection;
import com.mirozo.util.KBobject;
import com.mirozo.util.Oid;
import com.mirozo.util.SYSmoney;

/** Job 29: map server types to Java objects. */
public class TypeMappingTest extends TestBase
{
	/** An application's own type class. */
	public static class Mood extends KBobject
	{
	}

	@Test
	public void geometricAndMoneyColumns() throws SQLException
	{
		try (Connection con = connect(null); Statement st = con.createStatement())
		{
			st.execute("drop table if exists tmt_geo");
			st.execute("create table tmt_geo (n integer, p point, b box, c circle, l line, s lseg, pa path, po polygon, m money)");
			// Row 1 holds ordinary values; row 2 holds edge cases: a 1e+20 coordinate, a zero-size
			// box, and a path in parentheses, which is closed, where row 1's bracketed path is
			// open.
			st.execute("insert into tmt_geo values (1, '(1,2)', '(3,4),(1,2)', '<(1,2),3>', '{1,-1,0}', '[(1,2),(3,4)]',"
				+ " '[(1,2),(3,4)]', '((0,0),(1,1),(1,0))', '1234.5'),"
				+ " (2, '(-1.5,1e+20)', '(0,0),(0,0)', '<(0,0),0.5>', '{0,1,-2}', '[(0,0),(0,0)]', '((0,0),(5,5),(5,0))',"
				+ " '((1,1),(2,2),(2,1))', '-0.5')");
			ResultSet rs = st.executeQuery("select p, b, c, l, s, pa, po, m from tmt_geo order by n");
			assertTrue(rs.next());
			SYSpoint p = (SYSpoint) rs.getObject(1);
			// Coordinates are doubles, so 1 and 2 come back as 1.0 and 2.0, and getType gives the
			// upper-case type name.
			assertEquals("POINT 1.0 2.0", p.getType() + " " + p.x + " " + p.y);
			SYSbox b = (SYSbox) rs.getObject(2);
			assertEquals("(3.0,4.0),(1.0,2.0)", b.getValue());
			SYScircle c = (SYScircle) rs.getObject(3);
			assertEquals("<(1.0,2.0),3.0>", c.getValue());
			assertEquals(3.0, c.radius, 0);
			SYSline l = (SYSline) rs.getObject(4);
			assertEquals("{1.0,-1.0,0.0}", l.getValue());
			SYSlseg s = (SYSlseg) rs.getObject(5);
			// point[1] is the segment's second end, (3,4), so its y is 4.0.
			assertEquals(4.0, s.point[1].y, 0);
			SYSpath pa = (SYSpath) rs.getObject(6);
			assertTrue(pa.open);
			assertEquals("[(1.0,2.0),(3.0,4.0)]", pa.getValue());
			SYSpolygon po = (SYSpolygon) rs.getObject(7);
			assertEquals(3, po.points.length);
			// money is Types.DOUBLE: its "$1,234.50" comes as a Double
			assertEquals(1234.5, rs.getObject(8));
			assertTrue(rs.next());
			p = (SYSpoint) rs.getObject(1);
			assertEquals(1e20, p.y, 0);
			pa = (SYSpath) rs.getObject(6);
			assertFalse(pa.open);
			assertEquals(-0.5, rs.getDouble(8), 0);

			// what getValue gives back is the server's input form
			rs = st.executeQuery("select '" + pa.getValue() + "'::path::text = pa::text,"
				+ " '" + p.getValue() + "'::point::text = p::text from tmt_geo where n = 2");
			assertTrue(rs.next());
			assertTrue(rs.getBoolean(1) && rs.getBoolean(2));

			// getObject here builds the object from a type name and text with no query:
			// "-$1,234.50" parses to -1234.5, and getValue prints it without the comma or the
			// trailing zero.
			SYSmoney m = (SYSmoney) ((BaseConnection) con).getObject("MONEY", "-$1,234.50");
			assertEquals(-1234.5, m.val, 0);
			assertEquals("-$1234.5", m.getValue());
		}
	}

	@Test
	public void ownTypesAndTypeLookups() throws SQLException
	{
		try (Connection con = connect(null); Statement st = con.createStatement())
		{
			st.execute("drop type if exists tmt_mood");
			st.execute("create type tmt_mood as enum ('sad', 'happy')");
			// without a class for the type, getObject gives the text
			ResultSet rs = st.executeQuery("select 'happy'::tmt_mood");
			assertTrue(rs.next());
			assertEquals("happy", rs.getObject(1));
			((KBConnection) con).addDataType("tmt_mood", Mood.class.getName());
			rs = st.executeQuery("select 'happy'::tmt_mood");
			assertTrue(rs.next());
			Mood mood = (Mood) rs.getObject(1);
			assertEquals("TMT_MOOD happy", mood.getType() + " " + mood.getValue());

			AbstractJdbc2Connection bc = (AbstractJdbc2Connection) con;
			Oid point = bc.getPGType("POINT");
			assertEquals(600, point.getIntValue());
			// Lookups go both ways: name to oid and back, with point reported as Types.OTHER and
			// oid 23 as Types.INTEGER.
			assertEquals("POINT", bc.getPGType(point));
			assertEquals(Types.OTHER, bc.getSQLType(point));
			assertEquals(Types.INTEGER, bc.getSQLType(new Oid(23)));

			// text that is no value of the type, a class that is no KBobject, an unknown type name
			for (String[] t : new String[][] {{"point", "(1,x)"}, {"tmt_mood", "happy"}})
			{
				if (t[0].equals("tmt_mood"))
					((KBConnection) con).addDataType("tmt_mood", "java.lang.String");
				try
				{
					bc.getObject(t[0], t[1]);
					fail("no error for " + t[0]);
				}
				catch (SQLException e)
				{
					assertTrue(e.getMessage(), e.getMessage().startsWith("Failed to create an object for the type " + t[0]));
				}
			}
			try
			{
				bc.getPGType("TMT_NOSUCH");
				fail("unknown type found");
			}
			catch (SQLException e)
			{
				// An unknown type name gives this generic message, not the object-creation error
				// above.
				assertEquals("Unexpected result from the server.", e.getMessage());
			}
		}
	}
}
