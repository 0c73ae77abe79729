/*
 * Presents a character large object as an OutputStream that buffers bsize bytes. Each full buffer,
 * and the rest on flush or close, is written through CLOB_WRITE. checkState reopens the handle
 * lazily when it is null or its descriptor is -1, beginning a transaction if none is active and
 * seeking to writePos - 1. close flushes, closes the handle and commits only a transaction the
 * stream began itself. CharLargeObject.write rejects writes through a handle whose DB-link flag is
 * set.
 */
package com.mirozo.largeobject;

import com.mirozo.jdbc2.AbstractJdbc2Connection;
import com.mirozo.util.Oid;

import java.io.IOException;
import java.io.OutputStream;
import java.sql.SQLException;

public class ClobOutputStream extends OutputStream {

    private CharLargeObject lo;
    private byte[] buffer;
    private int bsize;
    private int bpos;
    private AbstractJdbc2Connection conn;
    private Oid oid;
    private LargeObjectManager largeObjectManager;

    /**
     * One-based start position, used only when checkState opens the handle; nothing here advances
     * it.
     */
    private int writePos = 1;
    private boolean beginBySelf = false;
    private boolean isDBLink = false;

    public ClobOutputStream(CharLargeObject lo, AbstractJdbc2Connection conn, Oid oid) throws SQLException {
        this(lo, conn.getLoBuffer(), conn, oid);
    }

    public ClobOutputStream(CharLargeObject lo, AbstractJdbc2Connection conn, Oid oid, boolean isDBLink) throws SQLException {
        this(lo, conn.getLoBuffer(), conn, oid, isDBLink);
    }

	public ClobOutputStream(CharLargeObject lo, int bsize, AbstractJdbc2Connection conn, Oid oid, boolean isDBLink) throws SQLException {
		this(lo, conn.getLoBuffer(), conn, oid);
		this.isDBLink = isDBLink; 
	}

    public ClobOutputStream(CharLargeObject lo, int bsize, AbstractJdbc2Connection conn, Oid oid) throws SQLException {
        this.lo = lo;
        this.bsize = bsize;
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
            // The full buffer is sent before the new byte is stored, so bpos never goes beyond
            // bsize.
            if (bpos >= bsize) {
                checkState(getWritePos());
                // The buffer is full at this point, so sending the whole array needs no slice
                // copy.
                lo.write(buffer);
                bpos = 0;
            }
            // Send the next byte
            buffer[bpos++] = (byte) b;
        } catch (SQLException s) {
            throw new IOException(s.toString());
        }
    }

    public void write(byte buf[], int off, int len) throws IOException {
        if (buf == null) {
            throw new NullPointerException();
        } else if ((off < 0) || (off + len > buf.length) || (len < 0)) {
            throw new IndexOutOfBoundsException();
        }
        // E.g. bsize 10, bpos 7, off 0 and len 15 copy 3 (flush), then 10 (flush), then 2, leaving
        // bpos at 2.
        int oldPos = off;
        int end = off + len;
        while (oldPos < end) {
            int count = Math.min(bsize - bpos, end - oldPos);
            System.arraycopy(buf, oldPos, buffer, bpos, count);
            oldPos += count;
            bpos += count;
            if (bpos >= bsize) {
                flush();
            }
        }
    }

    public void flush() throws IOException {
        try {
            if (bpos > 0) {
                // Only a non-empty buffer opens a handle, and an SQLException from checkState is
                // reported with its own text.
                checkState(getWritePos());
                lo.write(buffer, 0, bpos);
            }
            bpos = 0;
        } catch (SQLException s) {
            throw new IOException(s.toString());
        }
    }

    public void close() throws IOException {
        try {
            flush();
            // When lo is null after flushing, close returns without committing.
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
            // Marks the descriptor -1 so that a later checkState opens a new handle.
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
                lo = largeObjectManager.openCharLargeObject(oid, isDBLink);
                // Converts the one-based writePos into the zero-based seek offset; e.g. writePos 1
                // seeks to 0.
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
