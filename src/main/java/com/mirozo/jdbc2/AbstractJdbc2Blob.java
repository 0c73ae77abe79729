/*
 * Reads a binary large object held on the server and identified by an Oid, for the driver's Blob
 * type. On servers newer than 60100, the length and reads from position 1 go straight through
 * named fastpath calls. Every other operation calls checkState to open the object, beginning a
 * transaction when none is active, and ends with close, which closes it and commits only a
 * transaction checkState began. The isDBLink flag selects the DBLINK_ function names and is passed
 * on whenever objects are opened.
 */
package com.mirozo.jdbc2;

import com.mirozo.KBConnection;
import com.mirozo.fastpath.FastpathArg;
import com.mirozo.largeobject.BlobInputStream;
import com.mirozo.largeobject.BlobOutputStream;
import com.mirozo.largeobject.LargeObject;
import com.mirozo.largeobject.LargeObjectManager;
import com.mirozo.util.KSQLException;
import com.mirozo.util.Oid;

import java.io.IOException;
import java.io.InputStream;
import java.sql.Blob;
import java.sql.SQLException;

public abstract class AbstractJdbc2Blob
{
  protected Oid oid;
  protected LargeObject lo;
  /**
   * Set only when checkState itself issued "begin;", so close commits that transaction and leaves
   * one owned by the caller open.
   */
  private boolean beginBySelf = false;
  protected boolean isDBLink = false; //内核对象是否在远程节点
  protected AbstractJdbc2Connection connection = null;
  protected LargeObjectManager largeObjectManager = null;

  public AbstractJdbc2Blob(KBConnection connection, Oid oid) throws SQLException
  {
    this.oid = oid;
    synchronized (connection) {
      this.largeObjectManager = connection.getLargeObjectAPI(); // get the large object manager
    }
    this.connection = (AbstractJdbc2Connection) connection;
  }
  
  /**
   * 支持内核远程对象
   * @param connection
   * @param oid
   * @param isDBLink
   * @throws SQLException
   */
  public AbstractJdbc2Blob(KBConnection connection, Oid oid, boolean isDBLink) throws SQLException
  {
    this.oid = oid;
    this.isDBLink = isDBLink;
    synchronized (connection) {
      this.largeObjectManager = connection.getLargeObjectAPI(); // get the large object manager
    }
    this.connection = (AbstractJdbc2Connection) connection;
  }

  /**
   * Version 60100 is the boundary: newer servers report the length through a fastpath call without
   * opening the object, while older ones open it, read its size and close it again.
   */
  public long length() throws SQLException
  {
    if(connection.getDatabaseVersion()>60100){//表示支持
      return length_V61();
    }else{
      checkState(); // open the large object
      int result = lo.size(); // get length
      this.close();
      return result;
    }
  }

  private int length_V61() throws SQLException {
    FastpathArg arg[] = new FastpathArg[1];
    // The argument width follows the oid: a 4-byte oid is sent as an int and an 8-byte oid as a
    // long.
    if (oid.getOidBytes() == 4) {
      arg[0] = new FastpathArg(oid.getIntValue());
    } else if(oid.getOidBytes() == 8) {
      arg[0] = new FastpathArg(oid.getLongValue());
    }
    return largeObjectManager.getFp().getInteger(isDBLink ? "DBLINK_BLOB_LENGTH" : "BLOB_LENGTH", arg);
  }

  /**
   * @see java.sql.Blob#getBinaryStream()
   */
  public InputStream getBinaryStream() throws SQLException
  {
    return new BlobInputStream(lo, 4096, connection, oid, isDBLink);
  }

  public byte[] getBytes(long pos, int length) throws SQLException
  {
    if (pos >= 1 && length >= 0)
    {
      // The direct read covers only reads from the first byte; it sends the oid and the length and
      // returns the bytes the server sends back.
      if(connection.getDatabaseVersion()>60100&&pos==1){
        FastpathArg arg[] = new FastpathArg[2];
        if (oid.getOidBytes() == 4) {
          arg[0] = new FastpathArg(oid.getIntValue());
        } else if( oid.getOidBytes() == 8 ) {
          arg[0] = new FastpathArg(oid.getLongValue());
        }
        arg[1] = new FastpathArg(length);
        return largeObjectManager.getFp().getData(isDBLink ? "DBLINK_BLOB_DIRECTREAD" : "BLOB_DIRECTREAD",arg);
      }else{
        checkState();
        // Positions are 1-based, so pos 5 seeks to byte offset 4.
        lo.seek((int) pos - 1, LargeObject.SEEK_SET); // seek from the start
        byte[] buf = lo.read(length);
        this.close();
        return buf;
      }
    }else{//参数非法
      throw new KSQLException("kingbase.stat.illegalpara");
    }

  }

  /**
   * @see java.sql.Blob#position(byte[], long)
   */
  public long position(byte[] pattern, long start) throws SQLException
  {
    if(start < 1)
      throw new KSQLException("kingbase.stat.illegalpara");
    checkState();
    // lo.position takes a 0-based start, and its result is shifted back to 1-based, so a match at
    // offset 9 is reported as 10.
    long result = lo.position(pattern, start-1);//传入start
    result+=1;
    this.close();
    return result;
  }

  /**
   * @see java.sql.Blob#position(java.sql.Blob, long)
   */
  public long position(Blob pattern, long start) throws SQLException
  {
    if(start < 1)
      throw new KSQLException("kingbase.stat.illegalpara");
    checkState();
    long result=-1;
    LargeObject lob=null;
    // A pattern from this driver is opened in place by its oid and DBLink flag; any other Blob is
    // first copied into a temporary large object, which is deleted after the search.
    if(pattern instanceof AbstractJdbc2Blob){//如果是Kingbase本身的Blob
      lob = largeObjectManager.openLargeObject(((AbstractJdbc2Blob)pattern).oid, ((AbstractJdbc2Blob)pattern).isDBLink);
      result = lo.position(lob, start-1);
      result+=1;
      lob.close();
    }else{//用户自己扩展的Blob,继承自JDBC的标准实现
      try {
        lob = createTempLargeObject(pattern);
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
      // A null lo makes repeated close calls do nothing.
      if (lo != null) {
    	  lo.close();
    	  lo = null;
    	  if (connection.getIsBegin() && beginBySelf) {
    		  connection.execSQL("commit;"); 
    		  beginBySelf = false;
    	  }
      }
    }
    catch (Exception e)
    {
      // Reached when closing or committing throws; if lo is still set, its descriptor is reset to
      // -1.
      if(lo!=null)
        lo.setFd(-1);
    }
  }

  /**
   * 创建一个临时oid的kingbase.largeobject.LargeObject对象
   * @param pattern
   * @return
   * @throws SQLException
   */
  private LargeObject createTempLargeObject(Blob pattern) throws SQLException {
    LargeObjectManager lom = null;
    LargeObject lo = null;
    BlobOutputStream out = null;
    byte[] buf = new byte[4096];
    InputStream in = null;

    lom = connection.getLargeObjectAPI();
    Oid oid = lom.create();
    lo = lom.openLargeObject(oid,false);
    out = new BlobOutputStream(lo, connection, oid);

    try {
      // Each read is capped at the bytes still owed, so no more than pattern.length() bytes are
      // copied: for 5000 bytes the loop writes 4096 bytes, then 904, and stops once totallen
      // reaches zero.
      int totallen = (int)pattern.length();
      in = pattern.getBinaryStream();
      int len = in.read(buf, 0, Math.min(buf.length,totallen));
      while(len != -1 && totallen > 0) {
        totallen -= len;
        if(len == buf.length)
          out.write(buf);
        else
          out.write(buf, 0, len);
        len = in.read(buf, 0, Math.min(buf.length,totallen));
      }
      out.flush();
      in.close();
    } catch (IOException e) {
      throw new SQLException();
    }
    return lo;
  }

  private void deleteTempLargeObject(LargeObject lob) throws SQLException {
    try {
      LargeObjectManager lom = null;
      lom = connection.getLargeObjectAPI();
      lom.delete(lob.getOID());
    } catch(Exception e) {
      throw new SQLException("delete temp large object exception");
    }
  }

  /**
   * Opens the large object, beginning a transaction first if none is active.
   *
   * @throws SQLException if something goes wrong
   */
  protected void checkState() throws SQLException {
    // The begin and the open happen under one lock on the connection; beginBySelf is set only when
    // no transaction was active.
    synchronized (connection) {
      if (!connection.getIsBegin()) { 
        connection.execSQL("begin;"); 
        beginBySelf = true;
      }
      lo = largeObjectManager.openLargeObject(oid, isDBLink);
    }
  }

  public boolean getIsDBLink() {
    return isDBLink;
  }
}
