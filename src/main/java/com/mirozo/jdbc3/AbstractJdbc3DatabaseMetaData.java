/*
 * Reports which JDBC 3 features the driver supports and answers catalog queries. Some answers are
 * fixed and some depend on the connection's database version number. getSuperTypes, getSuperTables
 * and getAttributes build Field column descriptors and pass them, with an empty row vector, to a
 * statement's createResultSet, so they always return a result with the standard column layout and
 * no rows. getTrigger and getPackage instead query the sys_catalog tables joined to sys_namespace,
 * filtering with LIKE clauses built from the caller's patterns. The constructor passes the
 * connection to the superclass, and the methods read it through the inherited connection field.
 */
package com.mirozo.jdbc3;

import com.mirozo.core.BaseResultSet;
import com.mirozo.core.BaseStatement;
import com.mirozo.core.Field;
import com.mirozo.jdbc2.AbstractJdbc2DatabaseMetaData;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Vector;

public abstract class AbstractJdbc3DatabaseMetaData extends AbstractJdbc2DatabaseMetaData
{
	public AbstractJdbc3DatabaseMetaData(AbstractJdbc3Connection conn){
		super(conn);
	}

    /**
     * True only when the connection's database version number is 40100 or higher;
     * supportsGetGeneratedKeys uses the same threshold.
     */
    public boolean supportsSavepoints() throws SQLException
    {
        return connection.getDatabaseVersion() >= 40100;
    }
	public boolean supportsNamedParameters() throws SQLException {
		return true;
	}

	public boolean supportsMultipleOpenResults() throws SQLException {
		return false;
	}

	public boolean supportsGetGeneratedKeys() throws SQLException {
		return connection.getDatabaseVersion() >= 40100;
	}
	public ResultSet getSuperTypes(String catalog, String schemaPattern,
                                   String typeNamePattern) throws SQLException {
		// Six VARCHAR columns, each sized by getMaxNameLength(); the catalog, schema and type name
		// arguments are never read.
		Field f[] = new Field[6];
		Vector v = new Vector();
		f[0] = new Field(connection, "TYPE_CAT", iVarcharOid,
				getMaxNameLength());
		f[1] = new Field(connection, "TYPE_SCHEM", iVarcharOid,
				getMaxNameLength());
		f[2] = new Field(connection, "TYPE_NAME", iVarcharOid,
				getMaxNameLength());
		f[3] = new Field(connection, "SUPERTYPE_CAT", iVarcharOid,
				getMaxNameLength());
		f[4] = new Field(connection, "SUPERTYPE_SCHEM", iVarcharOid,
				getMaxNameLength());
		f[5] = new Field(connection, "SUPERTYPE_NAME", iVarcharOid,
				getMaxNameLength());
		// The row vector v stays empty, so the result set has the columns above and no rows; the
		// remaining arguments fill the status, update count, insert oid and binary-cursor flag of
		// createResultSet.
		return ((BaseStatement) connection.createStatement()).createResultSet(
				f, v, "OK", 1, 0, false);
	}

	public ResultSet getSuperTables(String catalog, String schemaPattern,
                                    String tableNamePattern) throws SQLException {
		// Four columns in the order TABLE_CAT, TABLE_SCHEM, TABLE_NAME, SUPERTABLE_NAME; no rows
		// are added, whatever patterns are given.
		Field f[] = new Field[4];
		Vector v = new Vector();
		f[0] = new Field(connection, "TABLE_CAT", iVarcharOid,
				getMaxNameLength());
		f[1] = new Field(connection, "TABLE_SCHEM", iVarcharOid,
				getMaxNameLength());
		f[2] = new Field(connection, "TABLE_NAME", iVarcharOid,
				getMaxNameLength());
		f[3] = new Field(connection, "SUPERTABLE_NAME", iVarcharOid,
				getMaxNameLength());
		return ((BaseStatement) connection.createStatement()).createResultSet(
				f, v, "OK", 1, 0, false);
	}
	public ResultSet getAttributes(String catalog, String schemaPattern,
                                   String typeNamePattern, String attributeNamePattern)
			throws SQLException {
		// 21 column descriptors: name-like columns are VARCHAR of getMaxNameLength(), DATA_TYPE
		// and SOURCE_DATA_TYPE are 2-byte int2, and the other numeric attributes are 4-byte int4.
		Field f[] = new Field[21];
		Vector v = new Vector();
		f[0] = new Field(connection, "TYPE_CAT", iVarcharOid,
				getMaxNameLength());
		f[1] = new Field(connection, "TYPE_SCHEM", iVarcharOid,
				getMaxNameLength());
		f[2] = new Field(connection, "TYPE_NAME", iVarcharOid,
				getMaxNameLength());
		f[3] = new Field(connection, "ATTR_NAME", iVarcharOid, getMaxNameLength());
		f[4] = new Field(connection, "DATA_TYPE", iInt2Oid, 2);
		f[5] = new Field(connection, "ATTR_TYPE_NAME", iVarcharOid,
				getMaxNameLength());
		f[6] = new Field(connection, "ATTR_SIZE", iInt4Oid, 4);
		f[7] = new Field(connection, "DECIMAL_DIGITS", iInt4Oid, 4);
		f[8] = new Field(connection, "NUM_PREC_RADIX", iInt4Oid, 4);
		f[9] = new Field(connection, "NULLABLE", iInt4Oid, 4);
		f[10] = new Field(connection, "REMARKS", iVarcharOid, getMaxNameLength());
		f[11] = new Field(connection, "ATTR_DEF", iVarcharOid, getMaxNameLength());
		f[12] = new Field(connection, "SQL_DATA_TYPE", iInt4Oid, 4);
		f[13] = new Field(connection, "SQL_DATETIME_SUB", iInt4Oid, 4);
		f[14] = new Field(connection, "CHAR_OBJECT_LENGTH", iInt4Oid, 4);
		f[15] = new Field(connection, "ORDINAL_POSITION", iInt4Oid, 4);
		f[16] = new Field(connection, "ISNULLABLE", iVarcharOid,
				getMaxNameLength());
		f[17] = new Field(connection, "SCOPE_CATALOG", iVarcharOid,
				getMaxNameLength());
		f[18] = new Field(connection, "SCOPE_SCHEMA", iVarcharOid,
				getMaxNameLength());
		f[19] = new Field(connection, "SCOPE_TABLE", iVarcharOid,
				getMaxNameLength());
		f[20] = new Field(connection, "SOURCE_DATA_TYPE", iInt2Oid, 2);

		// Same empty-result construction as getSuperTypes: no query runs and no row is added.
		return ((BaseStatement) connection.createStatement()).createResultSet(
				f, v, "OK", 1, 0, false);
	}

	/**
	 * Only CLOSE_CURSORS_AT_COMMIT, the one holdability the connection accepts.
	 */
	public boolean supportsResultSetHoldability(int holdability)
			throws SQLException {
		return holdability == ResultSet.CLOSE_CURSORS_AT_COMMIT;
	}

	public int getResultSetHoldability() throws SQLException {
		return ResultSet.CLOSE_CURSORS_AT_COMMIT;
	}

	public int getDatabaseMajorVersion() throws SQLException {
		return connection.getDatabaseMajorVersion();
	}

	public int getDatabaseMinorVersion() throws SQLException {
		return connection.getDatabaseMinorVersion();
	}

	/**
	 * The JDBC version the driver implements, 3.0.
	 */
	public int getJDBCMajorVersion() throws SQLException {
		return 3;
	}

	public int getJDBCMinorVersion() throws SQLException {
		return 0;
	}

	public int getSQLStateType() throws SQLException {
		return sqlStateSQL;
	}

	public boolean locatorsUpdateCopy() throws SQLException {
		return false;
	}

	public boolean supportsStatementPooling() throws SQLException {
		return false;
	}

	public ResultSet getTrigger(String catalog, String schemaPattern,
                                String triggerNamePattern) throws SQLException {
		// Below version number 60103 the method returns null rather than a result set, so callers
		// must check for null before using the result.
		if (connection.getDatabaseVersion() < 60103)
			return null;

		// When the connection is not case sensitive, the patterns are upper-cased before matching,
		// so 'my_trig' becomes 'MY_TRIG'; null patterns stay null.
		if (!connection.getCaseSensitive()) {
			if (schemaPattern != null)
				schemaPattern = schemaPattern.toUpperCase();
			if (triggerNamePattern != null)
				triggerNamePattern = triggerNamePattern.toUpperCase();
		}

		// Only the trigger status column is selected; the join on tgnamespace = n.oid links each
		// trigger to its schema name so the schema filter below can apply.
		String sql = "select t.tgstatus as TRIGGER_STATUS FROM sys_catalog.sys_trigger t,sys_catalog.sys_namespace n WHERE t.tgnamespace=n.oid";

		// A null or empty schema pattern adds no schema filter; otherwise the pattern is passed
		// through escapeQuotes and matched with LIKE, with backslash declared as the escape
		// character.
		if (schemaPattern != null && !"".equals(schemaPattern))
			sql = sql + " AND n.nspname LIKE '" + escapeQuotes(schemaPattern)
					+ "'" + " ESCAPE '\\'";

		// Unlike the schema filter, this one is added even for an empty string; only null skips
		// it.
		if (triggerNamePattern != null)
			sql = sql + " AND t.tgname LIKE '"
					+ escapeQuotes(triggerNamePattern) + "'" + " ESCAPE '\\'";

		// The statement is not closed here; it is attached to the returned result set through
		// setTemporaryStatement.
		Statement stmt = this.connection.createStatement();
		BaseResultSet ret = (BaseResultSet) stmt.executeQuery(sql);
		ret.setTemporaryStatement(stmt);
		return ret;
	}

	public ResultSet getPackage(String catalog, String schemaPattern,
                                String packageNamePattern) throws SQLException {
		// Same version gate, case handling and filter building as getTrigger, applied to
		// sys_package through pkgnamespace; only PACKAGE_STATUS is selected.
		if (connection.getDatabaseVersion() < 60103)
			return null;

		if (!connection.getCaseSensitive()) {
			if (schemaPattern != null)
				schemaPattern = schemaPattern.toUpperCase();
			if (packageNamePattern != null)
				packageNamePattern = packageNamePattern.toUpperCase();
		}

		String sql = "select p.pkgstatus as PACKAGE_STATUS FROM sys_catalog.sys_package p,sys_catalog.sys_namespace n WHERE p.pkgnamespace=n.oid";

		if (schemaPattern != null && !"".equals(schemaPattern))
			sql = sql + " AND n.nspname LIKE '" + escapeQuotes(schemaPattern)
					+ "'" + " ESCAPE '\\'";

		if (packageNamePattern != null)
			sql = sql + " AND p.pkgname LIKE '"
					+ escapeQuotes(packageNamePattern) + "'" + " ESCAPE '\\'";

		Statement stmt = this.connection.createStatement();
		BaseResultSet ret = (BaseResultSet) stmt.executeQuery(sql);
		ret.setTemporaryStatement(stmt);
		return ret;
	}
}
