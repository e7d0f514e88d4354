/*
 * Wraps one Android SQLite connection and gives string-built helpers to open or create a database
 * file, define and drop tables, insert, update, delete and select rows, and attach other database
 * files. The constructor or openDB/createDB sets the shared handle myDB and the remembered path.
 * Almost every other method first checks that handle and logs through MainActivity_BLE.gLogger
 * instead of throwing. Table names, column lists and WHERE clauses are pasted into the SQL text as
 * given, so callers must pass valid SQL fragments. Cursors returned by the cursor methods stay
 * open and belong to the caller.
 */
package com.garrobex.yack_ble.utils;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteQueryBuilder;

import com.garrobex.yack_ble.MainActivity_BLE;

import java.util.ArrayList;
import java.util.Map;

/**
 * Holds a single connection at a time: opening or creating another file replaces myDB without
 * closing the previous one.
 */
public class SQLiteHelper
{
	//class private variables
	private String m_DatabaseName = "";
	/**
	 * Null until an open or create succeeds; closeDB closes it but leaves the reference, so
	 * isOpened then reports false.
	 */
	private SQLiteDatabase myDB = null;


	//constructor
	public SQLiteHelper(String strDBName, boolean bCreate, boolean bUsePragma)
	{
		// The path is kept even when opening fails, so reopenLastDB can retry the same file later.
		m_DatabaseName = strDBName;
		
		if (bCreate)
			createDB(strDBName);
		else
			openDB(strDBName, bUsePragma);
	}


	//public methods
	public boolean isOpened()
	{
		// True only when a handle exists and it has not been closed.
		return (myDB != null && myDB.isOpen());
	}


	/**
	 * Opens an existing file read-write without creating it, so a missing file ends in the catch
	 * and returns false. NO_LOCALIZED_COLLATORS skips the Android locale collation setup.
	 */
	public boolean openDB(String strDBName, boolean bUsePragma)
	{
		//remember this
		m_DatabaseName = strDBName;

		MainActivity_BLE.gLogger.putt("SQLiteHelper.openDB: %s\n", m_DatabaseName);

		try
		{
			myDB = SQLiteDatabase.openDatabase(m_DatabaseName, null, SQLiteDatabase.NO_LOCALIZED_COLLATORS);
			MainActivity_BLE.gLogger.putt("DB opened\n");

			// synchronous=OFF stops SQLite from waiting for writes to reach storage, which gives
			// speed at the cost of durability on power loss. count_changes=OFF keeps data-changing
			// statements from returning a row count.
			if (bUsePragma)
			{
				//use these PRAGMAs for better speed
				myDB.execSQL("PRAGMA synchronous=OFF");
				myDB.execSQL("PRAGMA count_changes=OFF");
			}
		}
		catch (SQLiteException ex)
		{
			MainActivity_BLE.gLogger.putt("Can't open DB: %s\n", ex.toString());
		}

		//return true if myDB is NOT null and is open
		boolean retVal = (myDB != null) && myDB.isOpen();
		
		return retVal;
	}
	

	public boolean reopenLastDB()
	{
		return openDB(m_DatabaseName, true);
	}

	
	/**
	 * The file path is bound as a parameter, but the alias is fixed to userdb, so a second attach
	 * before a detach fails and returns false. Unlike the other helpers, it does not check for a
	 * null handle first.
	 */
	public boolean attachDB(String strDBName)
	{
		try
		{
			myDB.execSQL("attach database ? as userdb", new String[] {strDBName});
		}
		catch (SQLiteException ex)
		{
			MainActivity_BLE.gLogger.putt("Can't attach DB: %s\n", ex.toString());
			return false;
		}
		
		return true;
	}
	
	
	public String getName()
	{
		return m_DatabaseName;
	}

	
	public boolean createDB(String strDBName)
	{
		m_DatabaseName = strDBName;
		
		MainActivity_BLE.gLogger.putt("SQLiteHelper.createDB: %s\n", m_DatabaseName);

		try
		{
			myDB = SQLiteDatabase.openOrCreateDatabase(m_DatabaseName, null);
			myDB.execSQL("PRAGMA encoding=\"UTF-16\";");
			myDB.execSQL("PRAGMA synchronous=OFF;");
			myDB.execSQL("PRAGMA count_changes=OFF;");
		}
		catch (SQLiteException ex)
		{
			MainActivity_BLE.gLogger.putt("Can't open DB: %s\n", ex.toString());
		}

		//return true if myDB is NOT null
		return ((myDB != null) ? true : false);
	}


	/**
	 * Builds a column list from parallel lists. For example, fields [id, rssi-avg] and types
	 * [INTEGER, REAL] give CREATE TABLE t (id INTEGER, "rssi-avg" REAL). Empty lists give "()",
	 * which SQLite rejects, so the call returns false. Lists of unequal length are refused before
	 * any SQL is built.
	 */
	public boolean createTable(String strTableName, ArrayList<String> fields, ArrayList<String> dataTypes)
	{
		String		strFieldName, strFieldType;
		String		strFields = new String("(");
		String		strSQL;
		
		MainActivity_BLE.gLogger.putt("SQLiteHelper.createTable\n");

		if (myDB == null)
		{
			MainActivity_BLE.gLogger.putt("Opps! DB not opened!\n");
			return false;
		}
		if (!myDB.isOpen())
		{
			MainActivity_BLE.gLogger.putt("database is not opened\n");
			return false;
		}
		if (fields == null || dataTypes == null || fields.size() != dataTypes.size())
		{
			MainActivity_BLE.gLogger.putt("fields not detected. quit\n");
			return false;
		}

		for (int i = 0; i < fields.size(); i++)
		{
			strFieldName = fields.get(i);
			strFieldType = dataTypes.get(i);

			MainActivity_BLE.gLogger.putt("%s:%s\n", strFieldName, strFieldType);

			// Separators go before every entry except the first, so the list never ends with a
			// trailing comma.
			if (i != 0)
				strFields += ", ";

			//if fieldName contains "-" bound it with quotes
			if (strFieldName.contains("-") && !strFieldName.contains("\""))
				strFields += "\"" + strFieldName + "\"";
			else
				strFields += strFieldName;

			strFields += " " + strFieldType;
		}

		strFields += ")";
		// The table name is not quoted, so a name with a hyphen or space must arrive already
		// quoted.
		strSQL = "CREATE TABLE " + strTableName + " " + strFields;
		MainActivity_BLE.gLogger.putt("SQL: %s\n", strSQL);
		try
		{
			myDB.execSQL(strSQL);
		}
		catch (SQLiteException ex)
		{
			MainActivity_BLE.gLogger.putt("Can't create table: %s\n", ex.toString());
			return false;
		}

		return true;
	}
	
	/**
	 * Returns SQLite's user_version for the open handle, which setVersion and onUpgrade use as the
	 * schema version.
	 */
	public int getVersion()
	{
		return myDB.getVersion();
	}
	
	/**
	 * Reads the old version before writing the new one, then runs onUpgrade with both values. The
	 * version is stored before the ALTER statements run, and exceptions from onUpgrade are not
	 * caught here.
	 */
	public void setVersion(int iNewVersion)
	{
		if(myDB != null)
		{
			int ioldVersion = myDB.getVersion();
			myDB.setVersion(iNewVersion);
			onUpgrade(myDB,ioldVersion , iNewVersion);
		}
	}
	
	//Create a SQLITE table
	public boolean createTable(String strTableName, String[] fields, String[] dataTypes)
	{
		String		strFieldName, strFieldType;
		String		strFields = new String("(");
		String		strSQL;
		
		MainActivity_BLE.gLogger.putt("SQLiteHelper.createTable1\n");

		if (myDB == null)
		{
			MainActivity_BLE.gLogger.putt("Opps! DB not opened!\n");
			return false;
		}
		if (!myDB.isOpen())
		{
			MainActivity_BLE.gLogger.putt("database is not opened\n");
			return false;
		}
		if (fields == null || dataTypes == null || fields.length != dataTypes.length)
		{
			MainActivity_BLE.gLogger.putt("fields not detected. quit\n");
			return false;
		}

		for (int i = 0; i < fields.length; i++)
		{
			strFieldName = fields[i];
			strFieldType = dataTypes[i];

			MainActivity_BLE.gLogger.putt("%s:%s\n", strFieldName, strFieldType);

			if (i != 0)
				strFields += ", ";

			//if fieldName contains "-" bound it with quotes
			if (strFieldName.contains("-") && !strFieldName.contains("\""))
			{
				strFields += "\"" + strFieldName + "\"";
			}					
			else
			{
				strFields += strFieldName;
			}			

			strFields += " " + strFieldType;
		}

		strFields += ")";
				
		strSQL = "CREATE TABLE " + strTableName + " " + strFields;
		
		MainActivity_BLE.gLogger.putt("SQL: %s\n", strSQL);
		try
		{
			myDB.execSQL(strSQL);
		}
		catch (SQLiteException ex)
		{
			MainActivity_BLE.gLogger.putt("Can't create table: %s\n", ex.toString());
			return false;
		}

		return true;
	}

	
	/**
	 * Creates an fts3 full-text virtual table with three fixed text columns. SQLite errors, such
	 * as an existing table, are not caught and reach the caller.
	 */
	public void createTableFTS(String strTableName) 
	{
		String strSQL;
		
		if (myDB != null)
		{
			strSQL = "CREATE VIRTUAL TABLE " + strTableName + " USING fts3(scan VARCHAR, prodno VARCHAR, description VARCHAR);";
			myDB.execSQL(strSQL);
		}
	}
	
		
	/**
	 * A delete with a null WHERE clause removes every row but keeps the table and its schema.
	 */
	public void emptyTable(String strTableName)
	{
		MainActivity_BLE.gLogger.putt("SQLiteHelper.emptyTable\n");

		if (myDB == null)
		{
			MainActivity_BLE.gLogger.putt("Opps! DB not opened!\n");
			return;
		}
		if (!myDB.isOpen())
		{
			MainActivity_BLE.gLogger.putt("database is not opened\n");
			return;
		}

		try
		{
			myDB.delete(strTableName, null, null);
		}
		catch (SQLiteException ex)
		{
			MainActivity_BLE.gLogger.putt("Can't empty table: %s\n", ex.toString());
		}
	}


	/**
	 * All inserts run in one transaction, which is much faster than committing each row.
	 * SQLiteDatabase.insert reports a failed row as -1 instead of throwing, so failed rows are
	 * skipped and the rest still commit. Only an SQLiteException thrown from inside the loop skips
	 * setTransactionSuccessful, which rolls back the whole batch.
	 */
	public boolean insertBulkData(String strTableName, ContentValues[] values)
	{
		MainActivity_BLE.gLogger.putt("insertBulkData\n");
		MainActivity_BLE.gLogger.putt("try to insert %d values\n", values.length);

		if (myDB == null)
		{
			MainActivity_BLE.gLogger.putt("Opps! DB not opened!\n");
			return false;
		}
		if (!myDB.isOpen())
		{
			MainActivity_BLE.gLogger.putt("database is not opened\n");
			return false;
		}

		myDB.beginTransaction();

		try
		{
			for (int i = 0; i < values.length; i++)
				myDB.insert(strTableName, null, values[i]);

			myDB.setTransactionSuccessful();
		}
		catch (SQLiteException ex)
		{
			MainActivity_BLE.gLogger.putt("Can't insert bulk data: %s\n", ex.toString());
			return false;
		}
		finally
		{
			// endTransaction runs in finally, even after the early return in the catch, so the
			// transaction is always closed on this thread.
			myDB.endTransaction();
		}

		return true;
	}

	
	/**
	 * Must be paired with endTransaction on the same thread; Android transactions are bound to the
	 * calling thread.
	 */
	public void beginTransaction()
	{
		myDB.beginTransaction();
	}
	
	
	/**
	 * Always marks success before ending, so everything done since beginTransaction commits,
	 * including work after statements that failed and were only logged.
	 */
	public void endTransaction()
	{

		myDB.setTransactionSuccessful();
		myDB.endTransaction();
	}
	
	
	/**
	 * Returns the new rowid, -1 when the database is not open, and 0 when the insert throws.
	 * Callers that test only for -1 will treat a failed insert as success.
	 */
	public long insertData(String strTableName, ContentValues values)
	{
		long rowID = 0;
		
		MainActivity_BLE.gLogger.putt("SQLiteHelper.insertData to table %s\n", strTableName);

		if (myDB == null)
		{
			MainActivity_BLE.gLogger.putt("Opps! DB not opened!\n");
			return -1;
		}
		if (!myDB.isOpen())
		{
			MainActivity_BLE.gLogger.putt("database is not opened\n");
			return -1;
		}

		try
		{
			rowID = myDB.insertOrThrow(strTableName, null, values);
			MainActivity_BLE.gLogger.putt("inserted rowID=%d\n", rowID);
		}
		catch (SQLiteException ex)
		{
			MainActivity_BLE.gLogger.putt("Can't insert data: %s\n", ex.toString());
		}

		return rowID;
	}

	
	/**
	 * Behaves as a replace keyed on one column. It deletes every row whose Field equals value,
	 * then inserts a row holding only that column. A null value is written as the text null in the
	 * delete clause, so it matches rows holding that text rather than SQL NULL rows.
	 */
	public long insertDataStr(String strTableName, String Field, String value)
	{
		long rowID = 0;
		ContentValues Cvalues = new ContentValues();
		
		MainActivity_BLE.gLogger.putt("SQLiteHelper.insertData to table %s\n", strTableName);

		if (myDB == null)
		{
			MainActivity_BLE.gLogger.putt("Opps! DB not opened!\n");
			return -1;
		}
		if (!myDB.isOpen())
		{
			MainActivity_BLE.gLogger.putt("database is not opened\n");
			return -1;
		}

		Cvalues.put(Field,value);
		
		try
		{
            //single quotes in the value are doubled to keep the SQL literal intact
            int del = myDB.delete(strTableName, Field + "='" + String.valueOf(value).replace("'", "''") + "'", null);
            // A failed delete is only logged, and the insert still runs, so duplicates can remain
            // in that case.
            if(del > 0)
            {
            	MainActivity_BLE.gLogger.putt("Cnt Del: %d\n", del);
            }
		}        
        catch (SQLiteException ex)
        {
            MainActivity_BLE.gLogger.putt("Can't insert data: %s\n", ex.toString());
        }
		
		try
		{
			rowID = myDB.insertOrThrow(strTableName, null, Cvalues);
			MainActivity_BLE.gLogger.putt("inserted rowID=%d\n", rowID);
		}
		
		catch (SQLiteException ex)
		{
			MainActivity_BLE.gLogger.putt("Can't insert data: %s\n", ex.toString());
		}

		return rowID;
	}

	/**
	 * Like insertDataStr, but the first two header/value pairs form the key for the delete. The
	 * method needs at least two headers, and values at least as long as the header array, or array
	 * indexing throws before any SQL runs. Unlike the ContentValues overload, a failed insert
	 * returns -1.
	 */
	public long insertData(String strTableName, String[] StraHeader, String[] values)
	{
		long rowID = -1;
		ContentValues cv = new ContentValues();
		
		MainActivity_BLE.gLogger.putt("SQLiteHelper.insertData to table1 %s\n", strTableName);

		if (myDB == null)
		{
			MainActivity_BLE.gLogger.putt("Opps! DB not opened!\n");
			return -1;
		}
		if (!myDB.isOpen())
		{
			MainActivity_BLE.gLogger.putt("database is not opened\n");
			return -1;
		}

		// Column names come from the header array and values are paired by index. A repeated
		// header keeps only its last value, because ContentValues is a map.
		for(int i=0;i<StraHeader.length;i++)
		{
			cv.put(StraHeader[i],values[i]);
		}
	
		try
		{
            //single quotes in the values are doubled to keep the SQL literals intact
            int del = myDB.delete(strTableName,
                    			  StraHeader[0] + "='" + String.valueOf(values[0]).replace("'", "''") + "' AND "
                    			  + StraHeader[1] + "='" + String.valueOf(values[1]).replace("'", "''") + "'",
                    			  null);
            if(del > 0)
            {
            	MainActivity_BLE.gLogger.putt("Cnt Del: %d\n", del);
            }
		}
        catch (SQLiteException ex)
        {
            MainActivity_BLE.gLogger.putt("Can't insert data: %s\n", ex.toString());
        }
		try
		{
			rowID = myDB.insertOrThrow(strTableName, null, cv);
			MainActivity_BLE.gLogger.putt("inserted rowID=%d\n", rowID);
		}
		catch (SQLiteException ex)
		{
			MainActivity_BLE.gLogger.putt("Can't insert data: %s\n", ex.toString());
		}

		return rowID;
	}

	/**
	 * Returns the comment column of the first row whose str and hex match, or "" when none match.
	 * The table needs the str, hex and comment columns, which onUpgrade adds to main. Query errors
	 * are not caught; the finally block only makes sure the cursor is closed.
	 */
	public String getComment(String strTableName , String str , String hex)
	{
	    String    sqlstr;
	    String    Comment="";
		
		Cursor c = null ;
		try{
			//single quotes in the values are doubled to keep the SQL literals intact
			sqlstr = String.format("SELECT comment FROM %s WHERE str='%s' AND hex='%s'", strTableName,
					String.valueOf(str).replace("'", "''"), String.valueOf(hex).replace("'", "''"));
			c = myDB.rawQuery(sqlstr, null);
							
			if(c.getCount() > 0)
			{
				c.moveToFirst();
				Comment = c.getString(c.getColumnIndex("comment"));
			}
		}
		finally{
			if(c != null)
			{
				c.close();					
			}
		}
		
	    return Comment;
	}
	
	/**
	 * Runs one UPDATE per field inside a single transaction, with the same WHERE condition each
	 * time. straField must be at least as long as straValue. Statements that fail are logged and
	 * skipped, and the others still commit because endTransaction always marks success.
	 */
	public void updateData(String strTableName, String[] straField, String[] straValue, String condition)
	{
		MainActivity_BLE.gLogger.putt("SQLiteHelper.updateData (row)\n");

		if (myDB == null)
		{
			MainActivity_BLE.gLogger.putt("Opps! DB not opened!\n");
			return;
		}
		if (!myDB.isOpen())
		{
			MainActivity_BLE.gLogger.putt("database is not opened\n");
			return;
		}

		beginTransaction();

		for (int i = 0; i < straValue.length; i++)
		{
			String strSQL;
			String		strValue = straValue[i];
			String		strField = straField[i];
			Object[]	bindArgs;

			// The word null, in any letter case, becomes an SQL NULL literal with no bind
			// arguments. Any other text is bound as a string parameter.
			if (strValue.equalsIgnoreCase("null"))
			{
				strSQL = "UPDATE " + strTableName + " SET " + strField + " = " + strValue;
				bindArgs = new Object[0];
			}
			else
			{
				strSQL = "UPDATE " + strTableName + " SET " + strField + " = ?";
				bindArgs = new Object[] {strValue};
			}

			// Without a condition the statement ends with ";" and updates every row of the table.
			strSQL += ((condition != null) ? " WHERE " + condition : ";");

			try
			{
				myDB.execSQL(strSQL, bindArgs);
			}
			catch (SQLiteException ex)
			{
				MainActivity_BLE.gLogger.putt("Can't update data: %s\n", ex.toString());
			}
		}

		endTransaction();

		MainActivity_BLE.gLogger.putt("SQLiteHelper.updateData - row %s\n", "[END]");
	}


	/**
	 * Single-field version. "NULL" clears the column, while "42" is bound as the text '42' and
	 * then stored according to the column's type affinity.
	 */
	public void updateData(String strTableName, String strField, String strValue, String condition)
	{
		String		strSQL;

		MainActivity_BLE.gLogger.putt("SQLiteHelper.updateData\n");

		if (myDB == null)
		{
			MainActivity_BLE.gLogger.putt("Opps! DB not opened!\n");
			return;
		}
		if (!myDB.isOpen())
		{
			MainActivity_BLE.gLogger.putt("database is not opened\n");
			return;
		}

		Object[]	bindArgs;

		if (strValue.equalsIgnoreCase("null"))
		{
			strSQL = "UPDATE " + strTableName + " SET " + strField + " = " + strValue;
			bindArgs = new Object[0];
		}
		else
		{
			strSQL = "UPDATE " + strTableName + " SET " + strField + " = ?";
			bindArgs = new Object[] {strValue};
		}

		strSQL += ((condition != null) ? " WHERE " + condition : ";");

		MainActivity_BLE.gLogger.putt("SQL: %s\n", strSQL);

		try
		{
			myDB.execSQL(strSQL, bindArgs);
		}
		catch (SQLiteException ex)
		{
			MainActivity_BLE.gLogger.putt("Can't update data: %s\n", ex.toString());
		}

		MainActivity_BLE.gLogger.putt("SQLiteHelper.updateData%s\n", "[END]");
	}

	
	/**
	 * The long is concatenated straight into the SQL, so it is stored as an integer literal
	 * without binding. A null condition again updates every row.
	 */
	public void updateData(String strTableName, String strField, long lValue, String condition)
	{
		String		strSQL;

		MainActivity_BLE.gLogger.putt("SQLiteHelper.updateData - long value\n");

		if (myDB == null)
		{
			MainActivity_BLE.gLogger.putt("Opps! DB not opened!\n");
			return;
		}
		if (!myDB.isOpen())
		{
			MainActivity_BLE.gLogger.putt("database is not opened\n");
			return;
		}

		strSQL = "UPDATE " + strTableName + " SET " + strField + " = " + lValue;
		strSQL += ((condition != null) ? " WHERE " + condition : ";");

		MainActivity_BLE.gLogger.putt("SQL: %s\n", strSQL);

		try
		{
			myDB.execSQL(strSQL);
		}
		catch (SQLiteException ex)
		{
			MainActivity_BLE.gLogger.putt("Can't update data: %s\n", ex.toString());
		}

		MainActivity_BLE.gLogger.putt("SQLiteHelper.updateData%s\n", "[END]");
	}
	
	
	/**
	 * Returns true only when at least one row was deleted. A null strWhere deletes all rows.
	 * Catching Exception also covers a null handle, which yields false.
	 */
	public boolean deleteRow(String strTableName, String strWhere)
	{
		boolean	bRes = false;
		int		iRes;

		MainActivity_BLE.gLogger.putt("DeleteRow: %s\n", strWhere);

		try
		{
			iRes = myDB.delete(strTableName, strWhere, null);
			MainActivity_BLE.gLogger.putt("Deletes %d rows\n", iRes);
			bRes = (iRes > 0) ? true : false;
		}
		catch (Exception ex)
		{
			MainActivity_BLE.gLogger.putt("Delete rows exception: %s\n", ex.toString());
		}

		return bRes;
	}


	//delete bulk rows using transactional data engine
	public boolean deleteBulkRows(String strTableName, String[] straWhere)
	{
		boolean	bRes = true;
		int		iRes;

		MainActivity_BLE.gLogger.putt("deleteBulkRows: %d\n", straWhere.length);

		myDB.beginTransaction();

		try
		{
			for (String strWhere : straWhere)
			{
				iRes = myDB.delete(strTableName, strWhere, null);
				// The result is false when any clause matched no rows, yet the other deletions are
				// still committed. An exception leaves without marking success, so every deletion
				// is rolled back and the result is false. An empty array gives true.
				bRes &= (iRes > 0);			//if *any* of the deletions fails, return false
			}

			myDB.setTransactionSuccessful();
		}
		catch (SQLiteException ex)
		{
			MainActivity_BLE.gLogger.putt("Can't delete bulk data: %s\n", ex.toString());
			bRes = false;
		}
		finally
		{
			myDB.endTransaction();
		}

		MainActivity_BLE.gLogger.putt("deleteBulkRows: done\n");

		return bRes;
	}

	
	/**
	 * IF EXISTS makes dropping a missing table a no-op instead of an error.
	 */
	public void deleteTable(String strTableName)
	{
		String	strSQL;

		if (myDB != null)
		{
			strSQL = "DROP TABLE IF EXISTS " + strTableName;
			myDB.execSQL(strSQL);
		}
	}

	
	/**
	 * LIMIT 1 keeps the query cheap, and the cursor still reports column names when the table is
	 * empty. Names already containing a double quote are used as given; all others are wrapped in
	 * quotes. Returns null when the handle is null or the query fails.
	 */
	public String[] getHeader(String strTableName)
	{
		String[]	lstFields = null;

		if (myDB != null)
		{
			String 	strSQL;

			if (strTableName.contains("\""))
				strSQL = "SELECT * FROM " + strTableName + " LIMIT 1";
			else
				strSQL = "SELECT * FROM \"" + strTableName + "\" LIMIT 1";

			try
			{
				Cursor crs = myDB.rawQuery(strSQL, null);
				lstFields = crs.getColumnNames().clone();

				crs.close();
			}
			catch (SQLiteException ex)
			{
				MainActivity_BLE.gLogger.putt("Can't get headers: %s\n", ex.toString());
			}
		}

		return lstFields;
	}

	/**
	 * Returns the largest value in column N, not a row count. For example, rows with N 1, 2 and 5
	 * give 5. An empty table makes max return NULL, so 0 is returned. A missing table or column is
	 * logged and also gives 0.
	 */
	public int getRowsNumber(String strTableName) {
        int 		iCount = 0;
        String 	strSQL;

        Cursor      crs;
        String      strValue;

        MainActivity_BLE.gLogger.putt("SQLiteHelper.getRowsNumber\n");

        if (myDB == null) {
            MainActivity_BLE.gLogger.putt ("Opps! DB not opened!\n");
            return 0;
        }

        strSQL = "SELECT max(N) from " + strTableName;

        if (!myDB.isOpen()) {
            MainActivity_BLE.gLogger.putt("database is not opened\n");
            return 0;
        }

        MainActivity_BLE.gLogger.putt ("SQL: %s\n", strSQL);

        try {
            crs = myDB.rawQuery(strSQL, null);

            if (crs != null && crs.getCount() != 0) {

                if (crs.moveToPosition(0)) {
                    strValue = crs.getString(0);
                    if (strValue != null)
                        iCount = Integer.parseInt(strValue);
                }
            }

            crs.close();

        } catch (SQLiteException ex) {
            MainActivity_BLE.gLogger.putt("Can't do selection: %s\n", ex.toString());
        }

        MainActivity_BLE.gLogger.putt("detected %d rows in DB\n", iCount);

        return iCount;
    }
	
	/**
	 * Each row becomes a String array in selected-column order, with SQL NULL turned into the text
	 * NULL. An empty result or a failed query returns null, not an empty list. Descending order
	 * uses a column named N, which must exist in the table.
	 */
	public ArrayList<String[]> select(String strTableName, String strWhat, String strWhere, boolean bSortDesc)
	{
		ArrayList<String[]>   lstValues = null;
		String[]              row;
		String 				strSQL;
	
		if (myDB == null) 
		{
			MainActivity_BLE.gLogger.putt ("Opps! DB not opened!\n");
			return null;
		}
		
		strSQL = "SELECT " + strWhat + " FROM " + strTableName;
		if (strWhere != null) {
			strSQL += " WHERE " + strWhere;
		}
	
		if (bSortDesc) {
			strSQL += " ORDER BY \"N\" DESC";
		}
	
        if (!myDB.isOpen())
        {
            MainActivity_BLE.gLogger.putt("database is not opened\n");
            return null;
        }
    
		try 
		{
			int iRowNum;
			String strT;
			MainActivity_BLE.gLogger.putt ("SQL: %s\n", strSQL);
			Cursor crs = myDB.rawQuery(strSQL, null);
			
			iRowNum = crs.getCount();
			if (iRowNum > 0) 
			{
				MainActivity_BLE.gLogger.putt ("found %d rows\n", iRowNum);
		
				lstValues = new ArrayList<String[]>();
				for (int i = 0; i < iRowNum; i++) 
				{
					// A row the cursor cannot reach is skipped, so the list can hold fewer entries
					// than iRowNum.
					if (!crs.moveToPosition(i))
						continue;
		
					row = new String[crs.getColumnCount()];
		
					for (int j = 0; j < crs.getColumnCount(); j++) 
					{
						strT = crs.getString(j);
						if (strT != null)
							row[j] = strT;
						else
							row[j] = "NULL";
					}
		
					lstValues.add(row);
				}
			} 
			else 
			{
				MainActivity_BLE.gLogger.putt ("Didn't find any row\n");
			}
			crs.close();
		} 
		catch (android.database.sqlite.SQLiteException ex) 
		{
			MainActivity_BLE.gLogger.putt ("Can't do selection: %s\n", ex.toString());
		}
	
		return lstValues;
	}

	/**
	 * Integer version of select. Here descending order sorts on the first selected column, not on
	 * N. Each value is read with getInt, so text columns are converted by the cursor.
	 */
	public ArrayList<int[]> selectInt(String strTableName, String strWhat, String strWhere, boolean bSortDesc)
	{
		ArrayList<int[]>   lstValues = null;
		int[]              row;
		String 			strSQL;
	
		if (myDB == null) 
		{
			MainActivity_BLE.gLogger.putt ("Opps! DB not opened!\n");
			return null;
		}
	
		strSQL = "SELECT " + strWhat + " FROM " + strTableName;
		if (strWhere != null) 
		{
			strSQL += " WHERE " + strWhere;
		}
	
		if (bSortDesc) 
		{
			strSQL += " ORDER BY 1 DESC";
		}
		
		if (!myDB.isOpen())
		{
			MainActivity_BLE.gLogger.putt("database is not opened\n");
			return null;
		}
	
		try
		{
			int iRowNum;
			
			MainActivity_BLE.gLogger.putt ("SQL: %s\n", strSQL);
			Cursor crs = myDB.rawQuery(strSQL, null);		
		
			iRowNum = crs.getCount();
			if (iRowNum > 0) 
			{
				MainActivity_BLE.gLogger.putt ("found %d rows\n", iRowNum);
		
				lstValues = new ArrayList<int[]>();
				for (int i = 0; i < iRowNum; i++) 
				{
					if (!crs.moveToPosition(i))
						continue;
		
					row = new int[crs.getColumnCount()];
		
					for (int j = 0; j < crs.getColumnCount(); j++) 
					{
						row[j] = crs.getInt(j);
					}
			
					lstValues.add(row);
				}
			} 
			else 
			{
				MainActivity_BLE.gLogger.putt ("Didn't find any row\n");
			}
			crs.close();
		} 
		catch (android.database.sqlite.SQLiteException ex) 
		{
			MainActivity_BLE.gLogger.putt ("Can't do selection: %s\n", ex.toString());
		}

		return lstValues;
	}

	
	/**
	 * Returns the open cursor only when it has at least one row. An empty result is closed and
	 * gives null, and the caller must close any cursor it receives. If rawQuery throws, crs stays
	 * null and null is returned.
	 */
	public Cursor selectCursor(String strTableName, String strWhat, String strWhere, boolean bSortDesc)
	{
		Cursor crs = null;

		String strSQL;

		MainActivity_BLE.gLogger.putt("SQLiteHelper.selectCursor\n");

		if (myDB == null) 
		{
			MainActivity_BLE.gLogger.putt ("Opps! DB not opened!\n");
			return null;
		}
	
		strSQL = "SELECT " + strWhat + " FROM " + strTableName;
		if (strWhere != null) 
		{
			strSQL += " WHERE " + strWhere;
		}
		if (bSortDesc)
		{
			strSQL += " ORDER BY 1 DESC";
		}
	
        if (!myDB.isOpen())
        {
            MainActivity_BLE.gLogger.putt("database is not opened\n");
            return null;
        }
    	
		try
		{
			int iRowNum;
	
			MainActivity_BLE.gLogger.putt ("SQL: %s\n", strSQL);
			crs = myDB.rawQuery(strSQL, null);
			
			iRowNum = crs.getCount();
			if (iRowNum == 0)
			{
				MainActivity_BLE.gLogger.putt ("Didn't find any row\n");
				crs.close();
				return null;
			}
	
			MainActivity_BLE.gLogger.putt ("found rows: %d\n", iRowNum);
		} 
		catch (android.database.sqlite.SQLiteException ex) 
		{
			MainActivity_BLE.gLogger.putt ("Can't do selection: %s\n", ex.toString());
		}

		return crs;
	}
	
	
	/**
	 * Wraps a table name that has a space but no quote in double quotes. Unlike selectCursor, it
	 * returns the cursor even when it has no rows. On failure it logs the SQL text rather than the
	 * exception and returns null.
	 */
	public Cursor selectColumnCursor(String strTableName, String strWhat, String strWhere)
	{
		Cursor crs;

		String strSQL;

		MainActivity_BLE.gLogger.putt("SQLiteHelper.selectColumnCursor\n");

		crs = null;
		if (myDB == null) 
		{
			MainActivity_BLE.gLogger.putt ("Opps! DB not opened!\n");
			return null;
		}
	
		if (strTableName.contains(" ") && !strTableName.contains("\""))
			strSQL = "SELECT " + strWhat + " FROM \"" + strTableName + "\"";
		else
			strSQL = "SELECT " + strWhat + " FROM " + strTableName;
		
		if (strWhere != null)
		{
			strSQL += " WHERE " + strWhere;
		}
	
        if (!myDB.isOpen())
        {
            MainActivity_BLE.gLogger.putt("database is not opened\n");
            return null;
        }

    	try
		{
			MainActivity_BLE.gLogger.putt ("SQL: %s\n", strSQL);
			
			crs = myDB.rawQuery(strSQL, null);
		} 
		catch (android.database.sqlite.SQLiteException ex) 
		{
			MainActivity_BLE.gLogger.putt ("Can't do selection: %s\n", strSQL);
		}

		return crs;
	}
	
		
	/**
	 * Builds the query through SQLiteQueryBuilder, so the projection map translates the requested
	 * column names and selection arguments are bound. Results are always ordered by _id
	 * descending, so the table must have an _id column.
	 */
	public Cursor query(String strTable, String selection, String[] strArgs, String[] columns, Map<String, String> columnMap)
	{
		SQLiteQueryBuilder qb = new SQLiteQueryBuilder();

		qb.setTables(strTable);
		qb.setProjectionMap(columnMap);

		Cursor c = null;

        try
        {
           String orderBy = "_id DESC";
           c = qb.query(myDB, columns, selection, strArgs, null, null, orderBy);
        }
        catch (Exception e)
        {
        	MainActivity_BLE.gLogger.putt("query exception: %s\n", e.toString());
        }

        if (c == null)
            return null;

        // The returned cursor is already on its first row, so callers read it before calling
        // moveToNext. An empty result is closed and reported as null.
        if (!c.moveToFirst())
        {
            c.close();
            return null;       	
        }
		
        return c;
	}	
	
	
	/**
	 * Reads only the first selected column of each row into an array sized to the row count. No
	 * rows, or no cursor, gives null. Array slots for rows the cursor cannot reach stay null.
	 */
	public String[] selectColumn(String strTableName, String strWhat, String strWhere)
	{
		String[]	lstValues = null;

		MainActivity_BLE.gLogger.putt("SQLiteHelper.selectColumn\n");

		Cursor crs = selectColumnCursor(strTableName, strWhat, strWhere);
		
		if (crs != null)
		{
			int iRowNum;
			
			iRowNum = crs.getCount();
			if (iRowNum > 0) {
				MainActivity_BLE.gLogger.putt("found %d rows\n", iRowNum);
				
				lstValues = new String[iRowNum];
				for (int i = 0; i < iRowNum; i++)
				{
					if (!crs.moveToPosition(i))
						continue;
					
					lstValues[i] = crs.getString(0);
				}
			}
			else
			{
				MainActivity_BLE.gLogger.putt("Didn't find any row\n");
			}
			
			crs.close();
		}

		return lstValues;	
	}
	
	
	/**
	 * Closes without clearing myDB or the stored name, so reopenLastDB can open the same file
	 * again.
	 */
	public void closeDB()
	{
		MainActivity_BLE.gLogger.putt("SQLiteHelper.closeDB: %s\n", m_DatabaseName);

		if (myDB != null && myDB.isOpen())
			myDB.close();
	}
	

	/**
	 * Relies on getHeader returning null when the SELECT fails. A missing table therefore reads as
	 * absent, and any other query error also reads as absent.
	 */
	public boolean isTablePresent(String strTable) 
	{
		boolean	bRes = false;
		
		if (myDB != null && myDB.isOpen()) 
		{
			String[] strTmp;
		
			strTmp = getHeader(strTable);
		
			if (strTmp != null)
				bRes = true;
		}
		
		return bRes;
	}
	
	
	/**
	 * Passes the text through execSQL and reports true only when no SQLiteException is thrown. It
	 * does not check for a null handle first.
	 */
	public boolean setOutputDest(String strOutput)
	{
		MainActivity_BLE.gLogger.putt("SQLiteHelper.setOutputDest\n");

		boolean bRes = false;
		
		String strSQL = ".output " + strOutput;
		
		if (myDB.isOpen())
		{
			try
			{
				MainActivity_BLE.gLogger.putt ("SQL: %s\n", strSQL);
				myDB.execSQL(strSQL);
				bRes = true;
			} 
			catch (android.database.sqlite.SQLiteException ex) 
			{
				MainActivity_BLE.gLogger.putt ("Can't set output destination: %s\n", ex.toString());
			}
		}
		return bRes;
	}

	/**
	 * The logged SQL quotes the path inline, but the executed statement binds the path as a
	 * parameter. Only the alias is concatenated, so it must be a valid identifier.
	 */
	public boolean attachDatabase(String strDB, String strAsName) 
	{
		MainActivity_BLE.gLogger.putt("SQLiteHelper.attachDatabase\n");

		boolean bRes = false;
		
		String strSQL =  "ATTACH DATABASE \"" + strDB + "\"" + " AS " + strAsName;
		
		if (myDB.isOpen())
		{
			try
			{
				MainActivity_BLE.gLogger.putt ("SQL: %s\n", strSQL);
				
				myDB.execSQL("attach database ? as " + strAsName, new String[] {strDB});
				
				bRes = true;
			} 
			catch (android.database.sqlite.SQLiteException ex) 
			{
				MainActivity_BLE.gLogger.putt ("Can't attach DB: %s\n", ex.toString());
			}
		}
		
		return bRes;
	}


	/**
	 * The schema alias is bound as a parameter. It returns false when SQLite rejects the detach,
	 * for example when no database with that alias is attached.
	 */
	public boolean detachDatabase(String strDB) 
	{
		MainActivity_BLE.gLogger.putt("SQLiteHelper.detachDatabase\n");
		
		boolean bRes = false;
		
		if (myDB.isOpen())
		{
			try
			{
				myDB.execSQL("detach database ?", new String[] {strDB});
				
				bRes = true;
			} 
			catch (android.database.sqlite.SQLiteException ex) 
			{
				MainActivity_BLE.gLogger.putt ("Can't detach DB: %s\n", ex.toString());
			}
		}
		
		return bRes;
	}

	
	/**
	 * Copies rows with INSERT INTO ... SELECT, so the selected columns must match the destination
	 * table's columns in count and order. For example, strSelection "*" needs tables with
	 * identical layouts. A null strWhere copies every row.
	 */
	public boolean copyTable(String strTableSrc, String strTableDst, String strSelection, String strWhere) 
	{
		MainActivity_BLE.gLogger.putt("SQLiteHelper.copyTable\n");
		
		boolean bRes = false;
		
		String strSQL =  "INSERT INTO " + strTableDst + " SELECT " + strSelection + " FROM " + strTableSrc;
		
		if (strWhere != null)
			strSQL += " WHERE " + strWhere;
		
		if (myDB.isOpen())
		{
			try
			{
				MainActivity_BLE.gLogger.putt ("SQL: %s\n", strSQL);
				myDB.execSQL(strSQL);
				bRes = true;
			} 
			catch (android.database.sqlite.SQLiteException ex) 
			{
				MainActivity_BLE.gLogger.putt ("Can't do selection: %s\n", ex.toString());
			}
		}
		
		return bRes;
	}

	
	/**
	 * SQLite appends the new column at the end of the table. Existing rows get NULL, or the column
	 * default if strType declares one.
	 */
	public boolean addColumn(String strTable, String strName, String strType) 
	{
		MainActivity_BLE.gLogger.putt("SQLiteHelper.addCOlumn\n");
		
		boolean bRes = false;
		
		String strSQL =  "ALTER TABLE " + strTable + " ADD " + strName + " " + strType;
		
		if (myDB.isOpen()) 
		{
			try
			{
				MainActivity_BLE.gLogger.putt ("SQL: %s\n", strSQL);
				myDB.execSQL(strSQL);
				bRes = true;
			} 
			catch (android.database.sqlite.SQLiteException ex) 
			{
				MainActivity_BLE.gLogger.putt ("Can't add column: %s\n", ex.toString());
			}
		}
		
		return bRes;
	}	

    
	/**
	 * Only two version steps are handled, both for the table named main. Version 1 to 3 adds hex
	 * and comment, and version 2 to 3 adds only comment, since hex already exists from version 2.
	 * Any other pair, including 1 to 2, changes nothing. The db argument is used instead of myDB.
	 */
	public void  onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	    String upgradeQuery1 = "ALTER TABLE main ADD COLUMN hex TEXT";
	    String upgradeQuery2 = "ALTER TABLE main ADD COLUMN comment TEXT";
     
	    if(oldVersion == 1 && newVersion == 3)
	    {
	    	db.execSQL(upgradeQuery1);
	    	db.execSQL(upgradeQuery2);
	    }
	    else if(oldVersion == 2 && newVersion == 3)
	    {
	    	db.execSQL(upgradeQuery2);
	    }
	}


}
