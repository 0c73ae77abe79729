/*
 * Builds and serves JDBC parameter metadata for a driver statement. For callable procedure or
 * function calls, the constructor reads one entry per declared argument from database metadata. It
 * tries package columns first, then procedure columns. Other statements get one plain IN entry per
 * placeholder, and getPreparedPara can replace these with column data found by parsing table and
 * column names out of the SQL fragments. initMapPlaceholderToParameter marks which call arguments
 * are "?" and maps placeholder numbers to entries; setParpos and setParAllocation read those
 * marks, so it must run before them. The accessors turn a 1-based placeholder index into an array
 * slot through getParIndex.
 */
package com.mirozo.jdbc2;

import com.mirozo.jdbc3.AbstractJdbc3Statement;
import com.mirozo.util.KSQLException;

import java.sql.CallableStatement;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * The parameters array follows declaration order, so for calls it can hold more entries than there
 * are placeholders; mapPlaceholderToParameter links the two.
 */
public class ParameterMetaData
{
	/**
	 * Starts as the constructor's count; initMapPlaceholderToParameter replaces it with the number
	 * of "?" placeholders it finds.
	 */
	public int parcount;
	
  public Parameter[] parameters;
  
  public AbstractJdbc2Statement statement;
  
  /**
   * Maps a 0-based placeholder number to a slot in parameters; it is null until
   * initMapPlaceholderToParameter or the four-argument constructor sets it, and getParIndex reads
   * it for functions and procedures.
   */
  public int[] mapPlaceholderToParameter = null;
  
  public ParameterMetaData(int paramCount, AbstractJdbc2Statement statement)
    throws SQLException
  {
   	this.parcount=paramCount;
    this.statement = statement;
    Vector vec;
    int i;
    ResultSet s1;
    // Catalog data is loaded only for a callable statement flagged as a procedure, or as a
    // function written in escape syntax.
    if (((this.statement instanceof CallableStatement)) && ((statement.isProcedure) || ((statement.isFunction) && (statement.isEscape)))) {
      vec = new Vector();
      // A one-element schemaAndpackage holds only the package, looked up with a null schema; a
      // two-element one holds schema then package.
      if (this.statement.connection.getDatabaseVersion() >= 60102 && statement.schemaAndpackage != null)
      {
        if (statement.schemaAndpackage.length == 1)
        {
          s1 = ((AbstractJdbc2DatabaseMetaData)statement.getConnection().getMetaData()).getPackageColumnsSV5("", null, statement.proname1, statement.schemaAndpackage[0], null, false);
        }
        else
        {
          s1 = ((AbstractJdbc2DatabaseMetaData)statement.getConnection().getMetaData()).getPackageColumnsSV5("", statement.schemaAndpackage[0], statement.proname1, statement.schemaAndpackage[1], null, false);
        }
        // Columns are read by position: 4 name, 5 mode, 6 type oid used as SQL type, 7 type name,
        // 8 precision, 10 scale, 12 nullable, plus COLUMN_DBTYPE by name; rows keep the order the
        // catalog returns.
        while (s1.next())
        {
          Parameter parTemp = new Parameter();
          parTemp.parIOType = s1.getShort(5);
          parTemp.parSQLType = ((AbstractJdbc2ResultSet)s1).getOid(6).getIntValue();
          
          parTemp.parSYSTypeName = s1.getString(7);
          
          parTemp.colName = s1.getString(4);
          
          parTemp.nullable = s1.getInt(12);
          parTemp.parPrecision = s1.getInt(8);
          parTemp.parScale = s1.getInt(10);
          parTemp.parKDBType = s1.getInt("COLUMN_DBTYPE");
          vec.addElement(parTemp);
        }
        s1.close();
      }
      // Falls back to procedure columns under schname when the package lookup was skipped or found
      // no rows.
      if (vec.size() == 0)
      {
        s1 = statement.getConnection().getMetaData().getProcedureColumns("", statement.schname, statement.proname1, null);
        while (s1.next())
        {
          Parameter parTemp = new Parameter();
          parTemp.parIOType = s1.getShort(5);
          parTemp.parSQLType = ((AbstractJdbc2ResultSet)s1).getOid(6).getIntValue();
          parTemp.parSYSTypeName = s1.getString(7);
          parTemp.colName = s1.getString(4);
          parTemp.nullable = s1.getInt(12);
          parTemp.parPrecision = s1.getInt(8);
          parTemp.parScale = s1.getInt(10);
          parTemp.parKDBType = s1.getInt("COLUMN_DBTYPE");
          vec.addElement(parTemp);
        }
        s1.close();
      }
      // The array length is the number of catalog rows, not paramCount, which only sets parcount.
      parameters = new Parameter[vec.size()];
      for (i = 0; i < vec.size(); i++) {
        parameters[i] = ((Parameter)vec.elementAt(i));
      }
    }
    else
    {
      // Without catalog data every entry is an IN parameter whose type fields keep Parameter's
      // defaults.
      parameters = new Parameter[paramCount];
      for (i = 0; i < paramCount; i++)
      {
        parameters[i] = new Parameter();
        parameters[i].parIOType = DatabaseMetaData.procedureColumnIn;
        parameters[i].isregist = false;
      }
    }
  }
  
  /**
   * Applies only to a non-callable prepared statement with more than one SQL fragment; it replaces
   * parameters with one entry per field name taken from the SQL, using getColumns positions 4
   * name, 5 type oid, 6 type name, 7 precision, 9 scale and 11 nullable.
   */
  public void getPreparedPara()
  {
    if (((statement instanceof PreparedStatement)) && (statement.m_sqlFragments.length > 1) && (!(statement instanceof CallableStatement)))
    {
      String general = extractGeneralTableName(statement.m_sqlFragments);
      GeneralTableName gt = new GeneralTableName(general);
      String tblName = gt.getTableName();
      String schName = gt.getSchemaName();
      
      Vector fieldList = extractParaFields(statement.m_sqlFragments);
      parameters = new Parameter[fieldList.size()];
      try
      {
        ResultSet r = null;
        for (int i = 0; i < fieldList.size(); i++)
        {
          r = statement.getConnection().getMetaData().getColumns(null, schName, tblName, fieldList.get(i).toString());
          // A field with no matching column leaves its slot null; an exception inside the loop
          // ends the filling, and later slots also stay null.
          if (r.next()) {
            Parameter parm = new Parameter();
            parm.parIOType = DatabaseMetaData.procedureColumnIn;
            parm.parSQLType = ((AbstractJdbc2ResultSet)r).getOid(5).getIntValue();
            parm.parSYSTypeName = r.getString(6);
            
            parm.colName = r.getString(4);
            
            parm.nullable = r.getInt(11);
            parm.parPrecision = r.getInt(7);
            parm.parScale = r.getInt(9);
            
            parameters[i] = parm;
          }
          r.close();
        }
      }
      catch (Exception ex) {}
    }
  }
  
  public Parameter[] getParameter()
    throws SQLException
  {
    return parameters;
  }
  
  /**
   * parcount counts placeholders, while getParameterCount1 counts all entries; for "{call p(1,
   * ?)}" with two declared arguments they are 1 and 2.
   */
  public int getParameterCount()
    throws SQLException
  {
    return parcount;
  }
  
  public int getParameterCount1()
    throws SQLException
  {
    return parameters.length;
  }
  
  /**
   * Takes a 1-based placeholder index. For "{call p(1, ?)}" with two IN arguments the map is [1],
   * so index 1 returns slot 1; for other statements index 3 returns slot 2.
   */
  public int getParIndex(int index)
    throws SQLException
  {
    if (index > getParameterCount1()) {
      throw new KSQLException("kingbase.call.parindex");
    }
    if ((statement.isFunction) || (statement.isProcedure)) {
      return mapPlaceholderToParameter[(index - 1)];
    }
    return index - 1;
  }
  
  /**
   * parLocation is 0-based as set by setParAllocation and is returned 1-based.
   */
  public int getLocation(int index)
    throws SQLException
  {
    int newIndex = getParIndex(index);
    return parameters[newIndex].parLocation + 1;
  }
  
  /**
   * Numbers the placeholder-bound entries 1, 2, ... in declaration order, so flags [true, false,
   * true] give entries 0 and 2 the values 1 and 2; other entries keep their previous parpos.
   */
  public void setParpos()
  {
    int index = 0;
    for (int i = 0; i < parameters.length; i++) {
      if (parameters[i].isQuestionMark) {
        (parameters[i]).parpos = (++index);
      }
    }
  }
  
  public void setParAllocation()
  {
    int x;
    // On older servers every entry gets a location, whatever its mode or binding.
    if (statement.connection.getDatabaseVersion() < 60100)
    {
     
      x = 0;
      if (parameters.length == 0) {
        return;
      }
      // Before server version 60100, a procedure whose first parameter is not a return value
      // starts at location 1, leaving slot 0 free.
      if (statement.isProcedure)
      {
        
        if (parameters[0].parIOType != DatabaseMetaData.procedureColumnReturn) {
          x++;
        }
      }
      // For a procedure with modes [In, Out], x starts at 1, giving locations 1 and 2.
      for (int i = 0; i < parameters.length; i++) {
        parameters[i].parLocation = (x++);
      }
    }
    else
    {
      // On newer servers only placeholder-bound non-IN entries are numbered from 0; IN entries and
      // non-placeholder entries keep their previous parLocation.
      x = 0;
      int j = 0;
      if (parameters.length == 0) {
        return;
      }
      // A return value bound through a leading "?" is placed after all non-IN parameters. For
      // types [Return, In, Out, InOut] it gets location 2, and the OUT and INOUT parameters get 0 and 1.
      if ((parameters[0].parIOType == DatabaseMetaData.procedureColumnReturn) && (parameters[0].isQuestionMark))
      {
        // cnt counts every non-IN entry after the first, whether bound by a placeholder or not.
        int cnt = 0;
        for (int i = 1; i < parameters.length; i++) {
          if (parameters[i].parIOType != DatabaseMetaData.procedureColumnIn) {
            cnt++;
          }
        }
        parameters[0].parLocation = cnt;
        x = 1;
      }
      // Starting at x skips the return entry once it has been placed.
      int i = x;
      while (i < parameters.length)
      {
        if ((parameters[i].parIOType != DatabaseMetaData.procedureColumnIn) && (parameters[i].isQuestionMark))
        {
          parameters[i].parLocation = (j++);
        }
        i++;
      }
    }
  }
  
  public int isNullable(int index)
    throws SQLException
  {
    // The bound is parcount, the placeholder count, and the index is then mapped through
    // getParIndex.
    if (index > getParameterCount()) {
      throw new KSQLException("kingbase.par.colIndex");
    }
    return parameters[getParIndex(index)].nullable;
  }
  
  public boolean isSigned(int index)
    throws SQLException
  {
    if (index > getParameterCount()) {
      throw new KSQLException("kingbase.par.colIndex");
    }
    // Only the listed numeric types count as signed; BIT, character and date types return false.
    switch (parameters[getParIndex(index)].parSQLType)
    {
    case Types.TINYINT:
    case Types.BIGINT:
    case Types.NUMERIC:
    case Types.DECIMAL:
    case Types.INTEGER:
    case Types.SMALLINT:
    case Types.FLOAT:
    case Types.REAL:
    case Types.DOUBLE:
      return true;
    }
    return false;
  }
  
  public int getPrecision(int index)
    throws SQLException
  {
    if (index > getParameterCount()) {
      throw new KSQLException("kingbase.par.colIndex");
    }
    return parameters[getParIndex(index)].parPrecision;
  }
  
  public int getScale(int index)
    throws SQLException
  {
    if (index > getParameterCount()) {
      throw new KSQLException("kingbase.par.colIndex");
    }
    return parameters[getParIndex(index)].parScale;
  }
  
  public int getParameterType(int index)
    throws SQLException
  {
    if (index > getParameterCount()) {
      throw new KSQLException("kingbase.par.colIndex");
    }
    return parameters[getParIndex(index)].parSQLType;
  }
  
  /**
   * Uses the raw 0-based array slot, with no bound check or placeholder mapping.
   */
  public String getTypeName11(int index)
    throws SQLException
  {
    return parameters[index].parSYSTypeName;
  }
  
  public String getTypeName(int i)
    throws SQLException
  {
    // A function may use one index beyond the placeholder count before mapping.
    int temppar = getParameterCount();
    if (statement.isFunction) {
      temppar++;
    }
    if (i > temppar) {
      throw new KSQLException("kingbase.par.colIndex");
    }
    return parameters[getParIndex(i)].parSYSTypeName;
  }
  
  public String getParameterTypeName(int index)
    throws SQLException
  {
    // Unlike the other accessors, the bound here is the array length rather than parcount.
    if (index > getParameterCount1()) {
      throw new KSQLException("kingbase.par.colIndex");
    }
    return parameters[getParIndex(index)].parSYSTypeName;
  }
  
  public String getParameterClassName(int index)
    throws SQLException
  {
    if (index > getParameterCount()) {
      throw new KSQLException("kingbase.par.colIndex");
    }
    // Types not listed, such as DECIMAL, SMALLINT, TINYINT or FLOAT, fall through to the empty
    // string.
    switch (parameters[getParIndex(index)].parSQLType)
    {
    case Types.BIT:
    case Types.INTEGER:
      return "java.lang.Integer";
    case Types.BIGINT:
      return "java.lang.Long";
    case Types.LONGVARBINARY:
    case Types.VARBINARY:
    case Types.BINARY:
      return "[B";
    case Types.LONGVARCHAR:
    case Types.CHAR:
    case Types.VARCHAR:
      return "java.lang.String";
    case Types.NUMERIC:
      return "java.math.BigDecimal";
    case Types.REAL:
      return "java.lang.Float";
    case Types.DOUBLE:
      return "java.lang.Double";
    case Types.BOOLEAN:
      return "java.lang.Boolean";
    case Types.DATE:
      return "java.sql.Date";
    case Types.TIME:
      return "java.sql.Time";
    case Types.TIMESTAMP:
      return "java.sql.Timestamp";
    case Types.JAVA_OBJECT:
      return "Java class";
    case Types.STRUCT:
      return "java.sql.Struct";
    case Types.ARRAY:
      return "java.sql.Array";
    case Types.BLOB:
      return "java.sql.Blob";
    case Types.CLOB:
      return "java.sql.Clob";
    case Types.REF:
      return "java.sql.Ref";
    }
    return "";
  }
  
  public int getParameterMode(int index)
    throws SQLException
  {
    if (index > getParameterCount()) {
      throw new KSQLException("kingbase.par.colIndex");
    }
    return parameters[getParIndex(index)].parIOType;
  }
  
  /**
   * Adopts the given array as is, with no catalog lookup; mapPlaceholderToParameter stays null.
   */
  protected ParameterMetaData(int paramCount, Parameter[] param, AbstractJdbc2Statement pst)
  {
    parcount = paramCount;
    parameters = param;
    statement = pst;
  }
  
  /**
   * Adopts a ready-made array and placeholder map, so initMapPlaceholderToParameter is not needed
   * first.
   */
  public ParameterMetaData(int paraCount, Parameter[] param, AbstractJdbc3Statement pst, int[] mapPlaceholder)
  {
    parcount = paraCount;
    parameters = param;
    statement = pst;
    mapPlaceholderToParameter = mapPlaceholder;
  }
  
  /**
   * For select or delete, the first fragment that contains "from" anywhere is used, and the name
   * is the word after a standalone FROM; if that word is missing, the null from extractToken is
   * returned at once.
   */
  private String extractGeneralTableName(String[] fragments)
  {
    String[] v_sqlFragment = new String[fragments.length];
    String generalTableName = null;
    
    System.arraycopy(fragments, 0, v_sqlFragment, 0, fragments.length);
    // The statement kind comes from the first fragment: select, delete, insert or update. Any
    // other kind yields null, and the GeneralTableName constructor then fails on it.
    String curLowerCaseToken = v_sqlFragment[0].toLowerCase().trim();
    int index = 0;
    if (curLowerCaseToken.startsWith("select") || curLowerCaseToken.startsWith("delete"))
    {
      for (int i = 0; i < v_sqlFragment.length; i++) {
        if (v_sqlFragment[i].toLowerCase().trim().indexOf("from") >= 0)
        {
          generalTableName = extractToken(v_sqlFragment[i], "from");
          return generalTableName;
        }
      }
    }
    else if (curLowerCaseToken.startsWith("insert"))
    {
      // The offset comes from the lower-cased, trimmed copy and is applied to the trimmed
      // original, so both positions match.
      index = curLowerCaseToken.indexOf("into");
      String subString = v_sqlFragment[0].trim().substring(index + 4, curLowerCaseToken.length());
      
      if (subString != null) {
        subString = subString.trim();
      }
      StringBuffer strBuffer = new StringBuffer();
      boolean quote = false;
      // Copies up to the first space, even inside quotes, or up to an unquoted "(", and drops the
      // quote marks; 'insert into "Tbl"(a) values (' gives Tbl, which GeneralTableName then
      // upper-cases to TBL.
      for (index = 0; index < subString.length(); index++)
      {
        char c = subString.charAt(index);
        if (c == ' ')
        {
          break;
        }
        if (c == '"')
        {
          quote = !quote;
        }
        else
        {
          // the table name ends at an unquoted opening bracket
          if ((c == '(') && (!quote)) {
            break;
          }
          strBuffer.append(c);
        }
      }
      return strBuffer.toString();
    }
    if (curLowerCaseToken.startsWith("update"))
    {
      // The name is the word after UPDATE in the first fragment.
      generalTableName = extractToken(v_sqlFragment[0], "update");
      return generalTableName;
    }
    return generalTableName;
  }
  /**
   * Returns the whitespace-separated word after the first case-insensitive match of token, so
   * "select a from s.t where b =" gives "s.t"; if the keyword is the last word, the index runs
   * past the array and the exception propagates.
   */
  private String extractToken(String line, String token)
  {
    StringTokenizer t = new StringTokenizer(line);
    String[] tokens = new String[t.countTokens()];
    int i = 0;
    while (t.hasMoreTokens()) {
      tokens[(i++)] = t.nextToken();
    }
    for (i = 0; i < tokens.length; i++) {
      if (tokens[i].equalsIgnoreCase(token))
      {
        // StringTokenizer yields no blank tokens, so this loop advances exactly one position.
        for (i++; (tokens[i].equals(" ")) || (tokens[i].equals("")); i++) {}
        return tokens[i];
      }
    }
    return null;
  }
  
  /**
   * For select, delete and update, each fragment containing "=" gives the name before its last
   * "="; fragments ["select * from t where a = ", " and b = ", ""] give A and B.
   */
  private Vector extractParaFields(String[] sqlFragments)
  {
    Vector fieldList = new Vector();
    String str = null;
    String tableName = null;
    String[] v_sqlFragment = new String[sqlFragments.length];
    System.arraycopy(sqlFragments, 0, v_sqlFragment, 0, sqlFragments.length);
    
    String curLowerCaseToken = v_sqlFragment[0].toLowerCase().trim();
    int index = 0;
    if (curLowerCaseToken.startsWith("select") || curLowerCaseToken.startsWith("delete"))
    {
      for (int i = 0; i < v_sqlFragment.length; i++) {
        if (v_sqlFragment[i].indexOf("=") >= 0) {
          fieldList.add(extractFieldName(v_sqlFragment[i]).trim());
        }
      }
    }
    else if (curLowerCaseToken.startsWith("insert"))
    {
      // The column list is looked for only in the first fragment, before its "values".
      index = v_sqlFragment[0].toLowerCase().indexOf("values");
      str = v_sqlFragment[0].substring(0, index);
      int begin = str.indexOf("(");
      int end = str.indexOf(")");
      // The table's columns are listed in catalog order, and the column at each placeholder's
      // 0-based value position is taken; for "insert into t values (1, ?)" the positions are [1],
      // so the second column is used.
      if ((begin < 0) || (end < 0))
      {
        // no column list: take the column names from the table metadata
        int[] para = extractParaPositions(v_sqlFragment);
        String generalTableName = extractGeneralTableName(sqlFragments);
        GeneralTableName gt = new GeneralTableName(generalTableName);
        tableName = gt.getTableName();
        String schName = gt.getSchemaName();
        try
        {
          ResultSet r = statement.getConnection().getMetaData().getColumns(null, schName, tableName, "%");
          int i = 0;
          while (r.next())
          {
            for (int j = 0; j < para.length; j++) {
              if (para[j] == i) {
                fieldList.add(r.getString(4));
              }
            }
            i++;
          }
          r.close();
        }
        catch (Exception ex) {
          return fieldList;
        }
      }
      else
      {
        // The list is split on whitespace and commas, and each placeholder position picks a name;
        // for 'insert into t(a, "b") values (1, ' then ')', the positions are [1], giving b
        // without quotes.
        StringTokenizer t = new StringTokenizer(v_sqlFragment[0].substring(begin + 1, end), " \t\n\r\f,");
        String[] tokens = new String[t.countTokens()];
        int i = 0;
        while (t.hasMoreTokens()) {
          tokens[(i++)] = t.nextToken();
        }
        int[] para = extractParaPositions(v_sqlFragment);
        
        for (int k = 0; k < para.length; k++)
        {
          String s = tokens[para[k]];
          String column = null;
          if (!s.startsWith("\"")) {
            column = s.toUpperCase();
          } else {
            s = s.trim();
            column = s.substring(1, s.length() - 1);
          }
          fieldList.add(column.trim());
        }
      }
    }
    else if (curLowerCaseToken.startsWith("update"))
    {
      for (int i = 0; i < v_sqlFragment.length; i++) {
        if (v_sqlFragment[i].indexOf("=") >= 0) {
          fieldList.add(extractFieldName(v_sqlFragment[i]).trim());
        }
      }
    }
    return fieldList;
  }
  
  /**
   * Counts commas outside single quotes from "values" onward; a fragment beginning exactly with
   * "," or ")" follows a placeholder, and the count at that point is the placeholder's 0-based
   * value position.
   */
  private int[] extractParaPositions(String[] sqlFragment)
  {
    String[] v_sqlFragment = new String[sqlFragment.length];
    System.arraycopy(sqlFragment, 0, v_sqlFragment, 0, sqlFragment.length);
    
    Vector vec = new Vector();
    int curLine = 0;
    int commaCount = 0;
    String line = null;
    for (curLine = 0; curLine < v_sqlFragment.length; curLine++)
    {
      line = v_sqlFragment[curLine].toLowerCase();
      int index = line.indexOf("values");
      if (index >= 0)
      {
        line = line.substring(index + 6, line.length());
        
        commaCount += calComma(line);
        curLine++;
        break;
      }
    }
    for (; curLine < v_sqlFragment.length; curLine++)
    {
      if ((v_sqlFragment[curLine].startsWith(",")) || (v_sqlFragment[curLine].startsWith(")"))) {
        vec.add(new Integer(commaCount));
      }
      commaCount += calComma(v_sqlFragment[curLine]);
    }
    int[] args = new int[vec.size()];
    for (int i = 0; i < vec.size(); i++) {
      args[i] = Integer.parseInt(vec.get(i).toString());
    }
    return args;
  }
  
  /**
   * Only single quotes toggle the quoted state; commas inside double quotes are still counted.
   */
  private int calComma(String line)
  {
    boolean quote = false;
    int commaCount = 0;
    for (int i = 0; i < line.length(); i++)
    {
      char c = line.charAt(i);
      if (c == '\'') {
        quote = !quote;
      }
      if ((c == ',') && (!quote)) {
        commaCount++;
      }
    }
    return commaCount;
  }
  
  /**
   * The field is the last word before the last "=", with commas removed. Unquoted names are
   * upper-cased to match catalog case.
   */
  private String extractFieldName(String line)
  {
    String[] tokens = null;
    String field = null;
    line = line.substring(0, line.lastIndexOf("="));
    StringTokenizer t = new StringTokenizer(line);
    tokens = new String[t.countTokens()];
    int i = 0;
    while (t.hasMoreTokens()) {
      tokens[(i++)] = t.nextToken();
    }
    line = tokens[(tokens.length - 1)];
    
    boolean quote = false;
    StringBuffer strBuffer = new StringBuffer();
    for (i = 0; i < line.length(); i++)
    {
      char c = line.charAt(i);
      if (c == '"') {
        quote = !quote;
      }
      if ((c != ',') && (!quote)) {
        strBuffer.append(c);
      }
    }
    line = strBuffer.toString();
    
    if (!line.startsWith("\""))
    {
      field = line.toUpperCase();
    }
    else
    {
      line = line.trim();
      field = line.substring(1, line.length() - 1);
    }
    return field;
  }
  
  /**
   * Splits the call text into words at whitespace and ( ) , ; = { }; text inside quotes stays in
   * one word, and a word still open at the end of the string is not added.
   */
  public void initMapPlaceholderToParameter(String sql)
  {
    int j = 0;
    int p = 0;
    int k = 0;
    Vector tokens = new Vector();
    boolean inWord = false;
    
    boolean inDoubleQuotation = false;
    boolean inSingleQuotation = false;
    
    int wordStart = 0;
    char[] sqlChars = sql.toCharArray();
    for (int i = 0; i < sqlChars.length; i++)
    {
      if (sqlChars[i] == '"') {
        inDoubleQuotation = !inDoubleQuotation;
      } else if (sqlChars[i] == '\'') {
        inSingleQuotation = !inSingleQuotation;
      } else if ((inSingleQuotation) || (inDoubleQuotation)) {
        continue;
      }
      switch (sqlChars[i])
      {
      case '\t': 
      case '\n': 
      case '\r': 
      case ' ': 
      case '(': 
      case ')': 
      case ',': 
      case ';': 
      case '=': 
      case '{': 
      case '}': 
        if (inWord)
        {
          tokens.add(sql.substring(wordStart, i));
          inWord = false;
        }
        break;
      default: 
        if (!inWord)
        {
          inWord = true;
          wordStart = i;
        }
        break;
      }
    }
    // Assumes at least one word was found whenever parameters exist, since the first word is read
    // unconditionally.
    if (parameters.length > 0)
    {
      // j walks the tokens, p the parameters, k the placeholders
      mapPlaceholderToParameter = new int[parameters.length];
      if (((String)tokens.get(j)).equalsIgnoreCase("?"))
      {
        parameters[(p++)].isQuestionMark = true;
        mapPlaceholderToParameter[(k++)] = 0;
        j++;
      }
      else if (parameters[0].parIOType == DatabaseMetaData.procedureColumnReturn)
      {
        p++;
      }
      // Adding 2 skips CALL and the routine name, so each later word is one argument matched to
      // the next parameter; "{? = call f(?)}" gives words [?, call, f, ?] and the map [0, 1].
      for (j += 2; j < tokens.size(); j++) {
        if (((String)tokens.get(j)).equalsIgnoreCase("?"))
        {
          parameters[p].isQuestionMark = true;
          mapPlaceholderToParameter[(k++)] = p;
        }
        else
        {
          parameters[p].isQuestionMark = false;
        }
        p++;
      }
      // every placeholder is a parameter, a return value's too
      parcount = k;
    }
  }
  
  /**
   * Splits a name like "s.t" at the first dot into schema S and table T; a name starting with a
   * double quote is kept whole as the table name, quotes included, and the schema stays null.
   */
  class GeneralTableName
  {
    String generalTableName = null;
    String tableName = null;
    String schemaName = null;
    
    GeneralTableName(String general)
    {
      generalTableName = general;
      if (generalTableName.startsWith("\""))
      {
        tableName = generalTableName;
      }
      else
      {
        // The test is index > 0, so a name that begins with a dot is not split.
        int index = generalTableName.indexOf(".");
        if (index > 0)
        {
          schemaName = generalTableName.substring(0, index).toUpperCase();
          tableName = generalTableName.substring(index + 1, generalTableName.length()).toUpperCase();
        }
        else
        {
          tableName = generalTableName.toUpperCase();
        }
      }
    }

		String getTableName() {
			return tableName;
		}

		String getSchemaName() {
			return schemaName;
		}
  }
}
