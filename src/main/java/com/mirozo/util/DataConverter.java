/*
 * Turns a Java parameter value into the bytes sent for a given type OID. Integer types become
 * big-endian two's-complement values of 1, 2, 4 or 8 bytes, REAL and DOUBLE become big-endian IEEE
 * bit patterns, and every other type is sent as text through the given Encoding.
 */
package com.mirozo.util;

import com.mirozo.core.Encoding;

import java.sql.SQLException;

public class DataConverter
{
  public static byte[] convertObjectToBytes(Object value, int typeOid, Encoding encoding)
    throws SQLException
  {
    if (value == null) {
      return null;
    }
    // An empty string bound to a typed, non-character parameter is sent as null; a type OID of 0
    // is exempt.
    if ((value.equals("")) && typeOid != 0 && (!KBTypeInfo.isCharType(typeOid)))
    {
      return null;
    }
    // Byte arrays pass through unchanged whatever the target type is.
    if ((value instanceof byte[]))
    {
      return (byte[])value;
    }
    switch (typeOid)
    {
    case KBTypeInfo.KDB_SMALLINT: 
      return objectToNumber(value, 2);
    
    case KBTypeInfo.KDB_INTEGER: 
    case KBTypeInfo.KDB_OID: 
    case KBTypeInfo.KDB_XID: 
      return objectToNumber(value, 4);
    
    case KBTypeInfo.KDB_BIGINT: 
      return objectToNumber(value, 8);
    
    case KBTypeInfo.KDB_TINYINT: 
      return objectToNumber(value, 1);
    
    case KBTypeInfo.KDB_BLOB: 
    case KBTypeInfo.KDB_CLOB: 
      // Oid values for large-object columns are written as a 4- or 8-byte integer, depending on
      // getOidBytes.
      if ((value instanceof Oid))
      {
        if (((Oid)value).getOidBytes() == 4) {
          return objectToNumber(value, 4);
        }
        
        return objectToNumber(value, 8);
      }
      
      return encoding.encode(value.toString());
    
    case KBTypeInfo.KDB_REAL: 
      return objectToFloat(value);
    case KBTypeInfo.KDB_DOUBLE: 
      return objectToDouble(value);
    }
    
    return encoding.encode(value.toString());
  }
  

  /**
   * Boxed numbers are widened to double, while strings and other Numbers are parsed, and a parse
   * that yields infinity is rejected. A non-numeric string throws NumberFormatException from
   * parseDouble, and any other type encodes as 0. Example: 1.0 becomes bytes 3F F0 00 00 00 00 00
   * 00.
   */
  private static final byte[] objectToDouble(Object x)
    throws KSQLException
  {
    long data = 0L;
    if ((x instanceof Integer)) {
      data = Double.doubleToLongBits(((Integer)x).doubleValue());
    } else if ((x instanceof Long)) {
      data = Double.doubleToLongBits(((Long)x).doubleValue());
    } else if ((x instanceof Double)) {
      data = Double.doubleToLongBits(((Double)x).doubleValue());
    } else if ((x instanceof Float)) {
      data = Double.doubleToLongBits(((Float)x).doubleValue());
    } else if ((x instanceof Short)) {
      data = Double.doubleToLongBits(((Short)x).doubleValue());
    } else if ((x instanceof Byte)) {
      data = Double.doubleToLongBits(((Byte)x).doubleValue());
    } else if ((x instanceof String) || (x instanceof Number)) {
      if ((Double.parseDouble(x.toString()) == Double.POSITIVE_INFINITY) || (Double.parseDouble(x.toString()) == Double.NEGATIVE_INFINITY))
      {
        throw new KSQLException("kingbase.outofrange");
      }
      
      data = Double.doubleToLongBits(Double.parseDouble(x.toString()));
    }
    
    byte[] results = new byte[8];
    // The lowest byte is written to the last index, which gives big-endian order.
    for (int i = results.length - 1; i >= 0; i--)
    {
      results[i] = ((byte)(data & 0xFF));
      data >>= 8;
    }
    
    return results;
  }
  

  /**
   * Works like objectToDouble but produces 4 bytes. Example: 1.0 becomes 3F 80 00 00.
   */
  private static final byte[] objectToFloat(Object x)
    throws KSQLException
  {
    int data = 0;
    if ((x instanceof Integer)) {
      data = Float.floatToIntBits(((Integer)x).floatValue());
    } else if ((x instanceof Long)) {
      data = Float.floatToIntBits(((Long)x).floatValue());
    } else if ((x instanceof Double)) {
      data = Float.floatToIntBits(((Double)x).floatValue());
    } else if ((x instanceof Float)) {
      data = Float.floatToIntBits(((Float)x).floatValue());
    } else if ((x instanceof Short)) {
      data = Float.floatToIntBits(((Short)x).floatValue());
    } else if ((x instanceof Byte)) {
      data = Float.floatToIntBits(((Byte)x).floatValue());
    } else if ((x instanceof String) || (x instanceof Number)) {
      if ((Float.parseFloat(x.toString()) == Float.POSITIVE_INFINITY) || (Float.parseFloat(x.toString()) == Float.NEGATIVE_INFINITY))
      {
        throw new KSQLException("kingbase.outofrange");
      }
      
      data = Float.floatToIntBits(Float.parseFloat(x.toString()));
    }
    
    byte[] results = new byte[4];
    for (int i = results.length - 1; i >= 0; i--)
    {
      results[i] = ((byte)(data & 0xFF));
      data >>= 8;
    }
    
    return results;
  }
  
  /**
   * Double and Float values are truncated toward zero. Strings are parsed as long first and then
   * as double, so "12.9" gives 12. An Oid is written through getLongValue, and any other type
   * encodes as 0.
   */
  private static final byte[] objectToNumber(Object x, int size)
    throws KSQLException
  {
    long data = 0L;
    if ((x instanceof Integer)) {
      data = ((Integer)x).longValue();
    } else if ((x instanceof Long)) {
      data = ((Long)x).longValue();
    } else if ((x instanceof Double)) {
      data = ((Double)x).longValue();
    } else if ((x instanceof Float)) {
      data = ((Float)x).longValue();
    } else if ((x instanceof Short)) {
      data = ((Short)x).longValue();
    } else if ((x instanceof Byte)) {
      data = ((Byte)x).longValue();
    } else if ((x instanceof String) || (x instanceof Number)) {
      try
      {
        data = Long.parseLong(x.toString());
      }
      catch (NumberFormatException e)
      {
        try
        {
          data = (long)Double.parseDouble(x.toString());
        }
        catch (NumberFormatException e2)
        {
          throw new KSQLException("kingbase.res.badlong", x);
        }
      }
    } else if ((x instanceof Oid)) {
      data = ((Oid)x).getLongValue();
    }
    // This keeps the value within the signed range of size bytes. Example: for size 2 the range is
    // -32768..32767, so 40000 throws.
    if ((data > ((1L << size * 8 - 1) - 1L)) || (data < 0L - (1L << size * 8 - 1)))
    {
      throw new KSQLException("kingbase.outofrange");
    }
    
    byte[] results = new byte[size];
    // Big-endian output. Example: 258 with size 2 gives bytes 01 02.
    for (int i = results.length - 1; i >= 0; i--)
    {
      results[i] = ((byte)(data & 0xFF));
      data >>= 8;
    }
    
    return results;
  }
}
