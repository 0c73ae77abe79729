/*
 * Holds a fixed table of type descriptors for the database's types, built once in the static
 * initializer. Each row pairs a server type OID with a type name, a java.sql.Types code and the
 * attributes that JDBC type-info reports. getDatabaseTypeName turns an OID into a name, asking the
 * server for the qualifier when the OID is the interval one. getTypeMetaData turns a
 * java.sql.Types code and a type modifier into precision, scale, length and radix, reading
 * defaults from fixed rows of the table. getTypeInfoIndex maps an OID to a row position, so the
 * row order in the static block must stay in step with both methods.
 */
package com.mirozo.util;

import com.mirozo.jdbc2.AbstractJdbc2Connection;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.HashMap;

public class KBTypeInfo
{
    /**
     * Server type OID of this row; getDatabaseTypeName matches it against the Oid it is given.
     * Several rows share one OID, such as the eight interval rows on 1186.
     */
    private int TYPE_OID;
    private String TYPE_NAME;
    /**
     * A java.sql.Types code for most rows. The TSVECTOR and TSQUERY rows store their own OIDs,
     * 3614 and 3615, which are the values getTypeMetaData switches on through the class constants
     * of the same names.
     */
    private int DATA_TYPE;
    /**
     * Filled from the constructor's precision argument and returned by getPrecision.
     * getTypeMetaData uses it as the default precision when no usable type modifier is given.
     */
    private int COLUMN_SIZE;
    private String LITERAL_PREFIX;
    private String LITERAL_SUFFIX;
    private String CREATE_PARAMS;
    private int NULLABLE;
    private boolean CASE_SENSITIVE;
    private int SEARCHABLE;
    private boolean UNSIGNED_ATTRIBUTE;
    private boolean FIXED_PREC_SCALE;
    private boolean AUTO_INCREMENT;
    private String LOCAL_TYPE_NAME;
    private int MINIMUM_SCALE;
    private int MAXIMUM_SCALE;
    private int SQL_DATA_TYPE;
    private int SQL_DATATIME_SUB;
    private int NUM_PREC_RADIX;
    /**
     * Same value as KDB_INTERVAL. getDatabaseTypeName tests against it to send interval OIDs down
     * the server-query branch instead of the table scan.
     */
    private static final int intervalOID = 1186;
    /**
     * Shared static table, filled once by the static initializer. getAllTypeInfo hands out this
     * same array, and setLiteralPrefix changes rows in place, so a change made through either is
     * seen by every caller.
     */
    private static KBTypeInfo[] allTypeInfo = null;
    private static final int INTERVAL_DAY = 3;
    private static final int INTERVAL_HOUR = 10;
    private static final int INTERVAL_MINUTE = 11;
    private static final int INTERVAL_SECOND = 12;
    /**
     * Equal to Integer.MAX_VALUE. getTypeMetaData reports it as the length of BLOB and CLOB.
     */
    public static final int LOB_LENGTH = 2147483647;
    public static final int BOOLEAN = 16;
    public static final int DATALINK = 70;
    public static final int SQLXML = 2009;
    public static final int TSVECTOR = 3614;
    public static final int TSQUERY = 3615;
    public static final int KDB_BOOLEAN = 16;
    public static final int KDB_BYTEA = 17;
    public static final int KDB_NAME = 19;
    public static final int KDB_BIGINT = 20;
    public static final int KDB_SMALLINT = 21;
    public static final int KDB_INTEGER = 23;
    public static final int KDB_TEXT = 25;
    public static final int KDB_BLOB = 90;
    public static final int KDB_CLOB = 91;
    public static final int KDB_XML = 142;
    public static final int KDB_REAL = 700;
    /**
     * KDB_DOUBLE and KDB_FLOAT share 701, and KDB_NUMERIC and KDB_DECIMAL share 1700. Only one
     * name from each pair can be a case label in one switch, so getTypeInfoIndex uses KDB_DOUBLE
     * and KDB_NUMERIC.
     */
    public static final int KDB_DOUBLE = 701;
    public static final int KDB_FLOAT = 701;
    public static final int KDB_CHAR = 1042;
    public static final int KDB_VARCHAR = 1043;
    public static final int KDB_DATE = 1082;
    public static final int KDB_TIME = 1083;
    public static final int KDB_TIMESTAMP = 1114;
    public static final int KDB_DATETIME = 9096;
    public static final int KDB_BINARY = 31;
    public static final int KDB_TIMESTAMP_WITH_TIME_ZONE = 1184;
    public static final int KDB_INTERVAL = 1186;
    public static final int KDB_TIME_WITH_TIME_ZONE = 1266;
    public static final int KDB_BIT = 1560;
    public static final int KDB_BIT_VARYING = 1562;
    public static final int KDB_NUMERIC = 1700;
    public static final int KDB_DECIMAL = 1700;
    public static final int KDB_TINYINT = 8098;
    public static final int KDB_TSVECTOR = 3614;
    public static final int KDB_TSQUERY = 3615;

    /**
     * Precision that getTypeMetaData reports for NUMERIC and DECIMAL when the type modifier does
     * not carry one.
     */
    private static final int DEFAULT_PRECISION_OF_NUMERIC = 10;
    public static final int KDB_OID = 26;
    public static final int KDB_XID = 28;
    public static final int KDB_VOID = 2278;

    public static final int CURSOR = -10;

    /**
     * Returns the live static array rather than a copy. getTypeMetaData reads rows from it by
     * fixed index.
     */
    public static KBTypeInfo[] getAllTypeInfo()
    {
        return allTypeInfo;
    }

    /**
     * Looks up the display name for a type OID and falls back to defaultName when nothing is
     * found. Interval OIDs only get a name on servers reporting version 40100 or later. A
     * non-positive intervalType gives a bare "INTERVAL"; otherwise the server is queried for the
     * qualifier. Every other OID is looked up in the static table. The connection must be an
     * AbstractJdbc2Connection, because of the cast on the interval path.
     */
    public static String getDatabaseTypeName(Oid type, int intervalType, Connection connection, String defaultName) throws SQLException
    {
        String typeName = null;
        int i;
        // The interval branch never consults the table, even though table rows 16 to 23 carry the
        // interval OID.
        if (type.compareTo(intervalOID))
        {
            Statement st;
            ResultSet rs;
            // On older servers typeName stays null here, so the caller's defaultName is returned.
            if (((AbstractJdbc2Connection)connection).getDatabaseVersion() >= 40100)
            {
                if (intervalType <= 0)
                {
                    typeName = "INTERVAL";
                }
                else
                {
                    // the server resolves the interval qualifier from the type modifier
                    st = connection.createStatement();
                    rs = st.executeQuery("select sys_interval_type(" + intervalType + ")");

                    // If the query returns no row, typeName stays null and defaultName is used.
                    // For example, intervalType 5 sends "select sys_interval_type(5)", and a
                    // returned "DAY" yields "INTERVAL DAY".
                    if (rs.next())
                    {
                        typeName = "INTERVAL " + rs.getString(1);
                    }

                    if (rs != null)
                        rs.close();

                    st.close();
                }
            }
        }
        else
        {
            // Linear scan in which the first matching row wins. OID 1700 yields "NUMERIC" from row
            // 27, never "DECIMAL" from row 30. OID 701 yields "DOUBLE", not "FLOAT". OID 23 yields
            // "INTEGER", not "INTEGER IDENTITY".
            for (i = 0; i < allTypeInfo.length; ++i)
            {
                if (type.compareTo(allTypeInfo[i].TYPE_OID) == true)
                {
                    typeName = allTypeInfo[i].TYPE_NAME;
                    break;
                }
            }
        }
        // Covers an OID absent from the table, an interval on an older server, and an empty server
        // result.
        if (typeName == null)
        {
            typeName = defaultName;
        }
        return typeName;
    }

    static
    {
        // Forty-one rows. getTypeMetaData and getTypeInfoIndex refer to rows by position, so
        // inserting or reordering rows changes their results. Arguments follow the constructor
        // order: OID, name, data type, precision, literal prefix and suffix, create params,
        // nullable, case-sensitive, searchable, unsigned, fixed precision and scale,
        // auto-increment, local name, minimum and maximum scale, SQL data type, datetime sub-code,
        // radix.
        allTypeInfo = new KBTypeInfo[41];
        // In the JDBC type-info encoding, nullable 1 is typeNullable, and searchable 0 to 3 runs
        // from typePredNone through typePredChar and typePredBasic to typeSearchable.
        allTypeInfo[0] = new KBTypeInfo(16, "BOOLEAN", 16, 1, null, null, null, 1, false, 2, false, false, false, "BOOLEAN", 0, 0, -1, -1, 10);
        
        allTypeInfo[1] = new KBTypeInfo(17, "BYTEA", -3, 65536, "X\'", "\'", null, 1, false, 2, false, false, false, "BYTEA", 0, 0, -1, -1, 2);
        
        allTypeInfo[2] = new KBTypeInfo(20, "BIGINT", -5, 19, null, null, null, 1, false, 2, true, false, false, "BIGINT", 0, 0, -1, -1, 10);
        
        allTypeInfo[3] = new KBTypeInfo(21, "SMALLINT", 5, 5, null, null, null, 1, false, 2, true, false, false, "SMALLINT", 0, 0, -1, -1, 10);
        
        allTypeInfo[4] = new KBTypeInfo(23, "INTEGER", 4, 10, null, null, null, 1, false, 2, true, false, false, "INTEGER", 0, 0, -1, -1, 10);
        
        allTypeInfo[5] = new KBTypeInfo(25, "TEXT", -1, 65536, "\'", "\'", null, 1, false, 3, false, false, false, "TEXT", 0, 0, -1, -1, 2);
        
        allTypeInfo[6] = new KBTypeInfo(90, "BLOB", 2004, 2147483647, "X\'", "\'", null, 1, false, 0, false, false, false, "BLOB", 0, 0, -1, -1, 2);
        
        allTypeInfo[7] = new KBTypeInfo(91, "CLOB", 2005, 2147483647, "\'", "\'", null, 1, false, 0, false, false, false, "CLOB", 0, 0, -1, -1, 2);
        
        allTypeInfo[8] = new KBTypeInfo(700, "REAL", 7, 24, null, null, null, 1, false, 2, true, false, false, "REAL", 0, 0, -1, -1, 2);
        
        allTypeInfo[9] = new KBTypeInfo(701, "DOUBLE", 8, 53, null, null, null, 1, false, 2, true, false, false, "DOUBLE", 0, 0, -1, -1, 2);
        
        allTypeInfo[10] = new KBTypeInfo(1042, "CHAR", 1, 8000, "\'", "\'", "length", 1, true, 3, false, false, false, "CHAR", 0, 0, -1, -1, 2);
        
        allTypeInfo[11] = new KBTypeInfo(1043, "VARCHAR", 12, 8000, "\'", "\'", "max length", 1, true, 3, false, false, false, "VARCHAR", 0, 0, -1, -1, 2);
        
        allTypeInfo[12] = new KBTypeInfo(1082, "DATE", 91, 10, "\'", "\'", null, 1, false, 2, false, false, false, "DATE", 0, 0, -1, -1, 10);
        
        allTypeInfo[13] = new KBTypeInfo(1083, "TIME", 92, 15, "\'", "\'", "precision", 1, false, 2, false, false, false, "TIME", 0, 6, -1, -1, 10);
        
        allTypeInfo[14] = new KBTypeInfo(1114, "TIMESTAMP", 93, 26, "\'", "\'", "precision", 1, false, 2, false, false, false, "TIMESTAMP", 0, 6, -1, -1, 10);
        
        allTypeInfo[15] = new KBTypeInfo(1184, "TIMESTAMP WITH TIME ZONE", 93, 26, "\'", "\'", "precision", 1, false, 2, false, false, false, "TIMESTAMP WITH TIME ZONE", 0, 6, -1, -1, 10);
        
        // Eight rows share OID 1186 and differ only in name and scale settings. getTypeInfoIndex
        // maps the OID to row 16, the first of them.
        allTypeInfo[16] = new KBTypeInfo(1186, "INTERVAL YEAR", 1111, 9, "\'", "\'", "precision", 1, false, 2, false, false, false, "INTERVAL YEAR", 0, 0, -1, -1, 10);
        
        allTypeInfo[17] = new KBTypeInfo(1186, "INTERVAL MONTH", 1111, 9, "\'", "\'", "precision", 1, false, 2, false, false, false, "INTERVAL MONTH", 0, 0, -1, -1, 10);
        
        allTypeInfo[18] = new KBTypeInfo(1186, "INTERVAL DAY", 1111, 9, "\'", "\'", "precision", 1, false, 2, false, false, false, "INTERVAL DAY", 0, 0, -1, -1, 10);
        
        allTypeInfo[19] = new KBTypeInfo(1186, "INTERVAL HOUR", 1111, 9, "\'", "\'", "precision", 1, false, 2, false, false, false, "INTERVAL HOUR", 0, 0, -1, -1, 10);
        
        allTypeInfo[20] = new KBTypeInfo(1186, "INTERVAL MINUTE", 1111, 9, "\'", "\'", "precision", 1, false, 2, false, false, false, "INTERVAL MINUTE", 0, 0, -1, -1, 10);
        
        allTypeInfo[21] = new KBTypeInfo(1186, "INTERVAL SECOND", 1111, 9, "\'", "\'", "precision,scale", 1, false, 2, false, false, false, "INTERVAL SECOND", 0, 6, -1, -1, 10);
        
        allTypeInfo[22] = new KBTypeInfo(1186, "INTERVAL YEAR TO MONTH", 1111, 9, "\'", "\'", "precision", 1, false, 2, false, false, false, "INTERVAL YEAR TO MONTH", 0, 0, -1, -1, 10);
        
        allTypeInfo[23] = new KBTypeInfo(1186, "INTERVAL DAY TO SECOND", 1111, 9, "\'", "\'", "precision,scale", 1, false, 2, false, false, false, "INTERVAL DAY TO SECOND", 0, 6, -1, -1, 10);
        
        allTypeInfo[24] = new KBTypeInfo(1266, "TIME WITH TIME ZONE", 92, 15, "\'", "\'", "precision", 1, false, 2, false, false, false, "TIME WITH TIME ZONE", 0, 6, -1, -1, 10);
        
        allTypeInfo[25] = new KBTypeInfo(1560, "BIT", -7, 64000, "B\'", "\'", "length", 1, false, 2, false, false, false, "BIT", 0, 0, -1, -1, 2);
        
        allTypeInfo[26] = new KBTypeInfo(1562, "BIT VARYING", -7, 64000, "B\'", "\'", "max length", 1, false, 2, false, false, false, "BIT VARYING", 0, 0, -1, -1, 2);
        
        allTypeInfo[27] = new KBTypeInfo(1700, "NUMERIC", 2, 38, null, null, "precision,scale", 1, false, 2, false, false, false, "NUMERIC", 0, 38, -1, -1, 10);
        
        allTypeInfo[28] = new KBTypeInfo(8098, "TINYINT", -6, 3, null, null, null, 1, false, 2, false, false, false, "TINYINT", 0, 0, -1, -1, 10);
        
        // FLOAT shares OID 701 with row 9 but reports Types.FLOAT (6) and accepts a precision
        // parameter.
        allTypeInfo[29] = new KBTypeInfo(701, "FLOAT", 6, 53, null, null, "precision", 1, false, 2, true, false, false, "FLOAT", 0, 53, -1, -1, 2);
        
        allTypeInfo[30] = new KBTypeInfo(1700, "DECIMAL", 3, 38, null, null, "precision,scale", 1, false, 2, false, false, false, "DECIMAL", 0, 38, -1, -1, 10);
        
        // The IDENTITY rows repeat an integer OID with auto-increment set to true. No OID lookup
        // in this class returns them, because the earlier plain row always matches first.
        allTypeInfo[31] = new KBTypeInfo(8098, "TINYINT IDENTITY", -6, 3, null, null, null, 1, false, 2, false, false, true, "TINYINT IDENTITY", 0, 0, -1, -1, 10);
        
        allTypeInfo[32] = new KBTypeInfo(21, "SMALLINT IDENTITY", 5, 5, null, null, null, 1, false, 2, true, false, true, "SMALLINT IDENTITY", 0, 0, -1, -1, 10);
        
        allTypeInfo[33] = new KBTypeInfo(23, "INTEGER IDENTITY", 4, 10, null, null, null, 1, false, 2, true, false, true, "INTEGER IDENTITY", 0, 0, -1, -1, 10);
        
        allTypeInfo[34] = new KBTypeInfo(20, "BIGINT IDENTITY", -5, 19, null, null, null, 1, false, 2, true, false, true, "BIGINT IDENTITY", 0, 0, -1, -1, 10);
        
        allTypeInfo[35] = new KBTypeInfo(142, "XML", 2009, 2147483647, "\'", "\'", null, 1, false, 0, false, false, false, "XML", 0, 0, -1, -1, 2);
        
        allTypeInfo[36] = new KBTypeInfo(3614, "TSVECTOR", 3614, 1048576, "\'", "\'", null, 1, false, 1, false, false, false, "TSVECTOR", 0, 0, -1, -1, 2);
        
        allTypeInfo[37] = new KBTypeInfo(3615, "TSQUERY", 3615, 1048576, "\'", "\'", null, 1, false, 1, false, false, false, "TSQUERY", 0, 0, -1, -1, 2);
        
        // Quoted-name variant of NUMERIC with no create params. It also sits behind row 27 in the
        // OID scan.
        allTypeInfo[38] = new KBTypeInfo(1700, "\"NUMERIC\"", 2, 38, null, null, null, 1, false, 2, false, false, false, "NUMERIC", 0, 38, -1, -1, 10);
        
        // DATETIME reports Types.TIMESTAMP (93) with local name "TIMESTAMP", the same size and
        // scale as row 14.
        allTypeInfo[39] = new KBTypeInfo(9096, "DATETIME", 93, 26, "\'", "\'", null, 1, false, 2, false, false, false, "TIMESTAMP", 0, 6, -1, -1, 10);
        
        allTypeInfo[40] = new KBTypeInfo(31, "BINARY", -2, 65536, "\'", "\'", "precision", 1, false, 2, false, false, false, "BINARY", 0, 0, -1, -1, 2);
        
    }
    
    /**
     * Stores each argument in the field of matching position. The precision argument goes to
     * COLUMN_SIZE.
     */
    public KBTypeInfo(int typeOID, String typeName, int dataType, int precision, String literalPrefix, String literalSuffix, String createParams, int nullable, boolean caseSensitive, int searchable, boolean unsignedAttribute, boolean fixedPrecScale, boolean autoIncrement, String localTypeName, int minimumScale, int maximumScale, int sqlDataType, int sqlDatetimeSub, int numPrecRadix)
    {
        this.TYPE_OID = typeOID;
        this.TYPE_NAME = typeName;
        this.DATA_TYPE = dataType;
        this.COLUMN_SIZE = precision;
        this.LITERAL_PREFIX = literalPrefix;
        this.LITERAL_SUFFIX = literalSuffix;
        this.CREATE_PARAMS = createParams;
        this.NULLABLE = nullable;
        this.CASE_SENSITIVE = caseSensitive;
        this.SEARCHABLE = searchable;
        this.UNSIGNED_ATTRIBUTE = unsignedAttribute;
        this.FIXED_PREC_SCALE = fixedPrecScale;
        this.AUTO_INCREMENT = autoIncrement;
        this.LOCAL_TYPE_NAME = localTypeName;
        this.MINIMUM_SCALE = minimumScale;
        this.MAXIMUM_SCALE = maximumScale;
        this.SQL_DATA_TYPE = sqlDataType;
        this.SQL_DATATIME_SUB = sqlDatetimeSub;
        this.NUM_PREC_RADIX = numPrecRadix;
    }

    public int getTypeOid()
    {
        return this.TYPE_OID;
    }

    public String getTypeName()
    {
        return this.TYPE_NAME;
    }

    public int getDataType()
    {
        return this.DATA_TYPE;
    }

    public int getPrecision()
    {
        return this.COLUMN_SIZE;
    }

    public String getLiteralPrefix()
    {
        return this.LITERAL_PREFIX;
    }

    public String getLiteralSuffix()
    {
        return this.LITERAL_SUFFIX;
    }

    public String getCreateParams()
    {
        return this.CREATE_PARAMS;
    }

    public int getNullable()
    {
        return this.NULLABLE;
    }

    public boolean getCaseSensitive()
    {
        return this.CASE_SENSITIVE;
    }

    public int getSearchable()
    {
        return this.SEARCHABLE;
    }

    public boolean getUnsignedAttribute()
    {
        return this.UNSIGNED_ATTRIBUTE;
    }

    public boolean getFixedPrecScale()
    {
        return this.FIXED_PREC_SCALE;
    }

    public boolean getAutoIncrement()
    {
        return this.AUTO_INCREMENT;
    }

    public String getLocalTypeName()
    {
        return this.LOCAL_TYPE_NAME;
    }

    public int getMinimumScale()
    {
        return this.MINIMUM_SCALE;
    }

    public int getMaximumScale()
    {
        return this.MAXIMUM_SCALE;
    }

    public int getSqlDataType()
    {
        return this.SQL_DATA_TYPE;
    }

    public int getSqlDatatimeSub()
    {
        return this.SQL_DATATIME_SUB;
    }

    public int getNumPrecRadix()
    {
        return this.NUM_PREC_RADIX;
    }

    /**
     * Changes a row that may belong to the shared static table, which affects every later reader
     * of that row.
     */
    public void setLiteralPrefix(String LITERAL_PREFIX)
    {
        this.LITERAL_PREFIX = LITERAL_PREFIX;
    }

    /**
     * Derives column metadata for a java.sql.Types code. typmod is the server type modifier, and
     * VARHDRSZ is the header size subtracted from character lengths and NUMERIC scales. The result
     * is a raw HashMap with Integer values under "precision", "scale", "length" and "radix".
     * Unlisted codes, among them FLOAT and BINARY, fall to the default of 0, 0, 0 and 10.
     */
    public static HashMap getTypeMetaData(int type, int typmod, int VARHDRSZ)
    {
        int precision;
        int scale;
        int length;
        int radix;
        HashMap map;
        // These starting values are what the Types.OTHER case returns for any part it does not
        // set.
        precision = 0;
        scale = 0;
        length = 0;
        radix = 10;
        switch (type)
        {
            // A positive typmod is the bit length itself, with no header subtracted. So typmod 8
            // gives precision 8, and anything else gives 64000 from row 25.
            case Types.BIT :
                if (typmod > 0)
                {
                    precision = typmod;
                }
                else
                {
                    precision = getAllTypeInfo()[25].getPrecision();
                }
                scale = getAllTypeInfo()[25].getMaximumScale();
                radix = getAllTypeInfo()[25].getNumPrecRadix();
                length = 64000;
                break;

            case Types.TINYINT :
                precision = getAllTypeInfo()[28].getPrecision();
                scale = getAllTypeInfo()[28].getMaximumScale();
                radix = getAllTypeInfo()[28].getNumPrecRadix();
                length = 1;
                break;

            case Types.BIGINT :
                precision = getAllTypeInfo()[2].getPrecision();
                scale = getAllTypeInfo()[2].getMaximumScale();
                radix = getAllTypeInfo()[2].getNumPrecRadix();
                length = 8;
                break;

            case Types.VARBINARY :
                precision = getAllTypeInfo()[1].getPrecision();
                scale = getAllTypeInfo()[1].getMaximumScale();
                radix = getAllTypeInfo()[1].getNumPrecRadix();
                length = 65536;
                break;

            case Types.LONGVARCHAR :
                precision = getAllTypeInfo()[5].getPrecision();
                scale = getAllTypeInfo()[5].getMaximumScale();
                radix = getAllTypeInfo()[5].getNumPrecRadix();
                length = 65536;
                break;

            // Takes the length from typmod whichever sign it has, and treats both 0 and -1 as "no
            // length". With VARHDRSZ 4, typmod 24 and typmod -24 both give 20, while -1 gives row
            // 10's 8000.
            case Types.CHAR :
                if (typmod > 0)
                {
                    precision = typmod - VARHDRSZ;
                }
                else if (typmod < -1)
                {
                    precision = -typmod - VARHDRSZ;
                }
                else
                {
                    precision = getAllTypeInfo()[10].getPrecision();
                }
                scale = getAllTypeInfo()[10].getMaximumScale();
                radix = getAllTypeInfo()[10].getNumPrecRadix();
                length = 8000;
                break;

            case Types.NUMERIC :
                // typmod carries the precision in the upper 16 bits and the scale in the lower 16 bits
                if (typmod > 0)
                {
                    // Precision is the upper half of typmod with no header removed. Scale is the
                    // lower half after subtracting VARHDRSZ, since - binds tighter than &. With
                    // VARHDRSZ 4, typmod 655366 gives 655366 >> 16 = 10 and (655362 & 65535) = 2.
                    precision = typmod >> 16 & 65535;
                    scale = typmod - VARHDRSZ & 65535;
                }
                else if (typmod == -1)
                {
                    // typmod -1 is reported as precision -1. Zero and values below -1 get the
                    // default of 10.
                    precision = -1;
                    scale = 0;
                }
                else
                {
                    precision = DEFAULT_PRECISION_OF_NUMERIC;
                    scale = 0;
                }
                radix = getAllTypeInfo()[27].getNumPrecRadix();
                length = 19;
                break;

            // Unlike NUMERIC, every non-positive typmod, -1 included, gets precision 10 and scale
            // 0.
            case Types.DECIMAL :
                if (typmod > 0)
                {
                    precision = typmod >> 16 & 65535;
                    scale = typmod - VARHDRSZ & 65535;
                }
                else
                {
                    precision = DEFAULT_PRECISION_OF_NUMERIC;
                    scale = 0;
                }
                radix = getAllTypeInfo()[30].getNumPrecRadix();
                length = 19;
                break;

            case Types.INTEGER :
                precision = getAllTypeInfo()[4].getPrecision();
                scale = getAllTypeInfo()[4].getMaximumScale();
                radix = getAllTypeInfo()[4].getNumPrecRadix();
                length = 4;
                break;

            case Types.SMALLINT :
                precision = getAllTypeInfo()[3].getPrecision();
                scale = getAllTypeInfo()[3].getMaximumScale();
                radix = getAllTypeInfo()[3].getNumPrecRadix();
                length = 2;
                break;

            case Types.REAL :
                precision = getAllTypeInfo()[8].getPrecision();
                scale = getAllTypeInfo()[8].getMaximumScale();
                radix = getAllTypeInfo()[8].getNumPrecRadix();
                length = 4;
                break;

            case Types.DOUBLE :
                precision = getAllTypeInfo()[9].getPrecision();
                scale = getAllTypeInfo()[9].getMaximumScale();
                radix = getAllTypeInfo()[9].getNumPrecRadix();
                length = 8;
                break;

            case Types.VARCHAR :
                if (typmod > 0)
                {
                    precision = typmod - VARHDRSZ;
                }
                else if (typmod < -1)
                {
                    precision = -typmod - VARHDRSZ;
                }
                else
                {
                    precision = getAllTypeInfo()[11].getPrecision();
                }
                scale = getAllTypeInfo()[11].getMaximumScale();
                radix = getAllTypeInfo()[11].getNumPrecRadix();
                length = 8000;
                break;

            case Types.BOOLEAN :
                precision = getAllTypeInfo()[0].getPrecision();
                scale = getAllTypeInfo()[0].getMaximumScale();
                radix = getAllTypeInfo()[0].getNumPrecRadix();
                length = 1;
                break;

            case Types.DATE :
                precision = getAllTypeInfo()[12].getPrecision();
                scale = getAllTypeInfo()[12].getMaximumScale();
                radix = getAllTypeInfo()[12].getNumPrecRadix();
                length = 4;
                break;

            // typmod is the count of fractional digits. 0 gives precision 8, and each further
            // digit adds to 9, so typmod 3 gives 12. A negative typmod takes row 13's scale 6 and
            // precision 15.
            case Types.TIME :
                if (typmod > 0)
                {
                    scale = typmod;
                    precision = typmod + 9;
                }
                else if (typmod == 0)
                {
                    scale = typmod;
                    precision = 8;
                }
                else
                {
                    scale = getAllTypeInfo()[13].getMaximumScale();
                    precision = getAllTypeInfo()[13].getPrecision();
                }
                radix = getAllTypeInfo()[13].getNumPrecRadix();
                length = 4;
                break;

            // Same pattern with base 19 and offset 20: typmod 0 gives 19, typmod 6 gives 26, and a
            // negative typmod takes row 14's 26 with scale 6.
            case Types.TIMESTAMP :
                if (typmod > 0)
                {
                    scale = typmod;
                    precision = typmod + 20;
                }
                else if (typmod == 0)
                {
                    scale = typmod;
                    precision = 19;
                }
                else
                {
                    scale = getAllTypeInfo()[14].getMaximumScale();
                    precision = getAllTypeInfo()[14].getPrecision();
                }
                radix = getAllTypeInfo()[14].getNumPrecRadix();
                length = 8;
                break;

            case Types.OTHER :
                // interval typmod: field code in the upper 16 bits, precision in bits 8-15, fractional scale in the low byte
                if (typmod > 0)
                {
                    // Radix stays 10 and length stays 0 for intervals. A non-positive typmod
                    // leaves precision and scale at 0.
                    precision = (typmod & 0xff00) >> 8;
                    // For any other field code the case ends here, keeping the precision just read
                    // and scale 0. For example, typmod 268436995 has upper half 4096, so it gives
                    // precision 6 and then scale 3.
                    if ((typmod >> 16 & 65535) != 4096 && (typmod >> 16 & 65535) != 7176)
                    {
                        break;
                    }
                    scale = typmod & 255;
                }
                break;

            case Types.BLOB :
                precision = getAllTypeInfo()[6].getPrecision();
                scale = getAllTypeInfo()[6].getMaximumScale();
                radix = getAllTypeInfo()[6].getNumPrecRadix();
                length = KBTypeInfo.LOB_LENGTH;
                break;

            case Types.CLOB :
                precision = getAllTypeInfo()[7].getPrecision();
                scale = getAllTypeInfo()[7].getMaximumScale();
                radix = getAllTypeInfo()[7].getNumPrecRadix();
                length = KBTypeInfo.LOB_LENGTH;
                break;

            // For XML and the two text-search types, length is the row's precision, not a separate
            // constant.
            case Types.SQLXML :
                precision = getAllTypeInfo()[35].getPrecision();
                scale = getAllTypeInfo()[35].getMaximumScale();
                radix = getAllTypeInfo()[35].getNumPrecRadix();
                length = getAllTypeInfo()[35].getPrecision();
                break;

            // TSVECTOR and TSQUERY are this class's own constants, 3614 and 3615, not
            // java.sql.Types codes, so a caller must pass those raw values to reach these cases.
            case TSVECTOR :
                precision = getAllTypeInfo()[36].getPrecision();
                scale = getAllTypeInfo()[36].getMaximumScale();
                radix = getAllTypeInfo()[36].getNumPrecRadix();
                length = getAllTypeInfo()[36].getPrecision();
                break;

            case TSQUERY :
                precision = getAllTypeInfo()[37].getPrecision();
                scale = getAllTypeInfo()[37].getMaximumScale();
                radix = getAllTypeInfo()[37].getNumPrecRadix();
                length = getAllTypeInfo()[37].getPrecision();
                break;

            default :
                precision = 0;
                scale = 0;
                length = 0;
                radix = 10;
                break;
        }

        // Values are boxed with new Integer, so each call returns a fresh map whose values callers
        // read back by the four key strings.
        map = new HashMap();

        map.put("precision", new Integer(precision));

        map.put("scale", new Integer(scale));

        map.put("length", new Integer(length));

        map.put("radix", new Integer(radix));

        return map;
    }
    
    /**
     * Maps a server OID to its row in the static table, or to -1 for OIDs with no case, including
     * OID, XID, VOID, DATETIME and BINARY. The indexes have to be kept in step with the row order
     * in the static block.
     */
    public static int getTypeInfoIndex(int typeOid)
    {
    	int index = -1;
    	switch(typeOid)
    	{
    		case KDB_BOOLEAN:
    			index = 0;
    			break;
    		case KDB_BYTEA:
    			index = 1;
    			break;
    		case KDB_BIGINT:
    			index = 2;
    			break;
    		case KDB_SMALLINT:
    			index = 3;
    			break;
    		case KDB_INTEGER:
    			index = 4;
    			break;
    		case KDB_TEXT:
    			index = 5;
    			break;
    		case KDB_BLOB:
    			index = 6;
    			break;
    		case KDB_CLOB:
    			index = 7;
    			break;
    		case KDB_REAL:
    			index = 8;
    			break;
    		case KDB_DOUBLE:
    			index = 9;
    			break;
    		case KDB_CHAR:
    			index = 10;
    			break;
    		case KDB_VARCHAR:
    			index = 11;
    			break;
    		case KDB_DATE:
    			index = 12;
    			break;
    		case KDB_TIME:
    			index = 13;
    			break;
    		case KDB_TIMESTAMP:
    			index = 14;
    			break;
    		case KDB_TIMESTAMP_WITH_TIME_ZONE:
    			index = 15;
    			break;
    		// Points at row 16, "INTERVAL YEAR", the first of the eight interval rows.
    		case KDB_INTERVAL:
    			index = 16;
    			break;
    		case KDB_TIME_WITH_TIME_ZONE:
    			index = 24;
    			break;
    		case KDB_BIT:
    			index = 25;
    			break;
    		case KDB_BIT_VARYING:
    			index = 26;
    			break;
    		// Also covers KDB_DECIMAL, which has the same value. It points at row 30, DECIMAL,
    		// whereas getDatabaseTypeName's scan stops at row 27 for the same OID.
    		case KDB_NUMERIC:
    			index = 30;
    			break;
    		case KDB_TINYINT:
    			index = 28;
    			break;
            case KDB_TSVECTOR:
                index = 36;
                break;
            case KDB_TSQUERY:
                index = 37;
                break;
    		case KDB_XML:
    			index = 35;
    			break;
    	}
    	// Callers must check for -1 before using the result to index getAllTypeInfo.
    	return index;
    }
    
    /**
     * True for the CHAR, VARCHAR, TEXT, CLOB and XML OIDs. Every other OID, including BYTEA and
     * BLOB, gives false.
     */
    public static boolean isCharType(int typeOid)
    {
    	boolean ret = false;
    	switch(typeOid)
    	{
    		case KDB_CHAR:
    		case KDB_VARCHAR:
    		case KDB_TEXT:
    		case KDB_CLOB:
    		case KDB_XML:
    			ret = true;
    			break;
    		default:
    			break;
    	}
    	return ret;
    }
}
