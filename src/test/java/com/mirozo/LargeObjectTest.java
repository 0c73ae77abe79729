/*
 * Exercises the driver's large-object support through tables with int, blob and clob columns.
 * Values are written through the PreparedStatement setters that can feed a BLOB or CLOB, then read
 * back as Blob and Clob, searched, changed in place and streamed, including multibyte text and a
 * large object that can't be read as text. The LargeObjectManager and Fastpath interfaces, reached
 * by casting to KBConnection, are then driven directly with autocommit off, and those tests roll
 * back at the end.
 */
package com.mirozo;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.mirozo.fastpath.Fastpath;
import com.mirozo.fastpath.FastpathArg;
import com.mirozo.largeobject.CharLargeObject;
import com.mirozo.largeobject.LargeObject;
import com.mirozo.largeobject.LargeObjectManager;
import com.mirozo.util.Oid;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.io.StringReader;
import java.io.StringWriter;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.ParameterMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;

import javax.sql.rowset.serial.SerialBlob;
import javax.sql.rowset.serial.SerialClob;

import org.junit.Test;

/** Jobs 20-23: write and read BLOB/CLOB values, the large-object API and the fastpath API. */
public class LargeObjectTest extends TestBase
{
	/**
	 * Drops and recreates the named table in the (id int, b blob, c clob) layout and returns the
	 * Statement for later queries on it.
	 */
	private static Statement table(Connection con, String name) throws SQLException
	{
		Statement st = con.createStatement();
		st.execute("drop table if exists " + name);
		st.execute("create table " + name + " (id int, b blob, c clob)");
		return st;
	}

	/**
	 * Copies the whole Reader into a String.
	 */
	private static String read(Reader r) throws Exception
	{
		StringWriter w = new StringWriter();
		r.transferTo(w);
		return w.toString();
	}

	/**
	 * Passes only when call throws an Exception with the message "Illegal argument."; what labels
	 * the failure, and the AssertionError from fail is not caught here.
	 */
	private static void expectIllegal(String what, Call call)
	{
		try
		{
			call.run();
			fail(what + " was accepted");
		}
		catch (Exception e)
		{
			assertEquals(what, "Illegal argument.", e.getMessage());
		}
	}

	private interface Call
	{
		void run() throws Exception;
	}

	@Test
	public void writeBlobAndClobValues() throws Exception
	{
		try (Connection con = connect(null))
		{
			Statement st = table(con, "lobtest_write");
			PreparedStatement ps = con.prepareStatement("insert into lobtest_write values (?, ?, ?)");
			ps.setInt(1, 1);
			// SerialBlob and SerialClob are not the driver's classes, so setBlob and setClob must
			// read values from other implementations.
			ps.setBlob(2, new SerialBlob("blob one".getBytes()));
			ps.setClob(3, new SerialClob("clob one".toCharArray()));
			assertEquals(1, ps.executeUpdate());
			// under autocommit the row is committed with the statement
			try (Connection other = connect(null))
			{
				// A second session sees the row, so it was committed.
				assertTrue(other.createStatement().executeQuery("select 1 from lobtest_write").next());
			}
			ps.setInt(1, 2);
			// Length 8 cuts the values to "blob two" and "clob two", as the expected rows below
			// show.
			ps.setBinaryStream(2, new ByteArrayInputStream("blob two, cut".getBytes()), 8);
			ps.setCharacterStream(3, new StringReader("clob two, cut"), 8);
			assertEquals(1, ps.executeUpdate());
			ps.setInt(1, 3);
			// An empty stream through setObject gives an empty blob, read back as ""; length 10
			// takes all of "clob three".
			ps.setObject(2, new ByteArrayInputStream(new byte[0]));
			ps.setAsciiStream(3, new ByteArrayInputStream("clob three".getBytes()), 10);
			assertEquals(1, ps.executeUpdate());
			// once the server has described the parameters, bytes and strings go into large objects too
			ParameterMetaData md = ps.getParameterMetaData();
			assertEquals(Types.BLOB, md.getParameterType(2));
			assertEquals(Types.CLOB, md.getParameterType(3));
			// A stream that fails on its first read must make the setter itself throw
			// SQLException, before any execute.
			try
			{
				ps.setAsciiStream(3, new InputStream()
				{
					public int read() throws java.io.IOException
					{
						throw new java.io.IOException("broken");
					}
				}, 5);
				fail();
			}
			catch (SQLException e)
			{
			}
			ps.setInt(1, 4);
			ps.setBytes(2, "blob four".getBytes());
			// Parameter 3 held the failed stream; setString replaces it.
			ps.setString(3, "clob four");
			assertEquals(1, ps.executeUpdate());
			// the failed stream left no transaction open: the row is committed
			try (Connection other = connect(null))
			{
				assertTrue(other.createStatement().executeQuery("select 1 from lobtest_write where id = 4").next());
			}

			ResultSet rs = st.executeQuery("select b, c from lobtest_write order by id");
			assertEquals(Types.BLOB, rs.getMetaData().getColumnType(1));
			assertEquals(Types.CLOB, rs.getMetaData().getColumnType(2));
			// Rows 1 to 4 in id order, with the cut values of row 2 and the empty blob of row 3.
			String[][] expected = { { "blob one", "clob one" }, { "blob two", "clob two" }, { "", "clob three" },
				{ "blob four", "clob four" } };
			for (String[] row : expected)
			{
				assertTrue(rs.next());
				Blob b = rs.getBlob(1);
				Clob c = rs.getClob(2);
				// Blob and Clob positions start at 1, and length() is a long cast to int.
				assertEquals(row[0], new String(b.getBytes(1, (int) b.length())));
				assertEquals(row[1], c.getSubString(1, (int) c.length()));
			}
		}
	}

	@Test
	public void readAndSearchBlobAndClob() throws Exception
	{
		try (Connection con = connect(null))
		{
			Statement st = table(con, "lobtest_read");
			PreparedStatement ps = con.prepareStatement("insert into lobtest_read values (1, ?, ?)");
			ps.setBinaryStream(1, new ByteArrayInputStream("abcdefabcdef".getBytes()), 12);
			ps.setCharacterStream(2, new StringReader("hello world, hello"), 18);
			ps.executeUpdate();
			ResultSet rs = st.executeQuery("select b, c from lobtest_read");
			assertTrue(rs.next());
			Blob b = rs.getBlob(1);
			Clob c = rs.getClob(2);

			assertEquals(12, b.length());
			// Positions are 1-based: bytes 4 to 8 are "defab"; from 11 only two bytes remain, so
			// asking for 5 gives "ef".
			assertEquals("defab", new String(b.getBytes(4, 5)));
			assertEquals("ef", new String(b.getBytes(11, 5)));
			assertEquals("abcdefabcdef", new String(b.getBinaryStream().readAllBytes()));
			assertEquals("cdef", new String(b.getBinaryStream(3, 4).readAllBytes()));
			// position returns a 1-based start: "cde" is at 3, searching from 4 finds the second
			// at 9, and no match gives -1.
			assertEquals(3, b.position("cde".getBytes(), 1));
			assertEquals(9, b.position("cde".getBytes(), 4));
			assertEquals(-1, b.position("xyz".getBytes(), 1));
			assertEquals(6, b.position(new SerialBlob("fab".getBytes()), 1));

			assertEquals(18, c.length());
			assertEquals("world", c.getSubString(7, 5));
			// at most length characters: a request past the end gives what is there
			assertEquals("hello world, hello", c.getSubString(1, 100));
			assertEquals("hello world, hello", read(c.getCharacterStream()));
			assertEquals("hello world, hello", new String(c.getAsciiStream().readAllBytes()));
			// Starting at 2 skips the first "hello" and finds the one at 14, after "world," and a
			// space.
			assertEquals(14, c.position("hello", 2));
			assertEquals(-1, c.position("zz", 1));
			assertEquals(7, c.position(new SerialClob("world".toCharArray()), 1));

			// setBytes(3, "XY") overwrites bytes 3 and 4 and returns 2, truncate(5) keeps "abXYe",
			// and the stream opened at 6 appends "!!", giving "abXYe!!".
			assertEquals(2, b.setBytes(3, "XY".getBytes()));
			b.truncate(5);
			OutputStream out = b.setBinaryStream(6);
			out.write("!!".getBytes());
			out.close();
			assertEquals("abXYe!!", new String(b.getBytes(1, 100)));
			// The five characters replace "hello" in place; truncate(11) then drops ", hello".
			assertEquals(5, c.setString(1, "HELLO"));
			c.truncate(11);
			assertEquals("HELLO world", c.getSubString(1, 11));

			// Position 0 is refused by each method, since positions start at 1.
			expectIllegal("getSubString(0, 5)", () -> c.getSubString(0, 5));
			expectIllegal("getBytes(0, 5)", () -> b.getBytes(0, 5));
			expectIllegal("position(pattern, 0)", () -> b.position("a".getBytes(), 0));
			// a read error is reported, not taken for text
			st.execute("insert into lobtest_read values (2, null, lo_from_bytea(0, '\\xff'))");
			rs = st.executeQuery("select c from lobtest_read where id = 2");
			assertTrue(rs.next());
			Clob bad = rs.getClob(1);
			try
			{
				// getSubString is evaluated inside fail's argument, so fail is reached only if the
				// read returns.
				fail("read " + bad.getSubString(1, 5));
			}
			catch (SQLException e)
			{
				assertTrue(e.getMessage(), e.getMessage().startsWith("An unusual error occurred."));
			}
		}
	}

	@Test
	public void streamsAndPatternsReadFromTheDriver() throws Exception
	{
		try (Connection con = connect(null))
		{
			Statement st = table(con, "lobtest_mark");
			PreparedStatement ps = con.prepareStatement("insert into lobtest_mark values (?, ?, ?)");
			for (String s : new String[] { "def", "abcdefghij" })
			{
				// Ids are the lengths 3 and 10, so ordering by id puts "def" first as the pattern
				// row.
				ps.setInt(1, s.length());
				ps.setBinaryStream(2, new ByteArrayInputStream(s.getBytes()), s.length());
				ps.setCharacterStream(3, new StringReader(s), s.length());
				ps.executeUpdate();
			}
			ResultSet rs = st.executeQuery("select b, c from lobtest_mark order by id");
			assertTrue(rs.next());
			Blob pattern = rs.getBlob(1);
			Clob cpattern = rs.getClob(2);
			assertTrue(rs.next());
			Blob b = rs.getBlob(1);
			Clob c = rs.getClob(2);
			// Patterns that are themselves driver Blob and Clob values: "def" starts at 4 in
			// "abcdefghij".
			assertEquals(4, b.position(pattern, 1));
			assertEquals(4, c.position(cpattern, 1));

			// the mark is where the caller is, and available() is what is left
			InputStream in = b.getBinaryStream();
			for (InputStream s : new InputStream[] { in, c.getAsciiStream() })
			{
				// For each byte stream: two bytes read, mark, three more read, reset back to the
				// mark, so the next byte is 'c'.
				s.readNBytes(2);
				s.mark(100);
				s.readNBytes(3);
				s.reset();
				assertEquals('c', s.read());
			}
			// After reset and reading 'c', 3 of the 10 bytes are consumed, so 7 remain.
			assertEquals(7, in.available());
			Reader r = c.getCharacterStream();
			// The Reader keeps the same mark rule, counted in characters.
			r.skip(2);
			r.mark(100);
			r.skip(3);
			r.reset();
			assertEquals('c', r.read());
		}
	}

	@Test
	public void clobCountsCharactersOfNonAsciiText() throws Exception
	{
		try (Connection con = connect(null))
		{
			Statement st = table(con, "lobtest_chars");
			// characters of 1 to 3 bytes, more than one read (8192 characters) long
			String text = "äöüß数据库abcde".repeat(1000);
			PreparedStatement ps = con.prepareStatement("insert into lobtest_chars values (1, null, ?)");
			ps.setCharacterStream(1, new StringReader(text), text.length());
			ps.executeUpdate();
			ResultSet rs = st.executeQuery("select c from lobtest_chars");
			assertTrue(rs.next());
			Clob c = rs.getClob(1);
			// length() counts characters, not bytes, so the multibyte text still reports 12000.
			assertEquals(12000, c.length());
			assertEquals(text, c.getSubString(1, 12000));
			assertEquals(text, read(c.getCharacterStream()));
			// getSubString is 1-based, so position 5000 matches substring(4999, 5009).
			assertEquals(text.substring(4999, 5009), c.getSubString(5000, 10));
			// Each repeat starts at 12k + 1 and holds "数据库" at 12k + 5; from 100 the first match
			// is in the ninth repeat, at 96 + 5 = 101.
			assertEquals(101, c.position("数据库", 100));
			Reader r = c.getCharacterStream();
			// Skip ä, ö and ü, mark, skip three more, reset: the next character is ß.
			r.skip(3);
			r.mark(100);
			r.skip(3);
			r.reset();
			assertEquals('ß', r.read());
			// the byte stream's mark and reset take the bytes back where the caller marked
			InputStream in = c.getAsciiStream();
			// Three bytes are read before the mark; the ten bytes read after it must be read again
			// identically after reset.
			in.readNBytes(3);
			in.mark(100);
			byte[] next = in.readNBytes(10);
			in.reset();
			assertArrayEquals(next, in.readNBytes(10));
			// a write replaces as many characters as it holds
			c.setString(2, "x数");
			assertEquals("äx数ß数", c.getSubString(1, 5));
		}
	}

	@Test
	public void largeObjectApi() throws Exception
	{
		try (Connection con = connect(null))
		{
			// descriptors of open large objects live in a transaction
			con.setAutoCommit(false);
			LargeObjectManager lom = ((KBConnection) con).getLargeObjectAPI();
			// create returns the oid of a new, empty large object; it is opened by that oid.
			Oid oid = lom.create();
			LargeObject lo = lom.openLargeObject(oid, false);
			// write returns the number of bytes written and leaves the position at 10.
			assertEquals(10, lo.write("0123456789".getBytes()));
			assertEquals(10, lo.tell());
			// After seek(3) and reading four bytes the position is 7; SEEK_CUR -2 moves it to 5,
			// read(100) gives only the five bytes left, and at the end read(5) gives none.
			lo.seek(3);
			assertEquals("3456", new String(lo.read(4)));
			lo.seek(-2, LargeObject.SEEK_CUR);
			assertEquals("56789", new String(lo.read(100)));
			assertEquals(0, lo.read(5).length);
			// SEEK_END -1 points at '9'; bytes 2 to 4 of "abcdef" are "cde", written over it to
			// give "012345678cde", size 12.
			lo.seek(-1, LargeObject.SEEK_END);
			lo.write("abcdef".getBytes(), 2, 3);
			assertEquals(12, lo.size());
			// Here position is 0-based: "cd" starts at index 9.
			assertEquals(9, lo.position("cd".getBytes(), 0));
			// truncate(4) keeps "0123", read back from the start.
			lo.truncate(4);
			lo.seek(0);
			assertEquals("0123", new String(lo.read(100)));
			lo.close();

			Oid coid = lom.create_clob();
			CharLargeObject clo = lom.openCharLargeObject(coid, false);
			// Ten bytes make size 10; "clob" starts at offset 6, found at 6 again by the 0-based
			// position, and truncate(5) leaves "hello", so reading into a 20-byte buffer returns
			// 5.
			clo.write("hello clob".getBytes());
			assertEquals(10, clo.size());
			clo.seek(6);
			assertEquals("clob", new String(clo.read(4)));
			assertEquals(6, clo.position("clob".getBytes(), 0));
			clo.truncate(5);
			clo.seek(0);
			byte[] buf = new byte[20];
			assertEquals(5, clo.read(buf, 0, 20));
			clo.close();

			lom.delete(oid);
			lom.delete(coid);
			// Opening the deleted oid fails with the server's "does not exist" message; the
			// rollback then drops the transaction's work.
			try
			{
				lom.openLargeObject(oid, false);
				fail("opened a deleted large object");
			}
			catch (SQLException e)
			{
				assertTrue(e.getMessage(), e.getMessage().contains("does not exist"));
			}
			con.rollback();
		}
	}

	@Test
	public void fastpathApi() throws Exception
	{
		try (Connection con = connect(null))
		{
			con.setAutoCommit(false);
			con.createStatement().execute("select 1");
			Fastpath fp = ((KBConnection) con).getFastpathAPI();
			// The test pins the id that the upper-case name LO_OPEN resolves to.
			assertEquals(952, fp.getID("LO_OPEN"));
			Oid oid = ((KBConnection) con).getLargeObjectAPI().create();
			// The descriptor fd is used by the calls below that take a descriptor; BLOB_LENGTH and
			// BLOB_DIRECTREAD are given the oid instead.
			int fd = fp.getInteger("LO_OPEN", new FastpathArg[] { new FastpathArg(oid.getIntValue()), new FastpathArg(0x60000) });
			fp.getInteger("BLOB_WRITE", new FastpathArg[] { new FastpathArg(fd), new FastpathArg("fastpath data".getBytes()) });
			// "fastpath data" is 13 bytes, so both the descriptor's position and the object's
			// length are 13, and a direct read of 8 bytes gives "fastpath".
			assertEquals(13, fp.getInteger("BLOB_TELL", new FastpathArg[] { new FastpathArg(fd) }));
			assertEquals(13, fp.getInteger("BLOB_LENGTH", new FastpathArg[] { new FastpathArg(oid.getIntValue()) }));
			assertArrayEquals("fastpath".getBytes(),
				fp.getData("BLOB_DIRECTREAD", new FastpathArg[] { new FastpathArg(oid.getIntValue()), new FastpathArg(8) }));
			// With true as second argument the result comes back as an Integer, 0 for this close.
			assertEquals(Integer.valueOf(0), fp.fastpath("LO_CLOSE", true, new FastpathArg[] { new FastpathArg(fd) }));
			try
			{
				fp.getID("NO_SUCH_FUNCTION");
				fail("unknown fastpath name accepted");
			}
			catch (SQLException e)
			{
				// An unknown name is refused with this exact text.
				assertEquals("The fastpath function NO_SUCH_FUNCTION is unknown.", e.getMessage());
			}
			try
			{
				// fd was closed above, so the server fails the call and the driver prefixes its
				// message.
				fp.getInteger("BLOB_TELL", new FastpathArg[] { new FastpathArg(fd) });
				fail("a closed descriptor was accepted");
			}
			catch (SQLException e)
			{
				assertTrue(e.getMessage(), e.getMessage().startsWith("Fastpath call failed: "));
			}
			// the connection stays usable after the server's error
			ResultSet rs = con.createStatement().executeQuery("select 7");
			assertTrue(rs.next());
			assertEquals(7, rs.getInt(1));
			con.rollback();
		}
	}
}
