/*
 * Answers JDBC metadata questions for one connection. Capability methods return fixed answers or
 * values the connection already holds. Catalog look-ups build SQL over the sys_catalog tables, add
 * filters through like() and equal(), and run it through query(); the result closes its own
 * statement when the caller closes it. Methods whose rows need the driver's type mapping read
 * catalog rows first, turn each type oid into JDBC sizes with describeType(), and then hand
 * Object[] rows to result(), which builds an in-memory result set. The connection and a lazily
 * read longest-name length are the only state shared between calls.
 */
package com.mirozo.jdbc2;

import com.mirozo.Driver;
import com.mirozo.core.BaseResultSet;
import com.mirozo.core.BaseStatement;
import com.mirozo.core.Field;
import com.mirozo.util.KBTypeInfo;
import com.mirozo.util.Oid;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.RowIdLifetime;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.StringTokenizer;
import java.util.Vector;
import java.util.regex.Pattern;

/**
 * JDBC 2 database metadata. Capability answers are those of the PostgreSQL-derived server. Result
 * sets either come straight from catalog queries over the sys_catalog views, or are built in memory
 * (see result()) when rows need the driver's type mapping. Names and patterns are upper-cased
 * before a catalog look-up when the connection is not case sensitive, as in
 * AbstractJdbc3DatabaseMetaData. A null or empty pattern adds no condition.
 */
public abstract class AbstractJdbc2DatabaseMetaData implements java.sql.DatabaseMetaData
{
	/**
	 * Type oids that result() gives to its generated columns: varchar for plain labels, smallint
	 * for ":s", integer for ":i", boolean (iBoolOid) for ":b".
	 */
	protected static final Oid iVarcharOid = new Oid(KBTypeInfo.KDB_VARCHAR);
	protected static final Oid iInt2Oid = new Oid(KBTypeInfo.KDB_SMALLINT);
	protected static final Oid iInt4Oid = new Oid(KBTypeInfo.KDB_INTEGER);
	private static final Oid iBoolOid = new Oid(KBTypeInfo.KDB_BOOLEAN);

	/** ACL privilege letters and the privileges they stand for. */
	private static final String ACL_CODES = "arwdDxtR";
	/**
	 * Index-parallel with ACL_CODES: the letter at place k of ACL_CODES stands for ACL_NAMES[k].
	 * For example 'w' is at place 2, so it maps to UPDATE, and 'D' at place 4 maps to TRUNCATE.
	 */
	private static final String[] ACL_NAMES = {"INSERT", "SELECT", "UPDATE", "DELETE", "TRUNCATE", "REFERENCES",
		"TRIGGER", "RULE"};

	/** One row per key column of an index; s.k is the column's 0-based place in indkey. */
	private static final String INDEX_COLUMNS = " FROM sys_catalog.sys_namespace n, sys_catalog.sys_class ct,"
		+ " sys_catalog.sys_class ci, sys_catalog.sys_index i, sys_catalog.sys_attribute a, generate_series(0, 31) s(k)"
		+ " WHERE ct.relnamespace = n.oid AND i.indrelid = ct.oid AND i.indexrelid = ci.oid AND a.attrelid = ct.oid"
		+ " AND a.attnum = i.indkey[s.k]";

	/** Select list of the routine look-ups; the caller adds the namespace tables and conditions. */
	private static final String ROUTINES = "SELECT n.nspname, p.proname, p.oid, p.prokind, p.prorettype, p.proargtypes,"
		+ " array_to_string(p.proallargtypes, ' '), array_to_string(p.proargmodes, ''),"
		+ " array_to_string(p.proargnames, ',') FROM sys_catalog.sys_proc p, ";

	/**
	 * A result() column spec with 21 labels. routineColumns builds its rows in exactly this order,
	 * so adding or moving a label means changing those row arrays too.
	 */
	private static final String PROCEDURE_COLUMNS = "PROCEDURE_CAT PROCEDURE_SCHEM PROCEDURE_NAME COLUMN_NAME COLUMN_TYPE:s"
		+ " DATA_TYPE:i TYPE_NAME PRECISION:i LENGTH:i SCALE:s RADIX:s NULLABLE:s REMARKS COLUMN_DEF SQL_DATA_TYPE:i"
		+ " SQL_DATETIME_SUB:i CHAR_OCTET_LENGTH:i ORDINAL_POSITION:i IS_NULLABLE SPECIFIC_NAME COLUMN_DBTYPE:i";

	/**
	 * 17 labels. Their order matches the remapping in routineColumns, which keeps the procedure
	 * row entries 0 to 12 and 16 to 19. That drops COLUMN_DEF, SQL_DATA_TYPE, SQL_DATETIME_SUB and
	 * COLUMN_DBTYPE.
	 */
	private static final String FUNCTION_COLUMNS = "FUNCTION_CAT FUNCTION_SCHEM FUNCTION_NAME COLUMN_NAME COLUMN_TYPE:s"
		+ " DATA_TYPE:i TYPE_NAME PRECISION:i LENGTH:i SCALE:s RADIX:s NULLABLE:s REMARKS CHAR_OCTET_LENGTH:i"
		+ " ORDINAL_POSITION:i IS_NULLABLE SPECIFIC_NAME";

	protected AbstractJdbc2Connection connection;

	/**
	 * Zero means the value has not been read yet. getMaxNameLength fills it on first use.
	 */
	private int maxNameLength;

	public AbstractJdbc2DatabaseMetaData(AbstractJdbc2Connection conn)
	{
		this.connection = conn;
	}

	/**
	 * The longest server name: the length of type NAME less its terminating byte, read once.
	 */
	protected int getMaxNameLength() throws SQLException
	{
		// If the catalog query finds no row, the field stays 0, and the query runs again on the
		// next call.
		if (maxNameLength == 0)
		{
			// typlen counts the terminating byte, so subtracting 1 gives the usable length. A NAME
			// of typlen 64 allows names of 63 bytes.
			ResultSet rs = query("SELECT t.typlen - 1 FROM sys_catalog.sys_type t WHERE t.oid = " + KBTypeInfo.KDB_NAME);
			if (rs.next())
				maxNameLength = rs.getInt(1);
			rs.close();
		}
		return maxNameLength;
	}

	/**
	 * Escapes s for a string literal of catalog SQL (a LIKE pattern or a name): single quotes are
	 * doubled. Backslashes stay as they are: the server reads literals with standard conforming
	 * strings (hence the ESCAPE '\' clauses), so a backslash in a pattern remains the LIKE escape.
	 */
	protected String escapeQuotes(String s)
	{
		// For example O'Brien becomes O''Brien. The value is then safe to place between the single
		// quotes that like() and equal() add.
		return s.replace("'", "''");
	}

	/** Upper-cases a name or pattern unless the connection is case sensitive. */
	private String fold(String s)
	{
		// Folding matches the catalog, where unquoted names are stored in upper case (see
		// storesUpperCaseIdentifiers). Null passes through so that callers can still test for it.
		return (s != null && !connection.getCaseSensitive()) ? s.toUpperCase() : s;
	}

	/** " AND column LIKE 'pattern'" for a JDBC pattern. */
	private String like(String column, String pattern)
	{
		if (pattern == null || pattern.length() == 0)
			return "";
		// Example: on a connection that is not case sensitive, like("c.relname", "emp%") gives "
		// AND c.relname LIKE 'EMP%' ESCAPE '\'". The Java "\\" is the single backslash that
		// getSearchStringEscape reports.
		return " AND " + column + " LIKE '" + escapeQuotes(fold(pattern)) + "' ESCAPE '\\'";
	}

	/** " AND column = 'name'" for an exact name. */
	private String equal(String column, String name)
	{
		if (name == null || name.length() == 0)
			return "";
		// Wildcards have no meaning here. A name such as "T_1" is compared literally, after
		// folding and quote doubling.
		return " AND " + column + " = '" + escapeQuotes(fold(name)) + "'";
	}

	/** Whether s matches a JDBC pattern (null matches everything), as the catalog's LIKE would. */
	private boolean matches(String pattern, String s)
	{
		// Used in memory for column-name patterns that cannot go into the catalog SQL. Unlike
		// like(), an empty pattern is not skipped: its regex is empty and matches only an empty
		// name, such as an unnamed argument.
		if (pattern == null)
			return true;
		StringBuilder re = new StringBuilder();
		for (int i = 0; i < pattern.length(); i++)
		{
			char c = pattern.charAt(i);
			// A backslash quotes the next character, so "A\_B%" becomes the quoted A, the quoted
			// _, the quoted B, then ".*". It matches "A_BC" but not "AXBC". A trailing backslash
			// with nothing after it is matched literally.
			if (c == '\\' && i + 1 < pattern.length())
				re.append(Pattern.quote(String.valueOf(pattern.charAt(++i))));
			else
				re.append(c == '%' ? ".*" : c == '_' ? "." : Pattern.quote(String.valueOf(c)));
		}
		// DOTALL lets % and _ match line breaks. Case is ignored exactly when fold() would
		// upper-case the pattern, so both paths agree.
		int flags = connection.getCaseSensitive() ? Pattern.DOTALL : Pattern.DOTALL | Pattern.CASE_INSENSITIVE;
		return Pattern.compile(re.toString(), flags).matcher(s).matches();
	}

	/** Runs a catalog query; the result closes its statement when it is closed. */
	private ResultSet query(String sql) throws SQLException
	{
		Statement stmt = connection.createStatement();
		BaseResultSet rs = (BaseResultSet) stmt.executeQuery(sql);
		// Callers close the returned result after reading, and that also closes this statement.
		rs.setTemporaryStatement(stmt);
		return rs;
	}

	/**
	 * Builds an in-memory result. columns lists the column labels separated by spaces, each
	 * optionally followed by its type: ":s" smallint, ":i" integer, ":b" boolean, else varchar.
	 * rows holds Object[] rows; values go in as their text, null stays SQL NULL.
	 */
	private ResultSet result(String columns, Vector rows) throws SQLException
	{
		// Example: "DATA_TYPE:i" has ':' at k = 9, so the type is 'i' and the label is
		// "DATA_TYPE". "TABLE_CAT" has no ':' and becomes varchar.
		String[] c = columns.split(" ");
		Field[] f = new Field[c.length];
		for (int i = 0; i < c.length; i++)
		{
			int k = c[i].indexOf(':');
			char type = (k < 0) ? 'v' : c[i].charAt(k + 1);
			String name = (k < 0) ? c[i] : c[i].substring(0, k);
			// Varchar columns are sized to getMaxNameLength(). The first result() on a fresh
			// instance may therefore run that catalog query.
			if (type == 's')
				f[i] = new Field(connection, name, iInt2Oid, 2);
			else if (type == 'i')
				f[i] = new Field(connection, name, iInt4Oid, 4);
			else if (type == 'b')
				f[i] = new Field(connection, name, iBoolOid, 1);
			else
				f[i] = new Field(connection, name, iVarcharOid, getMaxNameLength());
		}
		Vector tuples = new Vector();
		for (int r = 0; r < rows.size(); r++)
		{
			Object[] v = (Object[]) rows.get(r);
			// Each row array needs at least as many entries as there are columns. Extra entries
			// are ignored, and a shorter array throws ArrayIndexOutOfBoundsException.
			byte[][] tuple = new byte[f.length][];
			for (int i = 0; i < f.length; i++)
			{
				// Booleans are sent as "t" and "f", the server's text form. Other values use
				// toString(), so an Integer 12 becomes "12". A null entry leaves tuple[i] null,
				// which is SQL NULL.
				if (v[i] instanceof Boolean)
					tuple[i] = connection.getEncoding().encode(((Boolean) v[i]).booleanValue() ? "t" : "f");
				else if (v[i] != null)
					tuple[i] = connection.getEncoding().encode(v[i].toString());
			}
			tuples.addElement(tuple);
		}
		// The rows are handed to the statement's result-set factory as already-encoded text
		// tuples, so no server round trip is needed.
		return ((BaseStatement) connection.createStatement()).createResultSet(f, tuples, "OK", 1, 0, false);
	}

	/**
	 * A server type as metadata rows show it: {java.sql.Types code, type name, precision, scale,
	 * radix, length}, the sizes worked out from the type modifier (-1 for none).
	 */
	private Object[] describeType(Oid oid, int typmod) throws SQLException
	{
		// The caller's index order depends on this array: t[0] type code, t[1] name, t[2]
		// precision, t[3] scale, t[4] radix, t[5] length.
		int type = connection.getSQLType(oid);
		HashMap m = KBTypeInfo.getTypeMetaData(type, typmod, connection.getVarhdrsz());
		String name = KBTypeInfo.getDatabaseTypeName(oid, typmod, connection, connection.getPGType(oid));
		// Values taken from the map are copied into the array as they are; a key the map lacks
		// gives null.
		return new Object[] {type, name, m.get("precision"), m.get("scale"), m.get("radix"), m.get("length")};
	}

	/**
	 * The parameters of the routines that ROUTINES + from finds, in the getProcedureColumns layout
	 * plus COLUMN_DBTYPE (the server type oid), or in the getFunctionColumns layout when func is set.
	 * A function's return value comes first, named "returnValue"; procedures and functions
	 * returning void have none. Unnamed arguments have an empty name.
	 */
	private ResultSet routineColumns(String from, String columnNamePattern, boolean func) throws SQLException
	{
		// column kinds of the argument modes i, b, o, v, t, then of the return value
		int[] kinds = func ? new int[] {functionColumnIn, functionColumnInOut, functionColumnOut, functionColumnIn,
			functionColumnResult, functionReturn} : new int[] {procedureColumnIn, procedureColumnInOut,
			procedureColumnOut, procedureColumnIn, procedureColumnResult, procedureColumnReturn};
		// Rows collect in catalog order (schema, name, oid) and then argument order. The ORDER BY
		// keeps overloads apart and in a stable order.
		Vector rows = new Vector();
		// The columns read below are: 1 schema, 2 name, 3 oid, 4 prokind, 5 return type, 6 input
		// types, 7 all types, 8 modes, 9 argument names.
		ResultSet rs = query(ROUTINES + from + " ORDER BY n.nspname, p.proname, p.oid");
		while (rs.next())
		{
			String all = rs.getString(7);
			String modes = rs.getString(8);
			// proallargtypes, when present, also lists OUT arguments, so it is preferred over
			// proargtypes. Both are space-separated oid text; for example "23 25" gives two types.
			String[] types = ((all != null) ? all : rs.getString(6)).trim().split(" +");
			// The -1 limit keeps empty trailing names: "a,,c" gives three names, and the unnamed
			// second argument gets "".
			String[] names = (rs.getString(9) == null) ? new String[0] : rs.getString(9).split(",", -1);
			// An argument-less routine yields "" after trim, and split turns it into a single
			// empty element, so a count of 0 is needed here.
			int count = (types[0].length() == 0) ? 0 : types.length;
			long ret = rs.getLong(5);
			// i = -1 stands for the return value. It is added only for non-procedures whose return
			// type is not void, which agrees with PROCEDURE_TYPE in getProcedures.
			int first = (!"p".equals(rs.getString(4)) && ret != KBTypeInfo.KDB_VOID) ? -1 : 0;
			for (int i = first; i < count; i++)
			{
				// Arguments past the end of proargnames get an empty name, and the column pattern
				// is then tested against "".
				String name = (i < 0) ? "returnValue" : (i < names.length) ? names[i] : "";
				if (!matches(columnNamePattern, name))
					continue;
				Oid oid = new Oid((i < 0) ? ret : Long.parseLong(types[i]));
				// modes holds one letter per argument, in the same order as types. "ibovt" maps i
				// to In, b to InOut, o to Out, v (variadic) to In and t to Result; the return
				// value uses slot 5. Example: modes "io" for f(a int, OUT b text) makes a In and b
				// Out. Null modes means every argument is In.
				int kind = kinds[(i < 0) ? 5 : (modes == null) ? 0 : "ibovt".indexOf(modes.charAt(i))];
				Object[] t = describeType(oid, -1);
				// ORDINAL_POSITION is i + 1, so the return value gets 0 and the first argument
				// gets 1. SPECIFIC_NAME is name_oid, the same form getProcedures and getFunctions
				// report, so the rows can be joined back to the routine.
				rows.addElement(new Object[] {null, rs.getString(1), rs.getString(2), name, kind, t[0], t[1], t[2], t[5],
					t[3], t[4], procedureNullableUnknown, null, null, null, null, null, i + 1, "",
					rs.getString(2) + "_" + rs.getString(3), oid.getIntValue()});
			}
		}
		rs.close();
		if (!func)
			return result(PROCEDURE_COLUMNS, rows);
		// For getFunctionColumns the same rows are cut down to the 17-entry FUNCTION_COLUMNS
		// layout instead of being queried again.
		for (int r = 0; r < rows.size(); r++)
		{
			Object[] v = (Object[]) rows.get(r);
			// Entries 13 to 15 (COLUMN_DEF, SQL_DATA_TYPE, SQL_DATETIME_SUB) and 20
			// (COLUMN_DBTYPE) are left out. All others keep their order.
			rows.set(r, new Object[] {v[0], v[1], v[2], v[3], v[4], v[5], v[6], v[7], v[8], v[9], v[10], v[11], v[12],
				v[16], v[17], v[18], v[19]});
		}
		return result(FUNCTION_COLUMNS, rows);
	}

	/**
	 * getProcedureColumns for a routine of a package (servers from 60102): a package's routines are
	 * those whose namespace is the package. packageName is an exact name; flag is not used.
	 */
	public ResultSet getPackageColumnsSV5(String catalog, String schemaPattern, String procedureNamePattern,
		String packageName, String columnNamePattern, boolean flag) throws SQLException
	{
		// The schema pattern applies to the namespace that owns the package, not to the package
		// itself.
		return routineColumns("sys_catalog.sys_package k, sys_catalog.sys_namespace n WHERE p.pronamespace = k.oid"
			+ " AND k.pkgnamespace = n.oid" + equal("k.pkgname", packageName) + like("n.nspname", schemaPattern)
			+ like("p.proname", procedureNamePattern), columnNamePattern, false);
	}

	public ResultSet getProcedureColumns(String catalog, String schemaPattern, String procedureNamePattern,
		String columnNamePattern) throws SQLException
	{
		// Both procedures and functions are included. Return values are reported only for the
		// non-procedures.
		return routineColumns("sys_catalog.sys_namespace n WHERE p.pronamespace = n.oid" + like("n.nspname", schemaPattern)
			+ like("p.proname", procedureNamePattern), columnNamePattern, false);
	}

	public ResultSet getFunctionColumns(String catalog, String schemaPattern, String functionNamePattern,
		String columnNamePattern) throws SQLException
	{
		// prokind <> 'p' keeps procedures out, as getFunctions does, so both methods see the same
		// routines.
		return routineColumns("sys_catalog.sys_namespace n WHERE p.pronamespace = n.oid AND p.prokind <> 'p'"
			+ like("n.nspname", schemaPattern) + like("p.proname", functionNamePattern), columnNamePattern, true);
	}

	/** Every routine; PROCEDURE_TYPE tells whether it returns a result. */
	public ResultSet getProcedures(String catalog, String schemaPattern, String procedureNamePattern)
		throws SQLException
	{
		// procedureNoResult covers procedures and void functions. Every other routine returns a
		// result.
		return query("SELECT NULL AS \"PROCEDURE_CAT\", n.nspname AS \"PROCEDURE_SCHEM\", p.proname AS \"PROCEDURE_NAME\","
			+ " NULL AS \"RESERVED1\", NULL AS \"RESERVED2\", NULL AS \"RESERVED3\", d.description AS \"REMARKS\","
			+ " CASE WHEN p.prokind = 'p' OR p.prorettype = " + KBTypeInfo.KDB_VOID + " THEN " + procedureNoResult
			+ " ELSE " + procedureReturnsResult + " END AS \"PROCEDURE_TYPE\", p.proname || '_' || p.oid AS \"SPECIFIC_NAME\""
			+ " FROM sys_catalog.sys_namespace n, sys_catalog.sys_proc p LEFT JOIN sys_catalog.sys_description d"
			+ " ON d.objoid = p.oid AND d.objsubid = 0 WHERE p.pronamespace = n.oid" + like("n.nspname", schemaPattern)
			+ like("p.proname", procedureNamePattern) + " ORDER BY \"PROCEDURE_SCHEM\", \"PROCEDURE_NAME\", \"SPECIFIC_NAME\"");
	}

	/** Every routine that is not a procedure. */
	public ResultSet getFunctions(String catalog, String schemaPattern, String functionNamePattern)
		throws SQLException
	{
		// functionReturnsTable is reported for set-returning routines. All others report
		// functionNoTable.
		return query("SELECT NULL AS \"FUNCTION_CAT\", n.nspname AS \"FUNCTION_SCHEM\", p.proname AS \"FUNCTION_NAME\","
			+ " d.description AS \"REMARKS\", CASE WHEN p.proretset THEN " + functionReturnsTable + " ELSE "
			+ functionNoTable + " END AS \"FUNCTION_TYPE\", p.proname || '_' || p.oid AS \"SPECIFIC_NAME\""
			+ " FROM sys_catalog.sys_namespace n, sys_catalog.sys_proc p LEFT JOIN sys_catalog.sys_description d"
			+ " ON d.objoid = p.oid AND d.objsubid = 0 WHERE p.pronamespace = n.oid AND p.prokind <> 'p'"
			+ like("n.nspname", schemaPattern) + like("p.proname", functionNamePattern)
			+ " ORDER BY \"FUNCTION_SCHEM\", \"FUNCTION_NAME\", \"SPECIFIC_NAME\"");
	}

	/**
	 * Tables, views, sequences and indexes; those of the catalog schemas are SYSTEM ones. Other
	 * relation kinds are left out.
	 */
	public ResultSet getTables(String catalog, String schemaPattern, String tableNamePattern, String[] types)
		throws SQLException
	{
		// The CASE expression gives NULL for relation kinds it does not list. Wrapping it in a
		// subquery lets the outer WHERE filter on the alias and drop those rows. A view in
		// SYS_CATALOG, for example, becomes "SYSTEM VIEW".
		String sql = "SELECT * FROM (SELECT NULL AS \"TABLE_CAT\", n.nspname AS \"TABLE_SCHEM\", c.relname AS \"TABLE_NAME\","
			+ " CASE WHEN n.nspname IN ('SYS_CATALOG', 'INFORMATION_SCHEMA', 'PG_CATALOG', 'PG_TOAST') THEN 'SYSTEM '"
			+ " ELSE '' END || CASE c.relkind WHEN 'r' THEN 'TABLE' WHEN 'p' THEN 'TABLE' WHEN 'v' THEN 'VIEW'"
			+ " WHEN 'm' THEN 'VIEW' WHEN 'S' THEN 'SEQUENCE' WHEN 'i' THEN 'INDEX' END AS \"TABLE_TYPE\","
			+ " d.description AS \"REMARKS\", NULL AS \"TYPE_CAT\", NULL AS \"TYPE_SCHEM\", NULL AS \"TYPE_NAME\","
			+ " NULL AS \"SELF_REFERENCING_COL_NAME\", NULL AS \"REF_GENERATION\""
			+ " FROM sys_catalog.sys_namespace n, sys_catalog.sys_class c LEFT JOIN sys_catalog.sys_description d"
			+ " ON d.objoid = c.oid AND d.objsubid = 0 WHERE c.relnamespace = n.oid" + like("n.nspname", schemaPattern)
			+ like("c.relname", tableNamePattern) + ") t WHERE \"TABLE_TYPE\" IS NOT NULL";
		// types are compared exactly as given: they are quote-escaped but not folded. A caller
		// must therefore pass values as getTableTypes lists them.
		if (types != null && types.length > 0)
		{
			sql += " AND \"TABLE_TYPE\" IN (";
			for (int i = 0; i < types.length; i++)
				sql += ((i > 0) ? ", '" : "'") + escapeQuotes(types[i]) + "'";
			sql += ")";
		}
		return query(sql + " ORDER BY \"TABLE_TYPE\", \"TABLE_SCHEM\", \"TABLE_NAME\"");
	}

	public ResultSet getTableTypes() throws SQLException
	{
		Vector rows = new Vector();
		// These are the eight values getTables can produce (four kinds, each with or without the
		// SYSTEM prefix), in alphabetical order.
		String[] types = {"INDEX", "SEQUENCE", "SYSTEM INDEX", "SYSTEM SEQUENCE", "SYSTEM TABLE", "SYSTEM VIEW", "TABLE",
			"VIEW"};
		for (int i = 0; i < types.length; i++)
			rows.addElement(new Object[] {types[i]});
		return result("TABLE_TYPE", rows);
	}

	/**
	 * Columns in the JDBC layout, plus a 25th column COLUMN_DBTYPE with the server type oid.
	 * DATA_TYPE is the java.sql.Types code.
	 */
	public ResultSet getColumns(String catalog, String schemaPattern, String tableNamePattern, String columnNamePattern)
		throws SQLException
	{
		Vector rows = new Vector();
		// attnum > 0 leaves out system columns, and NOT attisdropped leaves out dropped ones. The
		// two LEFT JOINs keep columns that have no default or no comment.
		ResultSet rs = query("SELECT n.nspname, c.relname, a.attname, a.atttypid, a.atttypmod, a.attnotnull, a.attnum,"
			+ " d.description, ad.adsrc FROM sys_catalog.sys_namespace n, sys_catalog.sys_class c, sys_catalog.sys_attribute a"
			+ " LEFT JOIN sys_catalog.sys_attrdef ad ON ad.adrelid = a.attrelid AND ad.adnum = a.attnum"
			+ " LEFT JOIN sys_catalog.sys_description d ON d.objoid = a.attrelid AND d.objsubid = a.attnum"
			+ " WHERE c.relnamespace = n.oid AND a.attrelid = c.oid AND a.attnum > 0 AND NOT a.attisdropped"
			+ like("n.nspname", schemaPattern) + like("c.relname", tableNamePattern) + like("a.attname", columnNamePattern)
			+ " ORDER BY n.nspname, c.relname, a.attnum");
		while (rs.next())
		{
			Oid oid = new Oid(rs.getLong(4));
			Object[] t = describeType(oid, rs.getInt(5));
			boolean notNull = rs.getBoolean(6);
			String def = rs.getString(9);
			// COLUMN_SIZE is the precision. CHAR_OCTET_LENGTH repeats the precision only for
			// character types. IS_AUTOINCREMENT is YES when the default starts with nextval( in
			// any case, for example "nextval('t_id_seq'::regclass)". There are 25 entries, one per
			// label below.
			rows.addElement(new Object[] {null, rs.getString(1), rs.getString(2), rs.getString(3), t[0], t[1], t[2], null,
				t[3], t[4], notNull ? columnNoNulls : columnNullable, rs.getString(8), def, null, null,
				KBTypeInfo.isCharType(oid.getIntValue()) ? t[2] : null, rs.getInt(7), notNull ? "NO" : "YES", null, null,
				null, null, (def != null && def.toLowerCase().startsWith("nextval(")) ? "YES" : "NO", "NO",
				oid.getIntValue()});
		}
		rs.close();
		return result("TABLE_CAT TABLE_SCHEM TABLE_NAME COLUMN_NAME DATA_TYPE:i TYPE_NAME COLUMN_SIZE:i BUFFER_LENGTH:i"
			+ " DECIMAL_DIGITS:i NUM_PREC_RADIX:i NULLABLE:i REMARKS COLUMN_DEF SQL_DATA_TYPE:i SQL_DATETIME_SUB:i"
			+ " CHAR_OCTET_LENGTH:i ORDINAL_POSITION:i IS_NULLABLE SCOPE_CATALOG SCOPE_SCHEMA SCOPE_TABLE"
			+ " SOURCE_DATA_TYPE:s IS_AUTOINCREMENT IS_GENERATEDCOLUMN COLUMN_DBTYPE:i", rows);
	}

	public ResultSet getSchemas() throws SQLException
	{
		return getSchemas(null, null);
	}

	public ResultSet getSchemas(String catalog, String schemaPattern) throws SQLException
	{
		// "1 = 1" gives like() a condition to append its " AND ..." to, so there is no need to
		// check whether a filter was added.
		return query("SELECT n.nspname AS \"TABLE_SCHEM\", NULL AS \"TABLE_CATALOG\" FROM sys_catalog.sys_namespace n"
			+ " WHERE 1 = 1" + like("n.nspname", schemaPattern) + " ORDER BY \"TABLE_SCHEM\"");
	}

	/** The connection's database is the only catalog. */
	public ResultSet getCatalogs() throws SQLException
	{
		Vector rows = new Vector();
		rows.addElement(new Object[] {connection.getCatalog()});
		return result("TABLE_CAT", rows);
	}

	public ResultSet getPrimaryKeys(String catalog, String schema, String table) throws SQLException
	{
		// INDEX_COLUMNS numbers indkey places from 0, so s.k + 1 gives the 1-based KEY_SEQ; the
		// second key column, s.k = 1, reports 2. Names are matched exactly through equal().
		return query("SELECT NULL AS \"TABLE_CAT\", n.nspname AS \"TABLE_SCHEM\", ct.relname AS \"TABLE_NAME\","
			+ " a.attname AS \"COLUMN_NAME\", s.k + 1 AS \"KEY_SEQ\", ci.relname AS \"PK_NAME\"" + INDEX_COLUMNS
			+ " AND i.indisprimary" + equal("n.nspname", schema) + equal("ct.relname", table)
			+ " ORDER BY \"TABLE_SCHEM\", \"TABLE_NAME\", \"COLUMN_NAME\"");
	}

	/** Index columns; expression columns are left out and ASC_OR_DESC is not reported. */
	public ResultSet getIndexInfo(String catalog, String schema, String table, boolean unique, boolean approximate)
		throws SQLException
	{
		// With unique set, only unique indexes remain. Every row reports tableIndexOther as TYPE,
		// and CARDINALITY and PAGES come from the index's own sys_class row.
		return query("SELECT NULL AS \"TABLE_CAT\", n.nspname AS \"TABLE_SCHEM\", ct.relname AS \"TABLE_NAME\","
			+ " NOT i.indisunique AS \"NON_UNIQUE\", NULL AS \"INDEX_QUALIFIER\", ci.relname AS \"INDEX_NAME\", "
			+ tableIndexOther + " AS \"TYPE\", s.k + 1 AS \"ORDINAL_POSITION\", a.attname AS \"COLUMN_NAME\","
			+ " NULL AS \"ASC_OR_DESC\", CAST(ci.reltuples AS bigint) AS \"CARDINALITY\", ci.relpages AS \"PAGES\","
			+ " NULL AS \"FILTER_CONDITION\"" + INDEX_COLUMNS + (unique ? " AND i.indisunique" : "")
			+ equal("n.nspname", schema) + equal("ct.relname", table)
			+ " ORDER BY \"NON_UNIQUE\", \"TYPE\", \"INDEX_NAME\", \"ORDINAL_POSITION\"");
	}

	/** The update/delete rule of a foreign key as a DatabaseMetaData importedKey* code. */
	private static String rule(String column)
	{
		// For example confdeltype 'c' becomes importedKeyCascade. Any letter not listed, including
		// the no-action one, falls to importedKeyNoAction.
		return "CASE " + column + " WHEN 'c' THEN " + importedKeyCascade + " WHEN 'r' THEN " + importedKeyRestrict
			+ " WHEN 'n' THEN " + importedKeySetNull + " WHEN 'd' THEN " + importedKeySetDefault + " ELSE "
			+ importedKeyNoAction + " END";
	}

	/** Foreign key columns, one row per column pair; where filters, order sorts. */
	private ResultSet foreignKeys(String where, String order) throws SQLException
	{
		// conkey and confkey are read at the same place s.k, so the first referencing column is
		// paired with the first referenced column. Because these arrays start at 1, s.k is already
		// the 1-based KEY_SEQ. Deferrability is NotDeferrable unless the constraint is deferrable;
		// a deferrable one is InitiallyDeferred when condeferred is set and InitiallyImmediate
		// otherwise.
		return query("SELECT NULL AS \"PKTABLE_CAT\", pn.nspname AS \"PKTABLE_SCHEM\", pc.relname AS \"PKTABLE_NAME\","
			+ " pa.attname AS \"PKCOLUMN_NAME\", NULL AS \"FKTABLE_CAT\", fn.nspname AS \"FKTABLE_SCHEM\","
			+ " fc.relname AS \"FKTABLE_NAME\", fa.attname AS \"FKCOLUMN_NAME\", s.k AS \"KEY_SEQ\", "
			+ rule("con.confupdtype") + " AS \"UPDATE_RULE\", " + rule("con.confdeltype") + " AS \"DELETE_RULE\","
			+ " con.conname AS \"FK_NAME\", NULL AS \"PK_NAME\", CASE WHEN NOT con.condeferrable THEN "
			+ importedKeyNotDeferrable + " WHEN con.condeferred THEN " + importedKeyInitiallyDeferred + " ELSE "
			+ importedKeyInitiallyImmediate + " END AS \"DEFERRABILITY\""
			+ " FROM sys_catalog.sys_constraint con, sys_catalog.sys_class fc, sys_catalog.sys_namespace fn,"
			+ " sys_catalog.sys_attribute fa, sys_catalog.sys_class pc, sys_catalog.sys_namespace pn,"
			+ " sys_catalog.sys_attribute pa, generate_series(1, 32) s(k) WHERE con.contype = 'f'"
			+ " AND con.conrelid = fc.oid AND fc.relnamespace = fn.oid AND con.confrelid = pc.oid AND pc.relnamespace = pn.oid"
			+ " AND fa.attrelid = fc.oid AND fa.attnum = con.conkey[s.k] AND pa.attrelid = pc.oid"
			+ " AND pa.attnum = con.confkey[s.k]" + where + " ORDER BY " + order);
	}

	public ResultSet getImportedKeys(String catalog, String schema, String table) throws SQLException
	{
		// The filters apply to the referencing (fn/fc) side: these are the keys this table
		// imports.
		return foreignKeys(equal("fn.nspname", schema) + equal("fc.relname", table),
			"\"PKTABLE_SCHEM\", \"PKTABLE_NAME\", \"KEY_SEQ\"");
	}

	public ResultSet getExportedKeys(String catalog, String schema, String table) throws SQLException
	{
		// The filters apply to the referenced (pn/pc) side: these are the keys other tables point
		// at this one with.
		return foreignKeys(equal("pn.nspname", schema) + equal("pc.relname", table),
			"\"FKTABLE_SCHEM\", \"FKTABLE_NAME\", \"KEY_SEQ\"");
	}

	public ResultSet getCrossReference(String parentCatalog, String parentSchema, String parentTable,
		String foreignCatalog, String foreignSchema, String foreignTable) throws SQLException
	{
		// Filtering both sides narrows the result to keys from foreignTable that refer to
		// parentTable. Any argument that is null or empty drops its own filter.
		return foreignKeys(equal("pn.nspname", parentSchema) + equal("pc.relname", parentTable)
			+ equal("fn.nspname", foreignSchema) + equal("fc.relname", foreignTable),
			"\"FKTABLE_SCHEM\", \"FKTABLE_NAME\", \"KEY_SEQ\"");
	}

	/** The driver's type table (KBTypeInfo), ordered by DATA_TYPE. */
	public ResultSet getTypeInfo() throws SQLException
	{
		// Sorting a copy leaves the array that getAllTypeInfo returned in its original order.
		KBTypeInfo[] all = KBTypeInfo.getAllTypeInfo().clone();
		// Arrays.sort on objects is stable, so types with the same DATA_TYPE keep their order from
		// the type table.
		Arrays.sort(all, Comparator.comparingInt(KBTypeInfo::getDataType));
		Vector rows = new Vector();
		for (int i = 0; i < all.length; i++)
		{
			KBTypeInfo t = all[i];
			rows.addElement(new Object[] {t.getTypeName(), t.getDataType(), t.getPrecision(), t.getLiteralPrefix(),
				t.getLiteralSuffix(), t.getCreateParams(), t.getNullable(), t.getCaseSensitive(), t.getSearchable(),
				t.getUnsignedAttribute(), t.getFixedPrecScale(), t.getAutoIncrement(), t.getLocalTypeName(),
				t.getMinimumScale(), t.getMaximumScale(), t.getSqlDataType(), t.getSqlDatatimeSub(), t.getNumPrecRadix()});
		}
		return result("TYPE_NAME DATA_TYPE:i PRECISION:i LITERAL_PREFIX LITERAL_SUFFIX CREATE_PARAMS NULLABLE:s"
			+ " CASE_SENSITIVE:b SEARCHABLE:s UNSIGNED_ATTRIBUTE:b FIXED_PREC_SCALE:b AUTO_INCREMENT:b LOCAL_TYPE_NAME"
			+ " MINIMUM_SCALE:s MAXIMUM_SCALE:s SQL_DATA_TYPE:i SQL_DATETIME_SUB:i NUM_PREC_RADIX:i", rows);
	}

	/** Domains, as DISTINCT types; the server has no other user-defined types to report. */
	public ResultSet getUDTs(String catalog, String schemaPattern, String typeNamePattern, int[] types)
		throws SQLException
	{
		// Only domains (typtype 'd') are read, and every row reports DATA_TYPE Types.DISTINCT.
		String sql = "SELECT NULL AS \"TYPE_CAT\", n.nspname AS \"TYPE_SCHEM\", t.typname AS \"TYPE_NAME\","
			+ " NULL AS \"CLASS_NAME\", " + java.sql.Types.DISTINCT + " AS \"DATA_TYPE\", d.description AS \"REMARKS\","
			+ " NULL AS \"BASE_TYPE\" FROM sys_catalog.sys_namespace n, sys_catalog.sys_type t"
			+ " LEFT JOIN sys_catalog.sys_description d ON d.objoid = t.oid AND d.objsubid = 0"
			+ " WHERE t.typnamespace = n.oid AND t.typtype = 'd'" + like("n.nspname", schemaPattern)
			+ like("t.typname", typeNamePattern);
		// The filter compares the constant DISTINCT with the requested codes. It keeps every
		// domain when types contains Types.DISTINCT and none otherwise; for example {Types.STRUCT}
		// returns an empty result.
		if (types != null && types.length > 0)
		{
			sql += " AND " + java.sql.Types.DISTINCT + " IN (";
			for (int i = 0; i < types.length; i++)
				sql += ((i > 0) ? ", " : "") + types[i];
			sql += ")";
		}
		return query(sql + " ORDER BY \"TYPE_SCHEM\", \"TYPE_NAME\"");
	}

	/** The primary key columns of the table, valid for the session. */
	public ResultSet getBestRowIdentifier(String catalog, String schema, String table, int scope, boolean nullable)
		throws SQLException
	{
		Vector rows = new Vector();
		// Ordering by s.k returns the key columns in their index order.
		ResultSet rs = query("SELECT a.attname, a.atttypid, a.atttypmod" + INDEX_COLUMNS + " AND i.indisprimary"
			+ equal("n.nspname", schema) + equal("ct.relname", table) + " ORDER BY s.k");
		while (rs.next())
		{
			Object[] t = describeType(new Oid(rs.getLong(2)), rs.getInt(3));
			// Every row reports bestRowSession and bestRowNotPseudo. DECIMAL_DIGITS is the scale
			// from describeType.
			rows.addElement(new Object[] {bestRowSession, rs.getString(1), t[0], t[1], t[2], null, t[3],
				bestRowNotPseudo});
		}
		rs.close();
		return result("SCOPE:s COLUMN_NAME DATA_TYPE:i TYPE_NAME COLUMN_SIZE:i BUFFER_LENGTH:i DECIMAL_DIGITS:s"
			+ " PSEUDO_COLUMN:s", rows);
	}

	/** The server updates no column by itself on a row change, so there are none. */
	public ResultSet getVersionColumns(String catalog, String schema, String table) throws SQLException
	{
		// An empty result still carries the JDBC column labels, so callers can read its metadata
		// and find no rows.
		return result("SCOPE:s COLUMN_NAME DATA_TYPE:i TYPE_NAME COLUMN_SIZE:i BUFFER_LENGTH:i DECIMAL_DIGITS:s"
			+ " PSEUDO_COLUMN:s", new Vector());
	}

	/**
	 * Privilege rows from the ACLs a query returns. Its first names columns are copied after a
	 * null catalog; then come the owner and one or two ACLs ("{grantee=privileges/grantor,...}",
	 * a '*' after a letter: grantable). A null first ACL means the owner's default, everything.
	 */
	private ResultSet privileges(String sql, int names, String columns) throws SQLException
	{
		Vector rows = new Vector();
		ResultSet rs = query(sql);
		// The column count shows whether a second ACL column follows. getTablePrivileges has four
		// columns (names = 2) and so has none; getColumnPrivileges has six (names = 3) and adds
		// attacl.
		int count = rs.getMetaData().getColumnCount();
		while (rs.next())
		{
			String owner = rs.getString(names + 1);
			String acl = rs.getString(names + 2);
			if (acl == null)
				acl = owner + "=a*r*w*d*D*x*t*/" + owner;
			// A column's own grants are appended after the table's, so both sets of items are
			// parsed by the same loop below.
			if (count > names + 2 && rs.getString(names + 3) != null)
				acl += "," + rs.getString(names + 3);
			StringTokenizer items = new StringTokenizer(acl.replaceAll("[{}\"\\\\]", ""), ",");
			while (items.hasMoreTokens())
			{
				String item = items.nextToken();
				int eq = item.indexOf('=');
				int slash = item.indexOf('/');
				// The privilege letters lie between '=' and '/'. An item that lacks '=' or '/'
				// gives no rows, because eq or slash is then -1.
				for (int i = eq + 1; eq >= 0 && i < slash; i++)
				{
					// Characters that are not privilege letters, such as '*', are skipped here.
					// Their meaning is read from the letter before them.
					int k = ACL_CODES.indexOf(item.charAt(i));
					if (k < 0)
						continue;
					Object[] row = new Object[names + 5];
					for (int j = 0; j < names; j++)
						row[j + 1] = rs.getString(j + 1);
					row[names + 1] = item.substring(slash + 1);
					// An empty grantee before '=' means PUBLIC. "=r/alice" therefore gives grantee
					// PUBLIC, privilege SELECT, grantor alice.
					row[names + 2] = (eq == 0) ? "PUBLIC" : item.substring(0, eq);
					row[names + 3] = ACL_NAMES[k];
					row[names + 4] = (i + 1 < slash && item.charAt(i + 1) == '*') ? "YES" : "NO";
					rows.addElement(row);
				}
			}
		}
		rs.close();
		return result(columns, rows);
	}

	public ResultSet getTablePrivileges(String catalog, String schemaPattern, String tableNamePattern)
		throws SQLException
	{
		// The select list must be names, then owner, then ACL, because privileges() reads columns
		// by those places. Only tables, partitioned tables, views and materialized views are
		// considered.
		return privileges("SELECT n.nspname, c.relname, r.rolname, c.relacl FROM sys_catalog.sys_namespace n,"
			+ " sys_catalog.sys_class c, sys_catalog.sys_roles r WHERE c.relnamespace = n.oid AND c.relowner = r.oid"
			+ " AND c.relkind IN ('r', 'p', 'v', 'm')" + like("n.nspname", schemaPattern) + like("c.relname", tableNamePattern)
			+ " ORDER BY n.nspname, c.relname", 2, "TABLE_CAT TABLE_SCHEM TABLE_NAME GRANTOR GRANTEE PRIVILEGE IS_GRANTABLE");
	}

	/** The table's privileges hold for each column, followed by the column's own grants. */
	public ResultSet getColumnPrivileges(String catalog, String schema, String table, String columnNamePattern)
		throws SQLException
	{
		// Three name columns come first, then the owner, the table ACL and the column ACL,
		// matching names = 3 in privileges().
		return privileges("SELECT n.nspname, c.relname, a.attname, r.rolname, c.relacl, a.attacl"
			+ " FROM sys_catalog.sys_namespace n, sys_catalog.sys_class c, sys_catalog.sys_roles r, sys_catalog.sys_attribute a"
			+ " WHERE c.relnamespace = n.oid AND c.relowner = r.oid AND a.attrelid = c.oid AND a.attnum > 0"
			+ " AND NOT a.attisdropped" + equal("n.nspname", schema) + equal("c.relname", table)
			+ like("a.attname", columnNamePattern) + " ORDER BY a.attname", 3,
			"TABLE_CAT TABLE_SCHEM TABLE_NAME COLUMN_NAME GRANTOR GRANTEE PRIVILEGE IS_GRANTABLE");
	}

	/** The driver takes no client info properties. */
	public ResultSet getClientInfoProperties() throws SQLException
	{
		// Empty, with the JDBC column labels, so callers that read the columns still work.
		return result("NAME MAX_LEN:i DEFAULT_VALUE DESCRIPTION", new Vector());
	}

	/** The server has no pseudo columns to report. */
	public ResultSet getPseudoColumns(String catalog, String schemaPattern, String tableNamePattern,
		String columnNamePattern) throws SQLException
	{
		// Empty, with the JDBC column labels, so callers that read the columns still work.
		return result("TABLE_CAT TABLE_SCHEM TABLE_NAME COLUMN_NAME DATA_TYPE:i COLUMN_SIZE:i DECIMAL_DIGITS:i"
			+ " NUM_PREC_RADIX:i COLUMN_USAGE REMARKS CHAR_OCTET_LENGTH:i IS_NULLABLE", new Vector());
	}

	// ---- product, driver and connection ----

	/** The first word of the server's version() text. */
	public String getDatabaseProductName() throws SQLException
	{
		ResultSet rs = query("SELECT version()");
		String version = rs.next() ? rs.getString(1) : null;
		rs.close();
		// StringTokenizer splits on whitespace, so a version text of "Name 1.2 on host" gives
		// "Name".
		return (version == null) ? null : new StringTokenizer(version).nextToken();
	}

	/** major.minor.patch of the server, as the connection read it at start-up. */
	public String getDatabaseProductVersion() throws SQLException
	{
		// The patch part is the last two decimal digits of the version number. A version number of
		// 60215 gives patch 15.
		return connection.getDatabaseMajorVersion() + "." + connection.getDatabaseMinorVersion() + "."
			+ connection.getDatabaseVersion() % 100;
	}

	public String getDriverName() throws SQLException
	{
		return "mirozo JDBC driver";
	}

	public String getDriverVersion() throws SQLException
	{
		return getDriverMajorVersion() + "." + getDriverMinorVersion();
	}

	public int getDriverMajorVersion()
	{
		return connection.getDriver().getMajorVersion();
	}

	public int getDriverMinorVersion()
	{
		return connection.getDriver().getMinorVersion();
	}

	public Connection getConnection() throws SQLException
	{
		return connection;
	}

	public String getURL() throws SQLException
	{
		return connection.getURL();
	}

	public String getUserName() throws SQLException
	{
		return connection.getUserName();
	}

	public boolean isReadOnly() throws SQLException
	{
		return connection.isReadOnly();
	}

	// ---- capabilities ----

	public boolean allProceduresAreCallable() throws SQLException
	{
		return true;
	}

	public boolean allTablesAreSelectable() throws SQLException
	{
		return true;
	}

	/** NULL sorts above every other value. */
	public boolean nullsAreSortedHigh() throws SQLException
	{
		// Exactly one of the four null-ordering answers is true, as JDBC expects.
		return true;
	}

	public boolean nullsAreSortedLow() throws SQLException
	{
		return false;
	}

	public boolean nullsAreSortedAtStart() throws SQLException
	{
		return false;
	}

	public boolean nullsAreSortedAtEnd() throws SQLException
	{
		return false;
	}

	public boolean usesLocalFiles() throws SQLException
	{
		return false;
	}

	public boolean usesLocalFilePerTable() throws SQLException
	{
		return false;
	}

	/** Unquoted names are folded to upper case; quoted names keep their case. */
	public boolean supportsMixedCaseIdentifiers() throws SQLException
	{
		// Unquoted names are stored in upper case, which is why fold() upper-cases patterns before
		// a catalog look-up.
		return false;
	}

	public boolean storesUpperCaseIdentifiers() throws SQLException
	{
		return true;
	}

	public boolean storesLowerCaseIdentifiers() throws SQLException
	{
		return false;
	}

	public boolean storesMixedCaseIdentifiers() throws SQLException
	{
		return false;
	}

	public boolean supportsMixedCaseQuotedIdentifiers() throws SQLException
	{
		return true;
	}

	public boolean storesUpperCaseQuotedIdentifiers() throws SQLException
	{
		return false;
	}

	public boolean storesLowerCaseQuotedIdentifiers() throws SQLException
	{
		return false;
	}

	public boolean storesMixedCaseQuotedIdentifiers() throws SQLException
	{
		return false;
	}

	public String getIdentifierQuoteString() throws SQLException
	{
		return "\"";
	}

	public String getSQLKeywords() throws SQLException
	{
		return "ABORT,ANALYSE,ANALYZE,CLUSTER,COPY,DO,ILIKE,ISNULL,LIMIT,LISTEN,LOAD,NOTIFY,NOTNULL,OFFSET,PACKAGE,"
			+ "REINDEX,RETURNING,UNLISTEN,VACUUM,VERBOSE";
	}

	/** The {fn} functions the driver's escape processing (functconvert) passes on or rewrites. */
	public String getNumericFunctions() throws SQLException
	{
		return "ABS,ACOS,ASIN,ATAN,ATAN2,CEILING,COS,COT,DEGREES,EXP,FLOOR,LOG,LOG10,MOD,PI,POWER,RADIANS,RAND,ROUND,"
			+ "SIGN,SIN,SQRT,TAN,TRUNCATE";
	}

	public String getStringFunctions() throws SQLException
	{
		return "ASCII,CHAR,CONCAT,INSERT,LCASE,LEFT,LENGTH,LOCATE,LTRIM,REPEAT,REPLACE,RIGHT,RTRIM,SPACE,SUBSTRING,UCASE";
	}

	public String getSystemFunctions() throws SQLException
	{
		return "DATABASE,IFNULL,USER";
	}

	public String getTimeDateFunctions() throws SQLException
	{
		return "CURDATE,CURTIME,DAYNAME,DAYOFMONTH,DAYOFWEEK,DAYOFYEAR,HOUR,MINUTE,MONTH,MONTHNAME,NOW,QUARTER,SECOND,"
			+ "WEEK,YEAR";
	}

	public String getSearchStringEscape() throws SQLException
	{
		// This is the escape character that like() declares with ESCAPE '\' and that matches()
		// honours, so patterns escaped with it work in both.
		return "\\";
	}

	public String getExtraNameCharacters() throws SQLException
	{
		return "";
	}

	public boolean supportsAlterTableWithAddColumn() throws SQLException
	{
		return true;
	}

	public boolean supportsAlterTableWithDropColumn() throws SQLException
	{
		return true;
	}

	public boolean supportsColumnAliasing() throws SQLException
	{
		return true;
	}

	public boolean nullPlusNonNullIsNull() throws SQLException
	{
		return true;
	}

	/** {fn convert(value, type)} becomes a cast. */
	public boolean supportsConvert() throws SQLException
	{
		return true;
	}

	public boolean supportsConvert(int fromType, int toType) throws SQLException
	{
		return true;
	}

	public boolean supportsTableCorrelationNames() throws SQLException
	{
		return true;
	}

	public boolean supportsDifferentTableCorrelationNames() throws SQLException
	{
		return false;
	}

	public boolean supportsExpressionsInOrderBy() throws SQLException
	{
		return true;
	}

	public boolean supportsOrderByUnrelated() throws SQLException
	{
		return true;
	}

	public boolean supportsGroupBy() throws SQLException
	{
		return true;
	}

	public boolean supportsGroupByUnrelated() throws SQLException
	{
		return true;
	}

	public boolean supportsGroupByBeyondSelect() throws SQLException
	{
		return true;
	}

	public boolean supportsLikeEscapeClause() throws SQLException
	{
		return true;
	}

	public boolean supportsMultipleResultSets() throws SQLException
	{
		return true;
	}

	public boolean supportsMultipleTransactions() throws SQLException
	{
		return true;
	}

	public boolean supportsNonNullableColumns() throws SQLException
	{
		return true;
	}

	public boolean supportsMinimumSQLGrammar() throws SQLException
	{
		return true;
	}

	public boolean supportsCoreSQLGrammar() throws SQLException
	{
		return true;
	}

	public boolean supportsExtendedSQLGrammar() throws SQLException
	{
		return false;
	}

	public boolean supportsANSI92EntryLevelSQL() throws SQLException
	{
		return true;
	}

	public boolean supportsANSI92IntermediateSQL() throws SQLException
	{
		return false;
	}

	public boolean supportsANSI92FullSQL() throws SQLException
	{
		return false;
	}

	public boolean supportsIntegrityEnhancementFacility() throws SQLException
	{
		return true;
	}

	public boolean supportsOuterJoins() throws SQLException
	{
		return true;
	}

	public boolean supportsFullOuterJoins() throws SQLException
	{
		return true;
	}

	public boolean supportsLimitedOuterJoins() throws SQLException
	{
		return true;
	}

	public String getSchemaTerm() throws SQLException
	{
		return "schema";
	}

	public String getProcedureTerm() throws SQLException
	{
		return "procedure";
	}

	public String getCatalogTerm() throws SQLException
	{
		return "database";
	}

	public boolean isCatalogAtStart() throws SQLException
	{
		return true;
	}

	public String getCatalogSeparator() throws SQLException
	{
		return ".";
	}

	public boolean supportsSchemasInDataManipulation() throws SQLException
	{
		return true;
	}

	public boolean supportsSchemasInProcedureCalls() throws SQLException
	{
		return true;
	}

	public boolean supportsSchemasInTableDefinitions() throws SQLException
	{
		return true;
	}

	public boolean supportsSchemasInIndexDefinitions() throws SQLException
	{
		return true;
	}

	public boolean supportsSchemasInPrivilegeDefinitions() throws SQLException
	{
		return true;
	}

	/** Catalog (database) names cannot qualify objects. */
	public boolean supportsCatalogsInDataManipulation() throws SQLException
	{
		return false;
	}

	public boolean supportsCatalogsInProcedureCalls() throws SQLException
	{
		return false;
	}

	public boolean supportsCatalogsInTableDefinitions() throws SQLException
	{
		return false;
	}

	public boolean supportsCatalogsInIndexDefinitions() throws SQLException
	{
		return false;
	}

	public boolean supportsCatalogsInPrivilegeDefinitions() throws SQLException
	{
		return false;
	}

	public boolean supportsPositionedDelete() throws SQLException
	{
		return false;
	}

	public boolean supportsPositionedUpdate() throws SQLException
	{
		return false;
	}

	public boolean supportsSelectForUpdate() throws SQLException
	{
		return true;
	}

	public boolean supportsStoredProcedures() throws SQLException
	{
		return true;
	}

	public boolean supportsSubqueriesInComparisons() throws SQLException
	{
		return true;
	}

	public boolean supportsSubqueriesInExists() throws SQLException
	{
		return true;
	}

	public boolean supportsSubqueriesInIns() throws SQLException
	{
		return true;
	}

	public boolean supportsSubqueriesInQuantifieds() throws SQLException
	{
		return true;
	}

	public boolean supportsCorrelatedSubqueries() throws SQLException
	{
		return true;
	}

	public boolean supportsUnion() throws SQLException
	{
		return true;
	}

	public boolean supportsUnionAll() throws SQLException
	{
		return true;
	}

	/** Cursors end with their transaction; statements stay usable. */
	public boolean supportsOpenCursorsAcrossCommit() throws SQLException
	{
		return false;
	}

	public boolean supportsOpenCursorsAcrossRollback() throws SQLException
	{
		return false;
	}

	public boolean supportsOpenStatementsAcrossCommit() throws SQLException
	{
		return true;
	}

	public boolean supportsOpenStatementsAcrossRollback() throws SQLException
	{
		return true;
	}

	/** 0: no limit, or none known. */
	public int getMaxBinaryLiteralLength() throws SQLException
	{
		return 0;
	}

	public int getMaxCharLiteralLength() throws SQLException
	{
		return 0;
	}

	public int getMaxColumnNameLength() throws SQLException
	{
		// The name-length limits here and below all come from the cached length of type NAME.
		return getMaxNameLength();
	}

	public int getMaxColumnsInGroupBy() throws SQLException
	{
		return 0;
	}

	/** INDEX_MAX_KEYS of the server. */
	public int getMaxColumnsInIndex() throws SQLException
	{
		return 32;
	}

	public int getMaxColumnsInOrderBy() throws SQLException
	{
		return 0;
	}

	public int getMaxColumnsInSelect() throws SQLException
	{
		return 0;
	}

	public int getMaxColumnsInTable() throws SQLException
	{
		return 1600;
	}

	public int getMaxConnections() throws SQLException
	{
		return 0;
	}

	public int getMaxCursorNameLength() throws SQLException
	{
		return getMaxNameLength();
	}

	public int getMaxIndexLength() throws SQLException
	{
		return 0;
	}

	public int getMaxSchemaNameLength() throws SQLException
	{
		return getMaxNameLength();
	}

	public int getMaxProcedureNameLength() throws SQLException
	{
		return getMaxNameLength();
	}

	public int getMaxCatalogNameLength() throws SQLException
	{
		return getMaxNameLength();
	}

	/** A row may hold up to 1 GB. */
	public int getMaxRowSize() throws SQLException
	{
		return 1073741824;
	}

	public boolean doesMaxRowSizeIncludeBlobs() throws SQLException
	{
		return false;
	}

	public int getMaxStatementLength() throws SQLException
	{
		return 0;
	}

	/** The MaxStatement connection property (0: no limit). */
	public int getMaxStatements() throws SQLException
	{
		// The value is read straight from the connection's field on each call, so it follows that
		// field.
		return connection.maxStmts;
	}

	public int getMaxTableNameLength() throws SQLException
	{
		return getMaxNameLength();
	}

	public int getMaxTablesInSelect() throws SQLException
	{
		return 0;
	}

	public int getMaxUserNameLength() throws SQLException
	{
		return getMaxNameLength();
	}

	public int getDefaultTransactionIsolation() throws SQLException
	{
		return Connection.TRANSACTION_READ_COMMITTED;
	}

	public boolean supportsTransactions() throws SQLException
	{
		return true;
	}

	/** The levels AbstractJdbc2Connection.setTransactionIsolation accepts at this server version. */
	public boolean supportsTransactionIsolationLevel(int level) throws SQLException
	{
		// These two levels are accepted at any server version. The other two need a database
		// version number of at least 40103.
		if (level == Connection.TRANSACTION_READ_COMMITTED || level == Connection.TRANSACTION_SERIALIZABLE)
			return true;
		return (level == Connection.TRANSACTION_READ_UNCOMMITTED || level == Connection.TRANSACTION_REPEATABLE_READ)
			&& connection.getDatabaseVersion() >= 40103;
	}

	public boolean supportsDataDefinitionAndDataManipulationTransactions() throws SQLException
	{
		return true;
	}

	public boolean supportsDataManipulationTransactionsOnly() throws SQLException
	{
		return false;
	}

	public boolean dataDefinitionCausesTransactionCommit() throws SQLException
	{
		return false;
	}

	public boolean dataDefinitionIgnoredInTransactions() throws SQLException
	{
		return false;
	}

	/** Rows are held by the driver: forward-only and scroll-insensitive results. */
	public boolean supportsResultSetType(int type) throws SQLException
	{
		return type == ResultSet.TYPE_FORWARD_ONLY || type == ResultSet.TYPE_SCROLL_INSENSITIVE;
	}

	public boolean supportsResultSetConcurrency(int type, int concurrency) throws SQLException
	{
		// Both concurrencies are answered true for either supported type. Any other result set
		// type is refused whatever the concurrency.
		return supportsResultSetType(type)
			&& (concurrency == ResultSet.CONCUR_READ_ONLY || concurrency == ResultSet.CONCUR_UPDATABLE);
	}

	/** An updatable result set shows its own changes; changes of others are not seen or detected. */
	public boolean ownUpdatesAreVisible(int type) throws SQLException
	{
		return true;
	}

	public boolean ownDeletesAreVisible(int type) throws SQLException
	{
		return true;
	}

	public boolean ownInsertsAreVisible(int type) throws SQLException
	{
		return true;
	}

	public boolean othersUpdatesAreVisible(int type) throws SQLException
	{
		return false;
	}

	public boolean othersDeletesAreVisible(int type) throws SQLException
	{
		return false;
	}

	public boolean othersInsertsAreVisible(int type) throws SQLException
	{
		return false;
	}

	public boolean updatesAreDetected(int type) throws SQLException
	{
		return false;
	}

	public boolean deletesAreDetected(int type) throws SQLException
	{
		return false;
	}

	public boolean insertsAreDetected(int type) throws SQLException
	{
		return false;
	}

	public boolean supportsBatchUpdates() throws SQLException
	{
		return true;
	}

	public RowIdLifetime getRowIdLifetime() throws SQLException
	{
		return RowIdLifetime.ROWID_UNSUPPORTED;
	}

	public boolean supportsStoredFunctionsUsingCallSyntax() throws SQLException
	{
		return true;
	}

	public boolean autoCommitFailureClosesAllResultSets() throws SQLException
	{
		return false;
	}

	public boolean generatedKeyAlwaysReturned() throws SQLException
	{
		return false;
	}

	public <T> T unwrap(Class<T> iface) throws SQLException
	{
		// Both wrapper methods always throw the driver's not-implemented exception.
		throw Driver.notImplemented();
	}

	public boolean isWrapperFor(Class<?> iface) throws SQLException
	{
		throw Driver.notImplemented();
	}
}
