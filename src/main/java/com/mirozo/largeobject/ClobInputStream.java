/*
 * Presents a character large object as an InputStream of its raw bytes, fetched in chunks through
 * CLOB_READ and handed out one byte at a time. checkState opens the handle lazily and begins a
 * transaction when none is active. close commits only the transaction that the stream began
 * itself. Because server offsets do not match byte positions in the buffer, mark keeps a chunk
 * offset together with a byte index, and reset reads that chunk again to restore the position.
 */
package com.mirozo.largeobject;

import com.mirozo.jdbc2.AbstractJdbc2Connection;
import com.mirozo.util.Oid;

import java.io.IOException;
import java.io.InputStream;
import java.sql.SQLException;

public class ClobInputStream extends InputStream {
    private CharLargeObject lo;
    private byte[] buffer;
    private int bpos;
    private int bsize;
    private int mpos = 0;
    /**
     * Byte index within the chunk at mpos that reset restores; it is 0 when mark ran with no
     * buffer.
     */
    private int mskip = 0;
    private AbstractJdbc2Connection conn;
    private Oid oid;
    private LargeObjectManager largeObjectManager;

    private boolean beginBySelf = false;
    private boolean isDBLink = false;

    public ClobInputStream(CharLargeObject lo, AbstractJdbc2Connection conn, Oid oid) throws SQLException {
        this(lo, conn.getLoBuffer(), conn, oid);
    }

    public ClobInputStream(CharLargeObject lo, AbstractJdbc2Connection conn, Oid oid, boolean isDBLink) throws SQLException {
        this(lo, conn.getLoBuffer(), conn, oid, isDBLink);
    }

	public ClobInputStream(CharLargeObject lo, int bsize, AbstractJdbc2Connection conn, Oid oid, boolean isDBLink) throws SQLException {
		this(lo, conn.getLoBuffer(), conn, oid);
		this.isDBLink = isDBLink; 
	}

    public ClobInputStream(CharLargeObject lo, int bsize, AbstractJdbc2Connection conn, Oid oid) throws SQLException {
        this.lo = lo;
        this.buffer = null;
        this.bpos = 0;
        this.bsize = bsize;
        this.conn = conn;
        this.oid = oid;
        synchronized (conn) {
        		largeObjectManager = conn.getLargeObjectAPI();
        }
    }

    public int read() throws IOException {
        try {
            // An empty or consumed buffer is refilled; here an SQLException from checkState
            // becomes an IOException carrying its text.
            if (buffer == null || bpos >= buffer.length) {
                checkState();
                buffer = lo.read(bsize);
                bpos = 0;
            }
            if (bpos < buffer.length) {
                // this one gets around the signed/unsigned issue
                int v = buffer[bpos];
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
            if (lo == null) {
                return;
            }
            lo.close();
            lo = null;
            buffer = null;

            // Commits only a transaction this stream began that the connection still reports as
            // open.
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

    public synchronized void mark(int readLimit) {
        try {
            if (lo == null || lo.getFd() == -1)
                return;

            // The server counts characters, so the mark is the character offset where the buffered
            // chunk starts and the bytes of it already read; it is ignored silently when no
            // handle is open.
            mpos = lo.tell() - (buffer == null ? 0 : (int) conn.getEncoding().decode(buffer).codePoints().count());
            mskip = buffer == null ? 0 : bpos;
        } catch (SQLException s) {
            /* mark(int) cannot run checkState() */
            ;
        }
    }

    public synchronized void reset() throws IOException {
        try {
            if (lo == null || lo.getFd() == -1)
                throw new IOException("The InputStream has been closed");

            lo.seek(mpos);
            // A second read is needed only when the mark fell inside a chunk; with mskip 0 the
            // buffer is dropped and the next read fetches from mpos.
            buffer = mskip > 0 ? lo.read(bsize) : null;
            bpos = mskip;
        } catch (SQLException s) {
            throw new IOException(s.toString());
        }
    }


    public boolean markSupported() {
        return true;
    }

    protected void checkState() throws SQLException {
        synchronized (conn) {
            if (lo == null || lo.getFd() == -1) {
                if(!conn.getIsBegin()) {
                    conn.execSQL("begin;");
                    beginBySelf = true;
                }
                // Opens a character handle, so reads go through the CLOB functions.
                lo = largeObjectManager.openCharLargeObject(oid, isDBLink);
            }
        }
    }

}
