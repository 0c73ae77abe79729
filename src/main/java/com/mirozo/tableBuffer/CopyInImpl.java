/*
 * Buffers rows bound for a table COPY and hands them to a CopyInstruction built around this
 * object. The caller must set table and schema names first, then for each row call
 * moveToInsertRow, setObject for each column, and insertRow. Each setObject turns the value into
 * the text form COPY expects: backslashes are doubled, the delimiter is escaped, and binary values
 * are encoded. Blob and Clob values are first written as large objects, and their Oid becomes the
 * column value. The batch is sent when the buffer fills, on commit, or before a buffer resize;
 * copyComplete or cancelCopy ends the copy, and every send or end resets the buffer index to -1.
 */
package com.mirozo.tableBuffer;

import com.mirozo.core.BaseConnection;
import com.mirozo.jdbc2.AbstractJdbc2Connection;
import com.mirozo.largeobject.BlobOutputStream;
import com.mirozo.largeobject.CharLargeObject;
import com.mirozo.largeobject.ClobWriter;
import com.mirozo.largeobject.LargeObject;
import com.mirozo.largeobject.LargeObjectManager;
import com.mirozo.util.KBTypeInfo;
import com.mirozo.util.KBbytea;
import com.mirozo.util.KSQLException;
import com.mirozo.util.Oid;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Types;
import java.util.Vector;

/**
 *                 快速接口API: (1)把数据COPY到TABLE中
 *                                 (2)STEP 1: 创建一个TABLE的快速接口对象
 *                                             注意:TABLE的快速接口对象由connection对象产生
 *                                     (3)STEP 2: 设置存放数据的缓存Buffer的大小
 *                                                cpy.setBufferSize(iSize);
 *                                             注意:默认大小是1000行
 *                                     (4)STEP 3: 设置数据行的分割符
 *                                                cpy.setDelimiter(ch);
 *                                             注意:默认分隔符为'\t'
 *                                     (5)STEP 4: 设置TABLE的名称
 *                                                 cpy.setTableName(strTableName);
 *                                     (6)STEP 5: 设置TABLE所在的SCHEMA的名称
 *                                                 cpy.setSchemaPattern(strSchemaPattern);
 *                                     (6)STEP 6: 设置数据行中为NULL的标识符
 *                                                 cpy.setNullIdentifier(strIdentifier);
 *                                            注意: 默认为""
 *                                     (7)STEP 7: 开始插入数据行,因为该功能支持批量处理，所以分为了两步完成
 *                                                 a.每添加一行数据调用cpy.insertRow();
 *                                                 b.将一批数据调用cpy.commit();
 *                                     (8)STEP 8: 写TABLE结束时只能调用以下两种方法中的一种：
 *                                                 a.如果非正常结束调用 cpy.cancelCopy(strErrMsg);参数中的errMsg为错误原因
 *                                                 b.如果正常结束调用 cpy.copyComplete();
 *   对于java.sql.Blob,java.sql.Clob类型先生成大对象Obj然后将Obj的值插入到表中
 */


public class CopyInImpl implements CopyIn{
	// 表名
	private String strTableName = null;
	// 表所属的SCHEMA的名称
	private String strSchemaPattern = null;
	// 分隔符
	private char delimiter = '\t';
	// 缓存数据大小
	private int bufferSize = 1000;
	// Null标识符
	private String nullIdentifier = "";
	// 数据Buffer
	private RowData[] rows = null;
	// 快速接口对象
	private CopyInstruction copyOperate = null;
	// 是否是新产生一行数据
	private boolean isNewTuples = false;
	// 当前插入的行
	private int currentRow = -1;
	// 保存连接对象
	private Connection connection = null;
	// 标志是否有大对象的列
	private boolean isHaveLargeObject = false;
	// 字符串值中需要处理的特殊字符
	private static Vector especialChar = new Vector();
	// 字段数组
	private String[] columnNameArray = null;
	
	static{
		especialChar.add(new String(new char[]{}));
		especialChar.add(new String(new char[]{}));
		especialChar.add(new String(new char[]{}));
		especialChar.add(new String(new char[]{}));
		especialChar.add(new String(new char[]{}));
		especialChar.add(new String(new char[]{}));
	}

	// 构造方法
	// 参数:Connection对象
	public CopyInImpl(Connection conn) throws SQLException{
		// 判断连接是否可用
		if(conn == null || conn.isClosed()){
			throw new KBCopyException("The Connection is invalid");
		}
		// Later code casts this connection to AbstractJdbc2Connection or BaseConnection for binary
		// and large-object values, so a Connection of any other class fails there with
		// ClassCastException.
		connection = conn;
		// 初始化数据Buffer
		rows = new RowData[bufferSize];
		// 初始化快速接口对象
		copyOperate = new CopyInstruction(this);
	}

	/**
	 * Returns the whole array, not just the filled part; slots past getCurrentRowIndex() may still
	 * hold RowData objects kept from earlier batches, so readers must stop at that index. Null
	 * means nothing is buffered (index -1).
	 */
	public RowData[] getRowDatas(){
		if(currentRow >= 0){
			return rows;
		}
		return null;
	}

	public int getCurrentRowIndex(){
		return currentRow;
	}

	// 每次提交或完成操作后都要执行
	private void reset(){
		// 清空数据
		if(rows != null && rows.length > 0){
			// The RowData objects are reset but kept in their slots, so moveToInsertRow reuses
			// them instead of allocating new ones for every batch.
			for(int i = 0;i < rows.length;i++){
				if(rows[i] != null){
					rows[i].reset();
				}
			}
		}
		// 重置大对象判断参数
		isHaveLargeObject = false;
		// 初始化当前插入的数据行下标为第一行之前
		currentRow = -1;
	}

	// 清空所有数据
	public void clear(){
		// 清空数据
		if(rows != null && rows.length > 0){
			// Unlike reset, this drops the RowData objects and nulls their slots; setBufferSize
			// calls it before replacing the array.
			for(int i = 0;i < rows.length;i++){
				if(rows[i] != null){
					rows[i].clear();
					rows[i] = null;
				}
			}
		}
	}

	// 添加一行数据
	public void moveToInsertRow() throws SQLException{
		// Both names must be non-blank before a row can start. Once the check passes, the index is
		// advanced; example with bufferSize 1000: the 1001st call raises it to 1000, commits the
		// first 1000 rows (which resets it to -1), then sets it to 0, so the new row takes slot 0.
		if(strTableName == null || strSchemaPattern == null || strTableName.trim().equals("") || strSchemaPattern.trim().equals("")){
			throw new KBCopyException("Before invoke this function," + "you must invoke the function setTableName and setSchemaPattern");
		}
		// 先判断数据缓存是否已满
		if(++currentRow >= bufferSize){

			// 如果已满则提交
			commit();

			// 将当前数据行下标设置为第一行
			currentRow = 0;
		}

		// setObject accepts values only while this is true, and insertRow clears it, so no column
		// can be added to a row after insertRow until the next moveToInsertRow.
		isNewTuples = true;
		// 添加新的一行数据
		if(rows[currentRow] == null){
			rows[currentRow] = new RowData();
		}
	}

	// 添加一行结束
	public void insertRow(){
		// Nothing is sent here; rows leave the buffer only through commit, a full buffer or
		// setBufferSize.
		isNewTuples = false;
	}

	// 取消提交
	public void cancelCopy(String errMsg) throws SQLException{
		// The buffer is reset before CopyFail runs, so buffered rows are dropped even if CopyFail
		// throws.
		reset();
		copyOperate.CopyFail(errMsg);
	}

	// 提交
	public void commit() throws SQLException{

		try{
			// The buffer is reset whether sending succeeds or throws, so rows of a failed batch
			// are gone and must be added again by the caller.
			copyOperate.CopyData( false);
		}
		catch(SQLException sqle){
			// 提交过程发生异常,重置
			reset();
			// 抛出异常
			throw sqle;
		}

		// 提交正常结束后重置
		reset();
	}

	// 完成提交,可以进行下一次提交
	public void copyComplete() throws SQLException{
		try{
			// As in commit, the buffer is reset on both success and failure of CopyDone.
			copyOperate.CopyDone();
		}
		catch(SQLException sqle){
			// 提交过程发生异常,重置
			reset();
			// 抛出异常
			throw sqle;
		}

		// 提交正常结束后重置
		reset();
	}

	// 可选项设置部分
	// 设置表名
	public void setTableName(String tableName){
		// Buffered RowData objects are not cleared here; the next moveToInsertRow starts again at
		// slot 0 and refills them. setSchemaPattern does the same.
		this.strTableName = tableName;
		// 初始化当前插入的数据行下标为第一行之前
		currentRow = -1;
	}

	// 表名所在SCHEMA的名称
	public void setSchemaPattern(String strSchemaPattern){
		this.strSchemaPattern = strSchemaPattern;
		// 初始化当前插入的数据行下标为第一行之前
		currentRow = -1;
	}

	// 获得表名
	public String getTableName(){
		return this.strTableName;
	}

	// 获得表名所在的SCHEMA
	public String getSchemaPattern(){
		return this.strSchemaPattern;
	}

	// 设置缓存大小
	public void setBufferSize(int iSize) throws SQLException{
		// 缓存大小为0时直接返回不做任何操作
		if(iSize == 0){
			return;
		}
		// A size of 0 leaves everything unchanged and a negative size is rejected; otherwise
		// buffered rows are committed, the old RowData objects are dropped and an empty array of
		// the new size replaces them.
		if(iSize < 0){
			throw new KBCopyException("Invalid Buffer Size : " + iSize);
		}
		// rows already buffered are sent before the buffer is replaced
		if(currentRow >= 0){
			commit();
		}
		// 清空原来的缓存
		clear();
		// 设置缓存大小
		this.bufferSize = iSize;
		// 重新生成缓存大小
		rows = new RowData[this.bufferSize];
	}

	// 获得缓存大小
	public int getBufferSize(){
		return this.bufferSize;
	}

	// 设置分隔符
	public void setDelimiter(char ch){
		this.delimiter = ch;
	}

	// 获得分隔符
	public char getDelimiter(){
		return this.delimiter;
	}

	// 设置Null标识
	public void setNullIdentifier(String Identifier){
		this.nullIdentifier = Identifier;
	}

	// 获得Null标识
	public String getNullIdentifier(){
		return this.nullIdentifier;
	}

	// 参数：第一个参数是列的名称，第二个是要插入的数据，第三个是数据的TYPES(JAVA.SQL.TYPES)
	public void setObject(String strFieldName,Object targetObject,int iTypes) throws SQLException{

		String tmp = "";
		// 只有插入函数被调用后才可以调用该函数
		if(!isNewTuples){
			// setObject is only valid between moveToInsertRow and insertRow.
			throw new KBCopyException("Before invoke this function,you must invoke the function moveToInsertRow");
		}

		switch(iTypes){
			// A null is stored as null. byte[], String (its bytes in the platform default charset)
			// and Byte values go through KBbytea's binary-string form, and Boolean becomes "1" or
			// "0". A value of any other class stores nothing for this column.
			case Types.BIT:
				if(targetObject == null){
					rows[currentRow].setColumnValue(strFieldName,targetObject);
				}
				else{
					if(targetObject instanceof byte[]){
						rows[currentRow].setColumnValue(strFieldName,KBbytea.toSYSBinaryString((byte[]) targetObject,Types.BIT,-1,false));
	
					}
					else if(targetObject instanceof String){
						rows[currentRow].setColumnValue(strFieldName,KBbytea.toSYSBinaryString(((String) targetObject).getBytes(),Types.BIT,-1,false));
	
					}
					else if(targetObject instanceof Byte){
						rows[currentRow].setColumnValue(strFieldName,KBbytea.toSYSBinaryString(new byte[]{(Byte) targetObject},Types.BIT,-1,false));
	
					}
					else if(targetObject instanceof Boolean){
						rows[currentRow].setColumnValue(strFieldName,(Boolean) targetObject ? "1" : "0");
					}
				}
				break;
			case Types.LONGVARBINARY:
			case Types.VARBINARY:
			case Types.BINARY: {
				// Any non-byte[] value throws ClassCastException here. A null or zero-length array
				// is stored as null, not as an empty binary value.
				byte[] buf = (byte[]) targetObject;
				if(buf != null && buf.length > 0){
					// The bytes are encoded as a literal; the prefix and suffix of the type-info
					// entry at index 1 are then cut off, so only the encoded body goes into the
					// COPY row.
					String s = KBbytea.toSYSString(buf,(BaseConnection)connection,Types.BINARY,true);
					// 去掉字面量的前缀和后缀
					s = s.substring(KBTypeInfo.getAllTypeInfo()[1].getLiteralPrefix().length(),s.length()
							- KBTypeInfo.getAllTypeInfo()[1].getLiteralSuffix().length());
					if(((AbstractJdbc2Connection) connection).getDatabaseVersion() <= 40101){
						s = "" + s;
	
					}
					targetObject = s;
				}
				else{
					targetObject = null;
				}
				rows[currentRow].setColumnValue(strFieldName,targetObject);
	
			}
			break;
	
			case Types.CLOB:
				if(targetObject != null){
					// createClob ends the running COPY, writes the characters to a new large
					// object and returns its Oid, which becomes the column value.
					targetObject = createClob((java.sql.Clob) targetObject);
				}
				rows[currentRow].setColumnValue(strFieldName,targetObject);
				break;
			case Types.CHAR:
			case Types.VARCHAR:
			case Types.LONGVARCHAR: {
				if(targetObject != null){
					tmp = targetObject.toString();
	
					// 转义反斜杠
					if(tmp.indexOf("\\") > -1){
						// Both arguments are regular expressions: the pattern matches one
						// backslash and the replacement yields two. This must run before the
						// delimiter escape below, or the backslashes added there would be doubled
						// too.
						tmp = tmp.replaceAll("\\\\","\\\\\\\\");
					}
					// 处理特殊字符
					for(int i = 0;i < especialChar.size();i++){
						if(tmp.indexOf(especialChar.get(i).toString()) > -1){
							if(especialChar.get(i).toString().equals(new String(new char[]{}))){
								tmp = tmp.replaceAll(especialChar.get(i).toString(),"");
							}
							else if(especialChar.get(i).equals(new String(new char[]{}))){
								tmp = tmp.replaceAll(especialChar.get(i).toString(),"");
							}
							else if(especialChar.get(i).equals(new String(new char[]{}))){
								tmp = tmp.replaceAll(especialChar.get(i).toString(),"");
							}
							else if(especialChar.get(i).equals(new String(new char[]{}))){
								tmp = tmp.replaceAll(especialChar.get(i).toString(),"");
							}
							else if(especialChar.get(i).equals(new String(new char[]{}))){
								tmp = tmp.replaceAll(especialChar.get(i).toString(),"");
							}
							else if(especialChar.get(i).equals(new String(new char[]{}))){
								tmp = tmp.replaceAll(especialChar.get(i).toString(),"");
							}
						}
					}
					// 转义值中出现的分隔符
					if(!especialChar.contains(new String(new char[]{getDelimiter()}))
							&& tmp.indexOf(new String(new char[]{getDelimiter()})) > -1){
						// replace works on literal text, so delimiters such as '|' need no regex
						// quoting. Example with delimiter ',': the input C:\x,y becomes C:\\x\,y.
						// The doubled backslash stays data, and the comma is read as part of the
						// value, not as a column break.
						tmp = tmp.replace(new String(new char[]{getDelimiter()}),"\\" + getDelimiter());
					}
					targetObject = tmp;
	
				}
	
				rows[currentRow].setColumnValue(strFieldName,targetObject);
				break;
			}
	
			case Types.BOOLEAN:
				if(targetObject != null){
					if((Boolean) targetObject){
						targetObject = "";
					}
					else{
						targetObject = "";
					}
				}
	
				rows[currentRow].setColumnValue(strFieldName,targetObject);
				break;
			case Types.BLOB:
				// Same path as Clob: the binary stream is copied into a new large object, and the
				// column holds the returned Oid.
				if(targetObject != null){
					// Blob转换成OID后作为字段值
					targetObject = createBlob((java.sql.Blob)targetObject);
				}
				rows[currentRow].setColumnValue(strFieldName,targetObject);
				break;

			default:
				// Values of other types are stored unchanged and are turned into text later.
				rows[currentRow].setColumnValue(strFieldName,targetObject);

		}
	}

	// 是否有大对象的列
	public boolean isHaveLargeObject(){
		// Set by createBlob and createClob, and cleared by reset at the end of each batch.
		return isHaveLargeObject;
	}

	// 返回保存的连接对象
	public Connection getConnection(){
		return this.connection;
	}
	// 返回字段数组
	public String[] getColumnNameArray() throws SQLException{
		// While a COPY is running, the cached array is returned and must be non-empty. Otherwise
		// the names are read again from the first buffer slot and cached; if that slot is empty,
		// the cached value, possibly null, is returned unchanged.
		if(copyOperate.getIsBeginCopy()){
            if(columnNameArray == null || columnNameArray.length <= 0){
	            throw new KBCopyException("Invalid Begin Status!");
            }
            return columnNameArray;
        }else{
        	if(rows == null || rows.length <= 0 || rows[0] == null){
        		return columnNameArray;
            }
        	columnNameArray = rows[0].getKeys();
            return columnNameArray;
        }
	}

	// 创建Blob大对象并返回其OID
	private synchronized Oid createBlob(java.sql.Blob blobOBJ) throws SQLException{
		isHaveLargeObject = true;
		// a running COPY holds the connection, so it ends before the large object is made
		copyOperate.CopyEnd();
		// In autocommit mode, checkTransaction opens nothing, so the next check starts a
		// transaction here; the large-object descriptor is only valid inside one.
		checkTransaction();
		if(!((AbstractJdbc2Connection) connection).getIsBegin()){
			((AbstractJdbc2Connection) connection).execSQL("begin;");
		}
		// 通过OID取得LOB的API 对象
		LargeObjectManager lobj = ((AbstractJdbc2Connection) connection).getLargeObjectAPI();
		// 访问大数据对象流的类
		LargeObject blob;
		// KB系统的OID
		Oid oid;
		// 产生OID
		oid = lobj.create();
		blob = lobj.openLargeObject(oid,false);

		OutputStream os;
		try{
			// BlobOutputStream是LargeObject
			// blob的流类,第二个参数是需要设在LargeObject中的OID
			os = new BlobOutputStream(blob,(AbstractJdbc2Connection) connection,oid,false);

			// 缓存
			byte[] buffer = new byte[4096];
			// The copy is bounded by length() cast to int; stream bytes beyond that count are
			// never read.
			int bytesRemaining = (int) blobOBJ.length();

			// 读入流
			InputStream is = blobOBJ.getBinaryStream();
			// 从流读入BUF，返回值是实际读入的BUF字节数
			int bytesRead = is.read(buffer,0,Math.min(buffer.length,bytesRemaining));
			// Example for length 10000: reads of 4096, 4096 and 1808 bytes bring bytesRemaining to
			// 0 and the loop stops; a stream that ends early stops it at -1.
			while(bytesRead != -1 && bytesRemaining > 0){
				bytesRemaining -= bytesRead;
				if(bytesRead == buffer.length){ // 相等说明一次把BUF读满
					os.write(buffer);
				}
				else{
					os.write(buffer,0,bytesRead);
				}
				bytesRead = is.read(buffer,0,Math.min(buffer.length,bytesRemaining));
			}
			// 缓冲区清空
			os.close();
			is.close();
			// Commits only the transaction this method opened under autocommit; with autocommit
			// off the large object stays in the caller's open transaction.
			if(connection.getAutoCommit() && ((AbstractJdbc2Connection) connection).getIsBegin()){
				((AbstractJdbc2Connection) connection).execSQL("commit;");
			}
		}
		catch(IOException e){
			// 回滚不commit
			if(connection.getAutoCommit() && ((AbstractJdbc2Connection) connection).getIsBegin()){
				((AbstractJdbc2Connection) connection).execSQL("rollback;");
			}
			// Only IOException triggers this rollback, and only under autocommit; SQLExceptions
			// from the large-object calls propagate without it.
			throw new KSQLException("kingbase.unusual");
		}
		// setObject stores this Oid as the column value.
		return oid;
	}

	// 对clob的操作
	private synchronized Oid createClob(java.sql.Clob clobOBJ) throws SQLException{
		isHaveLargeObject = true;
		// a running COPY holds the connection, so it ends before the large object is made
		copyOperate.CopyEnd();
		checkTransaction();
		if(!((AbstractJdbc2Connection) connection).getIsBegin()){
			((AbstractJdbc2Connection) connection).execSQL("begin");
		}
		LargeObjectManager lobj = ((AbstractJdbc2Connection) connection).getLargeObjectAPI();
		CharLargeObject clob;
		Oid oid;
		oid = lobj.create_clob();
		clob = lobj.openCharLargeObject(oid,false);
		ClobWriter os;
		try{
			// The writer is given the connection's encoding name, so characters are stored in the
			// same encoding the connection uses.
			os = new ClobWriter(clob,((AbstractJdbc2Connection) connection).getEncoding().name(),
					(AbstractJdbc2Connection) connection,oid);
			int bytesRemaining = (int) clobOBJ.length();

			Reader is = clobOBJ.getCharacterStream();
			// Characters are copied one at a time, up to length() of them. Example: a Clob
			// reporting length 3 whose stream yields "abcd" stores only "abc".
			int bytesRead = is.read();
			int iread = 0;

			while(bytesRead > -1 && iread < bytesRemaining){
				os.write(bytesRead);

				bytesRead = is.read();
				iread++;
			}
			// 缓冲区清空
			os.close();
			is.close();
			if(connection.getAutoCommit() && ((AbstractJdbc2Connection) connection).getIsBegin()){
				((AbstractJdbc2Connection) connection).execSQL("commit;");
			}
		}
		catch(IOException e){
			if(connection.getAutoCommit() && ((AbstractJdbc2Connection) connection).getIsBegin()){
				((AbstractJdbc2Connection) connection).execSQL("rollback;");
			}
			throw new KSQLException("kingbase.unusual");
		}
		return oid;
	}

	/**
	 * Opens a transaction only when autocommit is off and none is active, so large-object writes
	 * join the caller's transaction.
	 */
	public void checkTransaction(){
		try{
			if(!connection.getAutoCommit()){
				if(!((AbstractJdbc2Connection) connection).getIsBegin()){
					((AbstractJdbc2Connection) connection).execSQL("begin;");
				}
			}
		}
		catch(Exception e){
		}
	}

}
