/*
 * Presents a character large object as a Reader. Each refill reads up to bsize bytes through the
 * handle, decodes them with the given charset into a String, and characters are then copied out
 * one at a time. checkState opens the handle lazily and begins a transaction when none is active,
 * and close commits only a transaction that this reader began. reset seeks to the offset saved by
 * mark and drops the decoded text, so the next read decodes afresh.
 */
package com.mirozo.largeobject;

import com.mirozo.jdbc2.AbstractJdbc2Connection;
import com.mirozo.util.Oid;

import java.io.IOException;
import java.io.Reader;
import java.sql.SQLException;

public class ClobReader extends Reader {
    private CharLargeObject lo;
    /**
     * Decoded text of the last chunk; null before the first read and after reset.
     */
    private String cbuffer;
    private int cpos;
    private int bsize;
    private int mpos = 0;
    /**
     * Charset name passed to new String; an unknown name makes that constructor throw
     * UnsupportedEncodingException, which is an IOException.
     */
    private String encoding;
    private AbstractJdbc2Connection conn;
    private Oid oid;
    private LargeObjectManager largeObjectManager;
    private boolean beginBySelf = false;
    private boolean isDBLink = false;

    public ClobReader(CharLargeObject lo, String encoding, AbstractJdbc2Connection conn, Oid oid) throws SQLException {
        this(lo, conn.getLoBuffer(), encoding, conn, oid);
    }
    
    public ClobReader(CharLargeObject lo, String encoding, AbstractJdbc2Connection conn, Oid oid, boolean isDBLink) throws SQLException {
        this(lo, conn.getLoBuffer(), encoding, conn, oid, isDBLink);
    }
    
	public ClobReader(CharLargeObject lo, int bsize, String encoding, AbstractJdbc2Connection conn, Oid oid, boolean isDBLink) throws SQLException {
		this(lo, conn.getLoBuffer(), encoding, conn, oid);
		this.isDBLink = isDBLink; 
	}

    public ClobReader(CharLargeObject lo, int bsize, String encoding, AbstractJdbc2Connection conn, Oid oid) throws SQLException {
        this.lo = lo;
        this.cbuffer = null;
        this.cpos = 0;
        this.bsize = bsize;
        this.encoding = encoding;
        this.conn = conn;
        this.oid = oid;
        synchronized (conn) {
        		largeObjectManager = conn.getLargeObjectAPI();
        }
    }

    public int read(char[] cText, int off, int len) throws IOException {
        try {
            if (cText == null) {
                throw new NullPointerException();
            } else if ((off < 0) || (off + len > cText.length) || (len < 0)) {
                throw new IndexOutOfBoundsException();
            } else if (len == 0) {
                return 0;
            }
            // Copies one character per pass and refills when the text is used up, until len
            // characters are copied or a refill decodes to an empty string.
            int totalCount = 0;
            while (totalCount < len) {
                if (cbuffer == null || cpos >= cbuffer.length()) {
                    checkState();
                    cbuffer = new String(lo.read(bsize), encoding);
                    cpos = 0;
                }
                // An empty chunk means end of data: the call returns -1 when it copied nothing,
                // otherwise the partial count; e.g. len 10 with 4 characters left returns 4, and
                // the next call returns -1.
                if (cbuffer == null || cbuffer.length() == 0) {
                    if (totalCount == 0) {
                        return -1;
                    }
                    return totalCount;
                } else {
                    cText[off + totalCount] = cbuffer.charAt(cpos);
                    cpos++;
                    totalCount++;
                }
            }
            return len;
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

            // Commits only a transaction this reader began that the connection still reports as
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

    public synchronized void mark(int readLimit) throws IOException {
        try {
            if (lo == null || lo.getFd() == -1)
                return;

            // The mark stores the server's character offset of the next character the caller reads.
            mpos = lo.tell() - (cbuffer == null ? 0 : cbuffer.codePointCount(cpos, cbuffer.length()));
        } catch (SQLException s) {
            /* mark(int) cannot run checkState() */
            ;
        }
    }

    public synchronized void reset() throws IOException {
        try {
            if (lo == null || lo.getFd() == -1)
                throw new IOException("The Reader has been closed");

            lo.seek(mpos);
            // Dropping the decoded text forces the next read to fetch from mpos.
            cbuffer = null;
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
            	// Opens a character handle, so reads decode bytes returned by CLOB_READ.
            	lo = largeObjectManager.openCharLargeObject(oid, isDBLink);
            }
        }
    }
}
