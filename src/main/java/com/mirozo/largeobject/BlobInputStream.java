/*
 * Presents a binary large object as an InputStream that reads it in chunks of bsize bytes and
 * hands them out one byte at a time. The handle is opened lazily: checkState reopens it when it is
 * null or its descriptor is -1, first beginning a transaction if none is active and remembering
 * that it did so. close commits only that self-started transaction. mark and reset work on a byte
 * offset, which is the server's offset minus the unread part of the buffer, and available asks the
 * server for the total length.
 */
package com.mirozo.largeobject;

import com.mirozo.fastpath.FastpathArg;
import com.mirozo.jdbc2.AbstractJdbc2Connection;
import com.mirozo.util.Oid;

import java.io.IOException;
import java.io.InputStream;
import java.sql.SQLException;

public class BlobInputStream extends InputStream {
    private LargeObject lo;
    private byte[] buffer;
    /**
     * Index of the next unread byte in buffer; when it reaches buffer.length, the next read
     * fetches a new chunk.
     */
    private int bpos;
    private int bsize;
    /**
     * Offset saved by mark and sought to by reset; it stays 0 until mark is called while a handle
     * is open.
     */
    private int mpos = 0;
    private AbstractJdbc2Connection conn;
    private Oid oid;
    private LargeObjectManager largeObjectManager;
    /**
     * True only while a transaction that this stream began is still pending; close checks it so
     * that it commits no transaction the caller began.
     */
    private boolean beginBySelf = false;
    private boolean isDBLink = false;

    public BlobInputStream(LargeObject lo, AbstractJdbc2Connection conn, Oid oid) throws SQLException {
        this(lo, conn.getLoBuffer(), conn, oid);
    }
    
    public BlobInputStream(LargeObject lo, AbstractJdbc2Connection conn, Oid oid, boolean isDBLink) throws SQLException {
        this(lo, conn.getLoBuffer(), conn, oid, isDBLink);
    }

	public BlobInputStream(LargeObject lo, int bsize, AbstractJdbc2Connection conn, Oid oid, boolean isDBLink) throws SQLException {
		this(lo, conn.getLoBuffer(), conn, oid);
		this.isDBLink = isDBLink; 
	}

    public BlobInputStream(LargeObject lo, int bsize, AbstractJdbc2Connection conn, Oid oid) throws SQLException {
        this.lo = lo;
        this.buffer = null;
        this.bpos = 0;
        this.bsize = bsize;
        this.conn = conn;
        this.oid = oid;
        // The manager is fetched under the connection's lock, the same lock checkState holds while
        // it opens the handle.
        synchronized (conn) {
        		largeObjectManager = conn.getLargeObjectAPI();
        }
    }

    public synchronized int read() throws IOException {
        try {
            // A null buffer (at the start or after reset) or a fully consumed one triggers a
            // fetch, and checkState first makes sure a descriptor is open.
            if (buffer == null || bpos >= buffer.length) {
            	try {
					checkState();
				} catch (Exception e) {
					throw new IOException("Transaction exception during operate large object");
				}
                buffer = lo.read(bsize);
                bpos = 0;
            }
            // A fetch that returns an empty array leaves buffer.length at 0, so the stream reports
            // end of data with -1.
            if (bpos < buffer.length) {
                // this one gets around the signed/unsigned issue
                int v = buffer[bpos];
                // E.g. for byte 0xF0 (v = -16), v & 0x7f is 0x70 and bit 0x80 is set, so 0xF0 =
                // 240 is returned.
                int tmp = v & 0x7f;
                if ((v & 0x80) == 0x80)
                    tmp = tmp | 0x80;
                bpos++;
                return tmp;
            } else
                return -1;
        } catch (SQLException s) {
            throw new IOException(s.toString());
        }
    }

    public void close() throws IOException {
        try {
        	if (lo != null) {
                lo.close();
                lo = null;
        	}
        	buffer = null;
        	
            // Commits only when this stream began the transaction and the connection still reports
            // one open.
            if ((conn.getIsBegin()) && (beginBySelf)) {
			    conn.execSQL("commit;");	
			    beginBySelf = false;
            }
        } catch (SQLException s) {
            // If closing fails before lo is cleared, the descriptor is marked -1 so that a later
            // checkState opens a new handle instead of using this one.
            if (lo != null)
                lo.setFd(-1);

            throw new IOException(s.toString());
        }
    }

    public synchronized void mark(int readLimit) {
        try {
            if (lo == null || lo.getFd() == -1)
                return;

            // The mark is the offset of the next byte the caller reads; it is lost if the handle
            // is reopened later, because reopening starts at offset 0.
            mpos = position();
        } catch (SQLException s) {
            /* mark(int) cannot run checkState() */
            ;
        }
    }

    public synchronized void reset() throws IOException {
        try {
            // Unlike read, reset does not call checkState, so it fails on a stream whose handle is
            // closed.
            if (lo == null || lo.getFd() == -1)
                throw new IOException("The InputStream has been closed");

            lo.seek(mpos);
            // Clearing the buffer makes the next read fetch a new chunk starting at the offset
            // just sought.
            buffer = null;
        } catch (SQLException s) {
            throw new IOException(s.toString());
        }
    }


    public boolean markSupported() {
        return true;
    }

    /**
     * Synchronizing on conn keeps the transaction check, the begin and the open together against
     * other threads that lock the same connection.
     */
    protected void checkState() throws SQLException {
        synchronized (conn) {
            if (lo == null || lo.getFd() == -1) {
                	if(!conn.getIsBegin()) {
                		conn.execSQL("begin;");
                		beginBySelf = true;
                	}
                	lo = largeObjectManager.openLargeObject(oid, isDBLink);
            }
        }
    }
    
    public int available() throws IOException {
        
    	int result = 0;
        // Newer servers report the length by oid without an open handle; older ones open the
        // object if it is not open, measure it and then close it only if they opened it.
        if (conn.getDatabaseVersion() > 60100) {
            try {
                // With no open handle the position term is taken as 0; e.g. a length of 1000 and a
                // position of 300 give 700.
                result = length_V61() - (lo == null || lo.getFd() == -1 ? 0 : position());
            } catch (SQLException e) {            	
				throw new IOException(e.toString());
			}
            
        } else {
            boolean opened = lo == null || lo.getFd() == -1;
            try {
                checkState();
                result = lo.size() - position();
            } catch (SQLException e) {            	
				throw new IOException(e.toString());
			}
                        
            if (opened)
                close();
        }
        return result;
    }
    
    /** The offset of the next byte the caller reads: the server's offset less what is buffered. */
    private int position() throws SQLException {
        // E.g. a server offset of 4096 after one 4096-byte chunk, with bpos at 100, gives 4096 -
        // (4096 - 100) = 100.
        return lo.tell() - (buffer == null ? 0 : buffer.length - bpos);
    }

    private int length_V61() throws SQLException {
        FastpathArg args[] = new FastpathArg[1];
        // The oid goes out as an int or a long according to its width, as in the open call.
        if(oid.getOidBytes()==4)
			args[0] = new FastpathArg(oid.getIntValue());
		else if(oid.getOidBytes()==8)
			args[0] = new FastpathArg(oid.getLongValue());
        // Looks up the length by oid alone, so it needs no descriptor and works whether or not the
        // handle is open.
        return largeObjectManager.getFp().getInteger(isDBLink?"DBLINK_BLOB_LENGTH":"BLOB_LENGTH", args);
    }
}
