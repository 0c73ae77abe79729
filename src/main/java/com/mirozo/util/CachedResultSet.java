/*
 * Keeps copies of query results in memory so that a later query with the same SQL text and bind
 * values can be answered without going back to the server. addResultSetCached picks one of a fixed
 * set of slots by SQL text, either reusing a matching slot or taking the next one round-robin, and
 * files a bufferItem in it keyed by the bind values. getResultSet looks up the same slot and key
 * and, while the entry is still fresh, builds a new Jdbc3ResultSet over a copy of the stored rows.
 * One background thread, started when the class loads and restarted by addResultSetCached if it
 * has ended, evicts expired entries and empties every slot once all recorded connections are
 * closed. The slots, the round-robin counter and the connection set are static, so every caller
 * shares them.
 */
package com.mirozo.util;

import com.mirozo.core.BaseStatement;
import com.mirozo.core.Field;
import com.mirozo.jdbc3.Jdbc3ResultSet;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

public class CachedResultSet
  extends Thread
{
  static final int NOT_CACHED = -1;
  // lock object guarding the cache slots
  private static Object cacheLock = new Nullable() {};
  /**
   * Number of slots; each slot holds the entries of one distinct SQL text.
   */
  private static final int sqlNumberFixed = 100;
  /**
   * Capacity handed to every ResultSetCache that is created, both here and when run resets the
   * slots.
   */
  private static final int NumberOfFixedSQLParams = 200;
  /**
   * Next slot to take for an unseen SQL text; it wraps back to 0 after the last slot.
   */
  private static int nextIndexOfFixed = 0;
  private static ResultSetCache[] FixedSQLCache = new ResultSetCache[sqlNumberFixed];
  /**
   * Connections whose statements stored entries; run stops and resets the cache once every one of
   * them reports closed.
   */
  private static Set connections = null;
  private static Thread thread = new CachedResultSet();
  
  /**
   * Fills every slot before the thread starts, so neither run nor the lookups ever meet a null
   * slot.
   */
  static
  {
    for (int i = 0; i < sqlNumberFixed; i++) {
      FixedSQLCache[i] = new ResultSetCache(NumberOfFixedSQLParams);
    }
    
    // The set is synchronized because addResultSetCached adds to it while the eviction thread
    // iterates over it.
    connections = Collections.synchronizedSet(new HashSet());
    thread.start();
  }
  
  // reads the number of seconds from a "/*CACHE n*/" hint, -1 if absent or invalid
  private static int getCacheState(String sql)
  {
    if ((sql == null) || (sql.length() <= 0)) {
      return -1;
    }
    int pos = sql.toUpperCase().indexOf("/*CACHE");
    if (pos < 0) {
      return -1;
    }
    
    int pos2 = sql.substring(pos).toUpperCase().indexOf("*/");
    if (pos2 < 0) {
      return -1;
    }
    String str = sql.substring(pos + "/*CACHE".length(), pos2 + pos);
    try
    {
      if (str == null) {
        return -1;
      }
      int ret = Integer.parseInt(str.trim());
      return ret >= 0 ? ret : -1;
    }
    catch (Exception e) {}
    return -1;
  }
  
  // the text without its "/*CACHE n*/" hint, the key its result sets are kept under
  private static String withoutCacheHint(String sql)
  {
    int pos = sql.toUpperCase().indexOf("/*CACHE");
    return sql.substring(0, pos) + sql.substring(sql.indexOf("*/", pos) + 2);
  }
  
  private static boolean getNoCacheState(String sql)
  {
    if ((sql == null) || (sql.length() <= 0)) {
      return true;
    }
    if (sql.toUpperCase().indexOf("/*NOCACHE*/") >= 0) {
      return true;
    }
    return false;
  }
  
  /**
   * Default lifetime in seconds for statements without a hint; 0 or less turns such caching off.
   * It also sets how long run sleeps between rounds.
   */
  private static int cacheSecond = 0;
  
  public static void setCacheSecond(int CacheSecond)
  {
    cacheSecond = CacheSecond;
  }
  
  private static int getCacheSecond() {
    return cacheSecond;
  }
  
  /**
   * Stores a copy of one result under its SQL text and bind values. It does nothing unless the
   * default lifetime or a CACHE hint is positive and no NOCACHE marker is present.
   */
  public static synchronized void addResultSetCached(BaseStatement stmt, String sql, Object[] binds, Field[] fields, Vector rows, boolean insensitiveResultSetBufferDisabled)
    throws SQLException
  {
    if ((sql == null) || (sql.length() <= 0)) {
      return;
    }
    // run returns once all connections are closed, so a fresh thread is started before new entries
    // are stored.
    if (!thread.isAlive())
    {
      thread = new CachedResultSet();
      thread.start();
    }
    synchronized (cacheLock)
    {
      int seconds = getCacheSecond();
      String psql = sql;
      int secondsOfSQLCache = getCacheState(psql);
      
      if (((seconds > 0) || (secondsOfSQLCache > 0)) && (!getNoCacheState(psql)))
      {
        // A hint's lifetime overrides the default, and the hint is stripped so that the key
        // matches what getResultSet strips before its lookup.
        if (secondsOfSQLCache > 0) {
          seconds = secondsOfSQLCache;
          psql = withoutCacheHint(psql);
        }
        int cacheNumber = -1;
        ResultSetCache[] caches = FixedSQLCache;
        Params params = new Params(binds);
        
        for (int i = 0; i < caches.length; i++) {
          if ((caches[i].sql != null) && (caches[i].sql.equals(psql)))
          {
            cacheNumber = i;
            break;
          }
        }
        
        if (cacheNumber == -1)
        {
          // Example: with the counter at 99, slot 99 is used and the counter, now 100, is reset to
          // 0.
          cacheNumber = nextIndexOfFixed++ % sqlNumberFixed;
          if (nextIndexOfFixed >= sqlNumberFixed) {
            nextIndexOfFixed = 0;
          }
          // a reused slot must not keep result sets of the previous statement
          if ((caches[cacheNumber].sql != null) && (!caches[cacheNumber].sql.equals(psql)))
          {
            caches[cacheNumber].cachedRSs.clear();
          }
        }
        // The entry copies the rows and fields at this point, so later changes to the caller's
        // rows do not reach the cache.
        bufferItem item = new bufferItem(stmt, seconds, binds, fields, rows, insensitiveResultSetBufferDisabled);
        
        caches[cacheNumber].sql = psql;
        // An entry already stored under an equal key is replaced, which also restarts its
        // lifetime.
        caches[cacheNumber].cachedRSs.put(params, item);
        
        // The statement's connection is recorded so that run can tell when no user of the cache is
        // left.
        connections.add(stmt.getConnection());
      }
    }
  }
  
  /**
   * Returns null when caching is off for this text, when no slot or entry matches, or when the
   * entry has expired.
   */
  public static ResultSet getResultSet(String sql, Object[] binds)
  {
    synchronized (cacheLock)
    {
      Date now = Calendar.getInstance().getTime();
      String psql = sql;
      // The hint is stripped so that the key equals the one addResultSetCached stored.
      if (getCacheState(psql) > 0) {
        psql = withoutCacheHint(psql);
      } else if (getCacheSecond() <= 0) {
        return null;
      }
      ResultSetCache cache = null;
      int cacheNumber = -1;
      ResultSetCache[] caches = FixedSQLCache;
      for (int i = 0; i < caches.length; i++) {
        if ((caches[i].sql != null) && (caches[i].sql.equals(psql)))
        {
          cacheNumber = i;
          break;
        }
      }
      if (cacheNumber == -1) {
        return null;
      }
      cache = caches[cacheNumber];
      
      Params params = new Params(binds);
      bufferItem item = (bufferItem)cache.cachedRSs.get(params);
      if (item != null)
      {
        // Example: with a 30-second lifetime, the entry stops matching exactly 30000 ms after
        // creation. Expired entries stay in place until run removes them.
        if (now.getTime() - item.createDate.getTime() >= item.secondOfInterval * 1000L) {
          return null;
        }
        // Each caller gets its own copy of the rows, so reading or changing that result set never
        // touches the cached rows.
        return new Jdbc3ResultSet(item.stmt, item.fields, createBuffer(item.rows), "", 0, 0L, item.binaryCursor);
      }
      return null;
    }
  }
  
  // deep copy of the row data so cached rows are never shared with a live result set
  private static Vector createBuffer(Vector rows)
  {
    Vector _rows = new Vector();
    // Null or empty input gives an empty Vector, never null.
    if ((rows != null) && (rows.size() > 0))
    {
      Iterator iter = rows.iterator();
      while (iter.hasNext())
      {
        byte[][] row = (byte[][])iter.next();
        // Null rows are dropped, so the copy may have fewer rows than the source.
        if (row != null)
        {
          byte[][] newrow = new byte[row.length][];
          
          // Null cells stay null in the new row; every other cell gets its own byte array.
          for (int i = 0; i < row.length; i++)
            if (row[i] != null)
            {
              newrow[i] = new byte[row[i].length];
              System.arraycopy(row[i], 0, newrow[i], 0, row[i].length);
            }
          _rows.add(newrow);
        }
      }
    }
    return _rows;
  }
  
  /**
   * Returns the live slot array rather than a copy, so callers see and can change the shared
   * slots.
   */
  public static ResultSetCache[] getNotFixedSQLCache()
  {
    return FixedSQLCache;
  }
  
  /**
   * Empty interface that serves only as the type of the anonymous cacheLock instance.
   */
  private interface Nullable {}
  
  /**
   * One cached result: copied rows and fields, the statement it came from, its lifetime in seconds
   * and its creation time.
   */
  private static class bufferItem
  {
    private String sql = null;
    private Object[] m_binds = new Object[0];
    private Vector rows;
    private Field[] fields;
    private BaseStatement stmt;
    private boolean binaryCursor = false;
    private int secondOfInterval = 0;
    private Date createDate = null;
    
    public bufferItem(BaseStatement stmt, int secondOfInterval, Object[] binds, Field[] fields, Vector rows, boolean insensitiveResultSetBufferDisabled)
    {
      // The creation time is what both getResultSet and run measure the lifetime against.
      this.createDate = Calendar.getInstance().getTime();
      if ((binds != null) && (binds.length > 0))
      {
        this.m_binds = new Object[binds.length];
        for (int i = 0; i < binds.length; i++) {
          this.m_binds[i] = binds[i] == null ? null : new String(binds[i].toString());
        }
      }
      this.rows = CachedResultSet.createBuffer(rows);
      if (fields != null)
      {
        this.fields = new Field[fields.length];
        for (int i = 0; i < fields.length; i++) {
          this.fields[i] = fields[i].Clone();
        }
      }
      this.stmt = stmt;
      this.binaryCursor = insensitiveResultSetBufferDisabled;
      this.secondOfInterval = secondOfInterval;
    }
  }
  
  // evicts expired entries, waiting the cache time between rounds but at least a second; stops and
  // resets the cache once no open connection is left
  public void run()
  {
    for (;;)
    {
      try
      {
        // Example: with the default lifetime at 0 the thread wakes every 1000 ms; at 30 it wakes
        // every 30000 ms.
        sleep(Math.max(getCacheSecond(), 1) * 1000);
      }
      catch (InterruptedException e)
      {
        // An interrupt is only printed, and the eviction round still runs.
        e.printStackTrace();
      }
      Date now = Calendar.getInstance().getTime();
      

      for (int sqlNumber = 0; sqlNumber < sqlNumberFixed; sqlNumber++) {
        if (FixedSQLCache[sqlNumber].sql != null)
        {
          Hashtable hash = FixedSQLCache[sqlNumber].cachedRSs;
          

          if (hash.size() > 0) {
            // Holding the Hashtable's own lock while iterating keeps puts from other threads out
            // until the iteration is done.
            synchronized (hash)
            {
              for (Iterator iter = hash.entrySet().iterator(); iter.hasNext();)
              {
                Map.Entry element = (Map.Entry)iter.next();
                bufferItem item = (bufferItem)element.getValue();
                if (now.getTime() - item.createDate.getTime() >= item.secondOfInterval * 1000L)
                {
                  // Before dropping an entry whose statement has a cursor name, a CLOSE for that
                  // cursor is sent on the statement's connection; any failure is ignored so that
                  // eviction continues.
                  String cursorName = item.stmt.getCursorName();
                  if (cursorName != null) {
                    try
                    {
                      item.stmt.getKBConnection().execSQL("CLOSE " + cursorName);
                    }
                    catch (SQLException e) {}
                  }
                  // Removing through the iterator avoids a ConcurrentModificationException.
                  iter.remove();
                }
              }
            }
          }
        }
      }
      
      // Iterating a Collections.synchronizedSet requires holding its lock by hand.
      synchronized (connections)
      {
        Iterator iter = connections.iterator();
        
        while (iter.hasNext())
        {
          Connection conn = (Connection)iter.next();
          try
          {
            if (conn.isClosed())
            {
              iter.remove();
            }
          }
          catch (SQLException e)
          {
            e.printStackTrace();
          }
        }
        // With no connection left, every slot is replaced by an empty one and the thread ends.
        if (connections.size() == 0) {
          for (int sqlNumber = 0; sqlNumber < sqlNumberFixed; sqlNumber++) {
            FixedSQLCache[sqlNumber] = new ResultSetCache(NumberOfFixedSQLParams);
          }
          return;
        }
      }
    }
  }
}
