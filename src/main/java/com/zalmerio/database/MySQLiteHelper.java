/*
 * Wraps a single SQLiteDatabase kept in the protected field db, for subclasses to build on. A
 * subclass first calls openDatabase; after that the table and data helpers build SQL text by
 * joining strings and run it through execSQL or rawQuery. While db is null, execSQL does nothing,
 * queries return null and counts return 0. Most methods catch and print exceptions rather than
 * throw them, so a failure looks like a no-op, a null cursor or a zero count. execArgs and
 * queryArgs instead take ? placeholders with bound values.
 */
package com.zalmerio.database;

import android.app.Service;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.zalmerio.base.MyExceptionHelper;
import com.zalmerio.base.MyLogger;
import com.zalmerio.utils.MyUtils;

import java.util.List;

public class MySQLiteHelper 
{
  /**
   * Passed as the first argument to every MyLogger.i call that logs the SQL text.
   */
  private boolean DEBUG = false;
  private String TAG = ".MySQLiteHelper";
  
  protected SQLiteDatabase db = null;
  
  /**** External Interface - Database Level *****/
  
  protected boolean isDatabaseOpen()
  {  
    return (db != null && db.isOpen());
  }
  
  protected void openDatabase(Service service, String dbPath)
  {          
    // Opens the file at dbPath, creating it if absent, and replaces the db reference.
    db = service.openOrCreateDatabase(dbPath, Context.MODE_PRIVATE, null);
  }
  
  protected void closeDatabase()
  {
    // db is not set back to null here, so isDatabaseOpen is what reports the closed state, through
    // db.isOpen().
    if (db != null)    
      db.close();
  }
  
  /**** External Interface - Table Level *****/
  
  protected void createTable(String tableName, String tableColumnStr)
  {        
    // Column text is inserted verbatim: createTable("t", "id TEXT PRIMARY KEY, name TEXT") runs
    // "CREATE TABLE IF NOT EXISTS t (id TEXT PRIMARY KEY, name TEXT)". There is no try here, so an
    // exception from execSQL reaches the caller.
    String sqlCommand = "CREATE TABLE IF NOT EXISTS " + tableName + " (" + tableColumnStr + ")";    
    execSQL(sqlCommand);
  }
  
  protected void deleteTable(String tableName)
  {
    try
    {          
      String sqlCommand = "DROP TABLE IF EXISTS " + tableName;
      execSQL(sqlCommand);
    }
    catch (Exception e) { MyExceptionHelper.printStackTrace(e); }
  }
    
  /**** External Interface - Data Level *****/

  // 批量插入多条数据
  protected void insertMultiData(String tableName, List<String> dataList, boolean bForce)
  {
    try
    {
      if ((dataList == null) || MyUtils.isBlank(tableName))
        return;        
    
      // All rows run in one transaction. A failing row is caught inside the loop, so the remaining
      // rows still insert and the transaction is still marked successful. An empty list commits an
      // empty transaction.
      db.beginTransaction();
      for (String data : dataList)
      {
        try { insertSingleData(tableName, data, bForce); }
        catch (Exception e) { MyExceptionHelper.printStackTrace(e); }      
      }
    
      db.setTransactionSuccessful();      
      db.endTransaction();
    }
    catch (Exception e) { MyExceptionHelper.printStackTrace(e); }    
  }
  
  // 插入单条数据
  protected void insertSingleData(String tableName, String data, boolean bForce)
  {
    try
    {
      if (MyUtils.isBlank(tableName) || (data == null) || (data.length() <= 0))
        return; 
    
      // With no column list, data must supply every column in table order as SQL literals. For
      // example, data "'u1','Tom'" with bForce true gives "INSERT OR REPLACE INTO t VALUES
      // ('u1','Tom')". OR REPLACE overwrites a row with a clashing unique key; OR IGNORE keeps the
      // existing row.
      String sqlCommand = "INSERT " + (bForce ? "OR REPLACE " : "OR IGNORE ") + "INTO " + tableName + " VALUES (" + data + ")";
      execSQL(sqlCommand);
    }
    catch (Exception e) { MyExceptionHelper.printStackTrace(e); }
  }
  
  // 更新数据
  protected void updateData(String tableName, String dataSet, String condition)
  {
    try
    {
      String sqlCommand = "UPDATE " + tableName + " SET " + dataSet + " WHERE " + condition;
      execSQL(sqlCommand);
    }
    catch (Exception e) { MyExceptionHelper.printStackTrace(e); }
  }
  
  // 删除条件匹配的数据
  protected void deleteData(String tableName, String condition)
  {
    try
    {
      String sqlCommand = "DELETE FROM " + tableName + " WHERE " + condition;
      execSQL(sqlCommand);
    }
    catch (Exception e) { MyExceptionHelper.printStackTrace(e); }
  }
  
  // 删除所有数据
  protected void deleteAllData(String tableName)
  {
    try
    {
      String sqlCommand = "DELETE FROM " + tableName;
      execSQL(sqlCommand);
    }
    catch (Exception e) { MyExceptionHelper.printStackTrace(e); }
  }

  // 查询条件匹配的数据
  protected Cursor queryData(String tableName, String condition, String orderBy, String indexRange)
  {    
    Cursor cursor = null;
    try
    {
      if (db == null)
        return null;
      
      // Blank parts are left out. Condition "a=1", orderBy "time DESC" and indexRange "0,20" give
      // "SELECT * FROM t WHERE a=1 ORDER BY time DESC LIMIT 0,20", which in SQLite means offset 0
      // and 20 rows. The caller must close the returned cursor.
      String sqlCommand = "SELECT * FROM " + tableName;
      if (!MyUtils.isBlank(condition))
        sqlCommand += (" WHERE " + condition);  
    
      if (!MyUtils.isBlank(orderBy))
        sqlCommand += (" ORDER BY " + orderBy);
    
      if (!MyUtils.isBlank(indexRange))
        sqlCommand += (" LIMIT " + indexRange);

      // 执行SQL语句
      MyLogger.i(DEBUG, TAG, sqlCommand);
      cursor = db.rawQuery(sqlCommand, null);
    }    
    catch (Exception e) { MyExceptionHelper.printStackTrace(e); }
    return cursor;
  }
  
  // 数据条数
  protected Long getCount(String tableName, String condition)
  {
    try
    {
      if (db == null)
        return 0L;
      
      String sqlCommand = "SELECT COUNT(*) FROM " + tableName;
      if (!MyUtils.isBlank(condition))
        sqlCommand += (" WHERE " + condition);  
      
      // 执行SQL语句
      MyLogger.i(DEBUG, TAG, sqlCommand);
      Cursor cr = db.rawQuery(sqlCommand, null);
      // COUNT(*) always yields exactly one row, so the count is read from its first column and the
      // cursor is closed before returning.
      cr.moveToFirst();
      Long l =  cr.getLong(0);
      if (cr != null) 
      {
        cr.close();
      }
      return l;
    }
    catch (Exception e) { MyExceptionHelper.printStackTrace(e); }
    return 0L;
  }
  
  // 带参数执行SQL (值用 ? 传入)
  protected void execArgs(String sqlCommand, Object... args)
  {
    try
    {
      // Values are bound to the ? placeholders in order; with db null nothing runs.
      if (db != null)
        db.execSQL(sqlCommand, args);
    }
    catch (Exception e) { MyExceptionHelper.printStackTrace(e); }
  }

  // 带参数查询 (值用 ? 传入)
  protected Cursor queryArgs(String sqlCommand, Object... args)
  {
    try
    {
      if (db == null)
        return null;
      // rawQuery binds only strings, so each argument goes through String.valueOf; a null argument
      // becomes the text "null".
      String[] values = new String[args.length];
      for (int i = 0; i < args.length; i++)
        values[i] = String.valueOf(args[i]);
      return db.rawQuery(sqlCommand, values);
    }
    catch (Exception e) { MyExceptionHelper.printStackTrace(e); }
    return null;
  }
  
  /**** Inside Interface *****/
  
  private void execSQL(String sqlCommand)
  {
    // No exception is caught here; each caller's own try block handles failures, except in
    // createTable.
    if (db != null)
    {
      MyLogger.i(DEBUG, TAG, sqlCommand);    
      db.execSQL(sqlCommand);
    }
  }
}
