/*
 * Implements the statement, prepared-statement and callable-statement behaviour the driver's
 * statements share. SQL text is split at unquoted '?' marks into m_sqlFragments, and each setter
 * goes through bind to store a value, or its quoted literal text, plus a server type name in the
 * parallel arrays m_binds, m_binds_isSet and m_bindTypes. execute chooses the text to send: the
 * plain fragments, a PREPARE/EXECUTE pair or a DECLARE/FETCH cursor. It hands fragments and values
 * to QueryExecutor, inside an implicit savepoint when the connection asks for one, and keeps the
 * returned chain of results in result. For "{call ...}" text, modifyJdbcCall resolves the routine
 * name and whether it returns a value, and the getters then read OUT values either from callResult
 * (functions) or from each Parameter's parValue (procedures). Batches, large-object setters and
 * the escape rewriter in replaceProcessing all work on these same fields, and sbuf is shared, so
 * code that fills it synchronizes on it first.
 */
package com.mirozo.jdbc2;

import com.mirozo.Driver;
import com.mirozo.KBRefCursorResultSet;
import com.mirozo.core.BaseConnection;
import com.mirozo.core.BaseResultSet;
import com.mirozo.core.BaseStatement;
import com.mirozo.core.Field;
import com.mirozo.core.QueryExecutor;
import com.mirozo.largeobject.BlobOutputStream;
import com.mirozo.largeobject.CharLargeObject;
import com.mirozo.largeobject.ClobOutputStream;
import com.mirozo.largeobject.ClobWriter;
import com.mirozo.largeobject.LargeObject;
import com.mirozo.largeobject.LargeObjectManager;
import com.mirozo.util.KBTypeInfo;
import com.mirozo.util.KBbytea;
import com.mirozo.util.KSQLException;
import com.mirozo.util.Oid;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.io.StringReader;
import java.math.BigDecimal;
import java.sql.Blob;
import java.sql.CallableStatement;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.Ref;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.Statement;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.Vector;

public abstract class AbstractJdbc2Statement implements BaseStatement{

	/**
	 * Queued entries. Each is an Object[4] holding SQL fragments, bind values, set flags and bind
	 * type names, in that order, and executeBatch loads them back into the matching statement
	 * fields. Stays null until the first addBatch.
	 */
	protected Vector batch = null;
	protected AbstractJdbc2Connection connection;
	/**
	 * Head of a chain of warnings; addWarning appends to it through setNextWarning, and
	 * clearWarnings drops the whole chain.
	 */
	protected SQLWarning warnings = null;
	protected int maxrows = 0;
	protected int timeout = 0;
	/**
	 * Set by close; finalize calls close only while this is still false.
	 */
	protected boolean isClosed = false;
	/**
	 * When true, replaceProcessing rewrites JDBC escape braces before the text is parsed or sent.
	 * Both constructors copy the connection's setting, and setEscapeProcessing changes it later.
	 */
	protected boolean replaceProcessingEnabled;
	/**
	 * Head of the result chain from the last execution. getMoreResults and executeQuery walk it
	 * through getNext, and the procedure OUT getters read values from it.
	 */
	public BaseResultSet result = null;
	public int numInternalKeys = 0;
	protected int maxFieldSize = 0;
	/**
	 * The one-argument constructor sets TYPE_SCROLL_INSENSITIVE; the SQL constructor keeps this
	 * field default.
	 */
	protected int resultsettype = ResultSet.TYPE_FORWARD_ONLY;
	protected int concurrency = ResultSet.CONCUR_READ_ONLY;
	/**
	 * Rows per cursor fetch. A value above zero, with autocommit off, turns a single select into a
	 * DECLARE/FETCH pair in getQueryFragments.
	 */
	protected int fetchSize;
	protected int fetchDirection = ResultSet.FETCH_FORWARD;
	/**
	 * Scanner states of replaceProcessing. IN_STRING and BACKSLASH track string literals, so
	 * braces inside them are copied unchanged.
	 */
	private static final short IN_SQLCODE = 0;
	private static final short IN_STRING = 1;
	private static final short BACKSLASH = 2;
	private static final short ESC_TIMEDATE = 3;
	private static final short ESC_FUNCTION = 4;
	private static final short ESC_OUTJOIN = 5;
	private static final short ESCAPE =6;
	
	/**
	 * Shared scratch buffer for toString, setString, setTimestamp and transformToServerPrepare.
	 * Each use synchronizes on it and starts with setLength(0), so text from one call never mixes
	 * into another.
	 */
	protected StringBuffer sbuf = new StringBuffer(32);
	/**
	 * SQL split at each unquoted '?'. Empty text before a '?' adds no fragment, so "?call f(?,?)"
	 * gives "call f(", "," and ")": two bind slots and no slot for the leading mark.
	 */
	protected String m_sqlFragments[];
	/**
	 * Copy of the fragments as first parsed, taken at the end of parseSqlStmt and cleared along
	 * with the server statement name.
	 */
	protected String m_origSqlFragments[];
	/**
	 * EXECUTE form built by transformToServerPrepare. It is returned for every execution after the
	 * first while m_statementName stays set.
	 */
	protected String m_executeSqlFragments[];
	/**
	 * Parallel arrays with one slot per bind position, each of length fragments minus one: the
	 * value or literal text, whether it was set, and the server type name.
	 */
	protected Object m_binds[] = new Object[0];
	protected boolean m_binds_isSet[] = new boolean[0];
	protected String m_bindTypes[] = new String[0];
	/**
	 * Name of the server-side prepared statement. Null means the next server-prepared execution
	 * sends PREPARE again.
	 */
	protected String m_statementName = null;
	/**
	 * Whether getQueryFragments may rewrite a single DML statement into the PREPARE/EXECUTE form.
	 */
	protected boolean m_useServerPrepare = false;
	/**
	 * Cursor name of the last DECLARE made by transformToCursorFetch, or one set through
	 * setCursorName.
	 */
	protected String m_cursorName = null;
    private static final String JDBC_SYNTAX = "{[? =] call <some_function> ([? [,?]*]) }";
    private static final String RESULT_ALIAS = "result";
    /**
     * The brace-wrapped call text as the caller gave it, saved by modifyJdbcCall.
     */
    private String originalSql = "";
    /**
     * Set by modifyJdbcCall when the catalog reports a return-value column for the called routine.
     * execute then keeps the whole result in callResult, and the getters read from there.
     */
    public boolean isFunction = false;
    protected int functionReturnType;
    /**
     * The registered return type, with CHAR and LONGVARCHAR folded to VARCHAR and FLOAT to REAL.
     * The two-type checkIndex compares a getter's type with it.
     */
    protected int testReturn;
    /**
     * Result of the last function call. The function getters read it at the column that
     * pmd.getLocation gives for the parameter index.
     */
    protected BaseResultSet callResult;
    /** Index into parameters of the OUT value read last, for wasNull. */
    protected int lastRead = -1;
    /**
     * True for a recognised call with no return-value column. execute then copies OUT columns into
     * parameters.
     */
    public boolean isProcedure = false;
    /**
     * Routine name as written, quotes kept, and rebuilt by the name parsing in modifyJdbcCall and
     * setSchema.
     */
    public String proname = null;
    /**
     * Routine name in catalog form: unquoted names uppercased, quoted ones stripped of their
     * quotes, with a package prefix joined by a dot when there is one.
     */
    public String proname1 = null;
    public String schname = null;
    /**
     * Schema, then the package when the name has three parts, both in catalog form.
     */
    public String[] schemaAndpackage = null;
    /**
     * Per-parameter descriptions from ParameterMetaData. A 1-based JDBC index maps into this array
     * through pmd.getParIndex.
     */
    public Parameter parameters[] = null;
    /**
     * Parameter metadata built in the SQL constructor. bind, checkIndex and the function getters
     * use it to map indexes to routine parameters and result columns.
     */
    protected ParameterMetaData pmd = null;
    /**
     * Cached result metadata, stored through setResultSetMetaData; getMetaData returns it as soon
     * as it is set.
     */
    protected ResultSetMetaData rmd = null;
    /**
     * Target table of an "insert into" statement as found by extractTableName, or null.
     * parseSqlStmt checks it against the connection's generated-key set.
     */
    protected String insertTableName;
    /**
     * Schema part of the insert target, set only when the table name was qualified and unquoted.
     */
    protected String insertSchemaName;
    private static final String SYS_INTEGER = "integer";
    private static final String SYS_INT2 = "int2";
    private static final String SYS_INT8 = "int8";
    private static final String SYS_NUMERIC = "numeric";
    private static final String SYS_FLOAT = "float";
    private static final String SYS_DOUBLE = "float8";
    private static final String SYS_BOOLEAN = "boolean";
    private static final String SYS_DATE = "date";
    private static final String SYS_TIME = "timetz";
    protected static final String SYS_TIMESTAMPTZ = "timestamptz";
    private static final String SYS_BYTEA = "bytea";
    private static final String SYS_BIT = "BIT";
    private static final String SYS_VARBIT = "BIT VARYING";
    private static final String SYS_BLOB = "BLOB";
    private static final String SYS_CLOB = "CLOB";
    private static final String SYS_SQLXML = "SQLXML";
    /**
     * Set true by executeQuery(String).
     */
    public boolean withoutModification;
    protected static final String SYS_TEXT = "text";
    /**
     * OID of the large object written last by a LOB setter. It starts as OID -1 until one is
     * written.
     */
    protected Oid UpdatedOrInsertedLargeObjOID = null;
    /**
     * Cleared by modifyJdbcCall when the call text has no braces. Such calls may read only index 1
     * of a function and may not set non-IN parameters.
     */
    public boolean isEscape = true;
    /**
     * Counter handed out by incPortalID, starting at 1.
     */
    private int uniquePortalID = 1;
    /**
     * Stays true only while every entry came from addBatch(). One plain-SQL entry forces
     * executeBatch onto its per-entry path.
     */
    private boolean batchBind = true;
    /**
     * True when the brace call text starts with '?', the "? = call" form. bind then shifts every
     * index down by one, because the return mark has no bind slot.
     */
    protected boolean funcWithStart = true;
    /**
     * Static, so it is shared by all statements: each registered REFCURSOR gets a distinct name
     * within the JVM.
     */
    protected static int cursorIndex = 1;

    /**
     * Plain statement without SQL. Nothing is parsed, so m_sqlFragments, parameters and pmd stay
     * null until an execute(String)-style method supplies text.
     */
    public AbstractJdbc2Statement(AbstractJdbc2Connection connection){
    
		this.connection = connection;
		replaceProcessingEnabled = this.connection.getEscape();
		resultsettype = ResultSet.TYPE_SCROLL_INSENSITIVE;
		concurrency = ResultSet.CONCUR_READ_ONLY;
		fetchSize = this.connection.getFetchSize();
		UpdatedOrInsertedLargeObjOID = new Oid(-1L, this.connection.getOidBytes());
    }

    /**
     * Prepared or callable statement. The text is parsed once here, the parameter metadata is
     * sized from the bind arrays, and for routine calls the metadata is also given the raw SQL.
     */
    public AbstractJdbc2Statement(AbstractJdbc2Connection connection, String sql)
        throws SQLException
    {
        this.connection = connection;
        fetchSize = connection.getFetchSize();
        replaceProcessingEnabled = connection.getEscape();
        parseSqlStmt(sql);
        // Must follow parseSqlStmt, because getParameterMetaData1 sizes itself from m_binds.
        pmd = getParameterMetaData1();
        parameters = pmd.getParameter();
        UpdatedOrInsertedLargeObjOID = new Oid(-1L, connection.getOidBytes());
        if(isFunction || isProcedure)
        {
            pmd.initMapPlaceholderToParameter(sql);
            pmd.setParpos();
            pmd.setParAllocation();
            // a function call must start with its return value placeholder
            if(isFunction && parameters != null && parameters.length != 0 && parameters[0].parIOType != DatabaseMetaData.procedureColumnReturn)
                throw new KSQLException("kingbase.call.noreturntype");
        }
    }

    /**
     * Factory for result objects, supplied by the concrete class. getMetaData uses it to build an
     * empty result that carries only fields.
     */
    public abstract BaseResultSet createResultSet(Field fields[], Vector tuples, String status, int updateCount, long insertOID, boolean binaryCursor)
        throws SQLException;
    /**
     * Factory for a result set over a named server cursor, used by getObject for REFCURSOR
     * parameters.
     */
    public abstract KBRefCursorResultSet createRefCursorResultSet(String cursorName) throws SQLException;
    /**
     * Runs the current fragments once and reports whether a row-returning result came back.
     * Function and procedure calls return true after their OUT values are stored. A failure clears
     * a first-time PREPARE name, undoes either the savepoint or the open transaction, and
     * rethrows.
     */
    public boolean execute() throws SQLException
    {
    	ResultSet tempRS;
        // The previous row set is closed first, so its resources do not outlive the new execution.
        if(result != null)
        {
            tempRS = getResultSet();
            if(tempRS != null)
                tempRS.close();
        }
        // Chosen before any SQL is sent: the cursor form, the PREPARE/EXECUTE form, or the
        // fragments as they are.
        String s[] = getQueryFragments();
        try
        {
            // At rollback level 1 inside an open transaction, the statement runs under its own
            // savepoint, so a failure undoes only this statement and the transaction stays usable.
            if(connection.getRollbackLevel() == 1 && connection.getIsBegin())
            {
                connection.execSQL("SAVEPOINT JDBC_IMPLICIT_SAVEPOINT");
                connection.setHasSavepoint(true);
            }
            result = QueryExecutor.execute(s, m_binds, m_binds_isSet, this);
            // The savepoint is released right after success, so savepoints do not pile up across
            // statements.
            if(connection.hasSavepoint())
            {
                connection.execSQL("RELEASE SAVEPOINT JDBC_IMPLICIT_SAVEPOINT");
                connection.setHasSavepoint(false);
            }
            // A transaction that a large-object setter began under autocommit ends with the statement.
            if(connection.getBeginByLob())
            {
                connection.setBeginByLob(false);
                if(connection.getAutoCommit())
                    connection.execSQL("commit");
            }
        }
        catch(SQLException sqlexception)
        {
            // a first execution that failed may not have run its PREPARE: the next one prepares anew
            if(s[0].startsWith("PREPARE "))
                m_statementName = null;
            // Inside a transaction, a failure rolls back to the savepoint when one was set, else
            // rolls back the whole transaction. Outside a transaction nothing is undone.
            if(connection.getIsBegin())
            {
                if(connection.hasSavepoint())
                {
                    connection.execSQL("ROLLBACK TO SAVEPOINT JDBC_IMPLICIT_SAVEPOINT");
                    connection.execSQL("RELEASE SAVEPOINT JDBC_IMPLICIT_SAVEPOINT");
                    connection.setHasSavepoint(false);
                } else
                {
                    connection.execSQL("ROLLBACK");
                }
            }
            throw sqlexception;
        }
        result.setStatement(this);
        if(isFunction)
        {
            // The whole result is kept as callResult and the getters read OUT columns from it, so
            // true is returned even for a void function.
            callResult = result;
            return true;
        }
        if(isProcedure)
        {
            // Each OUT parameter with a result column (parLocation 0 or above) gets its value
            // copied. parLocation is 0-based and getObject is 1-based, hence the + 1.
            int i = parameters.length;
            for(int k = 0; k < i; k++)
                if(parameters[k].parLocation >= 0)
                    parameters[k].parValue = result.getObject(parameters[k].parLocation + 1);

            return true;
        } else
        {
            // Void results and update counts give false.
            return result != null && result.reallyResultSetExceptVoid();
        }
    }

    /**
     * Queues plain SQL as a one-fragment entry with empty bind arrays, the same layout addBatch()
     * uses. It clears batchBind, so executeBatch then runs the entries one at a time.
     */
    public void addBatch(String s) throws SQLException
    {
        Driver.debug("call the method addBatch(String p_sql)\nSQL : " + s + "\n", false);
        if(batch == null)
            batch = new Vector();
        Object tempO[] = {
            new String[] {
                s
            }, new Object[0], new boolean[0], new String[0]
        };
        batch.addElement(tempO);
        batchBind = false;
    }

    public void clearBatch() throws SQLException
    {
        batch = null;
    }

    /**
     * Runs every queued entry and returns one count per entry. Entries go either as one
     * extended-protocol batch or one by one through executeUpdate. Either way the batch is emptied
     * and the statement's own arrays are restored.
     */
    public int[] executeBatch() throws SQLException
    {
    	Object tempO[];
        Driver.debug("call the method executeBatch()\n", false);
        if(batch != null && batch.size() > 0)
        {
            Object objects[] = (Object[])batch.firstElement();
            // The first word of the first entry decides the DML check. For a "PREPARE name AS ..."
            // entry, the word after "AS" in fragment 0 is used: "PREPARE s AS insert into t ..."
            // gives "insert".
            String keyword = (new StringTokenizer(((String[])objects[0])[0])).nextToken();
            if(keyword.equals("PREPARE"))
                keyword = (new StringTokenizer(m_sqlFragments[0].substring(m_sqlFragments[0].indexOf("AS") + 2).trim())).nextToken();
            // When the connection refuses DML for an insert, update or delete batch, null is
            // returned. Nothing is executed and the batch is left as it is.
            if((keyword.equalsIgnoreCase("insert") || keyword.equalsIgnoreCase("delete") || keyword.equalsIgnoreCase("update")) && !connection.executeDML())
                return null;
        }
        if(batch == null)
            batch = new Vector();
        int size = batch.size();
        int counts[] = new int[size];
        int i = 0;
        String savedFragments[] = m_sqlFragments;
        Object savedBinds[] = m_binds;
        boolean savedIsSet[] = m_binds_isSet;
        String savedBindTypes[] = m_bindTypes;
        try
        {
            // One round trip for the whole batch needs all of these: protocol 30300 or later, only
            // addBatch() entries, the extended protocol, server prepare and prepared-statement
            // execution.
            if(connection.getKBProtocolVersion() >= 30300 && batchBind && connection.isExtendedProtocol() && connection.getIsUseServerPrepare() && connection.getExecutePreparedStatement())
            {
                if(batch != null && batch.size() > 0)
                    counts = executeExtendedBatch(batch);
            } else
            {
                // Each entry's arrays are loaded into the statement's own fields, because
                // executeUpdate works on those fields. The saved arrays are put back in finally,
                // also when an entry fails.
                for(i = 0; i < size; i++)
                {
                    tempO = (Object[])batch.elementAt(i);
                    m_sqlFragments = (String[])tempO[0];
                    m_binds = (Object[])tempO[1];
                    m_binds_isSet = (boolean[])tempO[2];
                    m_bindTypes = (String[])tempO[3];
                    counts[i] = executeUpdate();
                }

            }
        }
        catch(SQLException sqlexception)
        {
            // i entries completed before the failure, so their counts are returned: a failure in
            // the third entry gives counts[0] and counts[1]. On the extended path i stays 0 and
            // the array is empty.
            int intResult[] = new int[i];
            System.arraycopy(counts, 0, intResult, 0, i);
            KBatchUpdateException kbauexception = new KBatchUpdateException("kingbase.stat.batch.error", new Integer(i), sqlexception.getMessage(), intResult);
            kbauexception.setNextException(sqlexception);
            throw kbauexception;
        }
        finally
        {
            m_sqlFragments = savedFragments;
            m_binds = savedBinds;
            m_binds_isSet = savedIsSet;
            m_bindTypes = savedBindTypes;
            // Runs on success and on failure alike, so a failed batch is not run again by the next
            // call.
            batch.removeAllElements();
        }
        return counts;
    }

    /**
     * Sends all entries through QueryExecutor.executeBatch under the same savepoint handling as
     * execute, then derives the update counts from the single result it gets back.
     */
    private int[] executeExtendedBatch(Vector vector)
        throws SQLException
    {
        Driver.debug("call the method executeExtendedBatch(Vector batch)\n", false);
        try
        {
            if(connection.getRollbackLevel() == 1 && connection.getIsBegin())
            {
                connection.execSQL("SAVEPOINT JDBC_IMPLICIT_SAVEPOINT");
                connection.setHasSavepoint(true);
            }
            result = QueryExecutor.executeBatch(vector, this);
            if(connection.hasSavepoint())
            {
                connection.execSQL("RELEASE SAVEPOINT JDBC_IMPLICIT_SAVEPOINT");
                connection.setHasSavepoint(false);
            }
        }
        catch(Exception exception)
        {
            if(connection.getIsBegin())
            {
                if(connection.hasSavepoint())
                {
                    connection.execSQL("ROLLBACK TO SAVEPOINT JDBC_IMPLICIT_SAVEPOINT");
                    connection.execSQL("RELEASE SAVEPOINT JDBC_IMPLICIT_SAVEPOINT");
                    connection.setHasSavepoint(false);
                } else
                {
                    connection.execSQL("ROLLBACK");
                }
            }
            // A cursor name held by this statement is cleared on failure.
            if(m_cursorName != null)
                setCursorName(null);
            // Exceptions other than SQLException are rethrown as SQLException carrying only the
            // message.
            if(exception instanceof SQLException)
                throw (SQLException)exception;
            else
                throw new SQLException(exception.getMessage());
        }
        int updateCounts[] = new int[vector.size()];
        if(isProcedure)
            updateCounts[0] = 0;
        // Returning rows is an error unless generated-key optimization is on, where inserts return
        // ctid and xmin.
        if(!connection.isGeneratedKeyOptimize() && result.reallyResultSetExceptVoid())
            throw new KSQLException("kingbase.stat.result");
        // A one-entry batch reports its real count. Longer batches report 1 per entry for a single
        // insert and SUCCESS_NO_INFO (-2) otherwise, since no per-entry count is read from result.
        if(updateCounts.length == 1)
        {
            updateCounts[0] = getUpdateCount();
        }else
        {
            boolean singleInsert = isSingleInsert();
            for(int i = 0; i < updateCounts.length; i++)
            {
                updateCounts[i] = singleInsert ? 1 : Statement.SUCCESS_NO_INFO;
                Driver.debug("updateCount : " + (singleInsert ? "1" : "-2") + "\n", false);
            }

        }
        return updateCounts;
    }

    public void cancel() throws SQLException
    {
        connection.cancelQuery();
    }

    public int getFetchDirection() throws SQLException
    {
        return fetchDirection;
    }

    public int getFetchSize() throws SQLException
    {
        return fetchSize;
    }

    public int getResultSetConcurrency() throws SQLException
    {
        return concurrency;
    }

    public int getResultSetType() throws SQLException
    {
        return resultsettype;
    }

    /**
     * Any of the three valid constants is accepted but stored as FETCH_FORWARD, so
     * getFetchDirection always reports forward.
     */
    public void setFetchDirection(int i) throws SQLException
    {
        if(i == ResultSet.FETCH_FORWARD || i == ResultSet.FETCH_REVERSE || i == ResultSet.FETCH_UNKNOWN)
            fetchDirection = ResultSet.FETCH_FORWARD;
        else
            throw new KSQLException("kingbase.stat.Illegalconstant");
    }

    /**
     * Zero is allowed and turns cursor fetching off in getQueryFragments; only negative sizes
     * throw.
     */
    public void setFetchSize(int i) throws SQLException
    {
        if(i >= 0)
            fetchSize = i;
        else
            throw new SQLException("fetchSize munst be more then zero");
    }

    public void setResultSetConcurrency(int i) throws SQLException
    {
        if(i == ResultSet.CONCUR_READ_ONLY || i == ResultSet.CONCUR_UPDATABLE)
            concurrency = i;
        else
            throw new KSQLException("kingbase.stat.Illegalconstant");
    }

    /**
     * FORWARD_ONLY and SCROLL_INSENSITIVE are stored as given. SCROLL_SENSITIVE is stored as
     * SCROLL_INSENSITIVE, and anything else throws.
     */
    public void setResultSetType(int i) throws SQLException
    {
        if(i == ResultSet.TYPE_FORWARD_ONLY || i == ResultSet.TYPE_SCROLL_INSENSITIVE)
        {
            resultsettype = i;
            return;
        }
        if(i != ResultSet.TYPE_SCROLL_SENSITIVE)
        {
            throw new KSQLException("kingbase.stat.Illegalconstant");
        } else
        {
            resultsettype = ResultSet.TYPE_SCROLL_INSENSITIVE;
            return;
        }
    }

    /**
     * Snapshots the current SQL and bind arrays into a new entry. The arrays are copied, so later
     * setters, clearParameters or new SQL do not change what was queued; the bound value objects
     * themselves are shared.
     */
    public void addBatch() throws SQLException
    {
        Driver.debug("call the method addBatch() \n", false);
        if(batch == null)
            batch = new Vector();
        String fragments[] = null;
        // A statement with no SQL queues null fragments.
        if(m_sqlFragments != null)
        {
            fragments = new String[m_sqlFragments.length];
            System.arraycopy(m_sqlFragments, 0, fragments, 0, m_sqlFragments.length);
        }
        Object binds[] = new Object[m_binds.length];
        System.arraycopy(m_binds, 0, binds, 0, m_binds.length);
        String bindTypes[] = new String[m_bindTypes.length];
        System.arraycopy(m_bindTypes, 0, bindTypes, 0, m_bindTypes.length);
        boolean isSet[] = new boolean[m_binds_isSet.length];
        System.arraycopy(m_binds_isSet, 0, isSet, 0, m_binds_isSet.length);
        Object tempO[] = {
            fragments, binds, isSet, bindTypes
        };
        batch.addElement(tempO);
    }

    /**
     * Describes the columns the statement would return. It tries in order: the cached rmd, the
     * extended protocol's parse, the open result set, and a text reading of a plain select over
     * one table. Otherwise it returns null.
     */
    public ResultSetMetaData getMetaData()
        throws SQLException
    {
    	ResultSet tempRS;
        if(rmd != null)
            return rmd;
        if(connection.isExtendedProtocol())
        {
            // Whatever rmd holds after parseForMetaData runs is returned, and that may still be
            // null.
            QueryExecutor.parseForMetaData(m_sqlFragments, m_binds, m_binds_isSet, this);
            return rmd;
        }
        tempRS = getResultSet();
        if(tempRS != null)
        {
            return tempRS.getMetaData();
        }
        // The text fallback reads a plain select or the "PREPARE name AS select ..." form, of which
        // it keeps what follows "AS " (three characters). "PREPARE s AS select a FROM t" becomes
        // "select a FROM t". Only "select" in all lower or all upper case is recognised.
        String selectSql = m_sqlFragments[0].trim();
        if(selectSql.startsWith("PREPARE "))
            selectSql = selectSql.substring(selectSql.indexOf("AS") + 3, selectSql.length());
        if(selectSql.startsWith("select") || selectSql.startsWith("SELECT"))
        {
            // Uppercase FROM is tried first, then lowercase; mixed-case "From" is not found, and
            // the method then returns null.
            int fromIndex = selectSql.indexOf("FROM");
            if(fromIndex <= 0)
                fromIndex = selectSql.indexOf("from");
            if(fromIndex > 0)
            {
                // The table is the first token after a "from" token that does not start with a
                // quote, uppercased for the catalog. Tokens split on whitespace only, so "FROM t
                // WHERE" gives "T".
                String tableName = null;
                StringTokenizer sTk2 = new StringTokenizer(selectSql);
                while(sTk2.hasMoreTokens())
                    if(sTk2.nextToken().equalsIgnoreCase("from"))
                    {
                        tableName = sTk2.nextToken();
                        if(!tableName.startsWith("'"))
                        {
                            tableName = tableName.toUpperCase();
                            break;
                        }
                    }

                // Column names are the tokens separated by whitespace or commas between "select"
                // (6 characters) and FROM.
                StringTokenizer sTk1 = new StringTokenizer(selectSql.substring(6, fromIndex), " \t\n\r\f,");
                String colnames[] = new String[sTk1.countTokens()];
                int k = 0;
                for(; sTk1.hasMoreTokens(); k++)
                    colnames[k] = sTk1.nextToken();

                Field fields[] = null;
                DatabaseMetaData meta = connection.getMetaData();
                ResultSet resultTemp;
                // "*" expands to every column of the table. getColumns columns 4, 25 and 7 are
                // COLUMN_NAME, COLUMN_DBTYPE (the server type oid) and COLUMN_SIZE.
                if(colnames.length == 1 && colnames[0].trim().equals("*"))
                {
                    resultTemp = meta.getColumns(null, null, tableName, "%");
                    AbstractJdbc2ResultSet resultTemp2 = (AbstractJdbc2ResultSet)resultTemp;
                    fields = new Field[resultTemp2.getTupleCount()];
                    for(int i = 0; resultTemp.next(); i++)
                    {
                        fields[i] = new Field(connection, resultTemp.getString(4), resultTemp2.getOid(25), resultTemp.getInt(7));
                    }

                } else
                {
                    fields = new Field[colnames.length];
                    for(int i = 0; i < colnames.length; i++)
                    {
                        colnames[i] = colnames[i].trim();
                        // Unquoted column names are uppercased to match the catalog. A column with
                        // no catalog row leaves a null Field in its slot.
                        if(!colnames[i].startsWith("'"))
                            colnames[i] = colnames[i].toUpperCase();
                        resultTemp = meta.getColumns(null, null, tableName, colnames[i]);
                        if(resultTemp.next())
                            fields[i] = new Field(connection, colnames[i], ((AbstractJdbc2ResultSet)resultTemp).getOid(25), resultTemp.getInt(7));
                    }
                }
                // An empty result built from these fields supplies the metadata; no query is run
                // for it.
                return createResultSet(fields, new Vector(), "OK", 1, 0L, false).getMetaData();
            }
        }
        return null;
    }

    public void setArray(int i, java.sql.Array x)
        throws SQLException
    {
        // The array's toString text is bound as a string parameter.
        setString(i, x.toString());
    }

    /**
     * Copies the Blob into a new large object in 8 KB chunks and binds the object's OID. Outside a
     * transaction it issues begin and marks the connection, so execute commits after the statement
     * when autocommit is on.
     */
    public synchronized void setBlob(int parameterIndex, Blob blobValue)
        throws SQLException
    {
        if(!connection.getIsBegin())
        {
            connection.execSQL("begin;");
            connection.setBeginByLob(true);
        }
        LargeObjectManager lOManager = connection.getLargeObjectAPI();
        Oid oid = lOManager.create();
        LargeObject lOBJ = lOManager.openLargeObject(oid, false);
        try
        {
            OutputStream los = new BlobOutputStream(lOBJ, connection, oid);
            byte buf[] = new byte[8192];
            InputStream is = blobValue.getBinaryStream();
            for(int bytesWritten = -1; (bytesWritten = is.read(buf)) != -1;)
                los.write(buf, 0, bytesWritten);

            los.flush();
            los.close();
            is.close();
        }
        catch(IOException ioexception)
        {
            // Read or write failures surface as one generic driver error without the original
            // message.
            throw new KSQLException("kingbase.unusual");
        }
        // The OID, not the data, is the value the statement carries.
        setOid(parameterIndex, oid);
        UpdatedOrInsertedLargeObjOID = oid;
    }

    /**
     * Writes up to length characters from reader into a new character large object in the
     * connection's encoding, then binds its OID. Reading stops at end of stream or after length
     * characters: "abcdef" with length 3 stores "abc".
     */
    public void setCharacterStream(int i, Reader reader, int length)
        throws SQLException
    {
        if(!connection.getIsBegin())
        {
            connection.execSQL("begin");
            connection.setBeginByLob(true);
        }
        LargeObjectManager lOManager = connection.getLargeObjectAPI();
        Oid oid = lOManager.create_clob();
        CharLargeObject lOBJ = lOManager.openCharLargeObject(oid, false);
        try
        {
            ClobWriter los = new ClobWriter(lOBJ, connection.getEncoding().name(), connection, oid);
            int read;
            int n = 0;
            for(read = reader.read(); read > -1 && n < length; n++)
            {
                los.write(read);
                read = reader.read();
            }

            los.close();
            UpdatedOrInsertedLargeObjOID = oid;
            setOid(i, oid);
        }
        catch(Exception e)
        {
            // Any failure, I/O included, becomes an SQLException with the same message.
            throw new SQLException(e.getMessage());
        }
    }

    /**
     * Character counterpart of setBlob: 8 KB chunks from the Clob's reader go into a new character
     * large object, which is bound by OID.
     */
    public synchronized void setClob(int parameterIndex, Clob clobValue)
        throws SQLException
    {
        // Needs database version 40100 or later; older servers get a not-implemented error.
        if(connection.getDatabaseVersion() < 40100)
            throw Driver.notImplemented();
        if(!connection.getIsBegin())
        {
            connection.execSQL("begin");
            connection.setBeginByLob(true);
        }
        LargeObjectManager lOManager = connection.getLargeObjectAPI();
        Oid oid = lOManager.create_clob();
        CharLargeObject lOBJ = lOManager.openCharLargeObject(oid, false);
        try
        {
            ClobWriter los = new ClobWriter(lOBJ, connection.getEncoding().name(), connection, oid);
            Reader is = clobValue.getCharacterStream();
            char buf[] = new char[8192];
            for(int bytesWritten = -1; (bytesWritten = is.read(buf)) != -1;)
                los.write(buf, 0, bytesWritten);

            los.flush();
            los.close();
            is.close();
        }
        catch(IOException ioexception)
        {
            throw new KSQLException("kingbase.unusual");
        }
        setOid(parameterIndex, oid);
        UpdatedOrInsertedLargeObjOID = oid;
    }

    public void setNull(int paramIndex, int sqlType, String typeName)
        throws SQLException
    {
        // The type name is ignored; the server type comes from sqlType alone.
        setNull(paramIndex, sqlType);
    }

    public void setRef(int i, Ref x)
        throws SQLException
    {
        throw Driver.notImplemented();
    }

    /**
     * The date is written as it reads in cal's time zone.
     */
    public void setDate(int paramIndex, Date x, Calendar cal)
        throws SQLException
    {
        // Without a calendar, or for a null date, the plain overload applies: default time zone,
        // or a typed NULL.
        if(cal == null || x == null)
        {
            setDate(paramIndex, x);
        } else
        {
            // The pattern "yyyy-MM-dd G" adds the era, AD or BC in the English locale, so dates
            // before year 1 keep their era.
            SimpleDateFormat smDate = new SimpleDateFormat("yyyy-MM-dd G",Locale.ENGLISH);
            smDate.setTimeZone(cal.getTimeZone());
            bind(paramIndex, "'" + smDate.format(x) + "'", "date");
        }
    }

    /**
     * As with setDate, the time of day is the one in cal's time zone.
     */
    public void setTime(int paramIndex, Time x, Calendar cal)
        throws SQLException
    {
        if(cal == null || x == null)
        {
            setTime(paramIndex, x);
        } else
        {
            // Only hours, minutes and seconds are written and no offset is added, though the bound
            // type is timetz.
            SimpleDateFormat smTime = new SimpleDateFormat("HH:mm:ss");
            smTime.setTimeZone(cal.getTimeZone());
            bind(paramIndex, "'" + smTime.format(x) + "'", "timetz");
        }
    }

    public void setTimestamp(int paramIndex, Timestamp x, Calendar cal)
        throws SQLException
    {
        if(cal == null || x == null)
        {
            setTimestamp(paramIndex, x);
        } else
        {
            // The caller's Calendar is changed: its time is set to x and stays so after the call.
            cal.setTime(x);
            StringBuffer tsBuf = new StringBuffer();
            tsBuf.setLength(0);
            tsBuf.ensureCapacity(32);
            tsBuf.append("'");
            // MONTH is 0-based, hence + 1. The year is not zero-padded here, unlike in the
            // overload without a calendar.
            tsBuf.append(cal.get(Calendar.YEAR));
            tsBuf.append('-');
            int month = cal.get(Calendar.MONTH) + 1;
            if(month < 10)
                tsBuf.append('0');
            tsBuf.append(month);
            tsBuf.append('-');
            int day = cal.get(Calendar.DAY_OF_MONTH);
            if(day < 10)
                tsBuf.append('0');
            tsBuf.append(day);
            tsBuf.append(' ');
            int hour = cal.get(Calendar.HOUR_OF_DAY);
            if(hour < 10)
                tsBuf.append('0');
            tsBuf.append(hour);
            tsBuf.append(':');
            int minute = cal.get(Calendar.MINUTE);
            if(minute < 10)
                tsBuf.append('0');
            tsBuf.append(minute);
            tsBuf.append(':');
            int second = cal.get(Calendar.SECOND);
            if(second < 10)
                tsBuf.append('0');
            tsBuf.append(second);
            // Nanoseconds are right-aligned into nine digits and the first six kept as
            // microseconds: 1500000 ns becomes "001500000" and then "001500".
            char nanosStr[] = {
                '0', '0', '0', '0', '0', '0', '0', '0', '0'
            };
            char charsOfNanos[] = Integer.toString(x.getNanos()).toCharArray();
            System.arraycopy(charsOfNanos, 0, nanosStr, nanosStr.length - charsOfNanos.length, charsOfNanos.length);
            tsBuf.append('.');
            tsBuf.append(nanosStr, 0, 6);
            // Fields 15 and 16 are ZONE_OFFSET and DST_OFFSET. 0x36ee80 is 3,600,000 ms, one hour.
            // Integer division truncates toward zero: +19,800,000 ms gives
            // "+05:30", and -12,600,000 ms gives hour -3 and -30 minutes, printed "-03:30".
            // Whole-hour offsets get no minutes part, as in "+08".
            int offset = cal.get(Calendar.ZONE_OFFSET) + cal.get(Calendar.DST_OFFSET);
            int hourOffset = offset / 0x36ee80;
            if(hourOffset >= 0)
                tsBuf.append('+');
            else
                tsBuf.append('-');
            if(hourOffset > -10 && hourOffset < 10)
                tsBuf.append('0');
            if(hourOffset >= 0)
                tsBuf.append(hourOffset);
            else
                tsBuf.append(-hourOffset);
            int minuteOffset = offset - hourOffset * 0x36ee80;
            minuteOffset /= 60000;
            if(minuteOffset < 0)
                minuteOffset = -minuteOffset;
            if(minuteOffset != 0)
            {
                tsBuf.append(":");
                if(minuteOffset < 10)
                    tsBuf.append('0');
                tsBuf.append(minuteOffset);
            }
            tsBuf.append("'");
            bind(paramIndex, tsBuf.toString(), "timestamptz");
        }
    }

    public java.sql.Array getArray(int i)
        throws SQLException
    {
        throw Driver.notImplemented();
    }

    public Blob getBlob(int i)
        throws SQLException
    {
        throw Driver.notImplemented();
    }

    public Clob getClob(int i)
        throws SQLException
    {
        throw Driver.notImplemented();
    }

    public Object getObject(int i, Map map)
        throws SQLException
    {
        throw Driver.notImplemented();
    }

    public Ref getRef(int i)
        throws SQLException
    {
        throw Driver.notImplemented();
    }

    /**
     * Reads the value in cal's time zone, as ResultSet.getDate(int, Calendar) does.
     */
    public Date getDate(int paramIndex, Calendar cal)
        throws SQLException
    {
        // Function path: the getter's type is checked against the result column type, then the
        // value is read from callResult at the mapped column.
        if(isFunction)
        {
            checkIndex(paramIndex, Types.DATE, "Date");
            return callResult.getDate(pmd.getLocation(paramIndex), cal);
        }
        // Procedure path: a null parValue means NULL; otherwise the value is read again from
        // result, so that the calendar applies.
        int ind = checkIndex(paramIndex);
        if(parameters[ind].parValue == null)
            return null;
        return result.getDate(parameters[ind].parLocation + 1, cal);
    }

    /**
     * Same two paths as getDate(int, Calendar), with TIME as the expected type.
     */
    public Time getTime(int paramIndex, Calendar cal)
        throws SQLException
    {
        if(isFunction)
        {
            checkIndex(paramIndex, Types.TIME, "Time");
            return callResult.getTime(pmd.getLocation(paramIndex), cal);
        }
        int ind = checkIndex(paramIndex);
        if(parameters[ind].parValue == null)
            return null;
        return result.getTime(parameters[ind].parLocation + 1, cal);
    }

    /**
     * Same two paths as getDate(int, Calendar), with TIMESTAMP as the expected type.
     */
    public Timestamp getTimestamp(int paramIndex, Calendar cal)
        throws SQLException
    {
        if(isFunction)
        {
            checkIndex(paramIndex, Types.TIMESTAMP, "Timestamp");
            return callResult.getTimestamp(pmd.getLocation(paramIndex), cal);
        }
        int ind = checkIndex(paramIndex);
        if(parameters[ind].parValue == null)
            return null;
        return result.getTimestamp(parameters[ind].parLocation + 1, cal);
    }

    public void registerOutParameter(int i, int sqlType, String typeName)
        throws SQLException
    {
        throw Driver.notImplemented();
    }

    protected String[] getSqlFragments()
    {
        return m_sqlFragments;
    }

    /**
     * The scale is dropped; registration is the same as without it.
     */
    public void registerOutParameter(int i, int sqlType, int scale)
        throws SQLException
    {
        registerOutParameter(i, sqlType);
    }

    /**
     * Marks a call parameter as OUT after checking its declared type name against sqlType; a
     * mismatch throws. For a function, index 1 is the return value and its type is recorded for
     * the getters.
     */
    public void registerOutParameter(int parameterIndex, int sqlType)
        throws SQLException
    {
        if(!isFunction && !isProcedure)
            throw new KSQLException("kingbase.call.procasfunc");
        if(isFunction)
        {
            // Functions called without braces may not register parameters at all.
            if(!isEscape)
                throw new KSQLException("kingbase.call.noinout");
            if(parameterIndex == 1)
            {
                functionReturnType = sqlType;
                testReturn = sqlType;
                if(functionReturnType == Types.CHAR || functionReturnType == Types.LONGVARCHAR)
                    testReturn = Types.VARCHAR;
                else
                if(functionReturnType == Types.FLOAT)
                    testReturn = Types.REAL;
            }
        }
        // checkIndex throws for IN parameters and for indexes outside the parameter list, and
        // moves result onto its first row when one exists.
        int ind = checkIndex(parameterIndex);
        // An OUT-only parameter takes no value from the caller: NULL is sent in its place.
        if(parameters[ind].parIOType == DatabaseMetaData.procedureColumnOut && isEscape)
            setNull(parameterIndex, sqlType);
        switch(sqlType)
        {
        // For sqlType -10 on a REFCURSOR parameter, a fresh name KDB_JDBC_REFCURSOR_n is bound as
        // a string. getObject later fetches from the cursor of that name.
        case -10: 
            if(parameters[ind].parSYSTypeName.equals("REFCURSOR"))
            {
                String refcurname = "KDB_JDBC_REFCURSOR_" + cursorIndex++;
                setString(parameterIndex, refcurname);
            }
            break;

        case Types.TINYINT:
        case Types.BIGINT:
        case Types.NUMERIC:
        case Types.INTEGER:
        case Types.SMALLINT:
        case Types.FLOAT:
        case Types.REAL:
        case Types.DOUBLE:
            // The declared type name must start with one of these numeric names; "INT" also covers
            // names such as INTEGER.
            if(!pmd.getParameterTypeName(parameterIndex).startsWith("INT") && !pmd.getParameterTypeName(parameterIndex).startsWith("BIGINT") && !pmd.getParameterTypeName(parameterIndex).startsWith("SMALLINT") && !pmd.getParameterTypeName(parameterIndex).startsWith("TINYINT") && !pmd.getParameterTypeName(parameterIndex).startsWith("REAL") && !pmd.getParameterTypeName(parameterIndex).startsWith("DOUBLE") && !pmd.getParameterTypeName(parameterIndex).startsWith("FLOAT") && !pmd.getParameterTypeName(parameterIndex).startsWith("NUMERIC") && !pmd.getParameterTypeName(parameterIndex).startsWith("DECIMAL"))
                throw new KSQLException("kingbase.call.typeerror");
            break;

        case Types.LONGVARCHAR:
        case Types.CHAR:
        case Types.VARCHAR:
            // Character registrations need a CHAR, TEXT, BPCHAR or VARCHAR declared type.
            if(!pmd.getParameterTypeName(parameterIndex).startsWith("CHAR") && !pmd.getParameterTypeName(parameterIndex).startsWith("TEXT") && !pmd.getParameterTypeName(parameterIndex).startsWith("BPCHAR") && !pmd.getParameterTypeName(parameterIndex).startsWith("VARCHAR"))
                throw new KSQLException("kingbase.call.typeerror");
            break;

        case Types.NULL:
            // NULL registration is valid only for a VOID declared type.
            if(!pmd.getParameterTypeName(parameterIndex).startsWith("VOID"))
                throw new KSQLException("kingbase.call.typeerror");
            break;

        case Types.DATE:
            if(!pmd.getParameterTypeName(parameterIndex).startsWith("DATE"))
                throw new KSQLException("kingbase.call.typeerror");
            break;

        case Types.TIME:
            if(!pmd.getParameterTypeName(parameterIndex).startsWith("TIME"))
                throw new KSQLException("kingbase.call.typeerror");
            break;

        case Types.TIMESTAMP:
            if(!pmd.getParameterTypeName(parameterIndex).startsWith("TIMESTAMP") && !pmd.getParameterTypeName(parameterIndex).startsWith("DATETIME"))
                throw new KSQLException("kingbase.call.typeerror");
            break;

        // Other types are registered without a check.
        default:
            break;
        }
        // Marked so that clearParameters can bind NULL again for registered OUT-only parameters.
        parameters[ind].isregist = true;
        return;
    }

    public Oid getUpdatedOrInsertedLargeObjOID()
    {
        return UpdatedOrInsertedLargeObjOID;
    }

    public BaseConnection getKBConnection()
    {
        return connection;
    }

    public String getStatementName()
    {
        return m_statementName;
    }

    /**
     * Replaces the statement's SQL with one unsplit fragment and no binds, resets the cached
     * statement-type flags, and drops any server-side prepared statement, whose text no longer
     * matches.
     */
    public ResultSet executeQuery(String sql)
        throws SQLException
    {
        if(sql == null || sql.trim().equals(""))
            throw new KSQLException("kingbase.stat.illegalpara");
        if(connection == null)
            throw new KSQLException("kingbase.stmt.noconnection");
        insertTableName = extractTableName(sql);
        sql = replaceProcessing(sql);
        m_sqlFragments = (new String[] {
            sql
        });
        m_binds = new Object[0];
        m_binds_isSet = new boolean[0];
        m_isSingleDML = m_isSingleSelect = m_isSingleInsert = m_isSingleStatement = UNKNOWN;
        // Deallocation errors are ignored, but the name and the EXECUTE fragments are cleared in
        // any case, so nothing reuses the old server statement.
        if(m_statementName != null)
            try
            {
                deallocateStatement();
            }
            catch(Exception e) { }
            finally
            {
                m_statementName = null;
                m_origSqlFragments = null;
                m_executeSqlFragments = null;
            }
        withoutModification = true;
        return executeQuery();
    }

    public ResultSet executeQuery()
        throws SQLException
    {
        execute();
        // Skips results without rows, such as update counts, to the first one that has rows; if
        // none is left, it throws.
        for(; result != null && !result.reallyResultSet(); result = (BaseResultSet)result.getNext());
        if(result == null)
            throw new KSQLException("kingbase.stat.noresult");
        else
            return result;
    }

    /**
     * Same SQL replacement as executeQuery(String), then executeUpdate().
     */
    public int executeUpdate(String sql)
        throws SQLException
    {
        Driver.debug("call the method executeUpdate(String p_sql)\nSQL : " + sql + "\n", false);
        if(sql == null || sql.trim().equals(""))
            throw new KSQLException("kingbase.stat.illegalpara");
        if(connection == null)
            throw new KSQLException("kingbase.stmt.noconnection");
        insertTableName = extractTableName(sql);
        sql = replaceProcessing(sql);
        m_sqlFragments = (new String[] {
            sql
        });
        m_binds = new Object[0];
        m_binds_isSet = new boolean[0];
        m_isSingleDML = m_isSingleSelect = m_isSingleInsert = m_isSingleStatement = UNKNOWN;
        if(m_statementName != null)
            try
            {
                deallocateStatement();
            }
            catch(Exception e) { }
            finally
            {
                m_statementName = null;
                m_origSqlFragments = null;
                m_executeSqlFragments = null;
            }
        return executeUpdate();
    }

    /**
     * Returns the update count, or 0 when there is no result or the statement is a procedure call.
     */
    public int executeUpdate()
        throws SQLException
    {
        Driver.debug("call the method executeUpdate()\n", false);
        execute();
        if(result == null)
            return 0;
        if(isProcedure)
            return 0;
        // A row-returning statement is an error unless generated-key optimization is on.
        if(!connection.isGeneratedKeyOptimize() && result.reallyResultSet())
            throw new KSQLException("kingbase.stat.result");
        else
            return getUpdateCount();
    }

    /**
     * Same SQL replacement as executeQuery(String). For a PreparedStatement it also turns
     * server-side prepare off, since the prepared text was replaced.
     */
    public boolean execute(String sql)
        throws SQLException
    {
        Driver.debug("call the method execute(String p_sql)\nSQL: " + sql + "\n", false);
        if(sql == null || sql.trim().equals(""))
            throw new KSQLException("kingbase.stat.illegalpara");
        if(connection == null)
            throw new KSQLException("kingbase.stmt.noconnection");
        insertTableName = extractTableName(sql);
        sql = replaceProcessing(sql);
        m_sqlFragments = (new String[] {
            sql
        });
        m_binds = new Object[0];
        m_binds_isSet = new boolean[0];
        m_isSingleDML = m_isSingleSelect = m_isSingleInsert = m_isSingleStatement = UNKNOWN;
        if(m_statementName != null)
            try
            {
                deallocateStatement();
            }
            catch(Exception e) { }
            finally
            {
                m_statementName = null;
                m_origSqlFragments = null;
                m_executeSqlFragments = null;
                if(this instanceof PreparedStatement)
                    m_useServerPrepare = false;
            }
        return execute();
    }

    public void setCursorName(String name)
        throws SQLException
    {
        m_cursorName = name;
    }

    public Connection getConnection()
    {
        return connection;
    }

    public String getCursorName()
    {
        return m_cursorName;
    }

    /**
     * Returns -1 when there is no result or the result carries rows, except the rows of an insert
     * under GeneratedKeyOptimize (its generated keys). Function calls always report 1.
     */
    public int getUpdateCount()
        throws SQLException
    {
        Driver.debug("call the method getUpdateCount()\n", false);
        if(result == null)
            return -1;
        if(isFunction)
            return 1;
        if(result.reallyResultSetExceptVoid() && !(connection.isGeneratedKeyOptimize() && isSingleInsert()))
            return -1;
        else
            Driver.debug(result.getResultCount() + "\n", false);
        return result.getResultCount();
    }

    public boolean getMoreResults()
        throws SQLException
    {
        // From database version 40100 the current result is closed before advancing, and false is
        // returned once none is left; the older path leaves it open and needs a current result.
        if(connection.getDatabaseVersion() >= 40100)
            return getMoreResultsV4();
        else
            return getMoreResultsV3();
    }

    /**
     * Closes the current result before moving to the next one; returns true only when the next
     * result has non-void rows.
     */
    public boolean getMoreResultsV4()
        throws SQLException
    {
        if(result == null)
            return false;
        result.close();
        result = (BaseResultSet)result.getNext();
        return result != null && result.reallyResultSetExceptVoid();
    }

    /**
     * Moves to the next result without closing the current one.
     */
    public boolean getMoreResultsV3()
        throws SQLException
    {
        result = (BaseResultSet)result.getNext();
        return result != null && result.reallyResultSetExceptVoid();
    }

    public String getResultStatusString()
    {
        if(result == null)
            return null;
        else
            return result.getStatusString();
    }

    public int getMaxRows()
        throws SQLException
    {
        return maxrows;
    }

    public void setMaxRows(int max)
        throws SQLException
    {
        if(max >= 0)
            maxrows = max;
        else
            throw new SQLException("maxrows munst be more then zero");
    }

    public void setEscapeProcessing(boolean enable)
        throws SQLException
    {
        replaceProcessingEnabled = enable;
    }

    public int getQueryTimeout()
        throws SQLException
    {
        return timeout;
    }

    public void setQueryTimeout(int seconds)
        throws SQLException
    {
        if(seconds >= 0)
            timeout = seconds;
        else
            throw new SQLException("timeout munst be more then zero");
    }

    /**
     * Appends a server warning to the chain, prefixed with the server tag, and with the SQLState
     * when one is given.
     */
    public void addWarning(String s, String sqlState)
    {
        if(sqlState == null)
        {
            if(warnings != null)
                warnings.setNextWarning(new SQLWarning("[KingbaseES Server]" + s));
            else
                warnings = new SQLWarning("[KingbaseES Server]" + s);
        } else
        if(warnings != null)
            warnings.setNextWarning(new SQLWarning("[KingbaseES Server]" + s, sqlState));
        else
            warnings = new SQLWarning("[KingbaseES Server]" + s, sqlState);
    }

    public SQLWarning getWarnings()
        throws SQLException
    {
        return warnings;
    }

    public int getMaxFieldSize()
        throws SQLException
    {
        return maxFieldSize;
    }

    public void setMaxFieldSize(int max)
        throws SQLException
    {
        // Zero and positive limits are stored; negative ones throw.
        if(max == 0)
            maxFieldSize = 0;
        else
        if(max > 0)
            maxFieldSize = max;
        else
            throw new KSQLException("kingbase.stat.maxfieldsize");
    }

    public void clearWarnings()
        throws SQLException
    {
        if(warnings != null)
            warnings = null;
    }

    /**
     * Returns result only when it carries rows, so update counts give null.
     */
    public ResultSet getResultSet()
        throws SQLException
    {
        if(result != null && result.reallyResultSet())
            return result;
        else
            return null;
    }

    /**
     * Closes the open rows, drops any server-side prepared statement (ignoring errors), removes
     * itself from the connection's statement list and marks itself closed. The SQL and bind arrays
     * stay as they are.
     */
    public void close()
        throws SQLException
    {
        ResultSet tempRS = getResultSet();
        if(tempRS != null)
            tempRS.close();
        if(m_useServerPrepare && m_statementName != null)
        {
            try
            {
                deallocateStatement();
            }
            catch(Exception e) { }
            m_statementName = null;
        }
        result = null;
        if(connection != null)
            connection.removeStatement(this);
        isClosed = true;
    }

    /**
     * Closes statements that were never closed explicitly; an SQLException is swallowed so
     * finalization goes on.
     */
    protected void finalize()
        throws Throwable
    {
        try
        {
            if(!isClosed)
                close();
        }
        catch(SQLException sqlexception) { }
        super.finalize();
    }

    /**
     * Binds a null value typed by sqlType. TINYINT and SMALLINT share int2, FLOAT and REAL share
     * float, and the character types, OTHER and any type not listed go as text.
     */
    public void setNull(int parameterIndex, int sqlType)
        throws SQLException
    {
        String typename;
        switch(sqlType)
        {
        case Types.TINYINT:
        case Types.SMALLINT:
            typename = "int2";
            break;

        case Types.BIGINT:
            typename = "int8";
            break;

        case Types.NUMERIC:
        case Types.DECIMAL:
            typename = "numeric";
            break;

        case Types.INTEGER:
            typename = "integer";
            break;

        case Types.FLOAT:
        case Types.REAL:
            typename = "float";
            break;

        case Types.DOUBLE:
            typename = "float8";
            break;

        case Types.DATE:
            typename = "date";
            break;

        case Types.TIME:
            typename = "timetz";
            break;

        case Types.TIMESTAMP:
            typename = "timestamptz";
            break;

        case Types.OTHER:
            typename = "text";
            break;

        case Types.VARBINARY:
        case Types.BINARY:
        case Types.LONGVARBINARY:
            typename = "bytea";
            break;

        case Types.LONGVARCHAR:
        case Types.CHAR:
        case Types.VARCHAR:
            typename = "text";
            break;

        case Types.BLOB:
            typename = "BLOB";
            break;

        case Types.CLOB:
            typename = "CLOB";
            break;

        case Types.SQLXML:
            typename = "SQLXML";
            break;

        default:
            typename = "text";
            break;
        }
        bind(parameterIndex, null, typename);
    }

    /**
     * Bare 1 or 0 is bound only when values travel as protocol parameters (extended protocol,
     * server prepare and prepared execution). Otherwise the quoted literal '1' or '0' is bound for
     * the text.
     */
    public void setBoolean(int parameterIndex, boolean x)
        throws SQLException
    {
        if(connection.isExtendedProtocol())
        {
            if(connection.useServerPrepare && connection.getExecutePreparedStatement())
                bind(parameterIndex, x ? "1" : "0", "boolean");
            else
                bind(parameterIndex, x ? "'1'" : "'0'", "boolean");
        } else
        {
            bind(parameterIndex, x ? "'1'" : "'0'", "boolean");
        }
    }

    /**
     * A BIT parameter takes the byte as a bit string, and BIT VARYING passes precision -1. The
     * last argument to toSYSBinaryString is true only under the simple protocol. Any other
     * parameter gets the number as int2 text.
     */
    public void setByte(int parameterIndex, byte x)
        throws SQLException
    {
        int iType = pmd.getParameter()[parameterIndex - 1].parSQLType;
        int precision = pmd.getParameter()[parameterIndex - 1].parPrecision;
        if(iType == Types.BIT)
        {
            if(pmd.getParameter()[parameterIndex - 1].parSYSTypeName.equalsIgnoreCase("BIT VARYING"))
                precision = -1;
            bind(parameterIndex, KBbytea.toSYSBinaryString(new byte[] {
                x
            }, iType, precision, !connection.isExtendedProtocol()), "BIT");
        } else
        {
            bind(parameterIndex, Integer.toString(x), "int2");
        }
    }

    /**
     * The boxed value itself is bound, not its text; setInt does the same.
     */
    public void setShort(int parameterIndex, short x)
        throws SQLException
    {
        bind(parameterIndex, new Short(x), "int2");
    }

    public void setInt(int parameterIndex, int x)
        throws SQLException
    {
        bind(parameterIndex, new Integer(x), "integer");
    }

    /**
     * When parameters travel by protocol, the Oid object itself is bound; otherwise a cast('...'
     * as oid) expression is bound as text. Either way the type is the Oid's own system type.
     */
    public void setOid(int parameterIndex, Oid x)
        throws SQLException
    {
        if(connection.isExtendedProtocol() && connection.getIsUseServerPrepare() && connection.getExecutePreparedStatement())
            bind(parameterIndex, x, x.getSysType());
        else
            bind(parameterIndex, "cast('" + x.toString() + "' as oid)", x.getSysType());
    }

    /**
     * Bound as decimal text, unlike setInt, which binds the boxed value.
     */
    public void setLong(int parameterIndex, long x)
        throws SQLException
    {
    	bind(parameterIndex, Long.toString(x), "int8");
    }

    /**
     * Infinite values are rejected and NaN passes. The float is widened to a Double typed float,
     * which holds 0.10000000149011612 for 0.1f.
     */
    public void setFloat(int parameterIndex, float x)
        throws SQLException
    {
        checkFloat(new Float(x));
        bind(parameterIndex, new Double(x), "float");
    }

    public void setDouble(int parameterIndex, double x)
        throws SQLException
    {
        checkDouble(new Double(x));
        bind(parameterIndex, new Double(x), "float8");
    }

    /**
     * BigDecimal.toString may use exponent form, so a value built from "1E+3" is bound as "1E+3".
     */
    public void setBigDecimal(int parameterIndex, BigDecimal x)
        throws SQLException
    {
        if(x == null)
        {
            setNull(parameterIndex, Types.DECIMAL);
        } else
        {
            bind(parameterIndex, x.toString(), "numeric");
        }
    }

    /**
     * From protocol 30100 the parameter's declared type decides. A CLOB is streamed into a
     * character large object, a BLOB gets the string's bytes in the platform default charset as a
     * binary large object, and anything else is bound as text.
     */
    public void setString(int i, String s)
        throws SQLException
    {
        if(connection.getKBProtocolVersion() >= 30100)
            if(pmd.getParameter()[i - 1].parKDBType == KBTypeInfo.KDB_CLOB)
            {
                setCharacterStream(i, new StringReader(s), s.length());
            } else
            {
                if(pmd.getParameter()[i - 1].parKDBType == KBTypeInfo.KDB_BLOB)
                {
                    setBinaryStream(i, new ByteArrayInputStream(s.getBytes()), s.length());
                    return;
                }
                setString(i, s, "text");
            }
        else
            setString(i, s, "text");
    }

    public void setString(int parameterIndex, String x, String iTypeName)
        throws SQLException
    {
        // A null string becomes a VARCHAR NULL, whatever iTypeName says.
        if(x == null)
        {
            setNull(parameterIndex, Types.VARCHAR);
            return;
        }
        synchronized(sbuf)
        {
            // On version 40100 and later, bytea and BIT values are bound as passed, already
            // encoded by the caller. The tests compare references, and the setters here pass the
            // interned literals "bytea" and "BIT".
            if((iTypeName != "bytea" && iTypeName != "BIT") || connection.getDatabaseVersion() < 40100)
            {
                sbuf.setLength(0);
                // Room for the two quotes plus a tenth more for escape characters.
                sbuf.ensureCapacity(x.length() + 2 + x.length() / 10);
                // With protocol parameters the raw text is bound; otherwise it becomes a quoted
                // literal escaped for the server version.
                if(connection.isExtendedProtocol() && connection.getIsUseServerPrepare() && connection.getExecutePreparedStatement())
                {
                    sbuf.append(x);
                } else
                {
                    sbuf.append('\'');
                    if(connection.getDatabaseVersion() >= 40100)
                        escapeStringSV4(x, sbuf);
                    else
                        escapeStringSV3(x, sbuf);
                    sbuf.append('\'');
                }
                bind(parameterIndex, sbuf.toString(), iTypeName);
            } else
            {
                bind(parameterIndex, x, iTypeName);
            }
        }
    }

    /**
     * Escaping before version 40100: a quote or backslash gets a backslash in front, so O'Brien
     * becomes O\'Brien. A NUL character throws IllegalArgumentException.
     */
    private void escapeStringSV3(String x, StringBuffer sbuf)
    {
        for(int i = 0; i < x.length(); i++)
        {
            char cTemp;
            switch(cTemp = x.charAt(i))
            {
            case 0: 
                throw new IllegalArgumentException("\\0 not allowed");

            case 39:
            case 92:
                sbuf.append('\\');
                sbuf.append(cTemp);
                break;

            default:
                sbuf.append(cTemp);
                break;
            }
        }

    }

    /**
     * Escaping from version 40100: a quote is doubled, so O'Brien becomes O''Brien, and a
     * backslash is copied once. NUL still throws.
     */
    private void escapeStringSV4(String x, StringBuffer sbuf)
    {
        for(int i = 0; i < x.length(); i++)
        {
            char cTemp;
            switch(cTemp = x.charAt(i))
            {
            case 0: 
                throw new IllegalArgumentException("\\0 not allowed");

            case 39:
                sbuf.append('\'');
                sbuf.append(cTemp);
                break;

            case 92:
                sbuf.append(cTemp);
                break;

            default:
                sbuf.append(cTemp);
                break;
            }
        }

    }

    /**
     * Chooses the encoding from the parameter's declared SQL type, tested in this order: long text
     * or CLOB as a string, BIT as a bit string, SQLXML as XML text, BLOB (protocol 30100 on) as a
     * binary large object of x.length bytes, then bytea. Null becomes a VARBINARY NULL.
     */
    public void setBytes(int parameterIndex, byte x[])
        throws SQLException
    {
        if(null == x)
        {
            setNull(parameterIndex, Types.VARBINARY);
        } else
        {
            int iType = pmd.getParameter()[parameterIndex - 1].parSQLType;
            int precision = pmd.getParameter()[parameterIndex - 1].parPrecision;
            if(iType == Types.LONGVARCHAR || iType == Types.CLOB)
            {
                // The bytes are decoded with the platform default charset.
                setString(parameterIndex, new String(x));
            } else
            if(iType == Types.BIT)
            {
                if(pmd.getParameter()[parameterIndex - 1].parSYSTypeName.equalsIgnoreCase("BIT VARYING"))
                    precision = -1;
                if(connection.isExtendedProtocol())
                    bind(parameterIndex, KBbytea.toSYSBinaryString(x, iType, precision, false), "BIT");
                else
                    bind(parameterIndex, KBbytea.toSYSBinaryString(x, iType, precision, true), "BIT");
            } else
            if(iType == Types.SQLXML)
            {
                if(connection.isExtendedProtocol() && connection.getIsUseServerPrepare() && connection.getExecutePreparedStatement())
                {
                    // Protocol parameters carry the raw bytes.
                    bind(parameterIndex, x, "SQLXML");
                } else
                {
                    try
                    {
                        StringBuffer sbuf = new StringBuffer();
                        // Otherwise the bytes are decoded with the JVM's file.encoding and written
                        // as an escaped literal. A charset the JVM lacks, like any other failure
                        // here, gives an unsupported-encoding error.
                        String encoding = System.getProperty("file.encoding");
                        String tmpS = new String(x, encoding);
                        sbuf.append('\'');
                        if(connection.getDatabaseVersion() >= 40100)
                            escapeStringSV4(tmpS, sbuf);
                        else
                            escapeStringSV3(tmpS, sbuf);
                        sbuf.append('\'');
                        bind(parameterIndex, sbuf, "SQLXML");
                    }
                    catch(Exception e)
                    {
                        throw new KSQLException("kingbase.xml.unsupportedencoding");
                    }
                }
            } else
            if(connection.getKBProtocolVersion() >= 30100 && iType == Types.BLOB)
                setBinaryStream(parameterIndex, new ByteArrayInputStream(x), x.length);
            else
            if(connection.isExtendedProtocol() && iType != Types.NULL)
            {
                // Under the extended protocol a VARBINARY parameter is bound as the byte array
                // itself; other declared types get the bytea text made by KBbytea.toSYSString.
                if(iType == Types.VARBINARY)
                    bind(parameterIndex, x, "bytea");
                else
                    setString(parameterIndex, KBbytea.toSYSString(x, connection, iType, false), "bytea");
            } else
            {
                // The last argument of toSYSString is true only here, on the simple protocol.
                setString(parameterIndex, KBbytea.toSYSString(x, connection, iType, true), "bytea");
            }
        }
    }

    public void setDate(int i, Date d)
        throws SQLException
    {
        if(null == d)
        {
            setNull(i, Types.DATE);
        } else
        {
            // Formatted in the JVM default time zone with the era appended, as in the Calendar
            // overload.
            SimpleDateFormat smDate = new SimpleDateFormat("yyyy-MM-dd G",Locale.ENGLISH);
            bind(i, "'" + smDate.format(d) + "'", "date");
        }
    }

    public void setTime(int parameterIndex, Time x)
        throws SQLException
    {
        if(null == x)
        {
            setNull(parameterIndex, Types.TIME);
        } else
        {
            // Time.toString gives hh:mm:ss in the default time zone; no fraction is written.
            bind(parameterIndex, "'" + x.toString() + "'", "timetz");
        }
    }

    /**
     * Writes 'yyyy-MM-dd HH:mm:ss.ffffff' plus an offset in the JVM default time zone, with the
     * same microsecond rule as the Calendar overload.
     */
    public void setTimestamp(int parameterIndex, Timestamp x)
        throws SQLException
    {
        if(null == x)
        {
            setNull(parameterIndex, Types.TIMESTAMP);
        } else
        {
            synchronized(sbuf)
            {
                sbuf.setLength(0);
                sbuf.ensureCapacity(32);
                sbuf.append("'");
                Calendar cal = Calendar.getInstance();
                cal.setTime(x);
                int year = cal.get(Calendar.YEAR);
                DecimalFormat decimalformat = new DecimalFormat("0000");
                // The year is padded to four digits: year 33 gives "0033".
                sbuf.append(decimalformat.format(year));
                sbuf.append('-');
                int month = cal.get(Calendar.MONTH) + 1;
                if(month < 10)
                    sbuf.append('0');
                sbuf.append(month);
                sbuf.append('-');
                int day = cal.get(Calendar.DAY_OF_MONTH);
                if(day < 10)
                    sbuf.append('0');
                sbuf.append(day);
                sbuf.append(' ');
                int hour = cal.get(Calendar.HOUR_OF_DAY);
                if(hour < 10)
                    sbuf.append('0');
                sbuf.append(hour);
                sbuf.append(':');
                int minute = cal.get(Calendar.MINUTE);
                if(minute < 10)
                    sbuf.append('0');
                sbuf.append(minute);
                sbuf.append(':');
                int second = cal.get(Calendar.SECOND);
                if(second < 10)
                    sbuf.append('0');
                sbuf.append(second);
                char nanos[] = {
                    '0', '0', '0', '0', '0', '0', '0', '0', '0'
                };
                char charofInt[] = Integer.toString(x.getNanos()).toCharArray();
                System.arraycopy(charofInt, 0, nanos, nanos.length - charofInt.length, charofInt.length);
                sbuf.append('.');
                sbuf.append(nanos, 0, 6);
                // Same offset rules as the Calendar overload.
                int offset = cal.get(Calendar.ZONE_OFFSET) + cal.get(Calendar.DST_OFFSET);
                int hourOffset = offset / 0x36ee80;
                if(hourOffset >= 0)
                    sbuf.append('+');
                else
                    sbuf.append('-');
                if(hourOffset > -10 && hourOffset < 10)
                    sbuf.append('0');
                if(hourOffset >= 0)
                    sbuf.append(hourOffset);
                else
                    sbuf.append(-hourOffset);
                int minuteOffset = offset - hourOffset * 0x36ee80;
                minuteOffset /= 60000;
                if(minuteOffset < 0)
                    minuteOffset = -minuteOffset;
                if(minuteOffset != 0)
                {
                    sbuf.append(":");
                    if(minuteOffset < 10)
                        sbuf.append('0');
                    sbuf.append(minuteOffset);
                }
                // dates before year 1 AD
                if(x.getTime() < -62167420800000L)
                    sbuf.append(" BC");
                sbuf.append("'");
                bind(parameterIndex, sbuf.toString(), "timestamptz");
            }
        }
    }

    /**
     * Unlike the other large-object setters this one keys on autocommit. With autocommit on, the
     * write is wrapped in its own begin and end, and a failure rolls it back. With autocommit off,
     * a failure rolls back the whole open transaction.
     */
    public void setAsciiStream(int parameterIndex, InputStream x, int length)
        throws SQLException
    {
        if(connection.getAutoCommit())
            connection.execSQL("begin");
        try
        {
            LargeObjectManager lOManager = connection.getLargeObjectAPI();
            // The stream's bytes go into a new character large object one at a time, at most
            // length of them, and its OID is bound.
            Oid oid = lOManager.create_clob();
            CharLargeObject lOBJ = lOManager.openCharLargeObject(oid, false);
            OutputStream los = new ClobOutputStream(lOBJ, connection, oid);
            int read;
            int n = 0;
            for(read = x.read(); read > -1 && n < length; n++)
            {
                los.write(read);
                read = x.read();
            }

            los.close();
            setOid(parameterIndex, oid);
            if(connection.getAutoCommit())
                connection.execSQL("end;");
        }
        catch(Exception e)
        {
            connection.execSQL("rollback;");
            throw new SQLException(e.getMessage());
        }
    }

    public void setUnicodeStream(int paramIndex, InputStream x, int length) throws SQLException
    {
        // Stored exactly as setBinaryStream stores it, as a binary large object.
        setBinaryStream(paramIndex, x, length);
    }

    /**
     * Byte-by-byte counterpart of setBlob: at most length bytes, with the same begin-and-mark step
     * outside a transaction. setObject passes Integer.MAX_VALUE so that the whole stream is
     * copied.
     */
    public synchronized void setBinaryStream(int parameterIndex, InputStream x, int length)
        throws SQLException
    {
        if(!connection.getIsBegin())
        {
            connection.execSQL("begin");
            connection.setBeginByLob(true);
        }
        LargeObjectManager lOManager = connection.getLargeObjectAPI();
        Oid oid = lOManager.create();
        LargeObject lOBJ = lOManager.openLargeObject(oid, false);
        try
        {
            OutputStream los = new BlobOutputStream(lOBJ, connection, oid);
            int read;
            int n = 0;
            for(read = x.read(); read > -1 && n < length; n++)
            {
                los.write(read);
                read = x.read();
            }

            los.close();
        }
        catch(IOException ioexception)
        {
            throw new KSQLException("kingbase.unusual");
        }
        setOid(parameterIndex, oid);
        UpdatedOrInsertedLargeObjOID = oid;
    }

    public void clearParameters()
        throws SQLException
    {
        // Empties every bind slot. The arrays keep their length, so the statement stays parsed and
        // ready for new values.
        for(int i = 0; i < m_binds.length; i++)
        {
            m_binds[i] = null;
            m_binds_isSet[i] = false;
            m_bindTypes[i] = null;
        }

        // A registered OUT-only parameter keeps the NULL that registerOutParameter bound.
        if(isEscape && (isFunction || isProcedure))
            for(int i = 0; i < parameters.length; i++)
                if(parameters[i].isregist && parameters[i].parIOType == DatabaseMetaData.procedureColumnOut)
                    setNull(parameters[i].parpos, parameters[i].parSQLType);
    }

    /**
     * Converts x for targetSqlType and binds it; a null x becomes a NULL of that type.
     */
    public void setObject(int parameterIndex, Object x, int targetSqlType, int scale)
        throws SQLException
    {
        if(x == null)
        {
            setNull(parameterIndex, targetSqlType);
            return;
        }
        switch(targetSqlType)
        {
        case Types.BIT:
            // From version 40100, BIT dispatches on the Java type; older servers get the quoted
            // text typed BIT VARYING.
            if(connection.getDatabaseVersion() >= 40100)
            {
                if(x instanceof Boolean)
                    setBoolean(parameterIndex, ((Boolean)x).booleanValue());
                else
                if((x instanceof byte[]) || (x instanceof char[]))
                    setObject(parameterIndex, x);
                else
                if(x instanceof Byte)
                    setByte(parameterIndex, ((Byte)x).byteValue());
                else
                    setString(parameterIndex, x.toString());
            } else
            {
                bind(parameterIndex, '\'' + x.toString() + '\'', "BIT VARYING");
            }
            break;

        case Types.TINYINT:
        case Types.SMALLINT:
            // Booleans become 1 or 0. Float and Double are checked for infinity and truncated
            // through shortValue, so 3.9 binds as 3.
            if(x instanceof Boolean)
                bind(parameterIndex, ((Boolean)x).booleanValue() ? "1" : "0", "int2");
            else
            if(x instanceof Float)
            {
                checkFloat((Float)x);
                bind(parameterIndex, (new Integer(((Float)x).shortValue())).toString(), "int2");
            } else
            if(x instanceof Double)
            {
                checkDouble((Double)x);
                bind(parameterIndex, (new Integer(((Double)x).shortValue())).toString(), "int2");
            } else
            {
                bind(parameterIndex, x.toString(), "int2");
            }
            break;

        case Types.INTEGER:
            // INTEGER follows the same rules with intValue.
            if(x instanceof Boolean)
                bind(parameterIndex, ((Boolean)x).booleanValue() ? "1" : "0", "integer");
            else
            if(x instanceof Float)
            {
                checkFloat((Float)x);
                bind(parameterIndex, (new Integer(((Float)x).intValue())).toString(), "integer");
            } else
            if(x instanceof Double)
            {
                checkDouble((Double)x);
                bind(parameterIndex, (new Integer(((Double)x).intValue())).toString(), "integer");
            } else
            {
                bind(parameterIndex, x.toString(), "integer");
            }
            break;

        case Types.BIGINT:
            // BIGINT follows the same rules with longValue.
            if(x instanceof Boolean)
                bind(parameterIndex, ((Boolean)x).booleanValue() ? "1" : "0", "int8");
            else
            if(x instanceof Double)
            {
                checkDouble((Double)x);
                bind(parameterIndex, (new Long(((Double)x).longValue())).toString(), "int8");
            } else
            if(x instanceof Float)
            {
                checkFloat((Float)x);
                bind(parameterIndex, (new Long(((Float)x).longValue())).toString(), "int8");
            } else
            {
                bind(parameterIndex, x.toString(), "int8");
            }
            break;

        case Types.FLOAT:
        case Types.REAL:
        case Types.DOUBLE:
        case Types.NUMERIC:
        case Types.DECIMAL:
            // A Boolean under a numeric target is bound as a boolean 1 or 0, not as numeric.
            if(x instanceof Boolean)
                bind(parameterIndex, ((Boolean)x).booleanValue() ? "1" : "0", "boolean");
            else
            if((x instanceof Integer) || (x instanceof Long) || (x instanceof Short))
                bind(parameterIndex, x.toString(), "numeric");
            else
            if(x instanceof Double)
            {
                checkDouble((Double)x);
                bind(parameterIndex, x.toString(), "numeric");
            } else
            if(x instanceof Float)
            {
                checkFloat((Float)x);
                bind(parameterIndex, x.toString(), "numeric");
            } else
            {
                // Other Number types go through a BigDecimal of their text, which keeps the digits
                // exact.
                if((x instanceof BigDecimal) || (x instanceof Number))
                {
                    bind(parameterIndex, (new BigDecimal(x.toString())).toString(), "numeric");
                    return;
                }
                if(x instanceof String)
                {
                    // For NUMERIC and DECIMAL the string is parsed as a double first. "1e400" is
                    // infinite and rejected, and text that is no number throws
                    // NumberFormatException.
                    if(targetSqlType == Types.NUMERIC || targetSqlType == Types.DECIMAL)
                        checkBigDecimalInString((String)x);
                    bind(parameterIndex, (String)x, "numeric");
                } else
                {
                    bind(parameterIndex, x.toString(), "numeric");
                }
            }
            break;

        case Types.BOOLEAN:
            // x must be a Boolean; any other type throws ClassCastException.
            setBoolean(parameterIndex, ((Boolean)x).booleanValue());
            break;

        case Types.LONGVARCHAR:
        case Types.CHAR:
        case Types.VARCHAR:
        // The text-search types are treated like the character types.
        case KBTypeInfo.TSVECTOR:
        case KBTypeInfo.TSQUERY:
            setString(parameterIndex, x.toString());
            break;

        case Types.DATE:
            if(x instanceof Date)
                setDate(parameterIndex, (Date)x);
            else
            if(x == null)
                setNull(parameterIndex, Types.DATE);
            else
                bind(parameterIndex, "'" + x.toString() + "'", "date");
            break;

        case Types.TIME:
            if(x instanceof Time)
                setTime(parameterIndex, (Time)x);
            else
            if(x == null)
                setNull(parameterIndex, Types.TIME);
            else
                bind(parameterIndex, "'" + x.toString() + "'", "timetz");
            break;

        case Types.TIMESTAMP:
            if(x instanceof Timestamp)
                setTimestamp(parameterIndex, (Timestamp)x);
            else
            if(x == null)
                setNull(parameterIndex, Types.TIMESTAMP);
            else
                bind(parameterIndex, "'" + x.toString() + "'", "timestamptz");
            break;

        // Binary targets dispatch on the runtime type through setObject(int, Object).
        case Types.LONGVARBINARY:
        case Types.VARBINARY:
        case Types.BINARY:
            setObject(parameterIndex, x);
            break;

        case Types.OTHER:
            setString(parameterIndex, x.toString());
            break;

        case Types.BLOB:
            // Accepts a byte array or a Blob; anything else throws ClassCastException.
            if(x instanceof byte[])
                setBytes(parameterIndex, (byte[])x);
            else
                setBlob(parameterIndex, (Blob)x);
            break;

        case Types.CLOB:
            setClob(parameterIndex, (Clob)x);
            break;

        default:
            // Types with no case here, such as ARRAY or STRUCT, are rejected.
            throw new KSQLException("kingbase.prep.type");
        }
    }

    private void checkBigDecimalInString(String s)
        throws SQLException
    {
        if((new Double(s)).isInfinite())
            throw new KSQLException("kingbase.res.badbigdec");
        else
            return;
    }

    private void checkFloat(Float f)
        throws SQLException
    {
        if(f.isInfinite())
            throw new KSQLException("kingbase.res.badfloat");
        else
            return;
    }

    private void checkDouble(Double d)
        throws SQLException
    {
        if(d.isInfinite())
            throw new KSQLException("kingbase.res.baddouble");
        else
            return;
    }

    public void setObject(int i, Object x, int targetSqlType)
        throws SQLException
    {
        setObject(i, x, targetSqlType, 0);
    }

    /**
     * Picks the setter from x's runtime type, checked in the order written. null binds an OTHER
     * NULL, which is typed text, and any unlisted type binds its toString as text. InputStream and
     * Reader values are copied whole through Integer.MAX_VALUE lengths.
     */
    public void setObject(int parameterIndex, Object x)
        throws SQLException
    {
        if(x == null)
            setNull(parameterIndex, Types.OTHER);
        else
        if(x instanceof String)
            setString(parameterIndex, (String)x);
        else
        if(x instanceof Byte)
            setByte(parameterIndex, ((Byte)x).byteValue());
        else
        if(x instanceof BigDecimal)
            setBigDecimal(parameterIndex, (BigDecimal)x);
        else
        if(x instanceof Short)
            setShort(parameterIndex, ((Short)x).shortValue());
        else
        if(x instanceof Integer)
            setInt(parameterIndex, ((Integer)x).intValue());
        else
        if(x instanceof Long)
            setLong(parameterIndex, ((Long)x).longValue());
        else
        if(x instanceof Float)
            setFloat(parameterIndex, ((Float)x).floatValue());
        else
        if(x instanceof Double)
            setDouble(parameterIndex, ((Double)x).doubleValue());
        else
        if(x instanceof byte[])
            setBytes(parameterIndex, (byte[])x);
        else
        if(x instanceof Date)
            setDate(parameterIndex, (Date)x);
        else
        if(x instanceof Time)
            setTime(parameterIndex, (Time)x);
        else
        if(x instanceof Timestamp)
            setTimestamp(parameterIndex, (Timestamp)x);
        else
        if(x instanceof Boolean)
            setBoolean(parameterIndex, ((Boolean)x).booleanValue());
        else
        if(x instanceof char[])
            setString(parameterIndex, new String((char[])x));
        else
        if(x instanceof Blob)
            setBlob(parameterIndex, (Blob)x);
        else
        if(x instanceof Clob)
            setClob(parameterIndex, (Clob)x);
        else
        if(x instanceof InputStream)
            setBinaryStream(parameterIndex, (InputStream)x, Integer.MAX_VALUE);
        else
        if(x instanceof Reader)
            ((PreparedStatement)this).setCharacterStream(parameterIndex, (Reader)x, Integer.MAX_VALUE);
        else
            setString(parameterIndex, x.toString(), "text");
    }

    /**
     * Whether the OUT value read last was NULL.
     */
    public boolean wasNull()
        throws SQLException
    {
        if(isFunction)
            return callResult != null && callResult.wasNull();
        // For procedures, lastRead as set by checkIndex picks the parameter; before any read it is
        // -1 and the answer is false.
        return lastRead >= 0 && parameters[lastRead].parValue == null;
    }

    public String getString(int parameterIndex)
        throws SQLException
    {
        // Function path: the value at the mapped column of callResult, cast to String. Procedure
        // path: parValue as copied by execute, cast to String.
        if(isFunction)
        {
            checkIndex(parameterIndex, Types.VARCHAR, "String");
            int col = pmd.getLocation(parameterIndex);
            return (String)callResult.getObject(col);
        } else
        {
            int ind = checkIndex(parameterIndex);
            if(parameters[ind].parValue == null)
            {
                return null;
            } else
            {
                return (String)parameters[ind].parValue;
            }
        }
    }

    public boolean getBoolean(int parameterIndex)
        throws SQLException
    {
        if(isFunction)
        {
            checkIndex(parameterIndex, Types.BOOLEAN, "Boolean");
            // With no function result yet, false is returned.
            if(callResult == null)
                return false;
            int col = pmd.getLocation(parameterIndex);
            return callResult.getBoolean(col);
        }
        int ind = checkIndex(parameterIndex);
        if(parameters[ind].parValue == null)
            return false;
        boolean result = false;
        // A Boolean is used as is. A string is read as ResultSet.getBoolean reads it: t, true, 1,
        // y, yes or on. Other types give false.
        if(parameters[ind].parValue instanceof Boolean)
        {
            result = ((Boolean)parameters[ind].parValue).booleanValue();
        } else
        if(parameters[ind].parValue instanceof String)
        {
            return AbstractJdbc2ResultSet.toBoolean((String)parameters[ind].parValue);
        }
        return result;
    }

    /**
     * Numbers are narrowed through shortValue and then cast to byte, so 300 gives 44. A Boolean
     * gives 1 or 0, and anything else is parsed from its text as an int. NULL gives 0.
     */
    public byte getByte(int parameterIndex)
        throws SQLException
    {
        if(isFunction)
        {
            checkIndex(parameterIndex, Types.TINYINT, "Byte");
            if(callResult == null)
            {
                return 0;
            } else
            {
                int col = pmd.getLocation(parameterIndex);
                return callResult.getByte(col);
            }
        }
        int ind = checkIndex(parameterIndex);
        if(parameters[ind].parValue == null)
            return 0;
        if(parameters[ind].parValue instanceof Double)
            return (byte)((Double)parameters[ind].parValue).shortValue();
        if(parameters[ind].parValue instanceof Float)
            return (byte)((Float)parameters[ind].parValue).shortValue();
        if(parameters[ind].parValue instanceof Long)
            return (byte)((Long)parameters[ind].parValue).shortValue();
        if(parameters[ind].parValue instanceof Integer)
            return (byte)((Integer)parameters[ind].parValue).shortValue();
        if(parameters[ind].parValue instanceof BigDecimal)
            return (byte)((BigDecimal)parameters[ind].parValue).shortValue();
        if(parameters[ind].parValue instanceof Short)
            return (byte)((Short)parameters[ind].parValue).shortValue();
        if(parameters[ind].parValue instanceof Boolean)
            return (byte)(((Boolean)parameters[ind].parValue).booleanValue() ? 1 : 0);
        else
            return (byte)Integer.parseInt(parameters[ind].parValue.toString());
    }

    /**
     * Numeric wrappers convert through shortValue. A value of any other type reaches the Short
     * cast and throws ClassCastException. NULL gives 0.
     */
    public short getShort(int parameterIndex)
        throws SQLException
    {
        if(isFunction)
        {
            checkIndex(parameterIndex, Types.SMALLINT, "Short");
            if(callResult == null)
            {
                return 0;
            } else
            {
                int col = pmd.getLocation(parameterIndex);
                return callResult.getShort(col);
            }
        }
        int ind = checkIndex(parameterIndex);
        if(parameters[ind].parValue == null)
            return 0;
        if(parameters[ind].parValue instanceof Double)
            return ((Double)parameters[ind].parValue).shortValue();
        if(parameters[ind].parValue instanceof Float)
            return ((Float)parameters[ind].parValue).shortValue();
        if(parameters[ind].parValue instanceof Long)
            return ((Long)parameters[ind].parValue).shortValue();
        if(parameters[ind].parValue instanceof Integer)
            return ((Integer)parameters[ind].parValue).shortValue();
        if(parameters[ind].parValue instanceof BigDecimal)
            return ((BigDecimal)parameters[ind].parValue).shortValue();
        else
            return ((Short)parameters[ind].parValue).shortValue();
    }

    /**
     * Same pattern with intValue; NULL gives 0.
     */
    public int getInt(int parameterIndex)
        throws SQLException
    {
        if(isFunction)
        {
            checkIndex(parameterIndex, Types.INTEGER, "Int");
            if(callResult == null)
            {
                return 0;
            } else
            {
                int col = pmd.getLocation(parameterIndex);
                return callResult.getInt(col);
            }
        }
        int ind = checkIndex(parameterIndex);
        if(parameters[ind].parValue == null)
            return 0;
        if(parameters[ind].parValue instanceof Double)
            return ((Double)parameters[ind].parValue).intValue();
        if(parameters[ind].parValue instanceof Float)
            return ((Float)parameters[ind].parValue).intValue();
        if(parameters[ind].parValue instanceof Long)
            return ((Long)parameters[ind].parValue).intValue();
        if(parameters[ind].parValue instanceof Short)
            return ((Short)parameters[ind].parValue).intValue();
        if(parameters[ind].parValue instanceof BigDecimal)
            return ((BigDecimal)parameters[ind].parValue).intValue();
        else
            return ((Integer)parameters[ind].parValue).intValue();
    }

    /**
     * Same pattern with longValue; NULL gives 0.
     */
    public long getLong(int parameterIndex)
        throws SQLException
    {
        if(isFunction)
        {
            checkIndex(parameterIndex, Types.BIGINT, "Long");
            if(callResult == null)
            {
                return 0L;
            } else
            {
                int col = pmd.getLocation(parameterIndex);
                return callResult.getLong(col);
            }
        }
        int ind = checkIndex(parameterIndex);
        if(parameters[ind].parValue == null)
            return 0L;
        if(parameters[ind].parValue instanceof Double)
            return ((Double)parameters[ind].parValue).longValue();
        if(parameters[ind].parValue instanceof Float)
            return ((Float)parameters[ind].parValue).longValue();
        if(parameters[ind].parValue instanceof Short)
            return ((Short)parameters[ind].parValue).longValue();
        if(parameters[ind].parValue instanceof Integer)
            return ((Integer)parameters[ind].parValue).longValue();
        if(parameters[ind].parValue instanceof BigDecimal)
            return ((BigDecimal)parameters[ind].parValue).longValue();
        else
            return ((Long)parameters[ind].parValue).longValue();
    }

    /**
     * Same pattern with floatValue; NULL gives 0.0.
     */
    public float getFloat(int parameterIndex)
        throws SQLException
    {
        if(isFunction)
        {
            checkIndex(parameterIndex, Types.REAL, "Float");
            if(callResult == null)
            {
                return 0.0F;
            } else
            {
                int col = pmd.getLocation(parameterIndex);
                return callResult.getFloat(col);
            }
        }
        int ind = checkIndex(parameterIndex);
        if(parameters[ind].parValue == null)
            return 0.0F;
        if(parameters[ind].parValue instanceof Double)
            return ((Double)parameters[ind].parValue).floatValue();
        if(parameters[ind].parValue instanceof Long)
            return ((Long)parameters[ind].parValue).floatValue();
        if(parameters[ind].parValue instanceof Short)
            return ((Short)parameters[ind].parValue).floatValue();
        if(parameters[ind].parValue instanceof Integer)
            return ((Integer)parameters[ind].parValue).floatValue();
        if(parameters[ind].parValue instanceof BigDecimal)
            return ((BigDecimal)parameters[ind].parValue).floatValue();
        else
            return ((Float)parameters[ind].parValue).floatValue();
    }

    /**
     * Same pattern with doubleValue; NULL gives 0.0.
     */
    public double getDouble(int parameterIndex)
        throws SQLException
    {
        if(isFunction)
        {
            checkIndex(parameterIndex, Types.DOUBLE, "Double");
            if(callResult == null)
            {
                return 0.0D;
            } else
            {
                int col = pmd.getLocation(parameterIndex);
                return callResult.getDouble(col);
            }
        }
        int ind = checkIndex(parameterIndex);
        if(parameters[ind].parValue == null)
            return 0.0D;
        if(parameters[ind].parValue instanceof Float)
            return ((Float)parameters[ind].parValue).doubleValue();
        if(parameters[ind].parValue instanceof Long)
            return ((Long)parameters[ind].parValue).doubleValue();
        if(parameters[ind].parValue instanceof Short)
            return ((Short)parameters[ind].parValue).doubleValue();
        if(parameters[ind].parValue instanceof Integer)
            return ((Integer)parameters[ind].parValue).doubleValue();
        if(parameters[ind].parValue instanceof BigDecimal)
            return ((BigDecimal)parameters[ind].parValue).doubleValue();
        else
            return ((Double)parameters[ind].parValue).doubleValue();
    }

    /**
     * No conversion is done: a value that is not a BigDecimal throws ClassCastException.
     */
    public BigDecimal getBigDecimal(int parameterIndex)
        throws SQLException
    {
        if(isFunction)
        {
            checkIndex(parameterIndex, Types.NUMERIC, "BigDecimal");
            int col = pmd.getLocation(parameterIndex);
            return (BigDecimal)callResult.getObject(col);
        } else
        {
            int ind = checkIndex(parameterIndex);
            return (BigDecimal)parameters[ind].parValue;
        }
    }

    /**
     * Integral values become the unscaled value with the given scale: Integer 1234 with scale 2
     * gives 12.34. A Float is truncated to long first, so 3.7f with scale 1 gives 0.3.
     */
    public BigDecimal getBigDecimal(int parameterIndex, int scale)
        throws SQLException
    {
        if(isFunction)
        {
            checkIndex(parameterIndex, Types.NUMERIC, "BigDecimal");
            int col = pmd.getLocation(parameterIndex);
            return (BigDecimal)callResult.getObject(col);
        }
        int ind = checkIndex(parameterIndex);
        if(parameters[ind].parValue instanceof Float)
            return BigDecimal.valueOf(((Float)parameters[ind].parValue).longValue(), scale);
        if(parameters[ind].parValue instanceof Long)
            return BigDecimal.valueOf(((Long)parameters[ind].parValue).longValue(), scale);
        if(parameters[ind].parValue instanceof Short)
            return BigDecimal.valueOf(((Short)parameters[ind].parValue).longValue(), scale);
        if(parameters[ind].parValue instanceof Integer)
            return BigDecimal.valueOf(((Integer)parameters[ind].parValue).longValue(), scale);
        else
            return (BigDecimal)parameters[checkIndex(parameterIndex)].parValue;
    }

    public byte[] getBytes(int parameterIndex)
        throws SQLException
    {
        if(isFunction)
        {
            // The function path accepts a return registered as either VARBINARY or BINARY.
            checkIndex(parameterIndex, Types.VARBINARY, Types.BINARY, "Bytes");
            int col = pmd.getLocation(parameterIndex);
            return (byte[])callResult.getObject(col);
        } else
        {
            return (byte[])parameters[checkIndex(parameterIndex)].parValue;
        }
    }

    /**
     * Function values are cast from getObject, so the column must come back as a java.sql.Date.
     */
    public Date getDate(int parameterIndex)
        throws SQLException
    {
        if(isFunction)
        {
            checkIndex(parameterIndex, Types.DATE, "Date");
            int col = pmd.getLocation(parameterIndex);
            return (Date)callResult.getObject(col);
        }
        int ind = checkIndex(parameterIndex);
        if(parameters[ind].parValue == null)
            return null;
        else
            return (Date)parameters[ind].parValue;
    }

    public Time getTime(int parameterIndex)
        throws SQLException
    {
        if(isFunction)
        {
            checkIndex(parameterIndex, Types.TIME, "Time");
            int col = pmd.getLocation(parameterIndex);
            return (Time)callResult.getObject(col);
        }
        int ind = checkIndex(parameterIndex);
        if(parameters[ind].parValue == null)
            return null;
        else
            return (Time)parameters[ind].parValue;
    }

    public Timestamp getTimestamp(int parameterIndex)
        throws SQLException
    {
        if(isFunction)
        {
            checkIndex(parameterIndex, Types.TIMESTAMP, "Timestamp");
            int col = pmd.getLocation(parameterIndex);
            return (Timestamp)callResult.getObject(col);
        }
        int ind = checkIndex(parameterIndex);
        if(parameters[ind].parValue == null)
            return null;
        else
            return (Timestamp)parameters[ind].parValue;
    }

    public Object getObject(int parameterIndex)
        throws SQLException
    {
        // Function path: null when there is no result or the mapped column lies beyond the
        // result's columns.
        if(isFunction)
        {
            checkIndex(parameterIndex);
            int col = pmd.getLocation(parameterIndex);
            if(callResult == null)
                return null;
            if(col > callResult.getColumnCount())
                return null;
            else
                return callResult.getObject(col);
        }
        int ind = checkIndex(parameterIndex);
        // A REFCURSOR parameter returns a result set over the cursor whose name is bound in
        // m_binds for it. An uninitialized cursor result set first runs FETCH ALL IN on that name
        // to load every row.
        if(parameters[ind].parSYSTypeName.equals("REFCURSOR"))
        {
            String cursorname = m_binds[ind].toString();
            KBRefCursorResultSet refcur = createRefCursorResultSet(cursorname);
            AbstractJdbc2ResultSet refcur2 = (AbstractJdbc2ResultSet)refcur;
            if(!refcur2.isInitialized)
            {
                String as[] = {
                    "FETCH ALL IN \"" + cursorname + "\";"
                };
                try
                {
                    QueryExecutor.execute(as, new String[0], refcur2);
                    refcur2.isInitialized = true;
                }
                catch(SQLException sqlexception)
                {
                    throw sqlexception;
                }
            }
            return refcur2;
        }
        if(parameters[ind].parValue == null)
            return null;
        else
            return parameters[ind].parValue;
    }

    /**
     * Rebuilds readable SQL by interleaving fragments and bound values, with '?' for an unset
     * slot. Under the extended protocol each value gets its type's literal prefix and suffix, and
     * CLOB or BLOB values show as cast('...' as oid). Without SQL it falls back to
     * Object.toString.
     */
    public String toString()
    {
        if(m_sqlFragments == null)
            return super.toString();
        String s;
        synchronized(sbuf)
        {
            sbuf.setLength(0);
            if(connection.isExtendedProtocol())
                for(int index = 0; index < m_binds.length; index++)
                {
                    int miType = KBTypeInfo.getTypeInfoIndex(parameters[index].parKDBType);
                    String mtiStartQuote = null;
                    String mtiEndQuote = null;
                    if(miType >= 0)
                    {
                        mtiStartQuote = KBTypeInfo.getAllTypeInfo()[miType].getLiteralPrefix();
                        mtiEndQuote = KBTypeInfo.getAllTypeInfo()[miType].getLiteralSuffix();
                    }
                    sbuf.append(m_sqlFragments[index]);
                    if(m_binds[index] == null)
                        sbuf.append('?');
                    else
                    if(parameters[index].parKDBType == KBTypeInfo.KDB_CLOB || parameters[index].parKDBType == KBTypeInfo.KDB_BLOB)
                        sbuf.append("cast('" + m_binds[index] + "' as oid)");
                    else
                    {
                        if(parameters[index].parKDBType == KBTypeInfo.KDB_BYTEA && (m_binds[index] instanceof byte[]))
                        {
                            if(mtiStartQuote != null)
                                sbuf.append(mtiStartQuote);
                            int len = ((byte[])m_binds[index]).length;
                            // bytea bytes are appended as signed decimal numbers with no
                            // separator.
                            for(int i = 0; i < len; i++)
                                sbuf.append(((byte[])m_binds[index])[i]);

                            if(mtiEndQuote != null)
                                sbuf.append(mtiEndQuote);
                        } else
                        {
                            if(mtiStartQuote != null)
                                sbuf.append(mtiStartQuote);
                            sbuf.append(m_binds[index]);
                            if(mtiEndQuote != null)
                                sbuf.append(mtiEndQuote);
                        }
                    }
                }

            else
                for(int index = 0; index < m_binds.length; index++)
                {
                    sbuf.append(m_sqlFragments[index]);
                    if(m_binds[index] == null)
                        sbuf.append('?');
                    else
                        sbuf.append(m_binds[index]);
                }

            // The trailing fragment closes the text; there is one more fragment than binds.
            sbuf.append(m_sqlFragments[m_binds.length]);
            s = sbuf.toString();
        }
        return s;
    }

    /**
     * Single entry point for all setters: maps the JDBC index to a bind slot and stores the value,
     * set flag and type name there. For "{? = call f(?)}", setInt(2, 5) lands in m_binds[0], since
     * the return mark has no slot.
     */
    protected void bind(int paramIndex, Object paramValue, String paramTypeName)
        throws SQLException
    {
        // In an escaped function call, an index that maps to routine parameter 0 is refused,
        // because that parameter is the return value.
        if((isFunction || isProcedure) && pmd.getParIndex(paramIndex) == 0 && isFunction && isEscape)
            throw new KSQLException("kingbase.call.funcover");
        int index;
        if(isFunction && funcWithStart)
            index = paramIndex - 1;
        else
            index = paramIndex;
        // Index 0, negative indexes and indexes beyond the bind slots throw a range error.
        if(index < 1 || index > m_binds.length)
        {
            throw new KSQLException("kingbase.prep.range");
        } else
        {
            // checksetp refuses non-IN routine parameters for calls written without braces.
            checksetp(paramIndex);
            m_binds[index - 1] = paramValue;
            m_binds_isSet[index - 1] = true;
            m_bindTypes[index - 1] = paramTypeName;
            return;
        }
    }

    /**
     * Recognises routine calls, decides whether the routine returns a value, fills the name fields
     * and returns the text to split. Brace form is unwrapped to "call name(...)"; other text comes
     * back unchanged.
     */
    private String modifyJdbcCall(String sql)
        throws SQLException
    {
        // Runs for brace text and for text starting with "call "; other statements go straight to
        // the brace test.
        if(sql.trim().startsWith("{") || sql.trim().toLowerCase().startsWith("call "))
        {
            String sqlcopy = sql.trim().toLowerCase();
            // The name lies between "call " and the first '(', or the closing brace when there is no
            // '('. The lowercased copy is used only to find the positions.
            int end = sqlcopy.indexOf("(");
            proname = sql.trim().substring(sqlcopy.indexOf("call") + 5, end < 0 ? sqlcopy.indexOf("}") : end);
            proname = proname.trim();
            // Names split on every dot, quotes not honoured. Two parts are package.name when the
            // current schema has a package of the first name, else schema.name; three parts are
            // schema.package.name.
            String nameSplit[] = splitByDot(proname);
            if(nameSplit.length == 1)
                proname1 = getRefinedName(nameSplit[0]);
            else
            if(nameSplit.length == 2)
            {
                if(existPackage(schemaThrow(), getRefinedName(nameSplit[0])))
                {
                    proname1 = getRefinedName(nameSplit[0]) + "." + getRefinedName(nameSplit[1]);
                } else
                {
                    schname = getRefinedName(nameSplit[0]);
                    proname1 = getRefinedName(nameSplit[1]);
                }
            } else
            if(nameSplit.length == 3)
            {
                schname = getRefinedName(nameSplit[0]);
                proname1 = getRefinedName(nameSplit[1]) + "." + getRefinedName(nameSplit[2]);
            }
            // The routine counts as a function when the catalog lists a procedureColumnReturn
            // column for it; this costs one catalog query per parse.
            ResultSet tempRS = getConnection().getMetaData().getProcedureColumns(null, schname, proname1, "returnValue");
            while(tempRS.next()) 
                if(tempRS.getInt("COLUMN_TYPE") == DatabaseMetaData.procedureColumnReturn)
                {
                    isFunction = true;
                    break;
                }
            tempRS.close();
            isProcedure = !isFunction;
        }
        if(sql.trim().startsWith("{"))
        {
            originalSql = sql;
            String s = sql;
            boolean stringbegin = true;
            // When the text has an '=', a '?' must appear before it, as in "{? = call f()}";
            // otherwise the text is malformed.
            int i = s.indexOf("=");
            if(i > -1)
                stringbegin = s.indexOf("?") < i;
            s = s.trim();
            // Text that starts with a brace but does not end with one is marked malformed here.
            if(s.startsWith("{") && s.endsWith("}"))
                s = s.substring(1, s.length() - 1);
            else
                stringbegin = false;
            // A trailing semicolon is dropped; a call without parentheses gets empty ones.
            s = s.trim();
            if(s.endsWith(";"))
                s = s.substring(0, s.length() - 1);
            if(s.indexOf("(") < 0)
                s = s + "()";
            i = s.indexOf("call");
            // A missing "call" word or a misplaced '?' throws.
            if(i == -1 || !stringbegin)
                throw new KSQLException("kingbase.call.malformed");
            funcWithStart = s.trim().startsWith("?");
            if(funcWithStart)
            {
                // Everything before "call" is dropped: "? = call f(?)" becomes "call f(?)", and a
                // function gets its leading '?' back at the end of this block.
                s = s.substring(i);
                proname = s.substring(s.indexOf("call") + 5, s.indexOf("("));
                proname = proname.trim();
                // judgeData splits at dots outside double quotes, and only when the name contains
                // a quote. An unquoted "s.f" comes back as one part and is split below.
                String[] nameSplitGroup = judgeData(proname);
                if(nameSplitGroup.length == 1)
                {
                    if(proname.indexOf("\"") != -1 && proname.indexOf(".") != -1)
                    {
                        proname1 = proname.substring(1, proname.length() - 1);
                    }else{
                    	// A leading database name is checked and removed first. "s.f" then gives
                    	// schemaAndpackage {"S"}, proname1 "F" and proname "s.f"; "s.p.f" also
                    	// adds the package "P" and gives proname "p.f".
                    	proname = judgeDataBase(proname);
                        int j = proname.indexOf(".");
                        if(j > 0)
                        {
                            schname = proname.substring(0, j);
                            proname1 = proname.substring(j + 1);
                            int k = proname1.indexOf(".");
                            if(k > 0)
                                schemaAndpackage = new String[2];
                            else
                                schemaAndpackage = new String[1];
                            if(schname.startsWith("\""))
                            {
                                proname = schname;
                                schname = schname.substring(1, schname.length() - 1);
                            } else
                            {
                                proname = schname;
                                schname = schname.toUpperCase();
                            }
                            schemaAndpackage[0] = schname;
                            if(k > 0)
                            {
                                schname = proname1.substring(0, k);
                                proname1 = proname1.substring(k + 1);
                                if(schname.startsWith("\""))
                                {
                                    proname = schname;
                                    schname = schname.substring(1, schname.length() - 1);
                                } else
                                {
                                    proname = schname;
                                    schname = schname.toUpperCase();
                                }
                                schemaAndpackage[1] = schname;
                            }
                            if(proname1.startsWith("\""))
                            {
                                proname = proname + "." + proname1;
                                proname1 = proname1.substring(1, proname1.length() - 1);
                            } else
                            {
                                proname = proname + "." + proname1;
                                proname1 = proname1.toUpperCase();
                            }
                        } else
                        if(proname.startsWith("\""))
                            proname1 = proname.substring(1, proname.length() - 1);
                        else
                            proname1 = proname.toUpperCase();
                    }
                } else
                {
                    // Quoted multi-part names: four parts must start with the current database
                    // name, which is then dropped, and setSchema handles the rest.
                    String tempNameGroup[] = new String[3];
                    if(nameSplitGroup.length == 4)
                    {
                        if(!nameSplitGroup[0].equals(dataBaseThrow()))
                            throw new SQLException("[KingbaseES JDBC Driver]cross-database references are not implemented:" + proname);
                        for(int j = 1; j < 4; j++)
                            tempNameGroup[j - 1] = nameSplitGroup[j];

                        setSchema(tempNameGroup);
                    } else
                    {
                        setSchema(nameSplitGroup);
                    }
                }
                // The return mark is restored so that parseSqlStmt leaves it without a bind slot.
                if(isFunction)
                    s = "?" + s;
            }
            return s;
        } else
        {
            // Without braces, isEscape goes false. That limits OUT access to index 1 and bars
            // setting non-IN parameters.
            isEscape = false;
            return sql;
        }
    }

    /**
     * Getter type check for functions: passes when either allowed type equals testReturn, else
     * reports the registered and the requested types.
     */
    protected void checkIndex(int parameterIndex, int type1, int type2, String getName)
        throws SQLException
    {
        checkIndex(parameterIndex);
        if(type1 == testReturn || type2 == testReturn)
        {
            return;
        } else
        {
            String err[] = {
                "java.sql.Types=" + testReturn, getName, "java.sql.Types=" + type1
            };
            throw new KSQLException("kingbase.call.wrongget", err);
        }
    }

    /**
     * Reads the column type at the parameter's location in result and compares it with the
     * getter's type.
     */
    protected void checkIndex(int parameterIndex, int type, String getName)
        throws SQLException
    {
        int ind = checkIndex(parameterIndex);
        int columnType = result.getMetaData().getColumnType(parameters[ind].parLocation + 1);
        // CHAR and LONGVARCHAR fold to VARCHAR, as in registerOutParameter.
        if(columnType == Types.CHAR || columnType == Types.LONGVARCHAR)
            columnType = Types.VARCHAR;
        if(type != columnType)
            throw new KSQLException("kingbase.call.wrongget");
        else
            return;
    }

    /**
     * Validates an OUT read and returns the parameter array index. Non-calls, IN parameters and
     * indexes outside 1..parameters.length throw, and an unbraced function allows only index 1. On
     * first access it moves result onto its first row, throwing when there is none, and it records
     * the index in lastRead for wasNull.
     */
    protected int checkIndex(int parameterIndex)
        throws SQLException
    {
        if(!isFunction && !isProcedure)
            throw new KSQLException("kingbase.call.noreturntype");
        if(isFunction && parameterIndex != 1 && !isEscape)
            throw new KSQLException("kingbase.call.noinout");
        if(result != null && result.isBeforeFirst() && !result.next())
            throw new KSQLException("kingbase.call.noreturnval");
        if(!isProcedure && !isFunction)
        {
            return -1;
        } else
        {
            if(parameterIndex > parameters.length || parameterIndex < 1)
                throw new KSQLException("kingbase.call.outindex");
            int ind = pmd.getParIndex(parameterIndex);
            if(parameters[ind].parIOType == DatabaseMetaData.procedureColumnIn)
                throw new KSQLException("kingbase.call.inouttype");
            else
                return lastRead = ind;
        }
    }

    /**
     * Same index mapping as checkIndex, without the IO-type, row or lastRead steps.
     */
    protected int checkIndex1(int parameterIndex)
        throws SQLException
    {
        if(!isFunction && !isProcedure)
            throw new KSQLException("kingbase.call.noreturntype");
        if(!isProcedure && !isFunction)
        {
            return -1;
        } else
        {
            if(parameterIndex > parameters.length || parameterIndex < 1)
                throw new KSQLException("kingbase.call.outindex");
            int ind = pmd.getParIndex(parameterIndex);
            return ind;
        }
    }

    /**
     * Non-calls pass the index through. For calls written without braces, only IN parameters may
     * be set.
     */
    protected int checksetp(int parameterIndex)
        throws SQLException
    {
        if(!isProcedure && !isFunction)
            return parameterIndex;
        int ind = pmd.getParIndex(parameterIndex);
        if(parameters[ind].parIOType != DatabaseMetaData.procedureColumnIn && !isEscape)
            throw new KSQLException("kingbase.call.inouttype");
        else
            return ind;
    }

    /**
     * Turning server prepare off drops an existing server statement, ignoring errors. The name is
     * cleared either way, so the next server-prepared execution sends PREPARE again.
     */
    public void setUseServerPrepare(boolean flag)
        throws SQLException
    {
        if(m_useServerPrepare != flag && !flag && m_statementName != null)
            try
            {
                deallocateStatement();
            }
            catch(Exception e) { }
        m_statementName = null;
        m_useServerPrepare = flag;
    }

    /**
     * The extended protocol closes the statement through the protocol; otherwise DEALLOCATE is
     * sent with the stored name.
     */
    public void deallocateStatement()
        throws SQLException
    {
        if(connection.isExtendedProtocol())
        {
            QueryExecutor tempExecutor = new QueryExecutor();
            tempExecutor.closeStatementExtended(this);
        } else
        {
            connection.execSQL("DEALLOCATE " + m_statementName);
        }
    }

    public boolean isUseServerPrepare()
    {
        return m_useServerPrepare;
    }

    private Date dateFromString(String dateStr)
        throws SQLException
    {
        long millis = 0L;
        long timeOffset = 0L;
        int tzsignidx = dateStr.indexOf('+') != -1 ? dateStr.indexOf('+') : dateStr.lastIndexOf("-");
        try
        {
            millis = Date.valueOf(dateStr.substring(0, tzsignidx <= 7 ? dateStr.length() : tzsignidx)).getTime();
        }
        catch(Exception e)
        {
            throw new KSQLException("kingbase.format.baddate", dateStr, "yyyy-MM-dd[-tz]");
        }
        int tzoffset = 0;
        if(tzsignidx > 7 && tzsignidx + 3 == dateStr.length())
        {
            tzoffset = Integer.parseInt(dateStr.substring(tzsignidx + 1, dateStr.length()));
            timeOffset = Calendar.getInstance().getTimeZone().getRawOffset();
            if(Calendar.getInstance().getTimeZone().inDaylightTime(new Date(millis)))
                timeOffset += 0x36ee80L;
            if(dateStr.charAt(tzsignidx) == '+')
                tzoffset *= -1;
        }
        return new Date(millis + (long)(tzoffset * 60 * 60 * 1000) + timeOffset);
    }

    private Time timeFromString(String timeStr)
        throws SQLException
    {
        long millis = 0L;
        long timeOffset = 0L;
        int tzsignidx = timeStr.indexOf('+') != -1 ? timeStr.indexOf('+') : timeStr.lastIndexOf("-");
        try
        {
            millis = Time.valueOf(timeStr.substring(0, tzsignidx != -1 ? tzsignidx : timeStr.length())).getTime();
        }
        catch(Exception e)
        {
            throw new KSQLException("kingbase.format.badtime", timeStr, "HH:mm:ss[-tz]");
        }
        int tzoffset = 0;
        if(tzsignidx != -1 && tzsignidx + 3 == timeStr.length())
        {
            tzoffset = Integer.parseInt(timeStr.substring(tzsignidx + 1, timeStr.length()));
            timeOffset = Calendar.getInstance().getTimeZone().getRawOffset();
            if(Calendar.getInstance().getTimeZone().inDaylightTime(new Date(millis)))
                timeOffset += 0x36ee80L;
            if(timeStr.charAt(tzsignidx) == '+')
                tzoffset *= -1;
        }
        return new Time(millis + (long)(tzoffset * 60 * 60 * 1000) + timeOffset);
    }

    private Timestamp timestampFromString(String timestampStr)
        throws SQLException
    {
        long millis = 0L;
        long timeOffset = 0L;
        int nanos = 0;
        int decimalpointIdx = -1;
        int tzsignidx = timestampStr.indexOf('+') != -1 ? timestampStr.indexOf('+') : timestampStr.lastIndexOf("-");
        decimalpointIdx = timestampStr.indexOf(".");
        try
        {
            millis = Timestamp.valueOf(timestampStr.substring(0, decimalpointIdx != -1 ? decimalpointIdx : tzsignidx <= 8 ? timestampStr.length() : tzsignidx)).getTime();
        }
        catch(Exception e)
        {
            throw new KSQLException("kingbase.format.badtimestamp", timestampStr, "yyyy-MM-dd HH:mm:ss[.xxxxxx][-tz]");
        }
        int tzoffset = 0;
        if(decimalpointIdx != -1)
        {
            int eos = tzsignidx <= 8 ? timestampStr.length() : tzsignidx;
            nanos = Integer.parseInt(timestampStr.substring(decimalpointIdx + 1, eos));
            int numpads = 8 - (eos - 1 - (decimalpointIdx + 1));
            for(int i = 0; i < numpads; i++)
                nanos *= 10;

        }
        if(tzsignidx > 8 && tzsignidx + 3 == timestampStr.length())
        {
            tzoffset = Integer.parseInt(timestampStr.substring(tzsignidx + 1, timestampStr.length()));
            timeOffset = Calendar.getInstance().getTimeZone().getRawOffset();
            if(Calendar.getInstance().getTimeZone().inDaylightTime(new Date(millis)))
                timeOffset += 0x36ee80L;
            if(timestampStr.charAt(tzsignidx) == '+')
                tzoffset *= -1;
        }
        Timestamp t = new Timestamp(millis + (long)(tzoffset * 60 * 60 * 1000) + timeOffset);
        t.setNanos(nanos);
        return t;
    }

    /**
     * Rewrites one JDBC scalar function into the server's form. s is everything after "{fn" up to
     * the end of the SQL, so the rest of the statement rides along. Names match
     * case-insensitively, and unlisted names pass unchanged.
     */
    protected String functconvert(String s)
    {
        int bracepos = s.indexOf("(");
        String functionName = s.substring(0, bracepos).trim();
        // "log(x)} from t" becomes "ln(x)} from t". log10, ceiling, lcase, ucase, power, length
        // and concat are renamed the same way.
        if(functionName.equalsIgnoreCase("log"))
        {
            s = "ln" + s.substring(bracepos);
        } else
        if(functionName.equalsIgnoreCase("log10"))
        {
            s = "log" + s.substring(bracepos);
        } else
        if(functionName.equalsIgnoreCase("ceiling"))
        {
            s = "ceil" + s.substring(bracepos);
        } else
        if(functionName.equalsIgnoreCase("round"))
        {
            // splitFunctionArgs returns the arguments plus the rest, so two arguments give three
            // elements: "round(a,2)}" becomes "round(cast(a as  numeric),2)}". One-argument round
            // is left alone.
            int tempQ = splitFunctionArgs(s.substring(bracepos + 1)).length;
            if(tempQ > 2)
            {
                String tempBegin[] = new String[tempQ];
                tempBegin = splitFunctionArgs(s.substring(bracepos + 1));
                s = "round(cast(" + tempBegin[0] + " as  numeric)," + tempBegin[1] + tempBegin[2];
            }
        } else
        if(functionName.equalsIgnoreCase("rand"))
        {
            // rand(x) becomes random()*SetSeed(x).
            s = "random()*SetSeed" + s.substring(bracepos);
        } else
        if(functionName.equalsIgnoreCase("lcase"))
        {
            s = "lower" + s.substring(bracepos);
        } else
        if(functionName.equalsIgnoreCase("ucase"))
        {
            s = "upper" + s.substring(bracepos);
        } else
        if(functionName.equalsIgnoreCase("power"))
        {
            s = "pow" + s.substring(bracepos);
        } else
        if(functionName.equalsIgnoreCase("truncate"))
        {
            int tempQ = splitFunctionArgs(s.substring(bracepos + 1)).length;
            if(tempQ > 2)
            {
                String tempBegin[] = new String[tempQ];
                tempBegin = splitFunctionArgs(s.substring(bracepos + 1));
                s = "trunc(cast(" + tempBegin[0] + " as  numeric)," + tempBegin[1] + tempBegin[2];
            } else
            {
                // One-argument truncate is only renamed to trunc.
                s = "trunc" + s.substring(bracepos);
            }
        } else
        if(functionName.equalsIgnoreCase("char"))
        {
            // char(n) becomes chr(cast(n as int)). The argument is taken up to the first ')', so
            // it must not contain parentheses itself.
            s = "chr(cast(" + s.substring(s.indexOf("(") + 1, s.indexOf(")")) + " as int))" + s.substring(s.indexOf(")") + 1);
        } else
        if(functionName.equalsIgnoreCase("length"))
        {
            s = "char_length" + s.substring(bracepos);
        } else
        if(functionName.equalsIgnoreCase("insert"))
        {
            int tempQ = splitFunctionArgs(s.substring(bracepos + 1)).length;
            String tempBegin[] = new String[tempQ];
            tempBegin = splitFunctionArgs(s.substring(bracepos + 1));
            // INSERT(s, start, len, rep) splices rep in. start and len must be integer literals;
            // the spaces around them are trimmed.
            // "insert('abcdef',2,3,'X')" becomes
            // textcat(textcat(substr('abcdef',1,1),'X'),substr('abcdef',5)), which is "aXef".
            s = "textcat(textcat(substr(" + tempBegin[0] + ",1," + (Integer.parseInt(tempBegin[1].trim()) - 1) + ")," + tempBegin[3] + "),substr(" + tempBegin[0] + "," + (Integer.parseInt(tempBegin[1].trim()) + Integer.parseInt(tempBegin[2].trim())) + ")" + tempBegin[4];
        } else
        if(functionName.equalsIgnoreCase("left"))
        {
            int tempQ = splitFunctionArgs(s.substring(bracepos + 1)).length;
            String tempBegin[] = new String[tempQ];
            tempBegin = splitFunctionArgs(s.substring(bracepos + 1));
            // left(s, n) becomes substr(s,1,n).
            s = "substr(" + tempBegin[0] + ",1," + tempBegin[1] + tempBegin[2];
        } else
        if(functionName.equalsIgnoreCase("right"))
        {
            int tempQ = splitFunctionArgs(s.substring(bracepos + 1)).length;
            String tempBegin[] = new String[tempQ];
            tempBegin = splitFunctionArgs(s.substring(bracepos + 1));
            // right(s, n) reads from char_length(s)+1-n: right('abcdef',2) reads from position 5
            // and gives "ef".
            s = "substr(" + tempBegin[0] + ",char_length(" + tempBegin[0] + ")+1-" + tempBegin[1] + tempBegin[2];
        } else
        if(functionName.equalsIgnoreCase("space"))
        {
            int tempQ = splitFunctionArgs(s.substring(bracepos + 1)).length;
            String tempBegin[] = new String[tempQ];
            tempBegin = splitFunctionArgs(s.substring(bracepos + 1));
            // space(n) becomes repeat(' ',n).
            s = "repeat(' '," + tempBegin[0] + tempBegin[1];
        } else
        if(functionName.equalsIgnoreCase("locate"))
        {
            int tempQ = splitFunctionArgs(s.substring(bracepos + 1)).length;
            String tempBegin[] = new String[tempQ];
            tempBegin = splitFunctionArgs(s.substring(bracepos + 1));
            // LOCATE swaps its arguments for strpos. The three-argument form searches substr(s,
            // start) and adds start - 1 to a match, so the position counts from the start of s.
            if(tempBegin.length == 3)
                s = "strpos(" + tempBegin[1] + "," + tempBegin[0] + tempBegin[2];
            else
                s = "coalesce(nullif(strpos(substr(" + tempBegin[1] + "," + tempBegin[2] + ")," + tempBegin[0] + "),0)+(" + tempBegin[2] + ")-1,0" + tempBegin[3];
        } else
        if(functionName.equalsIgnoreCase("concat"))
        {
            s = "textcat" + s.substring(bracepos);
        } else
        if(functionName.equalsIgnoreCase("CURDATE"))
        {
            // curdate() loses its empty parentheses: "curdate()}" becomes "current_date}". The
            // parentheses must follow the name directly; curtime works the same way.
            s = "current_date" + s.substring(bracepos + 2);
        } else
        if(functionName.equalsIgnoreCase("CURTIME"))
        {
            s = "current_time" + s.substring(bracepos + 2);
        } else
        if(functionName.equalsIgnoreCase("dayname"))
        {
            int tempQ = splitFunctionArgs(s.substring(bracepos + 1)).length;
            String tempBegin[] = new String[tempQ];
            tempBegin = splitFunctionArgs(s.substring(bracepos + 1));
            // dayname(d) becomes to_char(d,'day'), and monthname uses 'mon'; a quoted literal d
            // gets a timestamp or time prefix.
            s = "to_char(" + timefun(tempBegin[0]) + tempBegin[0] + ",'day'" + tempBegin[1];
        } else
        if(functionName.equalsIgnoreCase("dayofmonth"))
        {
            // datepart is used from version 40100 and date_part before it. hour('10:30:00')
            // becomes datepart('hour',time '10:30:00').
            if(connection.getDatabaseVersion() >= 40100)
                s = "datepart('day'," + timefun(s.substring(bracepos + 1)) + s.substring(bracepos + 1);
            else
                s = "date_part('day'," + timefun(s.substring(bracepos + 1)) + s.substring(bracepos + 1);
        } else
        if(functionName.equalsIgnoreCase("dayofweek"))
        {
            int tempQ = splitFunctionArgs(s.substring(bracepos + 1)).length;
            String tempBegin[] = new String[tempQ];
            tempBegin = splitFunctionArgs(s.substring(bracepos + 1));
            // dayofweek uses the 'D' pattern and dayofyear 'DDD', each cast to int.
            s = "cast(to_char(" + timefun(tempBegin[0]) + tempBegin[0] + ",'D') as int" + tempBegin[1];
        } else
        if(functionName.equalsIgnoreCase("dayofyear"))
        {
            int tempQ = splitFunctionArgs(s.substring(bracepos + 1)).length;
            String tempBegin[] = new String[tempQ];
            tempBegin = splitFunctionArgs(s.substring(bracepos + 1));
            s = "cast(to_char(" + timefun(tempBegin[0]) + tempBegin[0] + ",'DDD') as int" + tempBegin[1];
        } else
        if(functionName.equalsIgnoreCase("hour"))
        {
            if(connection.getDatabaseVersion() >= 40100)
                s = "datepart('hour'," + timefun(s.substring(bracepos + 1)) + s.substring(bracepos + 1);
            else
                s = "date_part('hour'," + timefun(s.substring(bracepos + 1)) + s.substring(bracepos + 1);
        } else
        if(functionName.equalsIgnoreCase("minute"))
        {
            if(connection.getDatabaseVersion() >= 40100)
                s = "datepart('minute'," + timefun(s.substring(bracepos + 1)) + s.substring(bracepos + 1);
            else
                s = "date_part('minute'," + timefun(s.substring(bracepos + 1)) + s.substring(bracepos + 1);
        } else
        if(functionName.equalsIgnoreCase("second"))
        {
            if(connection.getDatabaseVersion() >= 40100)
                s = "datepart('second'," + timefun(s.substring(bracepos + 1)) + s.substring(bracepos + 1);
            else
                s = "date_part('second'," + timefun(s.substring(bracepos + 1)) + s.substring(bracepos + 1);
        } else
        if(functionName.equalsIgnoreCase("month"))
        {
            if(connection.getDatabaseVersion() >= 40100)
                s = "datepart('month'," + timefun(s.substring(bracepos + 1)) + s.substring(bracepos + 1);
            else
                s = "date_part('month'," + timefun(s.substring(bracepos + 1)) + s.substring(bracepos + 1);
        } else
        if(functionName.equalsIgnoreCase("monthname"))
        {
            int tempQ = splitFunctionArgs(s.substring(bracepos + 1)).length;
            String tempBegin[] = new String[tempQ];
            tempBegin = splitFunctionArgs(s.substring(bracepos + 1));
            s = "to_char(" + timefun(tempBegin[0]) + tempBegin[0] + ",'mon'" + tempBegin[1];
        } else
        if(functionName.equalsIgnoreCase("quarter"))
        {
            if(connection.getDatabaseVersion() >= 40100)
                s = "datepart('quarter'," + timefun(s.substring(bracepos + 1)) + s.substring(bracepos + 1);
            else
                s = "date_part('quarter'," + timefun(s.substring(bracepos + 1)) + s.substring(bracepos + 1);
        } else
        if(functionName.equalsIgnoreCase("year"))
        {
            if(connection.getDatabaseVersion() >= 40100)
                s = "datepart('year'," + timefun(s.substring(bracepos + 1)) + s.substring(bracepos + 1);
            else
                s = "date_part('year'," + timefun(s.substring(bracepos + 1)) + s.substring(bracepos + 1);
        } else
        if(functionName.equalsIgnoreCase("week"))
        {
            if(connection.getDatabaseVersion() >= 40100)
                s = "datepart('week'," + timefun(s.substring(bracepos + 1)) + s.substring(bracepos + 1);
            else
                s = "date_part('week'," + timefun(s.substring(bracepos + 1)) + s.substring(bracepos + 1);
        } else
        if(functionName.equalsIgnoreCase("database"))
        {
            // database() becomes current_database(), and user() loses its parentheses to become
            // current_user.
            s = "current_database" + s.substring(bracepos);
        } else
        if(functionName.equalsIgnoreCase("user"))
        {
            s = "current_user" + s.substring(bracepos + 2);
        } else
        if(functionName.equalsIgnoreCase("ifnull"))
        {
            // ifnull is renamed isnull.
            s = "isnull" + s.substring(bracepos);
        } else
        if(functionName.equalsIgnoreCase("convert"))
        {
            int tempQ = splitFunctionArgs(s.substring(bracepos + 1)).length;
            String tempBegin[] = new String[tempQ];
            tempBegin = splitFunctionArgs(s.substring(bracepos + 1));
            // convert(v, t) becomes cast(v as t), with the type text used as written.
            s = "cast(" + tempBegin[0] + " as " + tempBegin[1] + tempBegin[2];
        }
        return s;
    }

    /**
     * A quoted literal gets a "timestamp " prefix so the server reads it as a timestamp, or "time "
     * when it has no date part (it starts with "hh:").
     */
    private String timefun(String s)
    {
        if(s.startsWith("'"))
            return s.matches("(?s)'\\s*\\d+:.*") ? "time " : "timestamp ";
        else
            return "";
    }

    // splits the arguments after '(' at top-level commas; the last element is the rest from the closing ')'
    private String[] splitFunctionArgs(String s)
    {
        // "a, f(b, 'x,y')) + 1" gives "a", " f(b, 'x,y')" and ") + 1". Only commas at depth 0
        // split, and the first unquoted ')' at depth 0 ends the list.
        int i = 0;
        int depth = 0;
        StringBuffer sbuf = new StringBuffer();
        sbuf.setLength(0);
        Vector v = new Vector();
        int _pos;
        char ch;
        for(_pos = 0; _pos < s.length(); _pos++)
        {
            ch = s.charAt(_pos);
            // A quote toggles the in-literal flag, so parentheses and commas inside literals are
            // ignored.
            if(ch == '\'')
                i = i == 0 ? 1 : 0;
            if(ch == '(' && i == 0)
                depth++;
            if(ch == ',' && i == 0 && depth == 0)
            {
                v.addElement(sbuf.toString());
                sbuf.setLength(0);
                continue;
            }
            // depth-- tests before it decrements: a ')' at depth 0 ends the list, and an inner one
            // just closes a nested call.
            if(ch == ')' && i == 0 && depth-- == 0)
            {
                v.addElement(sbuf.toString());
                sbuf.setLength(0);
                // The rest, from that ')' on, is the last element, so callers append it after
                // their own rewrite.
                v.addElement(s.substring(_pos));
                break;
            }
            sbuf.append(ch);
        }

        String frag[] = new String[v.size()];
        for(_pos = 0; _pos < frag.length; _pos++)
            frag[_pos] = (String)v.elementAt(_pos);

        return frag;
    }

    private String[] splitParameterList(String s)
    {
        Vector v = new Vector();
        boolean inquote = false;
        int lastpos = 0;
        int i = 0;
        if(s.startsWith(","))
            s = s.substring(1);
        if(s.endsWith(","))
            s = s.substring(0, s.length() - 1);
        while(i < s.length()) 
        {
            char ch = s.charAt(i);
            if(ch == '\'')
                inquote = !inquote;
            if(ch == ',' && !inquote)
            {
                v.addElement(s.substring(lastpos, i));
                lastpos = i + 1;
            }
            i++;
        }
        v.addElement(s.substring(lastpos, s.length()));
        String frag[] = new String[v.size()];
        for(i = 0; i < frag.length; i++)
            frag[i] = (String)v.elementAt(i);

        return frag;
    }

    private void prem_sqlFragment()
    {
        if((this instanceof CallableStatement) && m_sqlFragments.length == 1 && (parameters == null || parameters.length == 0))
        {
            m_sqlFragments[0] = "call    " + proname + "()";
            return;
        }
        int parint = -1;
        for(int i = 0; i < m_sqlFragments.length; i++)
        {
            m_sqlFragments[i] = m_sqlFragments[i].trim();
            if(m_sqlFragments[i].equals(",") || m_sqlFragments[i].equals(")") || m_sqlFragments[i].endsWith("("))
            {
                if(m_sqlFragments[i].equals(",") || m_sqlFragments[i].endsWith("("))
                    parint++;
                if(m_sqlFragments[i].endsWith("("))
                    m_sqlFragments[0] = "call    " + proname + "(";
            } else
            {
                String test = m_sqlFragments[i];
                if(i == 0)
                    test = test.substring(test.lastIndexOf("(") + 1);
                String nameList[] = splitParameterList(test.trim());
                for(int j = 0; j < nameList.length; j++)
                {
                    parint++;
                    if(i == 0)
                    {
                        if(j == 0)
                            m_sqlFragments[0] = "call    " + proname + "(" + parameters[parint].parSYSTypeName + " " + nameList[j];
                        else
                            m_sqlFragments[i] = m_sqlFragments[i] + "," + parameters[parint].parSYSTypeName + " " + nameList[j];
                        parameters[parint].isQuestionMark = false;
                    } else
                    {
                        if(i != 0 && j == 0)
                            m_sqlFragments[i] = parameters[parint].parSYSTypeName + " " + nameList[j];
                        else
                            m_sqlFragments[i] = m_sqlFragments[i] + "," + parameters[parint].parSYSTypeName + " " + nameList[j];
                        parameters[parint].isQuestionMark = false;
                    }
                }

                parint++;
            }
        }

    }

    /**
     * Named parameters: a case-insensitive match on the column name gives the 1-based position; an
     * unknown name throws.
     */
    protected int nameToIndex(String parameterName)
        throws SQLException
    {
        for(int i = 0; i < parameters.length; i++)
            if(parameters[i].colName.equalsIgnoreCase(parameterName))
                return parameters[i].parpos;

        throw new KSQLException("kingbase.call.colnameerr");
    }

    /**
     * Sized by m_binds, so it must run after parseSqlStmt.
     */
    public ParameterMetaData getParameterMetaData1()
        throws SQLException
    {
        return new ParameterMetaData(m_binds.length, this);
    }

    protected String compile1(String query)
    {
        boolean inquote = false;
        StringBuffer buf = new StringBuffer();
        buf.setLength(0);
        for(int i = 0; i < query.length(); i++)
        {
            char c = query.charAt(i);
            if(c == '\'')
                inquote = !inquote;
            if(c == ' ' && !inquote)
            {
                while(i + 1 < query.length() && query.charAt(i + 1) == ' ') 
                    i++;
            }
            buf.append((int)c);
        }

        return query;
    }

    /**
     * Prepares SQL for execution. It finds the insert target, may add a RETURNING clause, rewrites
     * escapes and unwraps routine calls, then splits the text at each '?' outside single- and
     * double-quoted text and sizes the bind arrays to match.
     */
    protected void parseSqlStmt(String s)
        throws SQLException
    {
        s = compile1(s);
        insertTableName = extractTableName(s);
        // With generated-key optimization, an insert gets " returning ctid,xmin" appended when its
        // table name, uppercased, is in the connection's set, or in every case when there is no
        // set.
        if(connection.isGeneratedKeyOptimize())
        {
            String temps = s.trim();
            String sStatementType = temps.split("\\s")[0];
            if(sStatementType.equalsIgnoreCase("insert"))
            {
                Set set = connection.getGenerateSet();
                if(set != null)
                {
                    if(set.contains(insertTableName.toUpperCase()))
                        s = s + " returning ctid,xmin";
                } else
                {
                    s = s + " returning ctid,xmin";
                }
            }
        }
        // Escapes are rewritten before splitting, so a '?' the rewrite adds or removes changes the
        // bind count.
        s = replaceProcessing(s);
        // Only prepared and callable statements have their call syntax unwrapped.
        if(this instanceof PreparedStatement)
            s = modifyJdbcCall(s);
        Vector v = new Vector();
        boolean inQuotes = false;
        boolean inDoubleQuotes = false;
        int lastParmEnd = 0;
        for(int i = 0; i < s.length(); i++)
        {
            char c = s.charAt(i);
            // A double quote inside single quotes, or a single quote inside double quotes, is
            // ordinary text.
            if(c == '"' && !inQuotes)
                inDoubleQuotes = !inDoubleQuotes;
            else
            if(c == '\'' && !inDoubleQuotes)
                inQuotes = !inQuotes;
            else
            if(c == '?' && !inQuotes && !inDoubleQuotes)
            {
                // Empty text before a '?' adds nothing, so a leading '?' or "??" yields one bind
                // slot fewer than there are marks.
                String nonParm = s.substring(lastParmEnd, i);
                if(nonParm != null && !nonParm.equals(""))
                    v.addElement(nonParm);
                lastParmEnd = i + 1;
            }
        }

        // The text after the last '?' is always added, even when empty, so there is one more
        // fragment than bind slots.
        v.addElement(s.substring(lastParmEnd, s.length()));
        m_sqlFragments = new String[v.size()];
        m_binds = new Object[v.size() - 1];
        m_binds_isSet = new boolean[v.size() - 1];
        m_bindTypes = new String[v.size() - 1];
        for(int i = 0; i < m_sqlFragments.length; i++)
            m_sqlFragments[i] = (String)v.elementAt(i);

        m_origSqlFragments = new String[m_sqlFragments.length];
        System.arraycopy(m_sqlFragments, 0, m_origSqlFragments, 0, m_sqlFragments.length);
    }

    /**
     * Returns the table of an "insert into" statement, else null. An unquoted schema-qualified
     * name sets insertSchemaName, and anything from '(' on is cut: "insert into s.t(a,b) values
     * ..." sets "s" and returns "t".
     */
    private String extractTableName(String sql)
    {
        String returnTableName = null;
        String sqlTmp = sql.trim();
        StringTokenizer sTk1 = new StringTokenizer(sqlTmp);
        if(sTk1.hasMoreTokens())
        {
            String temp = sTk1.nextToken();
            if(!temp.equalsIgnoreCase("insert"))
                return null;
        }
        if(sTk1.hasMoreTokens())
        {
            String temp = sTk1.nextToken();
            if(!temp.equalsIgnoreCase("into"))
                return null;
        }
        if(sTk1.hasMoreTokens())
        {
            returnTableName = sTk1.nextToken();
            if(!returnTableName.startsWith("\""))
            {
                int scnameEnd = returnTableName.indexOf(".");
                if(scnameEnd > 0)
                {
                    insertSchemaName = returnTableName.substring(0, scnameEnd);
                    returnTableName = returnTableName.substring(scnameEnd + 1, returnTableName.length());
                }
            }
        }
        if(returnTableName.indexOf("(") >= 0)
            returnTableName = returnTableName.substring(0, returnTableName.indexOf("("));
        return returnTableName;
    }

    // rewrites JDBC escape sequences ({d ...}, {t ...}, {ts ...}, {fn ...}, {oj ...}, {escape ...}) outside of string literals
    protected String replaceProcessing(String p_sql)
    {
        // With escape processing off, the text is returned untouched.
        if(replaceProcessingEnabled)
        {
            StringBuffer buf = new StringBuffer(p_sql.length());
            int state = IN_SQLCODE;
            int i = -1;
            int len = p_sql.length();
            while(++i < len)
            {
                char c = p_sql.charAt(i);
                switch(state)
                {
                case IN_SQLCODE:
                    if(c == '\'')
                    {
                        state = IN_STRING;
                    } else
                    if(c == '{' && i + 1 < len)
                    {
                        char nextChar = Character.toLowerCase(p_sql.charAt(i + 1));
                        // "{d 'yyyy-mm-dd'}" comes out as " 'yyyy-mm-dd'". ESC_TIMEDATE drops the
                        // brace and keyword, copies the body, and the closing brace returns to IN_SQLCODE.
                        if(nextChar == 'd')
                        {
                            state = ESC_TIMEDATE;
                            i++;
                            continue;
                        }
                        if(nextChar == 't')
                        {
                            state = ESC_TIMEDATE;
                            // "{ts" skips two characters and "{t" one, so the body starts right
                            // after the keyword.
                            i += i + 2 < len && p_sql.charAt(i + 2) == 's' ? 2 : 1;
                            continue;
                        }
                        if(nextChar == 'f')
                        {
                            // For {fn, the text after "fn" is rewritten by functconvert and
                            // spliced back into p_sql, and len is updated so the scan continues
                            // over the new text. "select {fn ucase(a)} from t" comes out as
                            // "select  upper(a) from t".
                            state = ESC_FUNCTION;
                            i += 2;
                            p_sql = p_sql.substring(0, i + 1) + " " + functconvert(p_sql.substring(i + 1));
                            len = p_sql.length();
                            continue;
                        }
                        if(nextChar == 'o')
                        {
                            // For {oj ...}, the keyword is skipped and the join text is copied as
                            // is up to the closing brace.
                            state = ESC_FUNCTION;
                            i += 2;
                            continue;
                        }
                        if(nextChar == 'e')
                        {
                            // There is no continue here: the brace falls through to the test below
                            // and is dropped.
                            state = ESCAPE;
                            i++;
                        }
                    }
                    // In state ESCAPE the opening brace is dropped. A brace that starts no known escape
                    // is copied as is.
                    if(state != ESCAPE)
                        buf.append(c);
                    break;

                case IN_STRING:
                    // A backslash inside a literal moves to state BACKSLASH, so the next character is
                    // copied without ending the literal, even if it is a quote. Braces inside
                    // literals are never rewritten.
                    if(c == '\'')
                        state = IN_SQLCODE;
                    else
                    if(c == '\\')
                        state = BACKSLASH;
                    buf.append(c);
                    break;

                case BACKSLASH:
                    state = IN_STRING;
                    buf.append(c);
                    break;

                case ESC_TIMEDATE:
                case ESC_FUNCTION:
                case ESC_OUTJOIN:
                    // Inside an escape body the first '}' ends it and is dropped; nested braces
                    // are not counted.
                    if(c == '}')
                        state = IN_SQLCODE;
                    else
                        buf.append(c);
                    break;

                case ESCAPE:
                    // Here i is one past the 'e', so i - 1 is where the keyword starts. The text
                    // from "escape" up to the next '}' is copied, and scanning resumes after that
                    // brace: "{escape '#'}" becomes "escape '#'".
                    if(i + 5 <= len && p_sql.substring(i - 1, i + 5).equalsIgnoreCase("escape"))
                    {
                        buf.append(p_sql.substring(i - 1, p_sql.indexOf('}', i)));
                        i = p_sql.indexOf('}', i);
                        state = IN_SQLCODE;
                    }
                    break;

                default:
                    break;
                }
            }
            return buf.toString();
        } else
        {
            return p_sql;
        }
    }

    public Parameter[] getParameter()
    {
        return parameters;
    }

    /**
     * A ';' in any fragment marks the text as more than one statement. The answer is cached in
     * m_isSingleStatement.
     */
    private boolean isSingleStatement()
    {
        if(m_isSingleStatement != UNKNOWN)
            return m_isSingleStatement == YES;
        for(int i = 0; i < m_sqlFragments.length; i++)
            if(m_sqlFragments[i].indexOf(';') != -1)
            {
                m_isSingleStatement = NO;
                return false;
            }

        m_isSingleStatement = YES;
        return true;
    }

    /**
     * Classifies by the first word of fragment 0, lowercased: select, insert, update and delete
     * count as single DML. The flags stay cached until executeQuery, executeUpdate or execute with
     * new SQL resets them to UNKNOWN.
     */
    private void analyzeStatementType()
    {
        Driver.debug("call the method analyzeStatementType()\n", false);
        if(!isSingleStatement())
        {
            Driver.debug("IS NOT a single DML sql\n", false);
            m_isSingleDML = NO;
            m_isSingleInsert = NO;
            m_isSingleSelect = NO;
            return;
        }
        String s = m_sqlFragments[0].trim().toLowerCase();
        if(s.startsWith("select"))
        {
            Driver.debug("IS a select sql\n", false);
            m_isSingleDML = YES;
            m_isSingleSelect = YES;
            return;
        }
        m_isSingleSelect = NO;
        if(s.startsWith("insert"))
        {
            Driver.debug("IS a insert sql\n", false);
            m_isSingleDML = YES;
            m_isSingleInsert = YES;
            return;
        }
        m_isSingleInsert = NO;
        if(s.startsWith("update") || s.startsWith("delete"))
        {
            Driver.debug("IS an update or delete sql\n", false);
            m_isSingleDML = YES;
        } else
        {
            Driver.debug("IS NOT a single DML sql\n", false);
            m_isSingleDML = NO;
        }
    }

    /**
     * Each isSingle check runs analyzeStatementType only while its flag is still UNKNOWN.
     */
    private boolean isSingleSelect()
    {
        if(m_isSingleSelect == UNKNOWN)
            analyzeStatementType();
        return m_isSingleSelect == YES;
    }

    private boolean isSingleInsert()
    {
        if(m_isSingleInsert == UNKNOWN)
            analyzeStatementType();
        return m_isSingleInsert == YES;
    }

    private boolean isSingleDML()
    {
        if(m_isSingleDML == UNKNOWN)
            analyzeStatementType();
        return m_isSingleDML == YES;
    }

    private String[] transformToServerPrepare()
    {
        if(m_statementName != null)
            return m_executeSqlFragments;
        // The name is kept in m_statementName, so PREPARE is sent only on the first execution.
        // Later executions reuse m_executeSqlFragments until the name is cleared by deallocation,
        // setUseServerPrepare, direct SQL or a failed first execution.
        m_statementName = "JDBC_STATEMENT_" + connection.getPreparedCounter();
        // With two parameters typed integer and text over "select * from t where a=", " and b="
        // and "", the first run sends "PREPARE JDBC_STATEMENT_n(integer, text) AS select * from t
        // where a= $1  and b= $2 ; EXECUTE JDBC_STATEMENT_n(". The values follow, separated by ",
        // " and closed by ")".
        m_executeSqlFragments = new String[m_sqlFragments.length];
        m_executeSqlFragments[0] = "EXECUTE " + m_statementName;
        if(m_sqlFragments.length > 1)
        {
            m_executeSqlFragments[0] = m_executeSqlFragments[0] + "(";
            for(int i = 1; i < m_bindTypes.length; i++)
                m_executeSqlFragments[i] = ", ";

            m_executeSqlFragments[m_bindTypes.length] = ")";
        }
        String preSqlFragments[] = new String[m_sqlFragments.length];
        System.arraycopy(m_sqlFragments, 0, preSqlFragments, 0, m_sqlFragments.length);
        synchronized(sbuf)
        {
            sbuf.setLength(0);
            sbuf.append("PREPARE ");
            sbuf.append(m_statementName);
            if(m_sqlFragments.length > 1)
            {
                sbuf.append("(");
                for(int i = 0; i < m_bindTypes.length; i++)
                {
                    if(i != 0)
                        sbuf.append(", ");
                    sbuf.append(m_bindTypes[i]);
                }

                sbuf.append(")");
            }
            sbuf.append(" AS ");
            sbuf.append(m_sqlFragments[0]);
            for(int i = 1; i < m_sqlFragments.length; i++)
            {
                sbuf.append(" $");
                sbuf.append(i);
                sbuf.append(" ");
                sbuf.append(m_sqlFragments[i]);
            }

            sbuf.append("; ");
            sbuf.append(m_executeSqlFragments[0]);
            preSqlFragments[0] = sbuf.toString();
        }
        // The fragments after the first are the EXECUTE separators, so the bound values fill the
        // EXECUTE argument list.
        System.arraycopy(m_executeSqlFragments, 1, preSqlFragments, 1, preSqlFragments.length - 1);
        return preSqlFragments;
    }

    /**
     * Wraps a single select in a new cursor. Fragment 0 gets "DECLARE JDBC_CURS_n CURSOR FOR " in
     * front, and the last fragment gets a newline and "; FETCH FORWARD 50 FROM JDBC_CURS_n" when
     * fetchSize is 50. Each call takes a new cursor name.
     */
    private String[] transformToCursorFetch()
    {
        m_cursorName = "JDBC_CURS_" + connection.getCursorCounter();
        int i = m_sqlFragments.length;
        String cursorSqlFragments[] = new String[i];
        System.arraycopy(m_sqlFragments, 0, cursorSqlFragments, 0, i);
        cursorSqlFragments[0] = "DECLARE " + m_cursorName + " CURSOR FOR " + cursorSqlFragments[0];
        StringBuilder sb = new StringBuilder();
        // The newline keeps a trailing -- comment in the last fragment from taking in the FETCH.
        cursorSqlFragments[--i] = sb.append(cursorSqlFragments[i]).append("\n").append("; FETCH FORWARD ").append(fetchSize).append(" FROM ").append(m_cursorName).toString();
        return cursorSqlFragments;
    }

    private String[] getQueryFragments()
        throws SQLException
    {
        // Cursor fetching needs fetchSize above 0, autocommit off and a single select.
        if(fetchSize > 0 && !connection.getAutoCommit() && isSingleSelect())
            return transformToCursorFetch();
        // The extended protocol (QueryExecutor.sendQueryPV3) parses the statement itself.
        if(isUseServerPrepare() && isSingleDML() && !(connection.isExtendedProtocol() && connection.getIsUseServerPrepare() && connection.getExecutePreparedStatement() && m_binds.length > 0))
            return transformToServerPrepare();
        else
            return m_sqlFragments;
    }

    /**
     * Returns the current value and then increments it, so the first portal gets 1.
     */
    public int incPortalID()
    {
        return uniquePortalID++;
    }

    /**
     * Same naming as transformToServerPrepare, without building any PREPARE text.
     */
    public void makeStatementName()
    {
        m_statementName = "JDBC_STATEMENT_" + connection.getPreparedCounter();
    }

    public ResultSetMetaData getResultSetMetaData()
    {
        return rmd;
    }

    public void setResultSetMetaData(ResultSetMetaData tmpmd)
    {
        rmd = tmpmd;
    }

    public String[] getM_bindTypes()
    {
        return m_bindTypes;
    }

    /**
     * Strips a leading database name from names of four or more dot-separated parts, after
     * checking it against the current database: "db.s.p.f" becomes "s.p.f". Shorter names pass
     * unchanged, and another database name throws.
     */
    public String judgeDataBase(String reproname)
        throws SQLException
    {
        StringTokenizer st = new StringTokenizer(reproname, ".");
        int numberDot = 0;
        do
        {
            if(!st.hasMoreTokens())
                break;
            numberDot++;
            st.nextToken();
        } while(true);
        if(numberDot < 4)
            return reproname;
        int beginIndex = reproname.indexOf(".");
        if(reproname.substring(0, beginIndex).equals(dataBaseThrow()))
            return reproname.substring(beginIndex + 1);
        else
            throw new SQLException("[KingbaseES JDBC Driver]cross-database references are not implemented:" + proname);
    }

    /**
     * Splits a routine name at dots outside double quotes, keeping the quotes on the parts. A name
     * without a quote, or with no dot outside quotes, comes back as one element. The name "a.b".f,
     * first part quoted, gives "a.b" still quoted and f.
     */
    public String[] judgeData(String str)
        throws KSQLException
    {
        ArrayList dotFilter = new ArrayList();
        ArrayList dotPos = new ArrayList();
        int dotPosTmp = str.indexOf("\"");
        int lengthStr = str.length();
        boolean flag = false;
        if(dotPosTmp != -1)
        {
            for(int i = 0; i < lengthStr; i++)
            {
                char sTemp = str.charAt(i);
                if(sTemp == '"')
                    flag = !flag;
                if(flag && sTemp == '.')
                    dotFilter.add(new Integer(i));
                if(sTemp == '.')
                    dotPos.add(new Integer(i));
            }

        }
        // An unclosed double quote throws.
        if(flag)
            throw new KSQLException("kingbase.callstatementformat.error", str);
        if(dotPos.size() == 0)
        {
            String strTemp[] = new String[1];
            strTemp[0] = str;
            return strTemp;
        }
        if(dotPos.containsAll(dotFilter))
            dotPos.removeAll(dotFilter);
        if(dotPos.size() == 0)
        {
            String strTemp[] = new String[1];
            strTemp[0] = str;
            return strTemp;
        }
        Iterator iter2 = dotPos.iterator();
        int newPos[] = null;
        String strTempGroup[] = null;
        if(dotPos.size() != 0)
        {
            newPos = new int[dotPos.size() + 2];
            strTempGroup = new String[dotPos.size() + 1];
            newPos[0] = 0;
            newPos[dotPos.size() + 1] = lengthStr;
        }
        int index = 1;
        for(; iter2.hasNext(); index++)
            newPos[index] = ((Integer)iter2.next()).intValue();

        for(int j = 0; j < newPos.length - 1; j++)
            if(j == 0)
                strTempGroup[j] = str.substring(newPos[j], newPos[j + 1]);
            else
                strTempGroup[j] = str.substring(newPos[j] + 1, newPos[j + 1]);

        return strTempGroup;
    }

    /**
     * Takes two parts as schema and name, or three as schema, package and name. Each part is
     * unquoted if quoted, else uppercased, into schemaAndpackage and proname1, while proname is
     * rebuilt from the last two parts as written. For three parts, schname ends up holding the
     * package.
     */
    public void setSchema(String dataBaseSchema[])
    {
        schname = dataBaseSchema[0];
        proname1 = dataBaseSchema[1];
        if(dataBaseSchema.length == 3)
            schemaAndpackage = new String[2];
        else
            schemaAndpackage = new String[1];
        if(schname.startsWith("\""))
        {
            proname = schname;
            schname = schname.substring(1, schname.length() - 1);
        } else
        {
            proname = schname;
            schname = schname.toUpperCase();
        }
        schemaAndpackage[0] = schname;
        if(dataBaseSchema.length == 3)
        {
            schname = dataBaseSchema[1];
            proname1 = dataBaseSchema[2];
            if(schname.startsWith("\""))
            {
                proname = schname;
                schname = schname.substring(1, schname.length() - 1);
            } else
            {
                proname = schname;
                schname = schname.toUpperCase();
            }
            schemaAndpackage[1] = schname;
        }
        if(proname1.startsWith("\""))
        {
            proname = proname + "." + proname1;
            proname1 = proname1.substring(1, proname1.length() - 1);
        } else
        {
            proname = proname + "." + proname1;
            proname1 = proname1.toUpperCase();
        }
    }

    /**
     * Runs select current_database() on a separate statement and returns the last row's value, or
     * null when there is no row.
     */
    public String dataBaseThrow()
        throws SQLException
    {
        Statement throwSt = getConnection().createStatement();
        ResultSet throwRs = throwSt.executeQuery("select current_database()");
        String dataBase = null;
        for(; throwRs.next(); dataBase = throwRs.getString(1));
        throwRs.close();
        throwSt.close();
        return dataBase;
    }

    /**
     * Runs select current_schema() on a separate statement and returns the last row's value, or
     * null when there is no row.
     */
    public String schemaThrow()
        throws SQLException
    {
        Statement throwSt = getConnection().createStatement();
        ResultSet throwRs = throwSt.executeQuery("select current_schema()");
        String schema = null;
        for(; throwRs.next(); schema = throwRs.getString(1));
        throwRs.close();
        throwSt.close();
        return schema;
    }

    /**
     * Lists package names in schemas whose name matches schema by LIKE, and compares each with
     * packagename exactly and case-sensitively.
     */
    public boolean existPackage(String schema, String packagename)
        throws SQLException
    {
        boolean flag = false;
        Statement tempStatement = getConnection().createStatement();
        ResultSet tempRS = tempStatement.executeQuery("select PKGNAME from SYS_CATALOG.SYS_PACKAGE P ,SYS_CATALOG.SYS_NAMESPACE N where P.PKGNAMESPACE=N.OID and N.NSPNAME like '" + schema + "';");
        while(tempRS.next())
            if(tempRS.getString(1).equals(packagename))
            {
                flag = true;
                break;
            }

        tempRS.close();
        tempStatement.close();
        return flag;
    }

    /**
     * Splits on every dot, including dots inside quoted names.
     */
    public String[] splitByDot(String s)
    {
        return s.split("\\.");
    }

    /**
     * Catalog form of a name part: a quoted part loses its first and last character, and any other
     * part is uppercased.
     */
    public String getRefinedName(String name)
    {
        String reproname;
        if(name.startsWith("\""))
            reproname = name.substring(1, name.length() - 1);
        else
            reproname = name.toUpperCase();
        return reproname;
    }

    /**
     * Tri-state caches for the statement classification, UNKNOWN until first asked. The execute
     * methods that take SQL reset them.
     */
    private short m_isSingleDML = 0;
    private short m_isSingleSelect = 0;
    private short m_isSingleInsert = 0;
    private short m_isSingleStatement = 0;
    private static final short UNKNOWN = 0;
    private static final short NO = 1;
    private static final short YES = 2;
}
