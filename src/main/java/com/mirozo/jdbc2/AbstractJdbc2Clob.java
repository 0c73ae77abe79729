/*
 * Reads a character large object held on the server and identified by an Oid, for the driver's
 * Clob type. Each operation opens the object with checkState, which begins a transaction when none
 * is active, and ends with close, which commits only that self-started transaction. The one
 * exception is the length of a local object on servers above 60100, which is fetched through a
 * fastpath call instead. Substrings and streams decode characters with the connection's encoding
 * through ClobReader and ClobInputStream. Searches for text that is not already one of this
 * driver's Clobs copy it into a temporary character large object, search it and then delete it;
 * plain strings are first wrapped in the in-memory StringClob.
 */
package com.mirozo.jdbc2;

import com.mirozo.KBConnection;
import com.mirozo.fastpath.FastpathArg;
import com.mirozo.largeobject.CharLargeObject;
import com.mirozo.largeobject.ClobInputStream;
import com.mirozo.largeobject.ClobReader;
import com.mirozo.largeobject.ClobWriter;
import com.mirozo.largeobject.LargeObjectManager;
import com.mirozo.util.KSQLException;
import com.mirozo.util.Oid;

import java.io.ByteArrayInputStream;
import java.io.CharArrayReader;
import java.io.CharArrayWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.io.Writer;
import java.sql.Clob;
import java.sql.SQLException;

public class AbstractJdbc2Clob
{
	protected Oid oid;
	protected CharLargeObject lo;
	protected AbstractJdbc2Connection conn;
	/**
	 * True only when checkState issued "begin;" itself, so close never commits a transaction the
	 * caller began.
	 */
	private boolean beginBySelf = false;
	protected boolean isDBLink = false;//内核对象是否在远程节点
	protected LargeObjectManager largeObjectManager = null;

	public AbstractJdbc2Clob(KBConnection conn, Oid oid) throws SQLException {
		this.oid = oid;
		synchronized (conn) {
			this.largeObjectManager = conn.getLargeObjectAPI(); // get the large object manager
		}
		this.conn = (AbstractJdbc2Connection)conn;
	}
	
	/**
	 * 支持内核远程对象
	 * @param connection
	 * @param oid
	 * @param isDBLink
	 * @throws SQLException
	 */
	public AbstractJdbc2Clob(KBConnection connection, Oid oid, boolean isDBLink) throws SQLException
	{
		this.oid = oid;
		this.isDBLink = isDBLink;
		synchronized (connection) {
			this.largeObjectManager = connection.getLargeObjectAPI(); // get the large object manager
		}
		this.conn = (AbstractJdbc2Connection)connection;
	}

	public long length() throws SQLException
	{
		// Servers above 60100 get the length of a local object through a fastpath call without
		// opening it; there is no DB-link call for the length in characters.
		if(conn.getDatabaseVersion()>60100 && !isDBLink){//表示支持
			return length_V61();
		}else{
			checkState();
			long result = lo.size();
			this.close();
			return result;
		}
	}
	
	/**
	 * Always uses the CLOB_LENGTH function, because length sends DB-link objects down the
	 * open-and-size path instead; a 4-byte oid is sent as an int and an 8-byte oid as a long.
	 */
	private int length_V61() throws SQLException {
		FastpathArg arg[] = new FastpathArg[1];
	  if (oid.getOidBytes() == 4) 
	  {
	   arg[0] = new FastpathArg(oid.getIntValue());	    
	  }// 如果id的字节长度是4
	  else if( oid.getOidBytes() == 8 ) 
	  {
	   arg[0] = new FastpathArg(oid.getLongValue());
	  }
		return largeObjectManager.getFp().getInteger("CLOB_LENGTH", arg);
	}

	public InputStream getAsciiStream() throws SQLException
	{
		return new ClobInputStream(lo, conn, oid, isDBLink);
	}

	public Reader getCharacterStream() throws SQLException
	{
		return new ClobReader(lo,conn.getEncoding().name(), conn, oid, isDBLink);
	}

	public String getSubString(long pos, int length) throws SQLException
	{
		if (pos >= 1 && length >= 0){
			checkState();
			String sRet = null;
			ClobReader reader =new ClobReader(lo,conn.getEncoding().name(), conn, oid, isDBLink);
			// From position 1, a single read fills a char array with up to the requested length.
			if (pos == 1) { //直接将内容读到一个字符串里面
				char buffer[] = new char[length];
				try	{
					int n = reader.read(buffer, 0, length);
					// read returns -1 when nothing is left, and Math.max turns that into an empty
					// string; asking for 10 characters of a 4-character object gives a 4-character
					// string.
					sRet = new String(buffer, 0, Math.max(n, 0));
				}catch(Exception e) {
					// close runs before rethrowing, so the object is released and a self-started
					// transaction is committed.
					this.close();
					throw new KSQLException("kingbase.unusual", e);
				}
			}
			else {
				// Starting at pos 3 seeks to offset 2, and characters are then read one at a time.
				lo.seek((int)pos-1); //this is due to the fact that the kclob count from one
				CharArrayWriter cw = new CharArrayWriter();
				try	{
					int counter = 0;
					while (counter < length) {
						int  i = reader.read();

						// A value of 0 ends the substring as well as end of input (-1), so a NUL
						// character cuts the result short.
						if (i <= 0) {
							break;
						}
						cw.write(i);
						counter++;
					}
					sRet = cw.toString();
				}
				catch(Exception e) {
					this.close();
					throw new KSQLException("kingbase.unusual", e);
				}
			}
			this.close();
			return sRet;
		}
		else{
			throw new KSQLException("kingbase.stat.illegalpara");
		}
	}

	public long position(String searchstr, long start) throws SQLException
	{
		if(start < 1)
			throw new KSQLException("kingbase.stat.illegalpara");
		checkState();
		long result = -1;
		// A null or empty search string returns -1 without searching; the object opened just above
		// is closed first.
		if(searchstr == null || searchstr.length() == 0) {
			this.close();
			return result;
		}
		CharLargeObject lob = null;
		try {
			lob = createTempLargeObject(new StringClob(searchstr));
			// The 0-based start handed to lo.position and the +1 on its result keep the public
			// positions 1-based: start 1 searches from offset 0.
			result = lo.position(lob, start-1);
			result+=1;
			lob.close();
			deleteTempLargeObject(lob);
		} catch(Exception e) {
			throw new KSQLException("kingbase.unusual");
		}
		this.close();
		return result;
	}
	
	public long position(Clob searchstr, long start) throws SQLException
	{
		if(start < 1)
			throw new KSQLException("kingbase.stat.illegalpara");
		checkState();
		long result = -1;
		CharLargeObject lob = null;
		// One of this driver's Clobs is opened in place by its own oid and DBLink flag, so no
		// temporary copy is made.
		if(searchstr instanceof AbstractJdbc2Clob)
		{
			lob=largeObjectManager.openCharLargeObject(((AbstractJdbc2Clob)searchstr).oid, ((AbstractJdbc2Clob)searchstr).isDBLink);
			result = lo.position(lob, start-1);
			result+=1;
			lob.close();
		}
		else
		{
			try {
				lob = createTempLargeObject(searchstr);
				result = lo.position(lob, start-1);
				result+=1;
				lob.close();
				deleteTempLargeObject(lob);
			} catch(Exception e) {
				throw new KSQLException("kingbase.unusual");
			}
		}
		this.close();
		return result;
	}

	public void close()
	{
		try
		{
			// A null lo makes repeated calls do nothing; the commit happens only when this object
			// started the transaction.
			if (lo != null){
				lo.close();
				lo = null;
				if (conn.getIsBegin() && beginBySelf) {
					conn.execSQL("commit;"); 
					beginBySelf = false;
				}
			}
		}
		catch (Exception e)
		{
			if(lo!=null)
				lo.setFd(-1);
		}
	}
	
	private CharLargeObject createTempLargeObject(Clob pattern) throws SQLException {
		CharLargeObject lo = null;
		ClobWriter out = null;
		Reader in = pattern.getCharacterStream();
		long totallen = pattern.length();
		LargeObjectManager lom = conn.getLargeObjectAPI();
		Oid oid = lom.create_clob();
		lo = lom.openCharLargeObject(oid,false);
		out=new ClobWriter(lo,conn.getEncoding().name(), conn, oid);
		try	{
			int len = in.read();
			int totalLenRead = 0;
			// Copies one character at a time and stops at end of input or after pattern.length()
			// characters: for "abc" the loop writes a, b and c and stops when totalLenRead reaches
			// 3.
			while(len > -1 && totalLenRead < totallen) {
				out.write(len);
				len = in.read();
				totalLenRead++;
			}
			out.flush();
			in.close();
		} catch (IOException e) {
			throw new SQLException(); 
		}
		return lo;
	}
	
	private void deleteTempLargeObject(CharLargeObject lob) throws SQLException {
		try {
			LargeObjectManager lom = null;
			lom = conn.getLargeObjectAPI();
			lom.delete(lob.getOID());
		} catch(Exception e) {
			throw new SQLException("delete temp large object exception");
		}
	}
    
	protected void checkState() throws SQLException {
		// This is the same monitor the constructors hold while fetching the manager.
		synchronized (conn) {
			if (!conn.getIsBegin()) { 
				conn.execSQL("begin;"); 
				beginBySelf = true;
			}
			lo = largeObjectManager.openCharLargeObject(oid, isDBLink);
		}
	}

	public boolean getIsDBLink() {
		return isDBLink;
	}
	/**
	 * In-memory Clob over a String, built only to feed createTempLargeObject, which uses just
	 * length and getCharacterStream. The position, set and truncate methods throw
	 * UnsupportedOperationException, and the ranged getCharacterStream returns null.
	 */
	private class StringClob implements Clob {

		String str = null;

		public StringClob(String str) {
			this.str = str;
		}
		@Override
		public void free() throws SQLException {
		}

		@Override
		public InputStream getAsciiStream() throws SQLException {
			// String.getBytes() with no argument encodes with the platform default charset, not
			// the connection's encoding.
			return new ByteArrayInputStream(str.getBytes());
		}

		@Override
		public Reader getCharacterStream() throws SQLException {
			return new CharArrayReader(str.toCharArray());
		}

		@Override
		public String getSubString(long pos, int length) throws SQLException {
			// Converts the 1-based pos to substring's 0-based bounds: pos 2 with length 3 on
			// "hello" gives "ell".
			return str.substring((int)pos-1, (int)pos+length-1);
		}

		@Override
		public long length() throws SQLException {
			// Counts UTF-16 code units, the same units that the CharArrayReader in
			// getCharacterStream yields.
			return str.toCharArray().length;
		}

		@Override
		public long position(Clob searchstr, long start) throws SQLException {
		  throw new java.lang.UnsupportedOperationException("Method position() not yet implemented.");
		}

		@Override
		public long position(String searchstr, long start) throws SQLException {
      throw new java.lang.UnsupportedOperationException("Method position() not yet implemented.");
		}

		@Override
		public OutputStream setAsciiStream(long pos) throws SQLException {
		  throw new java.lang.UnsupportedOperationException("Method setAsciiStream() not yet implemented.");
		}

		@Override
		public Writer setCharacterStream(long pos) throws SQLException {
      throw new java.lang.UnsupportedOperationException("Method setCharacterStream() not yet implemented.");
		}

		@Override
		public int setString(long pos, String str) throws SQLException {
      throw new java.lang.UnsupportedOperationException("Method setString() not yet implemented.");
		}

		@Override
		public int setString(long pos, String str, int offset, int len) throws SQLException {
      throw new java.lang.UnsupportedOperationException("Method setString() not yet implemented.");
		}

		@Override
		public void truncate(long len) throws SQLException {
      throw new java.lang.UnsupportedOperationException("Method truncate() not yet implemented.");
		}

		@Override
		public Reader getCharacterStream(long pos, long length) throws SQLException {
			return null;
		}
	}
}
