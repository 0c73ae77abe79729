package com.mirozo.fastpath;

import com.mirozo.Driver;
import com.mirozo.core.BaseConnection;
import com.mirozo.core.KB_Stream;
import com.mirozo.core.Notification;
import com.mirozo.jdbc2.AbstractJdbc2Connection;
import com.mirozo.util.KSQLException;
import com.mirozo.util.Oid;

import java.io.IOException;
import java.sql.SQLException;
import java.util.Hashtable;

/**
 * This class implements the Fastpath api.
 *
 *
 * This is a means of executing functions in the backend from within a Java program.
 */
public class Fastpath
{

  protected BaseConnection conn;
  protected KB_Stream     stream;
  /**
   * Maps function names to backend function ids for getID. The table is static, so every Fastpath
   * instance shares it.
   */
  protected static Hashtable func = new Hashtable(); // Fastpath functions

  // Kingbase lob object
  static {
    // Only names registered here can be called by name. Any other name makes getID throw
    // kingbase.fp.unknown.
    func.put("LO_OPEN", new Integer(952));
    func.put("LO_CLOSE", new Integer(953));
    func.put("LO_CREATE", new Integer(957));
    func.put("LO_UNLINK", new Integer(964));
    func.put("BLOB_READ", new Integer(954));
    func.put("BLOB_WRITE", new Integer(955));
    func.put("BLOB_LSEEK", new Integer(956));
    func.put("BLOB_TELL", new Integer(958));
    func.put("BLOB_TRUNCATE", new Integer(8506));
    func.put("BLOB_POSITION", new Integer(8507));
    func.put("BLOB_POSITIONLOB", new Integer(8508));
    func.put("BLOB_DIRECTREAD", new Integer(8750));
    func.put("BLOB_LENGTH", new Integer(8763));
    func.put("CLOB_LSEEK", new Integer(8510));
    func.put("CLOB_TELL", new Integer(8511));
    func.put("CLOB_READ", new Integer(8512));
    func.put("CLOB_WRITE", new Integer(8513));
    func.put("CLOB_TRUNCATE", new Integer(8514));
    func.put("CLOB_POSITION", new Integer(8515));
    func.put("CLOB_POSITIONLOB", new Integer(8516));
    func.put("CLOB_LENGTH", new Integer(8764));
    func.put("CLOB_DIRECTREAD", new Integer(9201));
    
    //lobject of DBLink
    func.put("DBLINK_LO_OPEN", new Integer(8820));
    func.put("DBLINK_LO_CLOSE", new Integer(8823));
    func.put("DBLINK_BLOB_READ", new Integer(8822));
    func.put("DBLINK_BLOB_LSEEK", new Integer(8824));
    func.put("DBLINK_BLOB_TELL", new Integer(8825));
    func.put("DBLINK_BLOB_DIRECTREAD", new Integer(8826));
    func.put("DBLINK_BLOB_LENGTH", new Integer(8827));
    func.put("DBLINK_CLOB_LSEEK", new Integer(8828));
    func.put("DBLINK_CLOB_TELL", new Integer(8829));
    func.put("DBLINK_CLOB_READ", new Integer(8821));
    func.put("DBLINK_CLOB_DIRECTREAD", new Integer(8831));
    func.put("DBLINK_CLOB_OCTET_LENGTH_ENCODING", new Integer(8830));    
  }

  /**
   * <p>Initialises the fastpath system</p>
   *
   * @param conn BaseConnection
   * @param stream KB_Stream
   */
  public Fastpath(BaseConnection conn, KB_Stream stream)
  {
    this.conn = conn;
    this.stream = stream;
  }

  /**
   * Send a function call to the Kingbase backend, using the V3 or V2
   * protocol depending on the connection.
   *
   * @param fnId Function id
   * @param resultType True if the result is an integer, false for other results
   * @param args FastpathArguments to pass to fastpath
   * @return null if no data, Integer or Long if an integer result, or byte[] otherwise
   * @throws SQLException if a database-access error occurs.
   */
  public Object fastpath(Oid fnId, boolean resultType, FastpathArg[] args)
      throws SQLException
  {
    // Protocol 30000 and above uses the V3 message layout, and anything lower uses V2. The cast
    // throws ClassCastException for a connection that is not an AbstractJdbc2Connection.
    if(((AbstractJdbc2Connection) conn).getKBProtocolVersion() >= 30000)
      return fastpathV3(fnId,resultType,args);
    else
      return fastpathV2(fnId,resultType,args);
  }

  /**
   * Send a function call to the Kingbase V3 backend by oid.
   *
   * @param fnId Function id
   * @param resultType True if the result is an integer, false for other results
   * @param args FastpathArguments to pass to fastpath
   * @return null if no data, Integer or Long if an integer result, or byte[] otherwise
   * @exception SQLException if a database-access error occurs.
   */
  private Object fastpathV3(Oid fnId, boolean resultType, FastpathArg[] args)
      throws SQLException
  {
    // The request and the whole reply loop run under the stream lock, so another thread cannot
    // interleave messages on the same stream.
    synchronized (stream)
    {
      try
      {
        // The length word counts itself but not the 'F' code byte. With a 4-byte oid and args
        // whose sendSize totals 16, msgLen = 12 + 4 + 16 = 32.
        int msgLen = 4 + 2 + 2 + 2 + 2;// msgLen + formatCount + format + paramCount + resFormat
        msgLen += fnId.getOidBytes();
        for (int i = 0; i < args.length; ++i)
          msgLen += args[i].sendSize();

        // Total size = 1 (message code) + msgLen
        stream.SendChar('F');
        stream.SendInteger(msgLen, 4);
        // The id goes out in its own width, 4 or 8 bytes, which matches what getOidBytes added to
        // msgLen.
        if (fnId.getOidBytes() == 4) {
          stream.SendInteger(fnId.getIntValue(), fnId.getOidBytes());
        } else if (fnId.getOidBytes() == 8 ) {
          stream.SendLong(fnId.getLongValue(), fnId.getOidBytes());
        }
        stream.SendInteger(1, 2); // -- Int2 - The number
                                       // of argument format codes
                                       // that follow.
        stream.SendInteger(1, 2); // -- Int16 1 = all are binary
                                       // format
        stream.SendInteger(args.length, 2); // -- Int16 - The number
                                            // of arguments used
                                            // by the function
                                            // call that
                                            // follow.
        for (int i = 0; i < args.length; ++i)
          args[i].send(stream);
        // Result format code 1 asks for a binary result, which is why integer results below are
        // read as raw 4- or 8-byte values.
        stream.SendInteger(1, 2);
        stream.flush();
      }
      catch (IOException ioe)
      {
        // Nothing has been read yet at this point, so the reply loop is never entered.
        throw new KSQLException("kingbase.fp.send", fnId, ioe);
      }

      boolean l_endQuery = false;
      Object l_retval = null;
      StringBuffer errorMessage = null;

      // Every message up to ReadyForQuery must be fully read, or the next call on this stream
      // starts out of step.
      while (!l_endQuery)
      {
        // Eat any outstanding messages from the backend
        int c = stream.ReceiveChar();
        switch (c)
        {
          case 'V': // FunctionCallResponse
            stream.ReceiveIntegerR(4); /* Ignore message length */
            int len = stream.ReceiveIntegerR(4);
            // A length of -1 is a NULL result, so l_retval stays null. A length of 0 gives an
            // empty array.
            if( len == (-1) ) break; /* NULL Object returned */
            else if( len == 0 ) l_retval = new byte[0]; /* Empty Object returned */
            else
            {
              // For integer results, only lengths 4 and 8 set l_retval: 4 gives an Integer, 8
              // gives a Long.
              if( resultType ){
            	  if (len == 4){
            		  l_retval = new Integer(stream.ReceiveIntegerR(4)); /* return an integer as an int4 object */
            	  }
            	  else if(len == 8){
            		  l_retval = new Long(stream.ReceiveLongR(8));
            	  }
              }
              else{
	                byte buf[] = new byte[len];
	                stream.Receive(buf, 0, len);
	                l_retval = buf;
              }
            }

            break;
          case 'Z': // ReadyForQuery
            int l_msgSize = stream.ReceiveIntegerR(4);
            // ReadyForQuery must carry length 5, four length bytes plus one status byte. Any other
            // value raises kingbase.con.setup.
            if (l_msgSize != 5) {
              throw new KSQLException("kingbase.con.setup");
            }
 
            stream.ReceiveChar(); // transaction status, not used
            l_endQuery = true;
            break;
          case 'E':
            if (errorMessage == null) {
              errorMessage = new StringBuffer();
            }
            // Error fields are a type byte followed by a terminated string. A zero type byte ends
            // the message, and l_elen counts what remains after the 4-byte length word.
            int l_elen = stream.ReceiveIntegerR(4); // error length
            l_elen -= 4;
            int byteRead = 0;
            while ((byteRead = stream.ReceiveChar()) != 0 && l_elen > 0) {
              String msg =  stream.ReceiveString(conn.getEncoding());
              if (msg != null && msg.length() > 0) {
                l_elen -= (1 + msg.length());
              } else {
                l_elen -= 1;
              }
              
              // Only the message ('M') and hint ('H') fields reach the text. M "x" with H "y"
              // gives "x. y".
              if (byteRead == 'M')
              {
                errorMessage.append(msg);
              }
              else
                if (byteRead == 'H')
                {
                  errorMessage.append(". ");
                  errorMessage.append(msg);
                }
            }
            break;
          case 'A': // Asynch Notify
            // The process id comes before the name. The notification is queued on the connection,
            // whereas V2 drops it.
            int pid = stream.ReceiveInteger(4);
            String msg = stream.ReceiveString(conn.getEncoding());
            conn.addNotification(new com.mirozo.core.Notification(msg,pid));
            break;

          case 'N': // Notice Response
              // The body after the 4-byte length word is decoded whole, so field type bytes stay
              // in the warning text.
              int l_nlen = stream.ReceiveIntegerR(4); // notice length
              byte[] l_nbuf = stream.Receive(l_nlen-4);
              String notice = conn.getEncoding().decode(l_nbuf);
              conn.addWarning(notice);
              break;

          default:
              // Any other message code means the stream is out of step, so the call fails with
              // that code.
              throw new KSQLException("kingbase.fp.protocol", new Character((char) c));
        }
      }

      // An error is thrown only after 'Z', so the stream is already back in step. Inside a
      // transaction, it rolls back when the protocol is exactly 30100 or savepoints are disabled.
      if (errorMessage != null) {
        if (conn.getIsBegin()) {
          if(((AbstractJdbc2Connection) conn).getKBProtocolVersion() == 30100 || !((AbstractJdbc2Connection)conn).getEnableSavepoint()) {
            conn.execSQL("rollback");
          }
        }
        throw new KSQLException("kingbase.fp.error", errorMessage.toString());
      }

      // Null when no 'V' arrived or the result was NULL.
      return l_retval;
    }
  }

  /**
   * Send a function call to the Kingbase V2 backend by oid.
   *
   * @param fnid Function id
   * @param resulttype True if the result is an integer, false for other results
   * @param args FastpathArguments to pass to fastpath
   * @return null if no data, Integer if an integer result, or byte[] otherwise
   * @exception SQLException if a database-access error occurs.
   */
  private Object fastpathV2(Oid fnid, boolean resulttype, FastpathArg[] args)
      throws SQLException
  {
    // Same stream lock as in V3.
    synchronized (stream)
    {
      try
      {

        // send the function call
        stream.SendInteger('F', 1);
        // V2 has no length word. A zero byte follows 'F', and the argument count is 4 bytes here,
        // against 2 in V3.
        stream.SendInteger(0, 1);
        if (fnid.getOidBytes() == 4)
          stream.SendInteger(fnid.getIntValue(), fnid.getOidBytes());
        else if(fnid.getOidBytes() == 8)
          stream.SendLong(fnid.getLongValue(), fnid.getOidBytes());
        stream.SendInteger(args.length, 4);
        for (int i = 0; i < args.length; ++i)
          args[i].send(stream);

        stream.flush();
      }
      catch (IOException ioe)
      {
        throw new KSQLException("kingbase.fp.send", fnid, ioe);
      }

      // Now handle responses received from the backend
      boolean l_endQuery = false;
      Object l_retval = null;
      StringBuffer errorMessage = null;

      while (!l_endQuery)
      {
        // Eat any outstanding messages from the backend
        int c = stream.ReceiveChar();
        switch (c)
        {
          case 'V': // FunctionCallResponse - V2 uses a G
            // A value arrives as 'V', 'G', a 4-byte length, the bytes, then a trailing byte. If
            // the byte after 'V' is not 'G', l_retval stays null.
            if (stream.ReceiveChar() == 'G')
            {
              int len = stream.ReceiveIntegerR(4);
              if (resulttype)
              {
                // The integer is read in whatever width len gives. V2 has no Long path.
                l_retval = new Integer(stream.ReceiveIntegerR(len));
              }
              else
              {
                byte buf[] = new byte[len];
                stream.Receive(buf, 0, len);
                l_retval = buf;
              }
              stream.ReceiveChar(); // read the suffix '0'
            }
            break;

          case 'Z': // ReadyForQuery
            // In V2, ReadyForQuery carries no length or status byte.
            l_endQuery = true;
            break;
          case 'E':
            if (errorMessage == null)
            {
              errorMessage = new StringBuffer();
            }
            // Each error string is appended in turn, so several errors run together in one
            // message.
            errorMessage.append(stream.ReceiveString(conn.getEncoding()));
            break;

          case 'N': // Notice Response
              conn.addWarning(stream.ReceiveString(conn.getEncoding()));
              break;

          // Unlike V3, notifications are read only to keep the stream in step.
          case 'A': // Asynch Notify, read and discarded
            stream.ReceiveInteger(4);
            stream.ReceiveString(conn.getEncoding());
            break;

          default:
              throw new KSQLException("kingbase.fp.protocol", new Character((char) c));
        }
      }

      if (errorMessage != null)
      {
        // V2 throws without any rollback.
        throw new KSQLException("kingbase.fp.error", errorMessage.toString());
      }

      return l_retval;
    }
  }

  /**
   * <p>Send a function call to the kingbase database by name.</p>
   *
   * <p>The name is looked up in the table of known fastpath functions.</p>
   *
   * @param name Function name
   * @param resulttype True if the result is an integer, false for other results
   * @param args FastpathArguments to pass to fastpath
   * @return null if no data, Integer if an integer result, or byte[] otherwise
   * @exception SQLException if name is unknown or if a database-access error occurs.
   */
  public Object fastpath(String name, boolean resulttype, FastpathArg[] args) throws SQLException
  {
    // Lookup fnid
    if (Driver.isDebug){
      com.mirozo.Driver.debug("Fastpath: calling " + name);
    }
    // The oid width comes from the connection, so the id is sent in the width the server expects.
    return fastpath(new Oid(getID(name),conn.getOidBytes()), resulttype, args);
  }

  /**
   * <p>Send a function call to the kingbase database by name and
   * expects back an Object.</p>
   *
   * @param name Function name
   * @param args FastpathArguments to pass to fastpath
   * @return the non-null result object
   * @exception SQLException if name is unknown, no result is returned or if a database-access error occurs.
   */
  public Object getObject(String name, FastpathArg[] args) throws SQLException
  {
    // The result may be an Integer or a Long. A NULL or empty reply is an error.
    Object obj = fastpath(name, true, args);
    if (obj == null)
    {
      throw new KSQLException("kingbase.fp.expint", name);
    }
    return obj;
  }

  /**
   * <p>Send a function call to the kingbase database by name and
   * expects back an Integer.</p>
   *
   * @param name Function name
   * @param args FastpathArguments to pass to fastpath
   * @return Integer result
   * @exception SQLException if name is unknown or if a database-access error occurs.
   */
  public int getInteger(String name, FastpathArg[] args) throws SQLException
  {
    // The cast expects a 4-byte result. An 8-byte result comes back as a Long and throws
    // ClassCastException.
    Integer obj = (Integer) fastpath(name, true, args);
    if (obj == null)
    {
      throw new KSQLException("kingbase.fp.expint", name);
    }
    return obj.intValue();
  }

  /**
   * <p>Send a function call to the kingbase database by name and
   * expects back a byte[] array.</p>
   *
   * @param name Function name
   * @param args FastpathArguments to pass to fastpath
   * @return byte[] array result
   * @exception SQLException if name is unknown or if a database-access error occurs.
   */
  public byte[] getData(String name, FastpathArg[] args) throws SQLException
  {
    // Returns null for a NULL result and an empty array for an empty one.
    return (byte[]) fastpath(name, false, args);
  }

  /**
   * Looks up the Kingbase function identifier registered for a name.
   *
   * @param name Function name to lookup
   * @return the function identifier associated with name
   * @exception SQLException if the name is unknown.
   */
  public int getID(String name) throws SQLException
  {
    // Lookup is an exact, case-sensitive match. A null name makes Hashtable.get throw
    // NullPointerException.
    Integer id = (Integer) func.get(name);
    if (id == null)
    {
      throw new KSQLException("kingbase.fp.unknown", name);
    }

    return id.intValue();
  }

}
