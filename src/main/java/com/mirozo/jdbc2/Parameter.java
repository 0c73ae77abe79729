package com.mirozo.jdbc2;

/**
 * Descriptor of one routine or statement parameter; the fields are read and written directly.
 */
public class Parameter
{
	/** Mode as in DatabaseMetaData.procedureColumn*: 1 IN, 2 INOUT, 4 OUT, 5 return value. */
	public int parIOType;
	/** java.sql.Types code (the raw type oid while a ParameterDescription is read). */
	public int parSQLType;
	/** Server type name, e.g. "REFCURSOR". */
	public String parSYSTypeName;
	/** Parameter (column) name. */
	public String colName;
	/** ParameterMetaData nullability: 0, 1 or 2. */
	public int nullable;
	/**
	 * Precision and scale start at 0 until they are set, as Java int fields do.
	 */
	public int parPrecision;
	public int parScale;
	/** Server type oid; 90 is BLOB and 91 CLOB. */
	public int parKDBType;
	/** Whether registerOutParameter was called for it. */
	public boolean isregist;
	/** 0-based result column holding the OUT value; below 0 when there is none. */
	public int parLocation = -1;
	/** Whether it is bound through a '?' placeholder. */
	public boolean isQuestionMark;
	/** 1-based placeholder position. */
	public int parpos;
	/** The OUT value copied from the result row. */
	public Object parValue;
}
