/*
 * Presents a binary large object as an OutputStream that gathers bytes in a bsize buffer. It sends
 * each full buffer through the handle, and sends the remainder on flush or close. checkState
 * reopens the handle lazily when it is null or its descriptor is -1, beginning a transaction if
 * none is active and then seeking to writePos - 1. close flushes, closes the handle and commits
 * only a transaction that the stream began itself.
 */
package com.mirozo.largeobject;

import com.mirozo.jdbc2.AbstractJdbc2Connection;
import com.mirozo.util.Oid;

import java.io.IOException;
import java.io.OutputStream;
import java.sql.SQLException;
import java.util.Arrays;

public class BlobOutputStream extends OutputStream {

    private LargeObject lo;
    private byte[] buffer;
    private int bsize;
    private int bpos;
    private AbstractJdbc2Connection conn;
    private Oid oid;
    private LargeObjectManager largeObjectManager;

    /**
     * One-based position that writing starts from whenever the handle has to be opened; 1 means
     * the start of the object. Nothing in this class advances it as bytes are written.
     */
    private int writePos = 1;

    private boolean beginBySelf = false;

    private boolean isDBLink = false;

    public BlobOutputStream(LargeObject lo, AbstractJdbc2Connection conn, Oid oid) throws SQLException {
        this(lo, conn.getLoBuffer(), conn, oid);
    }
    
    public BlobOutputStream(LargeObject lo, AbstractJdbc2Connection conn, Oid oid, boolean isDBLink) throws SQLException {
        this(lo, conn.getLoBuffer(), conn, oid, isDBLink);
    }
    
	public BlobOutputStream(LargeObject lo, int bsize, AbstractJdbc2Connection conn, Oid oid, boolean isDBLink) throws SQLException {
		this(lo, conn.getLoBuffer(), conn, oid);
		this.isDBLink = isDBLink; 
	}

    public BlobOutputStream(LargeObject lo, int bsize, AbstractJdbc2Connection conn, Oid oid) throws SQLException {
        this.lo = lo;
        this.bsize = bsize;
        // The buffer is allocated up front, because write(int) stores into it before any handle is
        // needed.
        buffer = new byte[bsize];
        bpos = 0;
        this.conn = conn;
        this.oid = oid;
        synchronized (conn) {
        		largeObjectManager = conn.getLargeObjectAPI();
        }
    }

    public void write(int b) throws IOException {
        try {
            // A full buffer is sent before the new byte is stored, so writing exactly bsize bytes
            // leaves them buffered until the next byte, flush or close.
            if (bpos >= bsize) {
            	checkState(getWritePos());
                int writenSize = 0;
                // Loops until the reported byte counts add up to bsize; each pass sends the bytes
                // not yet written.
                for (; writenSize < bsize;) {
                    // copyOfRange sends only the part from writenSize to bsize; e.g. with bsize
                    // 8192 and 5000 bytes reported, the next pass sends the remaining 3192.
                    int tmpSize = (Integer) lo.write(Arrays.copyOfRange(buffer, writenSize, bsize));
                    writenSize += tmpSize;
                }
                bpos = 0;
            }
            // Send the next byte
            buffer[bpos++] = (byte) b;
        } catch (SQLException s) {
            throw new IOException(s.toString());
        }
    }

    @Override
	public void write(byte[] buf, int off, int len) throws IOException {

        if (buf == null) {
            throw new NullPointerException();
        } else if ((off < 0) || (off + len > buf.length) || (len < 0)) {
            throw new IndexOutOfBoundsException();
        }

        // Copies into the buffer in pieces no larger than the space left and flushes whenever the
        // buffer fills; e.g. bsize 100, bpos 60 and len 150 copy 40 (flush), then 100 (flush),
        // then 10.
        int bytesToEnd = off + len;
        int curAt = off;
        int bytesLeft = len;
        int copiedToBuf;
        while (bytesToEnd > curAt) {

            copiedToBuf = Math.min(bsize - bpos, bytesLeft);
            System.arraycopy(buf, curAt, buffer, bpos, copiedToBuf);

            curAt += copiedToBuf;
            bpos += copiedToBuf;
            bytesLeft -= copiedToBuf;

            if (bpos >= bsize) {
                flush();
            }
        }
    }

    public void flush() throws IOException {
        try {
            if (bpos > 0) {
                try {
					// checkState runs only when there is data, so flushing an empty buffer never
					// opens a handle or begins a transaction.
					checkState(getWritePos());
				} catch (Exception e) {
					throw new IOException("Transaction exception during operate large object");
				}
                lo.write(buffer, 0, bpos);
            }
            bpos = 0;
        } catch (SQLException s) {
            throw new IOException(s.toString());
        }
    }

    @Override
	public void close() throws IOException {
        try {
            flush();
            // When lo is still null after flushing, close returns without touching the
            // transaction.
            if (lo == null) {
                return;
            }
            
            lo.close();
            lo = null;
            buffer = null;
             
            if ((conn.getIsBegin()) && (beginBySelf)) {
			    conn.execSQL("commit;");
			    beginBySelf = false;
            }
        } catch (SQLException s) {
            // Marks the descriptor -1 so that a later checkState opens a new handle instead of
            // using the failed one.
            if (lo != null)
                lo.setFd(-1);

            throw new IOException(s.toString());
        }
    }

    protected void checkState(int writePos) throws SQLException {
        synchronized (conn) {
            if (lo == null || lo.getFd() == -1) {
            	if(!conn.getIsBegin()) {
            		conn.execSQL("begin;");
            		beginBySelf = true;
            	}
            	lo = largeObjectManager.openLargeObject(oid, isDBLink);
            	// writePos - 1 turns the one-based position into the zero-based offset for seek;
            	// e.g. writePos 1 seeks to 0.
            	lo.seek(writePos - 1);
            }
        }
    }

	public int getWritePos() {
		return writePos;
	}

	public void setWritePos(int writePos) {
		this.writePos = writePos;
	}
}
